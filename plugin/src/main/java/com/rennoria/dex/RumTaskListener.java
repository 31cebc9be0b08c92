/*
 * Hooks the RUM instrumentation into a Gradle build by watching task execution. On Android
 * projects the constructor registers a ProfilerTransform through reflection. On OHOS projects it
 * registers nothing, and class files are rewritten in place after javac tasks. When the portal
 * flag is on, javac tasks reveal dependency folders, whose jars are copied and rewritten before
 * packaging and restored after each package task. With the second portal flag, the dex merger
 * outputs are rewritten too. Manifest tasks pass the merged manifest path to the agent. The
 * setters must be called before tasks run, because the callbacks read the fields they set.
 */
package com.rennoria.dex;

import com.android.build.api.transform.Transform;
import com.rennoria.compile.ClassWriteDispatcher;
import com.rennoria.compile.MyPremain;
import com.rennoria.compile.util.SystemErrLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.execution.TaskExecutionListener;
import org.gradle.api.file.FileCollection;
import org.gradle.api.tasks.TaskState;

/**
 * Has to be added to Gradle as a task execution listener for beforeExecute and afterExecute to be
 * called.
 */
public class RumTaskListener implements TaskExecutionListener {

    /**
     * Stays null on OHOS projects or when registration fails, which is why the setters check for
     * null.
     */
    private ProfilerTransform transform;
    private String agentPath;
    /**
     * Gates the jar and dex rewriting steps, together with BuildConstants.skipTasks.
     */
    private boolean protalEnabled;
    /**
     * Also required, on top of protalEnabled, for recording and rewriting dex merger outputs.
     */
    private boolean protalAllEnabled;
    private Project project;
    private String[] excludes;
    /**
     * Set when the ohos extension exists; turns on in-place class rewriting after javac tasks.
     */
    private boolean ohosProject;
    private String excludeFilePath;

    /**
     * Static, so it is shared by every listener in the class loader; it holds the copies made in
     * collectJars so they can be restored after packaging.
     */
    private static List<File> pendingJars = java.util.Collections.synchronizedList(new ArrayList<File>());
    /**
     * Receives the copy taken before each dex file is rewritten.
     */
    private static List<File> pendingDex = java.util.Collections.synchronizedList(new ArrayList<File>());
    /**
     * Filled after dex-merger tasks only when both portal flags are set, and cleared once a
     * package task has processed it.
     */
    private final List<File> dexOutputs = java.util.Collections.synchronizedList(new ArrayList<File>());
    /**
     * Folders two levels above the matching jars seen as javac inputs, without repeats by absolute
     * path.
     */
    private final List<File> buildOutputDirs = java.util.Collections.synchronizedList(new ArrayList<File>());

    public RumTaskListener(Project project, String agentPath) {
        try {
            // The flag is static and can outlive a build in a reused Gradle daemon, so each new
            // listener starts it at false until setprotal runs.
            BuildConstants.portalEnabled = false;
            this.project = project;
            this.agentPath = agentPath;
            try {
                // getByName throws when the extension is missing; the catch below then lets
                // non-OHOS projects continue.
                boolean isOhos = project.getExtensions().getByName(BuildConstants.OHOS_EXTENSION) != null;
                if (isOhos) {
                    ohosProject = true;
                    // OHOS projects register no transform; their classes are handled in
                    // afterExecute instead.
                    return;
                }
            } catch (Throwable ignored) {
            }

            Object android = project.getExtensions().getByName(BuildConstants.ANDROID_EXTENSION);
            Class androidClass = android.getClass();
            // registerTransform is declared as (Transform, Object...), so reflection sees the
            // varargs as an Object[] parameter.
            Method register = androidClass.getMethod(BuildConstants.REGISTER_TRANSFORM_METHOD, Transform.class, Object[].class);
            transform = new ProfilerTransform(agentPath);
            // An empty array supplies no values for the varargs parameter.
            register.invoke(android, transform, new Object[0]);
        } catch (Exception e) {
            // Failure is only printed, transform stays null, and the listener keeps working
            // without forwarding exclude settings.
            e.printStackTrace();
        }
    }

    /**
     * Forwarding keeps the Android transform and the OHOS rewrite in afterExecute on the same
     * list.
     */
    public void setexclude(String[] excludes) {
        this.excludes = excludes;
        if (null != transform) {
            transform.setExcludes(excludes);
        }
    }

    public void setprotal(boolean portal) {
        this.protalEnabled = portal;

        BuildConstants.portalEnabled = this.protalEnabled;
        System.out.println("BLUGIN: Protal: " + BuildConstants.portalEnabled);

        try {
            if (protalEnabled) {
                System.out.println(":::-2");
            }
        } catch (Throwable e) {
            System.out.println("BLUGIN: " + e);
            e.printStackTrace();
        }

        if (protalEnabled){
            if (project == null) return;
            // Passing false searches this project only, and a task created after this call gets no
            // cleanup action.
            Set<Task> set = project.getTasksByName(BuildConstants.BLUGIN_CLEAN_TASK, false);
            if (set == null || set.isEmpty()) {
                return;
            }
            for (Task task : set) {
                task.doLast(new Action<Task>() {
                    public void execute(Task task) {
                        cleanWorkspace(task);
                    }

                    private void cleanWorkspace(Task task){
                        System.out.println("blugin:clean workspace***");

                        File file = project.getGradle().getGradleUserHomeDir();

                        // Builds <Gradle user
                        // home>/caches/modules-2/files-2.1/<WALLET_PACKAGE>/nebula-build; dtFile
                        // below does the same for MOBILESDK_PACKAGE and transport-build.
                        File dnFile = new File(file, BuildConstants.CACHES_DIR + File.separator + BuildConstants.MODULES_DIR + File.separator + BuildConstants.FILES_DIR + File.separator + BuildConstants.WALLET_PACKAGE + File.separator + BuildConstants.NEBULA_BUILD_DIR);
                        File dtFile = new File(file, BuildConstants.CACHES_DIR + File.separator + BuildConstants.MODULES_DIR + File.separator + BuildConstants.FILES_DIR + File.separator + BuildConstants.MOBILESDK_PACKAGE + File.separator + BuildConstants.TRANSPORT_BUILD_DIR);

                        // The results are only printed, so a failed delete does not fail the clean
                        // task.
                        boolean dn = DexJarConverter.deleteRecursively(dnFile.getAbsolutePath());
                        boolean dt = DexJarConverter.deleteRecursively(dtFile.getAbsolutePath());

                        System.out.println("blugin: dn result:" + dn + "  dt result:" + dt);
                    }
                });
            }
        }
    }

    public void setexcludeFilePath(String path){
        this.excludeFilePath = path;
        if (null != transform) {
            transform.setExcludeFilePath(path);
        }
    }

    public void setWhiteList(String list) {
        // System properties are JVM-wide, so the value stays set for later builds in the same
        // process.
        System.setProperty("rennoria_white_list", list);
    }

    /**
     * Walks dir recursively for jars whose names end in .jar, contain nebula-build or
     * transport-build, and lack "-api". For example, transport-build-1.0.jar matches and
     * transport-build-1.0-api.jar does not. A copy is recorded before the jar is rewritten, so a
     * failed rewrite still leaves a copy to restore. Any non-matching entry is recursed into, and
     * listFiles returns null for a plain file, so the recursion stops there. An error on one jar
     * is printed and the walk continues.
     */
    public static void collectJars(File dir) {
        File[] files = dir.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.isFile() && !file.getName().contains(BuildConstants.API_SUFFIX) && file.getName().endsWith(BuildConstants.JAR_SUFFIX) && (file.getName().contains(BuildConstants.TRANSPORT_BUILD_DIR) || file.getName().contains(BuildConstants.NEBULA_BUILD_DIR))) {
                    try {
                        File copyFile = DexJarConverter.copyWithSuffix(file, BuildConstants.TEMP_BMP_SUFFIX);
                        pendingJars.add(copyFile);
                        DexJarConverter.rewriteDexInJar(file);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    collectJars(file);
                }
            }
        }
    }

    /**
     * Same walk as collectJars, but for every .dex file: a copy is recorded in pendingDex before
     * the original is rewritten.
     */
    private static void collectDexFiles(File dir) {
        File[] files = dir.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(BuildConstants.DEX_SUFFIX)) {
                    try {
                        System.gc();
                        File copyFile = DexJarConverter.copyWithSuffix(file, BuildConstants.BD_SUFFIX);
                        pendingDex.add(copyFile);
                        DexJarConverter.rewriteDexFile(file);
                    } catch (Exception e) {
                        System.err.println("blugin: " + e.toString());
                        e.printStackTrace();
                    }
                } else {
                    collectDexFiles(file);
                }
            }
        }
    }

    public void setprotalAll(boolean portalAll) {
        this.protalAllEnabled = portalAll;
    }

    public void beforeExecute(Task task) {
        FileCollection input = task.getInputs().getFiles();
        // Package tasks rewrite the jars in every recorded dependency folder, but only when the
        // portal flag is set.
        if (task.getName().startsWith(BuildConstants.PACKAGE_TASK_PREFIX) && protalEnabled && !BuildConstants.skipTasks) {
            if (buildOutputDirs != null && buildOutputDirs.size() > 0) {
                String foundPath = "";
                boolean transportFound = false;
                for (File buildDir : buildOutputDirs) {
                    if (buildDir.getAbsolutePath().contains(BuildConstants.TRANSPORT_BUILD_DIR)) {
                        transportFound = true;
                    }

                    // Remembers a nebula-build folder only while no transport-build folder has
                    // appeared yet.
                    if (!transportFound && buildDir.getAbsolutePath().contains(BuildConstants.NEBULA_BUILD_DIR)) {
                        foundPath = buildDir.getAbsolutePath();
                    }

                    collectJars(buildDir);
                }

                // With no transport-build folder recorded, one is derived from the nebula-build
                // path. Example: .../files-2.1/<WALLET_PACKAGE>/nebula-build/<version> goes up
                // three levels to .../files-2.1, then down to <MOBILESDK_PACKAGE>/transport-build.
                // Each version folder there is walked.
                if(!transportFound && !"".equals(foundPath)){
                    File aar = new File(foundPath);
                    File transDir = aar.getParentFile().getParentFile().getParentFile();
                    File[] files = new File(transDir, BuildConstants.MOBILESDK_PACKAGE + File.separator + BuildConstants.TRANSPORT_BUILD_DIR).listFiles();
                    if (files != null) {
                        for (File file : files) {
                            RumTaskListener.collectJars(file);
                        }
                    }
                }
            }
        }

        // javac tasks run before packaging, so their inputs show where the dependency jars sit.
        if (protalEnabled && !BuildConstants.skipTasks && task.getName().startsWith(BuildConstants.COMPILE_PREFIX) && task.getName().endsWith(BuildConstants.JAVA_WITH_JAVAC)) {
            for (File file : input) {
                if ((file.getName().startsWith(BuildConstants.TRANSPORT_BUILD_DIR) || file.getName().startsWith(BuildConstants.NEBULA_BUILD_DIR)) && file.getName().endsWith(BuildConstants.JAR_SUFFIX)) {
                    // A cache jar sits at .../<group>/<artifact>/<version>/<hash>/x.jar, so two
                    // parents up gives the version folder.
                    File buildDir = file.getParentFile().getParentFile();
                    boolean exist = false;
                    for (File file2 : buildOutputDirs) {
                        if (file2.getAbsolutePath().equals(buildDir.getAbsolutePath())) {
                            exist = true;
                            break;
                        }
                    }
                    if (!exist)
                        buildOutputDirs.add(buildDir);
                }
            }

        }

    }

    /**
     * With false the copies stay listed and are restored again after each later package task.
     */
    public static void deleteTempJars(boolean deleteList){
        if(pendingJars != null && pendingJars.size() > 0){
            for(File aJar : pendingJars){
                DexJarConverter.restoreTempBmp(aJar.getAbsolutePath());
            }

            if(deleteList){
                pendingJars.clear();
            }
        }
    }

    public void afterExecute(Task task, TaskState state) {
        String taskname = task.getName();
        // Matches OHOS javac tasks except those ending in ShellJavaWithJavac, or any task named
        // merge...JavaResource, whether or not the project is OHOS.
        if ((ohosProject && taskname.startsWith(BuildConstants.COMPILE_PREFIX) && taskname.endsWith(BuildConstants.JAVA_WITH_JAVAC) && !taskname.endsWith("ShellJavaWithJavac")) || (taskname.startsWith("merge") && taskname.endsWith("JavaResource"))) {
            Map<String, Object> configMap = null;
            FileCollection output = task.getOutputs().getFiles();
            for (File file : output) {
                // Only output folders whose paths end in /classes or /merged_classes are
                // rewritten.
                if (file.isDirectory() && (file.getAbsolutePath().endsWith(File.separator + "classes")
                        || file.getAbsolutePath().endsWith(File.separator + "merged_classes"))){
                    ArrayList<File> classArr = FileUtil.listFiles(file);
                    if (classArr!= null && classArr.size() > 0){
                        // The agent is configured once per task, at the first folder that holds
                        // files, and only then.
                        if (configMap == null){
                            configMap = new HashMap<String, Object>();

                            if ((null != this.excludes) && (this.excludes.length > 0)) {
                                configMap.put("COMPILE_EXCLUDE", this.excludes);
                            }

                            if (this.excludeFilePath != null && this.excludeFilePath.length() > 0){
                                configMap.put("COMPILE_EXCLUDE_FILE_PATH", this.excludeFilePath);
                            }

                            configMap.put("COMPILE_ENVIRONMENT", "ohos");
                            // Here the agent path is the project folder, and COMPILE_ENVIRONMENT
                            // is set to ohos.
                            MyPremain.agentmain(project.getProjectDir().getAbsolutePath(), configMap);
                        }
                        for (File classFile : classArr){
                            try {
                                // Non-class files in the folder are left untouched.
                                if (!classFile.getName().endsWith(".class")){
                                    continue;
                                }

                                Map<String, Object> cfgmap = new HashMap<String, Object>();
                                SystemErrLog logger = new SystemErrLog(cfgmap);
                                ClassWriteDispatcher write = new ClassWriteDispatcher(logger);
                                InputStream in = new FileInputStream(classFile);
                                byte[] bytes = write.visitClassBytes(in);
                                // The input is read fully and closed before the file is reopened
                                // for writing, because opening it for output truncates it.
                                in.close();
                                OutputStream os = new FileOutputStream(classFile);
                                os.write(bytes);
                                os.flush();
                                os.close();
                            } catch (Throwable ex) {
                                // A class that fails is left as it is, and the loop goes on with
                                // the next one.
                                continue;
                            }
                        }
                    }
                }
            }
        }

        // Merger outputs are only recorded here; their dex files are rewritten after the next
        // package task.
        if (taskname.startsWith(BuildConstants.TRANSFORM_DEX_MERGER_PREFIX) && protalEnabled && !BuildConstants.skipTasks) {
            if (protalAllEnabled) {
                FileCollection output = task.getOutputs().getFiles();
                for (File file : output) {
                    File rf = new File(file.getAbsolutePath());
                    dexOutputs.add(rf);
                }
            }
        }

        // Backed-up jars are restored after every package task, whatever the portal flags are set
        // to.
        if (taskname.startsWith(BuildConstants.PACKAGE_TASK_PREFIX) ){
            RumTaskListener.deleteTempJars(false);
            if (protalEnabled && !BuildConstants.skipTasks && protalAllEnabled) {
                for (File dexdir : dexOutputs) {
                    collectDexFiles(dexdir);
                }
                if (dexOutputs != null) dexOutputs.clear();
            }
        }

        // Matches every task whose name ends in Manifest, but only the merged manifest under
        // /manifests/full/ is passed on.
        if (task.getName().endsWith(BuildConstants.MANIFEST_SUFFIX)) {
            FileCollection output = task.getOutputs().getFiles();
            for (File manifest : output) {
                String path = manifest.getAbsolutePath();
                // Backslashes are turned into slashes so that Windows paths match the checks
                // below.
                if (path.contains("\\")) {
                    path = path.replace("\\", "/");
                }
                if (path.contains("/manifests/full/") && path.endsWith(BuildConstants.ANDROID_MANIFEST_PATH)){
                    Map<String, Object> configMap = null;
                    if ((null != this.excludes) && (this.excludes.length > 0)) {
                        configMap = new HashMap<String, Object>();
                        configMap.put("COMPILE_EXCLUDE", this.excludes);
                    }
                    if (this.excludeFilePath != null && this.excludeFilePath.length() > 0){
                        if (configMap == null ) {
                            configMap = new HashMap<String, Object>();
                        }
                        configMap.put("COMPILE_EXCLUDE_FILE_PATH", this.excludeFilePath);
                    }

                    // The manifest path becomes the agent path, with the same exclude map the
                    // transform uses.
                    MyPremain.agentmain(manifest.getAbsolutePath(), configMap);
                }
            }
        }
    }
}
