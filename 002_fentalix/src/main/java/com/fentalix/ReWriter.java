package com.fentalix;

import com.rennoria.compile.B3;
import com.rennoria.compile.b0;

import java.io.InputStream;
import java.util.Map;

/**
 * Static facade whose methods forward their arguments unchanged to B3 or b0 and return the result
 * as is.
 */
public class ReWriter {
    public final static String LEVEL = "LEVEL";
    public final static String COMPILE_EXCLUDE = "COMPILE_EXCLUDE";
    public final static String COMPILE_EXCLUDE_FILE_PATH = "COMPILE_EXCLUDE_FILE_PATH";

    public static boolean isInstrumentable(String className, String[] excludes){ return B3.a(className, excludes); }

    public static byte[] visitClassBytes(InputStream is){ return B3.a(is); }

    public static Object createVisitor(Object... args){ return b0.a(args); }

    public static void agentmain(String agentArgs, Map options){ B3.a(agentArgs, options); }

}
