package com.rennoria.util;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Exception with backing trace detail. This has the ability to contain
 * large amounts of human-oriented detail in addition to the normal
 * {@code message} that all throwables have.
 *
 */
public class DetailedException extends RuntimeException {
    /** extra detail trace */
    private StringBuffer details;

    /**
     * Wraps the given throwable, if it isn't already a
     * {@code DetailedException}, and appends the indicated message text
     * to its detail.
     *
     *  Args:
     *    cause = the throwable to wrap
     *    message = {@code non-null;} the message to append as detail
     *  Results:
     *     {@code non-null;} the appropriately-constructed
     *        instance
     */
    public static DetailedException wrap(Throwable cause,
            String message) {
        DetailedException de;

        // An existing DetailedException is reused rather than wrapped again, so details build up
        // on one instance and that same object is returned.
        if (cause instanceof DetailedException) {
            de = (DetailedException) cause;
        } else {
            de = new DetailedException(cause);
        }

        de.appendMessage(message);
        return de;
    }

    /**
     * Constructs an instance.
     *
     *  Args:
     *    message = human-oriented message for the
     *        exception.
     */
    public DetailedException(String message) {
        this(message, null);
    }

    /**
     * Constructs an instance.
     *
     *  Args:
     *    cause = original throwable that caused
     *        this exception
     */
    public DetailedException(Throwable cause) {
        this(null, cause);
    }

    /**
     * Constructs an instance.
     *
     *  Args:
     *    message = a human-oriented general message, or
     *        {@code null} to just use the cause for the message
     *    cause = original throwable that caused
     *        this exception
     */
    public DetailedException(String message, Throwable cause) {
        // A null message falls back to the cause's message; with both null, the message stays
        // null.
        super((message != null) ? message :
                (cause != null) ? cause.getMessage() :
                null, cause);

        // Wrapping a DetailedException carries its details forward so the whole trace survives,
        // with 200 characters of room left for appended text.
        if (cause instanceof DetailedException) {
            String baseDetails = ((DetailedException) cause).details.toString();
            details = new StringBuffer(baseDetails.length() + 200);
            details.append(baseDetails);
        } else {
            details = new StringBuffer(200);
        }
    }


    /**
     * @param out
     *            {@code non-null;} where to dump to
     */
    @Override
    public void printStackTrace(PrintStream out) {
        super.printStackTrace(out);
        // The details are printed after the normal trace, which is the same text getDetails
        // returns.
        out.println(details);
    }

    /**
     * @param out
     *            {@code non-null;} where to dump to
     */
    @Override
    public void printStackTrace(PrintWriter out) {
        super.printStackTrace(out);
        out.println(details);
    }

    /**
     * Appends the given string to the end of the detailed trace.
     *
     *  Args:
     *    str = {@code non-null;} thing to append
     */
    public void appendMessage(String str) {
        if (str == null) {
            throw new NullPointerException("str == null");
        }

        details.append(str);
        // Each appended piece ends in exactly one newline, so "a" and "a\n" both add "a\n".
        if (!str.endsWith("\n")) {
            details.append('\n');
        }
    }


    /**
     * Gets the detailed info portion of this exception. This is
     * equivalent to what gets printed after the stack trace.
     *
     *  Results: {@code non-null;} the detail string
     */
    public String getDetails() {
        return details.toString();
    }

    /**
     * Prints the message and the detailed trace to the given stream.
     *
     *  Args:
     *    out = {@code non-null;} where to dump to
     */
    public void printDetails(PrintStream out) {
        out.println(this.getMessage());
        // print rather than println, because every append already ends the details with a newline.
        out.print(details);
    }
}
