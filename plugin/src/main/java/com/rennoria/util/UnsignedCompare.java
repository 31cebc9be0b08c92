package com.rennoria.util;

/**
 * Provides methods for unsigned numeric comparison.
 *
 */
public final class UnsignedCompare {
    /** non-instantiable */
    private UnsignedCompare() {
        // This space intentionally left blank.
    }

    /**
     * Compares two unsigned shorts.
     *
     *  Args:
     *    u1 = first unsigned short (0xffff to 0x0000 interpreted as positive)
     *    u2 = second unsigned short (0xffff to 0x0000 interpreted as positive)
     *  Results: {-1, 0, 1} standard comparison order
     */
    public static int compare(short u1, short u2) {
    if (u1 == u2) {
            return 0;
    }

    // Masking to 16 bits undoes sign extension, so (short) -1 becomes 65535 and sorts above 1.
    return (0xffff & u1) < (0xffff & u2) ? -1 : 1;
    }

    /**
     * Compares two unsigned ints.
     * Args:
     *    u1 = first unsigned int (0xffffffff to 0x00000000 interpreted as positive)
     *    u2 = second unsigned int (0xffffffff to 0x00000000 interpreted as positive)
     *  Results: {-1, 0, 1} standard comparison order
     */
    public static int compare(int u1, int u2) {
        if (u1 == u2) {
            return 0;
        }

        // The long mask keeps values non-negative, so -1 becomes 4294967295 and sorts above every
        // positive int.
        return (0xffffffffl & u1) < (0xffffffffl & u2) ? -1 : 1;
    }
}
