package com.rennoria.zip;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Helpers for reading zip records out of a buffer.
 */
final class ZipUtil {

    private ZipUtil() {
    }

    /**
     * Moves the buffer's position count bytes forward.
     */
    static void skip(ByteBuffer buffer, int count) {
        buffer.position(buffer.position() + count);
    }

    static void badSignature(String what, int sig) throws IOException {
        throw new IOException(what + " signature not found: 0x" + Integer.toHexString(sig));
    }
}
