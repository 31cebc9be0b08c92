/*
 * Logging contract: info, debug and two error forms, plain or with a Throwable.
 */
package com.rennoria.compile.util;

/**
 * OpenRUM插桩日志接口
 */
public interface Logger2 {
    void info(final String msg);

    void debug(final String msg);

    void error(final String msg);

    void error(final String msg, Throwable t);
}
