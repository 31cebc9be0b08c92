/*
 * Tests the Ant build path end to end: MyPremain.premain installs a ClassFileTransformer that
 * rewrites only com/android/ant/DexExecTask, and the rewritten preDexLibraries and runDx pass
 * their jars to MyPremain.hook and MyMain.hookLocalJar. Each test writes jars with Asm.jar into a
 * fresh temp directory; each jar holds an Activity whose onResume gains an
 * ActivityInfo.resumeActivity call once rewritten. Ant mode is a static flag on MyPremain that
 * premain sets or that is forced by reflection. The static received list lets the generated
 * DexExecTask report what it was handed.
 */
package com.rennoria.compile;

import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;

import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

/**
 * The Ant path: the -javaagent transformer hooks DexExecTask, which hands its jars to MyMain.
 */
public class AntAgentTest implements Opcodes {
    /**
     * Used both as the class's internal name and, with ".class" added, as its jar entry name.
     */
    private static final String ACTIVITY = "com/example/MainActivity";
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Starting the agent before each test puts its project dir, and the rennoria.txt log read
        // later, under Asm.PROJECT.
        Asm.agent(null);
        dir = Files.createTempDirectory("ant").toFile();
    }

    /**
     * Writes the private static antAssemble flag directly, so hookLocalJar can be tried in either
     * mode without running premain; the flag stays set for later tests.
     */
    private static void setAntMode(boolean on) throws Exception {
        Field field = MyPremain.class.getDeclaredField("antAssemble");
        field.setAccessible(true);
        field.setBoolean(null, on);
    }

    /**
     * Gives the same bytes on each call, so comparing a jar entry against it proves the entry was
     * left unchanged.
     */
    private static byte[] activity() {
        return new Asm(ACTIVITY, "android/app/Activity").method("onResume", "()V").bytes();
    }

    @Test
    public void startHookJarRewritesAppClassesInAJar() throws Exception {
        File jar = Asm.jar(new File(dir, "app.jar"), ACTIVITY + ".class", activity());
        // startHookJar rewrites the jar in place: the entry read back from the same file carries
        // the hook.
        assertTrue(MyMain.startHookJar(jar, MyPremain.getLog(), false));
        assertTrue(Asm.calls(Asm.read(jar, ACTIVITY + ".class"), "onResume").contains("ActivityInfo.resumeActivity"));
    }

    @Test
    public void hookLocalJarCopiesAndRewritesOnlyInAntMode() throws Exception {
        setAntMode(false);
        File original = Asm.jar(new File(dir, "lib.jar"), ACTIVITY + ".class", activity());
        // With Ant mode off, hookLocalJar returns the very File it was given and leaves its bytes
        // alone.
        assertSame(original, MyMain.hookLocalJar(original, original.getPath()));
        assertArrayEquals(activity(), Asm.read(original, ACTIVITY + ".class"));

        setAntMode(true);
        // In Ant mode it writes a rewritten copy at another path, and the original jar stays byte
        // for byte the same.
        File copy = MyMain.hookLocalJar(original, original.getPath());
        assertNotEquals(original.getAbsolutePath(), copy.getAbsolutePath());
        assertArrayEquals(activity(), Asm.read(original, ACTIVITY + ".class"));
        assertTrue(Asm.calls(Asm.read(copy, ACTIVITY + ".class"), "onResume").contains("ActivityInfo.resumeActivity"));
    }

    @Test
    public void hookLocalJarRewritesBinJarsWholeAndOnlyTheAgentElsewhere() throws Exception {
        // A bin/classes.jar is rewritten as a whole, while libs/sdk.jar only has its Agent class
        // annotated with ClassRewriter and its Activity entry kept as it was.
        File app = Asm.jar(new File(dir, "bin/classes.jar"), ACTIVITY + ".class", activity());
        byte[] agent = new Asm("com/rennoria/sdk/agent/Agent", "java/lang/Object").bytes();
        File sdk = Asm.jar(new File(dir, "libs/sdk.jar"), "com/rennoria/sdk/agent/Agent.class", agent, ACTIVITY + ".class", activity());
        MyMain.hookLocalJar(Arrays.asList(app, sdk));
        assertTrue(Asm.calls(Asm.read(app, ACTIVITY + ".class"), "onResume").contains("ActivityInfo.resumeActivity"));
        assertArrayEquals(activity(), Asm.read(sdk, ACTIVITY + ".class"));
        assertTrue(Asm.annotations(Asm.read(sdk, "com/rennoria/sdk/agent/Agent.class")).contains("L" + Asm.EXT + "ClassRewriter;"));
        // Handling the Agent class also writes an integration line carrying MyPremain's version to
        // rennoria.txt in the agent's project dir.
        String log = new String(Files.readAllBytes(new File(Asm.PROJECT, "rennoria.txt").toPath()), "UTF-8");
        assertTrue(log, log.contains("ORSDK v" + MyPremain.getVersion() + " integration success."));
        // A path holding a backslash: after the first call the jar is written again with unhooked
        // bytes, and the second call on the same path must leave them as they are.
        File odd = Asm.jar(new File(dir, "a\\b/bin/classes.jar"), ACTIVITY + ".class", activity());
        MyMain.hookLocalJar(Collections.singletonList(odd));
        Asm.jar(odd, ACTIVITY + ".class", activity());
        MyMain.hookLocalJar(Collections.singletonList(odd));
        assertArrayEquals("a path is hooked once", activity(), Asm.read(odd, ACTIVITY + ".class"));
    }

    /** The three DexExecTask members the agent hooks, each recording what it is handed. */
    private static byte[] dexExecTask() {
        // The class is defined and run in a real class loader below, so it must pass verification;
        // that is why the constructor calls Object.<init> on this.
        Asm task = new Asm("com/android/ant/DexExecTask", "java/lang/Object", V1_8)
                .method("<init>", "()V", new Asm.Body() {
                    public void emit(MethodVisitor mv) {
                        mv.visitVarInsn(ALOAD, 0);
                        mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
                    }
                });
        // One preDexLibraries(List) and two runDx overloads, taking a File or a Collection; each
        // body only adds its first argument to received.
        for (final String desc : new String[]{"(Ljava/util/List;)V", "(Ljava/io/File;Ljava/lang/String;Z)V",
                "(Ljava/util/Collection;Ljava/lang/String;Z)V"}) {
            task.method(desc.startsWith("(Ljava/util/List") ? "preDexLibraries" : "runDx", desc, new Asm.Body() {
                public void emit(MethodVisitor mv) {
                    // Slot 1 is the first argument; it is added to the static received list so the
                    // test sees what the method body was handed.
                    mv.visitFieldInsn(GETSTATIC, "com/rennoria/compile/AntAgentTest", "received", "Ljava/util/List;");
                    mv.visitVarInsn(ALOAD, 1);
                    mv.visitMethodInsn(INVOKEINTERFACE, "java/util/List", "add", "(Ljava/lang/Object;)Z", true);
                    // Discards the boolean that List.add returns.
                    mv.visitInsn(POP);
                    // A branch, so the method carries a stack map frame as compiled code does.
                    com.rennoria.objectweb.asm.Label end = new com.rennoria.objectweb.asm.Label();
                    // IFNONNULL jumps to the very next instruction, so both outcomes reach end;
                    // F_SAME there means entry locals and an empty stack.
                    mv.visitVarInsn(ALOAD, 1);
                    mv.visitJumpInsn(IFNONNULL, end);
                    mv.visitLabel(end);
                    mv.visitFrame(F_SAME, 0, null, 0, null);
                }
            });
        }
        // bytes() ends the class, so no method may be added to task after this.
        return task.bytes();
    }

    /**
     * Read by the generated class through GETSTATIC; public static so that code in a child loader
     * of the test's loader resolves this same field.
     */
    public static List<Object> received = new ArrayList<Object>();

    @Test
    public void premainHooksDexExecTaskOnly() throws Exception {
        Instrumentation inst = mock(Instrumentation.class);
        // With a mocked Instrumentation, premain must turn Ant mode on and register exactly one
        // transformer, which is captured here.
        MyPremain.premain(Asm.PROJECT.getPath(), inst);
        assertTrue(MyPremain.isAntAssemble());
        ArgumentCaptor<ClassFileTransformer> captor = ArgumentCaptor.forClass(ClassFileTransformer.class);
        verify(inst).addTransformer(captor.capture());
        ClassFileTransformer transformer = captor.getValue();
        // Any class other than DexExecTask comes back null, which tells the JVM to keep its bytes
        // unchanged.
        assertNull(transformer.transform(null, ACTIVITY, null, null, activity()));

        final byte[] hooked = transformer.transform(null, "com/android/ant/DexExecTask", null, null, dexExecTask());
        // preDexLibraries now calls MyPremain.hook.
        assertTrue(Asm.calls(hooked, "preDexLibraries").contains("com/rennoria/compile/MyPremain.hook"));
        // In runDx the first call is now MyMain.hookLocalJar, ahead of the body's own List.add.
        assertEquals(Arrays.asList("com/rennoria/compile/MyMain.hookLocalJar", "java/util/List.add"), Asm.calls(hooked, "runDx").subList(0, 2));

        // defineClass is protected, hence the subclass with load(); the parent is the test's
        // loader, so the hook calls and the received field resolve to the classes this test uses.
        Class<?> task = new ClassLoader(getClass().getClassLoader()) {
            Class<?> load() {
                return defineClass("com.android.ant.DexExecTask", hooked, 0, hooked.length);
            }
        }.load();
        Object instance = task.getDeclaredConstructor().newInstance();
        File lib = Asm.jar(new File(dir, "bin/lib.jar"), ACTIVITY + ".class", activity());
        // Hands preDexLibraries a one-jar list under bin/; the hook must rewrite that jar in
        // place.
        task.getMethod("preDexLibraries", List.class).invoke(instance, Collections.singletonList(lib));
        assertTrue(Asm.calls(Asm.read(lib, ACTIVITY + ".class"), "onResume").contains("ActivityInfo.resumeActivity"));

        File dexed = Asm.jar(new File(dir, "out/classes.jar"), ACTIVITY + ".class", activity());
        received.clear();
        // Calls the File overload of runDx; received then holds a different File from the one
        // passed, and it contains the rewritten Activity.
        task.getMethod("runDx", File.class, String.class, boolean.class).invoke(instance, dexed, dexed.getPath(), false);
        File handed = (File) received.get(0);
        assertFalse(handed.equals(dexed));
        assertTrue(Asm.calls(Asm.read(handed, ACTIVITY + ".class"), "onResume").contains("ActivityInfo.resumeActivity"));
    }
}
