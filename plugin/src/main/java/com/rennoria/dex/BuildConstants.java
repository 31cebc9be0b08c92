/*
 * Holds the shared names that the transform and the task listener match against. These are folder
 * and package names used to find dependency folders in the Gradle cache, file suffixes, Gradle
 * task-name prefixes and suffixes, and names used in reflection. The two mutable static flags are
 * global state for every listener loaded by the same class loader. RumTaskListener resets
 * portalEnabled in its constructor, sets it in setprotal, and checks skipTasks before each portal
 * step.
 */
package com.rennoria.dex;

public class BuildConstants {

    public static final String NEBULA_BUILD_DIR = "nebula-build";

    public static final String WALLET_PACKAGE = "com.alipay.android.phone.wallet";
    public static final String TRANSPORT_BUILD_DIR = "transport-build";
    public static final String MOBILESDK_PACKAGE = "com.alipay.android.phone.mobilesdk";


    public static final String JAR_VERIFIER_STREAM_CLASS = "java.util.jar.JarVerifier$VerifierStream";

    public static final String TEMP_NAME = "temp";
    public static final String TMP_SUFFIX = ".tmp";
    public static final String TEMP_BMP_SUFFIX = ".tempbmp";
    public static final String JAR_SUFFIX = ".jar";
    public static final String DEX_SUFFIX = ".dex";
    public static final String MERGED_BUNDLE_DEX = "merged_bundle_dex";

    public static final String BD_SUFFIX = ".bd_";
    public static final String DEX_TEMP_SUFFIX = ".dextemp";

    public static final String WRITER_NAME = "writer";
    public static final String RENNORIA_NAME = "rennoria";
    public static final String API_SUFFIX = "-api";

    /**
     * RumTaskListener's constructor sets this to false, and setprotal overwrites it with the value
     * it is given.
     */
    public static boolean portalEnabled = false;
    /**
     * When true, RumTaskListener skips the package, compile and dex-merger steps that depend on
     * the portal flag.
     */
    public static boolean skipTasks = false;

    /**
     * RumTaskListener adds a cache-cleanup action to the end of each task with this name in the
     * project.
     */
    public static final String BLUGIN_CLEAN_TASK = "bluginClean";
    public static final String COMPILE_PREFIX = "compile";
    public static final String JAVA_WITH_JAVAC = "JavaWithJavac";
    /**
     * RumTaskListener records the outputs of tasks whose names start with this, so it can rewrite
     * the dex files in them after packaging.
     */
    public static final String TRANSFORM_DEX_MERGER_PREFIX = "transformDexArchiveWithDexMergerFor";
    public static final String PACKAGE_TASK_PREFIX = "package";
    public static final String CACHES_DIR = "caches";
    public static final String MODULES_DIR = "modules-2";
    public static final String FILES_DIR = "files-2.1";
    public static final String OUT_DIR = "out";
    public static final String PATH_KEY = "path";
    public static final String IS_PREFIX = "is";
    /**
     * javac gives this synthetic name to the field in which an inner class holds its outer
     * instance.
     */
    public static final String OUTER_REF_NAME = "this$0";
    public static final String NAME_KEY = "name";
    public static final String DX_PREFIX = "dx-";
    public static final String INVALID_NAME = "invalid";
    /**
     * RumTaskListener looks this method up by reflection with parameters (Transform, Object[]),
     * which is how a varargs method appears to reflection.
     */
    public static final String REGISTER_TRANSFORM_METHOD = "registerTransform";
    public static final String ANDROID_EXTENSION = "android";
    public static final String OHOS_EXTENSION = "ohos";
    public static final String MANIFEST_SUFFIX = "Manifest";
    /**
     * The leading slash makes endsWith match only a file named exactly AndroidManifest.xml.
     */
    public static final String ANDROID_MANIFEST_PATH = "/AndroidManifest.xml";
}
