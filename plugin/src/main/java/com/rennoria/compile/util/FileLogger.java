/*
 * Writes log lines to a file opened when the logger is built, each formatted as the bracketed
 * level, a yyyy/MM/dd HH:mm:ss timestamp and the message, and flushed at once. Debug lines appear
 * only when the options map holds a non-null debug entry; the one-argument constructor uses an
 * empty map, so debug stays off.
 */
package com.rennoria.compile.util;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 文件日志输出类
 */
public final class FileLogger implements Logger2 {

    private final PrintWriter writer;

    private final Map options;

    /**
     * 使用空配置创建文件日志，不输出debug日志
     *
     * @param file 日志输出文件
     */
    public FileLogger(String file) {
        options = new HashMap();
        try {
            // FileOutputStream truncates an existing file; a path that cannot be opened is
            // rethrown unchecked, so construction fails instead of yielding a logger without a
            // writer.
            writer = new PrintWriter(new FileOutputStream(file));
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public FileLogger(Map config, String file) {
        options = config;
        try {
            writer = new PrintWriter(new FileOutputStream(file));
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private void writeLine(String level, String msg) {
        writer.write("[" + level + "] " + msg + "\n");
        writer.flush();
    }

    @Override
    public final void info(final String msg) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        writeLine("info", format.format(new Date()) + " " + msg);
    }

    @Override
    public final void debug(final String msg) {
        if (options.get("debug") != null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            writeLine("debug", format.format(new Date()) + " " + msg);
        }
    }

    @Override
    public final void error(final String msg) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        writeLine("error", format.format(new Date()) + " " +msg);
    }

    @Override
    public final void error(final String msg, Throwable t) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        writeLine("error", format.format(new Date()) + " " +msg);
        // The stack trace follows the message line on the same writer and needs its own flush,
        // since writeLine flushed before it was written.
        t.printStackTrace(writer);
        writer.flush();
    }
}
