package com.rennoria.util;

/**
 * Consumes integers.
 */
public interface IntSink {
    /**
     * Args:
     * n = the value to consume
     */
    public void accept(int n);
}
