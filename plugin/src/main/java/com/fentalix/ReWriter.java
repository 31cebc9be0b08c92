/*
 * Builds a fresh ClassWriteDispatcher with a SystemErrLog on each call, or forwards straight to
 * MyPremain, and keeps no state of its own.
 */
package com.fentalix;

import com.rennoria.compile.ClassWriteDispatcher;
import com.rennoria.compile.MyPremain;
import com.rennoria.compile.util.SystemErrLog;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Static facade whose methods forward their arguments unchanged to MyPremain or a
 * ClassWriteDispatcher and return the result as is.
 */
public class ReWriter {
    public final static String LEVEL = "LEVEL";
    public final static String COMPILE_EXCLUDE = "COMPILE_EXCLUDE";
    public final static String COMPILE_EXCLUDE_FILE_PATH = "COMPILE_EXCLUDE_FILE_PATH";

    public static boolean isInstrumentable(String className, String[] excludes){ return MyPremain.isInstrumentable(className, excludes); }

    /**
     * Gives the log an empty options map, unlike createVisitor, which takes its map from the first
     * argument.
     */
    public static byte[] visitClassBytes(InputStream is){ return new ClassWriteDispatcher(new SystemErrLog(new HashMap())).visitClassBytes(is); }

    /**
     * Reads only args[0], which must be a Map or null. An empty array throws
     * ArrayIndexOutOfBoundsException, and any later arguments are ignored.
     */
    public static Object createVisitor(Object... args){ return new ClassWriteDispatcher(new SystemErrLog((Map) args[0])); }

    public static void agentmain(String agentArgs, Map options){ MyPremain.agentmain(agentArgs, options); }

}
