/*
 * Tests RumTaskListener and the Transform it registers, with Mockito mocks for Gradle's Project
 * and Task and for the transform API. project() makes the "android" extension return the object
 * given, and makes "ohos" return one or throw as Gradle does. Which extension is present selects
 * Android or HarmonyOS handling. Building the listener registers its transform on the
 * AndroidExtension, so a test can then drive it with invocations from invocation(). That helper
 * maps every output name to a path under one folder. Most checks look for resumeActivity in a
 * rewritten onResume, and reset clears the static agent state after each test.
 */
package com.rennoria.dex;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.rennoria.compile.Asm;
import com.rennoria.compile.MyPremain;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.file.FileCollection;
import org.gradle.api.plugins.ExtensionContainer;
import org.gradle.api.tasks.TaskInputs;
import org.gradle.api.tasks.TaskOutputs;
import org.gradle.api.tasks.TaskState;
import org.gradle.api.UnknownDomainObjectException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * The Gradle side: the transform and the build listener, with Gradle and Android types mocked.
 */
public class GradlePluginTest {
    private static final String ACTIVITY = "com/example/MainActivity";
    /**
     * A fresh temporary folder for each test, holding that test's inputs and outputs.
     */
    private File dir;

    /** Stands in for the android extension, which RumTaskListener calls registerTransform on. */
    public static class AndroidExtension {
        /**
         * The last transform passed in, kept so the tests can call transform() on it directly.
         */
        public Transform registered;

        public void registerTransform(Transform transform, Object... dependencies) {
            registered = transform;
        }
    }

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("gradle").toFile();
    }

    @After
    public void reset() {
        // The listener and transform write static MyPremain and BuildConstants state, which would
        // otherwise carry into the next test.
        BuildConstants.portalEnabled = false;
        MyPremain.customActivityClasses.clear();
        MyPremain.customApplicationClass = "";
        Asm.agent(null);
    }

    private static byte[] activity() {
        return new Asm(ACTIVITY, "android/app/Activity").method("onResume", "()V").bytes();
    }

    private static boolean rewritten(byte[] bytes) {
        return Asm.calls(bytes, "onResume").contains("ActivityInfo.resumeActivity");
    }

    /**
     * The answer builds a new iterator on each call, so the collection can be walked more than
     * once. thenReturn would hand out a single iterator that is empty after its first use.
     */
    private static FileCollection files(final File... files) {
        FileCollection collection = mock(FileCollection.class);
        when(collection.iterator()).thenAnswer(new Answer<Object>() {
            public Object answer(InvocationOnMock invocation) {
                return Arrays.asList(files).iterator();
            }
        });
        return collection;
    }

    private static Task task(String name, File[] inputs, File[] outputs) {
        Task task = mock(Task.class);
        when(task.getName()).thenReturn(name);
        TaskInputs in = mock(TaskInputs.class);
        FileCollection inFiles = files(inputs);
        when(in.getFiles()).thenReturn(inFiles);
        when(task.getInputs()).thenReturn(in);
        TaskOutputs out = mock(TaskOutputs.class);
        FileCollection outFiles = files(outputs);
        when(out.getFiles()).thenReturn(outFiles);
        when(task.getOutputs()).thenReturn(out);
        return task;
    }

    /**
     * The project folder is Asm.PROJECT, so the listener reads the same config files as the agent
     * tests. getTasksByName always answers with an empty set.
     */
    private Project project(Object android, Object ohos) {
        Project project = mock(Project.class);
        ExtensionContainer extensions = mock(ExtensionContainer.class);
        when(project.getExtensions()).thenReturn(extensions);
        when(project.getProjectDir()).thenReturn(Asm.PROJECT);
        when(project.getTasksByName(anyString(), anyBoolean())).thenReturn(Collections.<Task>emptySet());
        when(extensions.getByName("android")).thenReturn(android);
        if (ohos != null) {
            when(extensions.getByName("ohos")).thenReturn(ohos);
        } else {
            // Gradle throws UnknownDomainObjectException for an extension that does not exist, so
            // the listener sees a project without ohos.
            when(extensions.getByName("ohos")).thenThrow(new UnknownDomainObjectException("ohos"));
        }
        return project;
    }

    private static JarInput jarInput(File jar) {
        JarInput input = mock(JarInput.class);
        when(input.getFile()).thenReturn(jar);
        return input;
    }

    private static TransformInvocation invocation(final File out, boolean incremental, DirectoryInput folder, JarInput... jars) throws IOException {
        TransformInvocation invocation = mock(TransformInvocation.class);
        TransformInput input = mock(TransformInput.class);
        when(input.getJarInputs()).thenReturn(Arrays.asList(jars));
        when(input.getDirectoryInputs()).thenReturn(folder == null ? Collections.<DirectoryInput>emptyList() : Collections.singletonList(folder));
        when(invocation.getInputs()).thenReturn(Collections.singletonList(input));
        when(invocation.isIncremental()).thenReturn(incremental);
        TransformOutputProvider provider = mock(TransformOutputProvider.class);
        // Argument 0 is the content name and argument 3 the format. A jar output becomes
        // out/<name>.jar, and a folder output becomes out/<name>.
        when(provider.getContentLocation(anyString(), any(), any(), any(Format.class))).thenAnswer(new Answer<File>() {
            public File answer(InvocationOnMock call) {
                String name = call.getArgument(0);
                return new File(out, call.getArgument(3) == Format.JAR ? name + ".jar" : name);
            }
        });
        // deleteAll removes the whole output folder, which is what a non-incremental run relies on
        // to drop outputs from earlier runs.
        doAnswer(new Answer<Object>() {
            public Object answer(InvocationOnMock call) {
                FileUtil.delete(out);
                return null;
            }
        }).when(provider).deleteAll();
        when(invocation.getOutputProvider()).thenReturn(provider);
        return invocation;
    }

    @Test
    public void transformCopiesAndRewritesJarAndFolderInputsIncrementally() throws Exception {
        AndroidExtension android = new AndroidExtension();
        RumTaskListener listener = new RumTaskListener(project(android, null), Asm.PROJECT.getPath());
        // The transform was registered while the listener was being constructed.
        Transform transform = android.registered;
        assertEquals("profiler", transform.getName());

        File lib = Asm.jar(new File(dir, "in/lib.jar"), ACTIVITY + ".class", activity());
        File classes = new File(dir, "in/classes");
        File added = Asm.write(classes, ACTIVITY, activity());
        File gone = Asm.write(classes, "com/example/Gone", activity());
        Files.write(new File(classes, "res.txt").toPath(), "kept".getBytes("UTF-8"));
        JarInput jarInput = jarInput(lib);
        DirectoryInput folder = mock(DirectoryInput.class);
        when(folder.getFile()).thenReturn(classes);
        File out = new File(dir, "out");

        // Full run: the jar output is named after the input's canonical path hashCode, plus
        // ".jar". The folder input lands in 0_classes, with classes rewritten and the non-class
        // res.txt copied as is.
        transform.transform(invocation(out, false, folder, jarInput));
        File outJar = new File(out, lib.getCanonicalPath().hashCode() + ".jar");
        assertTrue(rewritten(Asm.read(outJar, ACTIVITY + ".class")));
        File outFolder = new File(out, "0_classes");
        assertTrue(rewritten(Files.readAllBytes(new File(outFolder, ACTIVITY + ".class").toPath())));
        assertEquals("kept", new String(Files.readAllBytes(new File(outFolder, "res.txt").toPath()), "UTF-8"));

        // Incremental run: the changed class is rewritten again, so its new onPause calls
        // pauseActivity. The removed class is deleted from the output, and so is the whole output
        // of the removed jar.
        Map<File, Status> changes = new HashMap<File, Status>();
        changes.put(added, Status.CHANGED);
        changes.put(gone, Status.REMOVED);
        Files.write(added.toPath(), new Asm(ACTIVITY, "android/app/Activity").method("onPause", "()V").bytes());
        when(folder.getChangedFiles()).thenReturn(changes);
        when(jarInput.getStatus()).thenReturn(Status.REMOVED);
        transform.transform(invocation(out, true, folder, jarInput));
        assertFalse(outJar.exists());
        assertFalse(new File(outFolder, "com/example/Gone.class").exists());
        assertTrue(Asm.calls(Files.readAllBytes(new File(outFolder, ACTIVITY + ".class").toPath()), "onPause")
                .contains("ActivityInfo.pauseActivity"));

        // When the jar is marked ADDED and the folder has no changes, the jar is rewritten into
        // its output again.
        when(jarInput.getStatus()).thenReturn(Status.ADDED);
        changes.clear();
        transform.transform(invocation(out, true, folder, jarInput));
        assertTrue(rewritten(Asm.read(outJar, ACTIVITY + ".class")));
        // After setexclude, a full run copies the jar unchanged, because the whole com/example
        // prefix is now excluded.
        listener.setexclude(new String[]{"packages:com/example"});
        transform.transform(invocation(out, false, folder, jarInput));
        assertArrayEquals(activity(), Asm.read(outJar, ACTIVITY + ".class"));
    }

    @Test
    public void fullRunSkipsOnlyTheIgnoredJarAndDropsStaleOutputs() throws Exception {
        AndroidExtension android = new AndroidExtension();
        new RumTaskListener(project(android, null), Asm.PROJECT.getPath());
        // A jar with this file name is left out of the output altogether, while lib.jar is
        // rewritten. The stale class written beforehand is removed by deleteAll.
        File ignored = Asm.jar(new File(dir, "in/umetripsdk.jar"), ACTIVITY + ".class", activity());
        File lib = Asm.jar(new File(dir, "in/lib.jar"), ACTIVITY + ".class", activity());
        File out = new File(dir, "out");
        File stale = Asm.write(out, "com/example/Gone", activity());
        android.registered.transform(invocation(out, false, null, jarInput(ignored), jarInput(lib)));
        assertTrue(rewritten(Asm.read(new File(out, lib.getCanonicalPath().hashCode() + ".jar"), ACTIVITY + ".class")));
        assertFalse(new File(out, ignored.getCanonicalPath().hashCode() + ".jar").exists());
        assertFalse(stale.exists());

        // A jar that cannot be read fails the transform with an IOException naming its path,
        // instead of being copied.
        File damaged = Asm.damagedJar(new File(dir, "in/damaged.jar"), ACTIVITY + ".class", activity());
        try {
            android.registered.transform(invocation(out, false, null, jarInput(damaged)));
            fail("a jar that cannot be read must fail the transform");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains(damaged.getPath()));
        }
    }

    @Test
    public void afterExecuteHandsTheMergedManifestToTheAgent() throws Exception {
        // After processDebugManifest, its output manifest is handed to the agent.
        // ".SecondActivity" is joined with package com.example, so the list holds exactly
        // com/example/SecondActivity.
        RumTaskListener listener = new RumTaskListener(project(new AndroidExtension(), null), Asm.PROJECT.getPath());
        File manifest = new File(dir, "build/intermediates/manifests/full/debug/AndroidManifest.xml");
        manifest.getParentFile().mkdirs();
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"com.example\">"
                + "<application><activity android:name=\".SecondActivity\"/></application></manifest>").getBytes("UTF-8"));
        listener.afterExecute(task("processDebugManifest", new File[0], new File[]{manifest}), mock(TaskState.class));
        assertEquals(Collections.singletonList("com/example/SecondActivity"), MyPremain.customActivityClasses);
    }

    @Test
    public void ohosCompileOutputsAreRewrittenInPlace() throws Exception {
        // With no android extension and an ohos extension present, afterExecute of the compile
        // task rewrites the class files in its outputs in place. It also sets the HAP environment
        // flag, and the AbilitySlice's onActive gains startOnActiveAbilitySlice.
        RumTaskListener listener = new RumTaskListener(project(null, new Object()), Asm.PROJECT.getPath());
        File classes = new File(dir, "build/intermediates/javac/debug/classes");
        File slice = Asm.write(classes, "com/example/MainSlice",
                new Asm("com/example/MainSlice", "ohos/aafwk/ability/AbilitySlice").method("onActive", "()V").bytes());
        listener.afterExecute(task("compileDebugJavaWithJavac", new File[0], new File[]{classes}), mock(TaskState.class));
        assertTrue(MyPremain.getHapEnv());
        assertTrue(Asm.calls(Files.readAllBytes(slice.toPath()), "onActive").contains("AbilityInfo.startOnActiveAbilitySlice"));
    }

    @Test
    public void portalRewritesBundleJarsForPackagingAndRestoresThem() throws Exception {
        RumTaskListener listener = new RumTaskListener(project(new AndroidExtension(), null), Asm.PROJECT.getPath());
        listener.setprotal(true);
        Asm.agent(null);
        File dexDir = Files.createTempDirectory("dx").toFile();
        File classJar = Asm.jar(new File(dexDir, "a.jar"), ACTIVITY + ".class", activity());
        File dex = new File(dexDir, "classes.dex");
        // The bundle's classes.dex is made from a real class, so its rewritten form can be
        // converted back and checked.
        com.googlecode.dex2jar.tools.Jar2Dex.main("-f", "-o", dex.getPath(), classJar.getPath());
        byte[] original = Files.readAllBytes(dex.toPath());
        File bundle = Asm.jar(new File(dir, "caches/transport-build/1.0/abc/transport-build-1.0.jar"), "classes.dex", original);

        // The compile task lists the bundle jar among its inputs. After that task's beforeExecute
        // and packageDebug's beforeExecute, the bundle's dex is the rewritten one.
        listener.beforeExecute(task("compileDebugJavaWithJavac", new File[]{bundle}, new File[0]));
        listener.beforeExecute(task("packageDebug", new File[0], new File[0]));
        File back = new File(dexDir, "back.jar");
        com.googlecode.d2j.dex.Dex2jar.from(Asm.read(bundle, "classes.dex")).to(back.toPath());
        assertTrue(rewritten(Asm.read(back, ACTIVITY + ".class")));

        // packageDebug's afterExecute puts the original dex bytes back. Only the bundle jar
        // remains in its folder, so the backup has been removed.
        listener.afterExecute(task("packageDebug", new File[0], new File[0]), mock(TaskState.class));
        assertArrayEquals(original, Asm.read(bundle, "classes.dex"));
        List<String> left = Arrays.asList(bundle.getParentFile().list());
        assertEquals(Collections.singletonList(bundle.getName()), left);
        RumTaskListener.deleteTempJars(true);
    }
}
