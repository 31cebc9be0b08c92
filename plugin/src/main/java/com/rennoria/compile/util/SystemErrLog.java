/*
 * Console logger: info and debug go to standard output, warning and error to standard error, each
 * with a bracketed level prefix and no timestamp; the Throwable forms add a stack trace.
 */
package com.rennoria.compile.util;

import java.util.Map;

/**
 * 系统控制台日志输出类
 */
public class SystemErrLog implements Logger2 {
    private final Map config;

    public SystemErrLog(Map config) {
        this.config = config;
    }

    @Override
    public void info(final String msg) {
        System.out.println("[RennoRia.info] " + msg);
    }

    @Override
    public void debug(final String msg) {
        // Debug output depends on a non-null debug entry in config, so config itself must not be
        // null when debug is called.
        if (config.get("debug") != null) {
            System.out.println("[RennoRia.debug] " + msg);
        }
    }

    public void warning(String msg) {
        System.err.println("[RennoRia.warn] " + msg);
    }

    public void warning(String msg, Throwable t) {
        System.err.println("[RennoRia.warn] " + msg);
        t.printStackTrace(System.err);
    }

    @Override
    public void error(final String msg) {
        System.err.println("[RennoRia.error] " + msg);
    }

    @Override
    public void error(final String msg, Throwable t) {
        System.err.println("[RennoRia.error] " + msg);
        t.printStackTrace(System.err);
    }

}
