package com.rennoria.zip;

import java.io.ByteArrayOutputStream;

public class ExposedByteArrayOutputStream extends ByteArrayOutputStream {
    /**
     * Returns the internal array, not a copy. Only the first size() bytes hold written data.
     */
    public byte[] getBuffer() {
        return buf;
    }
}
