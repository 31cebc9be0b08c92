package com.rennoria.util;

/**
 * a simple {@code ByteSource} implementation.
 *
 */
public final class ByteArrayReader implements ByteSource {
    /**
     * byte array
     */
    private final byte[] data;

    /**
     *current position
     */
    private int position;

    /**
     * Args:
     *    data = the byte array
     */
    public ByteArrayReader(byte ... data) {
        // The array is stored as passed, not copied, so later changes by the caller show up in
        // what nextByte returns.
        this.data = data;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte nextByte() {
        //  ArrayIndexOutOfBoundsException will be thrown on end of input.
        return data[position++];
    }
}
