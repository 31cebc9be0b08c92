package com.rennoria.utf8;

import java.io.UTFDataFormatException;
import java.nio.ByteBuffer;

public final class ModifiedUtf8 {

    private ModifiedUtf8() {
    }

    // Decodes a NUL-terminated modified UTF-8 string from the buffer, appending to the builder.
    public static String readModifiedUtf8(ByteBuffer in, StringBuilder out) throws UTFDataFormatException {
        // Loops until a zero byte. A buffer with no terminator ends with BufferUnderflowException
        // from get(). Modified UTF-8 writes U+0000 as 0xC0 0x80, so a literal zero can only be the
        // terminator.
        while (true) {
            char c = (char) (in.get() & 0xff);
            if (c == 0) {
                return out.toString();
            }
            if (c < 0x80) {
                out.append(c);
            } else if ((c & 0xe0) == 0xc0) {
                int c2 = in.get() & 0xff;
                if ((c2 & 0xc0) != 0x80) {
                    throw new UTFDataFormatException("bad second byte");
                }
                // Example: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
                out.append((char) (((c & 0x1f) << 6) | (c2 & 0x3f)));
            } else if ((c & 0xf0) == 0xe0) {
                int c2 = in.get() & 0xff;
                int c3 = in.get() & 0xff;
                if (((c2 & 0xc0) != 0x80) || ((c3 & 0xc0) != 0x80)) {
                    throw new UTFDataFormatException("bad second or third byte");
                }
                out.append((char) (((c & 0xf) << 12) | ((c2 & 0x3f) << 6) | (c3 & 0x3f)));
            } else {
                throw new UTFDataFormatException("bad byte");
            }
        }
    }
}
