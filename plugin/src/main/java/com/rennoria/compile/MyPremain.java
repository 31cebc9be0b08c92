package com.rennoria.compile;

import com.rennoria.compile.util.Logger2;
import com.rennoria.compile.util.SystemErrLog;
import com.rennoria.objectweb.asm.ClassReader;
import com.rennoria.objectweb.asm.ClassWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Entry of the agent and holder of the build-wide settings. The Gradle transform, the build
 * listener and ReWriter call agentmain; an Ant build starts the jar as -javaagent, through premain.
 * CompileContext sets the switches below; the dispatcher and the visitors read them.
 */
public class MyPremain {
    public static boolean webViewEnabled = true;
    public static boolean urlConnectionEnabled = true;
    public static boolean httpClientEnabled = true;
    public static boolean okHttpEnabled = true;
    public static boolean retrofitEnabled = true;
    public static boolean activityEnabled = true;
    public static boolean userActionEnabled = true;
    public static boolean jsonEnabled = true;
    public static boolean bitmapEnabled = true;
    public static boolean sqliteEnabled = true;
    public static boolean applicationEnabled = true;
    public static boolean protobufEnabled = true;
    public static boolean tradeClientEnabled = true;
    /**
     * True when the options say COMPILE_ENVIRONMENT = ohos.
     */
    public static boolean experimentalMode = false;
    public static String[] excludeList;
    public static String[] whitelist;
    /**
     * Internal names (slash form) read from the merged AndroidManifest.xml.
     */
    public static String customApplicationClass = "";
    public static String extraApplicationClass = "";
    public static ArrayList customActivityClasses = new ArrayList();
    public static ArrayList extraActivityClasses = new ArrayList();

    private static final String VERSION = "8.12.0";
    private static final String DEX_TASK = "com/android/ant/DexExecTask";
    private static String projectPath;
    private static boolean antAssemble = false;
    private static Logger2 log = new SystemErrLog(new HashMap());

    /**
     * path is the project folder, or the merged AndroidManifest.xml, whose application and
     * activities are read while the earlier project folder is kept. options may be null.
     */
    public static void agentmain(String path, Map options) {
        if (path != null && path.endsWith("AndroidManifest.xml") && new File(path).isFile()) {
            readManifest(new File(path));
        } else {
            projectPath = path;
        }
        configure(options);
    }

    /**
     * Ant builds: rewrites DexExecTask as it is loaded, so it hands its jars to MyMain.
     */
    public static void premain(String agentArgs, Instrumentation inst) {
        antAssemble = true;
        projectPath = agentArgs != null && agentArgs.length() > 0 ? agentArgs : System.getProperty("user.dir");
        configure(null);
        inst.addTransformer(new ClassFileTransformer() {
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
                                    ProtectionDomain domain, byte[] bytes) {
                if (!DEX_TASK.equals(className)) {
                    return null;
                }
                try {
                    ClassReader reader = new ClassReader(bytes);
                    ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
                    reader.accept(new DexTaskClassVisitor(new LocalJarHookVisitor(writer, log), log), ClassReader.EXPAND_FRAMES);
                    return writer.toByteArray();
                } catch (Throwable t) {
                    log.error("ORA transform " + className, t);
                    return null;
                }
            }
        });
    }

    private static void configure(Map options) {
        Map config = new HashMap();
        if (options != null && "debug".equals(options.get("LEVEL"))) {
            config.put("debug", "true");
        }
        log = new SystemErrLog(config);
        experimentalMode = options != null && "ohos".equals(options.get("COMPILE_ENVIRONMENT"));
        CompileContext.init(options, projectPath, "rennoria.properties", log);
        CompileContext.getInstance().reload();
    }

    private static void readManifest(File manifest) {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(manifest).getDocumentElement();
            String pkg = root.getAttribute("package");
            NodeList apps = root.getElementsByTagName("application");
            customApplicationClass = apps.getLength() > 0
                    ? internalName(pkg, ((Element) apps.item(0)).getAttribute("android:name")) : "";
            ArrayList activities = new ArrayList();
            NodeList nodes = root.getElementsByTagName("activity");
            for (int i = 0; i < nodes.getLength(); i++) {
                activities.add(internalName(pkg, ((Element) nodes.item(i)).getAttribute("android:name")));
            }
            customActivityClasses = activities;
        } catch (Exception e) {
            log.error("ORSDK manifest " + manifest.getAbsolutePath(), e);
        }
    }

    /**
     * ".Main" and "Main" are resolved against the manifest package; "a.b.Main" gives "a/b/Main".
     */
    private static String internalName(String pkg, String name) {
        if (name.length() == 0) {
            return "";
        }
        if (name.startsWith(".")) {
            name = pkg + name;
        } else if (!name.contains(".")) {
            name = pkg + "." + name;
        }
        return name.replace('.', '/');
    }

    public static String getProjectPath() {
        return projectPath;
    }

    public static String getJavaAgentPath() {
        return projectPath;
    }

    public static Logger2 getLog() {
        return log;
    }

    public static String getVersion() {
        return VERSION;
    }

    public static boolean getHapEnv() {
        return experimentalMode;
    }

    public static boolean isAntAssemble() {
        return antAssemble;
    }

    public static String methodKey(String owner, String name) {
        return owner + "." + name;
    }

    /**
     * className may be dotted or slashed; a class under a non-blank exclude is refused.
     */
    public static boolean isInstrumentable(String className, String[] excludes) {
        String name = className.replace('.', '/');
        if (excludes != null) {
            for (String exclude : excludes) {
                if (exclude != null && exclude.trim().length() > 0 && name.startsWith(exclude.trim().replace('.', '/'))) {
                    return false;
                }
            }
        }
        return ClassWriteDispatcher.shouldInstrument(name, "");
    }

    /**
     * Called by the code HookCallBuilder emits into a hooked method, with that method's arguments.
     */
    public static void hook(String key, Object[] args) {
        if (methodKey(DEX_TASK, "preDexLibraries").equals(key)) {
            MyMain.hookLocalJar((Collection) args[0]);
        }
    }
}
