package com.rennoria.util;

/**
 * Provides access to a sequence of bytes.
 *
 */
public interface ByteSource {
    /**
     * Results: the next byte in this sequence. No indication of end-of-input
     *    is provided.
     */
    byte nextByte();
}
