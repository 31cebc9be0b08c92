/*
 * Tests the dex path through DexJarConverter. Dex bytes are built with Jar2Dex from a generated
 * Activity, rewritten by the converter, then turned back into a jar with Dex2jar, so that
 * Asm.calls can check that onResume now calls resumeActivity. The tests cover a dex entry inside a
 * jar, a bare dex file, a jar that cannot be read, and streaming a signed bundle's dex under the
 * portal switch. They also cover the .tempbmp backup and the cleanup of marked temp folders. The
 * agent is loaded once for the class, and the static BuildConstants switches are cleared after
 * each test.
 */
package com.rennoria.dex;

import com.googlecode.d2j.dex.Dex2jar;
import com.googlecode.dex2jar.tools.Jar2Dex;
import com.rennoria.compile.Asm;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Dex rewriting: dex to jar, the classes rewritten, and dx back to dex.
 */
public class DexJarConverterTest {
    private static final String ACTIVITY = "com/example/MainActivity";

    @BeforeClass
    public static void startAgent() {
        Asm.agent(null);
    }

    @After
    public void portalOff() {
        // writeDexToStream can set skipTasks when the portal is on. Clearing both switches keeps
        // the portal path off for every other test.
        BuildConstants.portalEnabled = false;
        BuildConstants.skipTasks = false;
    }

    /** A classes.dex made by dx from a compiled Activity. */
    private static byte[] activityDex(File dir) throws Exception {
        // A one-class jar whose Activity has only onResume, converted so that the rewriter has
        // something to instrument.
        File jar = Asm.jar(new File(dir, "activity.jar"), ACTIVITY + ".class",
                new Asm(ACTIVITY, "android/app/Activity").method("onResume", "()V").bytes());
        File dex = new File(dir, "made.dex");
        Jar2Dex.main("-f", "-o", dex.getPath(), jar.getPath());
        return Files.readAllBytes(dex.toPath());
    }

    /** The Activity's calls, read back from dex bytes. */
    private static java.util.List<String> activityCalls(byte[] dex, File dir) throws Exception {
        // nanoTime keeps each read-back jar distinct, so two reads in the same folder never
        // overwrite each other.
        File jar = new File(dir, "back" + System.nanoTime() + ".jar");
        Dex2jar.from(dex).to(jar.toPath());
        return Asm.calls(Asm.read(jar, ACTIVITY + ".class"), "onResume");
    }

    @Test
    public void rewriteDexInJarRewritesTheDexEntry() throws Exception {
        File dir = Files.createTempDirectory("dexjar").toFile();
        File jar = new File(dir, "bundle.jar");
        Asm.jar(jar, "classes.dex", activityDex(dir));
        // The converter replaces the classes.dex entry inside the same jar file.
        DexJarConverter.rewriteDexInJar(jar);
        assertTrue(activityCalls(Asm.read(jar, "classes.dex"), dir).contains("ActivityInfo.resumeActivity"));

        // The dex entry cannot be parsed. The whole file, including res.txt, must be
        // byte-identical afterwards, so a failed rewrite leaves the jar untouched.
        File broken = Asm.jar(new File(dir, "broken.jar"), "classes.dex", "not a dex".getBytes("UTF-8"), "res.txt", new byte[]{1});
        byte[] before = Files.readAllBytes(broken.toPath());
        DexJarConverter.rewriteDexInJar(broken);
        assertArrayEquals("a failed rewrite keeps the jar", before, Files.readAllBytes(broken.toPath()));
    }

    @Test
    public void transformJarClassesKeepsAJarItCannotRead() throws Exception {
        File dir = Files.createTempDirectory("damaged").toFile();
        File jar = Asm.damagedJar(new File(dir, "classes.jar"), ACTIVITY + ".class",
                new Asm(ACTIVITY, "android/app/Activity").method("onResume", "()V").bytes());
        byte[] before = Files.readAllBytes(jar.toPath());
        // An unreadable jar is returned as the same File with unchanged bytes. The folder holds
        // only that one file afterwards, so no partial output is left beside it.
        assertEquals(jar, DexJarConverter.transformJarClasses(jar.getPath()));
        assertArrayEquals(before, Files.readAllBytes(jar.toPath()));
        assertEquals(1, dir.list().length);
    }

    @Test
    public void rewriteDexFileRewritesInPlace() throws Exception {
        File dir = Files.createTempDirectory("dexfile").toFile();
        File dex = new File(dir, "classes.dex");
        Files.write(dex.toPath(), activityDex(dir));
        // The dex is rewritten in place, and the classes.jar that could be used along the way is
        // not left in the folder.
        DexJarConverter.rewriteDexFile(dex);
        assertTrue(activityCalls(Files.readAllBytes(dex.toPath()), dir).contains("ActivityInfo.resumeActivity"));
        assertFalse(new File(dir, "classes.jar").exists());
    }

    /**
     * Runs a tool from the running JDK's bin folder inside dir. Merged output is drained so the
     * process cannot block on a full pipe, and the test fails unless the exit code is 0.
     */
    private static void run(File dir, String... command) throws Exception {
        String[] line = command.clone();
        line[0] = new File(System.getProperty("java.home"), "bin/" + command[0]).getPath();
        Process p = new ProcessBuilder(line).directory(dir).redirectErrorStream(true).start();
        com.google.common.io.ByteStreams.toByteArray(p.getInputStream());
        assertEquals(command[0], 0, p.waitFor());
    }

    @Test
    public void writeDexToStreamRewritesSignedBundleDexOnlyWithPortalOn() throws Exception {
        File dir = Files.createTempDirectory("portal").toFile();
        File bundle = new File(dir, "nebula-build-1.0.jar");
        Asm.jar(bundle, "classes.dex", activityDex(dir));
        // Signing the bundle means classes.dex is read from an entry of a signed jar.
        run(dir, "keytool", "-genkeypair", "-keystore", "ks.p12", "-storepass", "secret1", "-alias", "k",
                "-keyalg", "RSA", "-dname", "CN=test", "-validity", "2");
        run(dir, "jarsigner", "-keystore", "ks.p12", "-storepass", "secret1", bundle.getName(), "k");
        File out = new File(dir, "merged_bundle_dex/0.jar");
        out.getParentFile().mkdirs();

        JarFile signed = new JarFile(bundle);
        JarOutputStream target = new JarOutputStream(new FileOutputStream(out));
        target.putNextEntry(new JarEntry("classes.dex"));
        // With the portal off, writeDexToStream returns -2 and writes nothing, so the entry it was
        // given stays empty.
        assertEquals(-2, DexJarConverter.writeDexToStream(signed.getInputStream(signed.getEntry("classes.dex")), target));
        target.close();
        assertEquals(0, Asm.read(out, "classes.dex").length);

        // With the portal on, the dex is rewritten and written to the stream. The return value
        // equals the number of bytes written, and skipTasks is set.
        BuildConstants.portalEnabled = true;
        target = new JarOutputStream(new FileOutputStream(out));
        target.putNextEntry(new JarEntry("classes.dex"));
        int length = DexJarConverter.writeDexToStream(signed.getInputStream(signed.getEntry("classes.dex")), target);
        target.close();
        signed.close();
        byte[] written = Asm.read(out, "classes.dex");
        assertEquals(written.length, length);
        assertTrue(activityCalls(written, dir).contains("ActivityInfo.resumeActivity"));
        assertTrue(BuildConstants.skipTasks);
    }

    @Test
    public void restoreTempBmpPutsTheBackupBackAndClearsTheFolder() throws Exception {
        File dir = Files.createTempDirectory("restore").toFile();
        File jar = new File(dir, "transport-build.jar");
        Files.write(jar.toPath(), "rewritten".getBytes("UTF-8"));
        Files.write(new File(dir, "transport-build.jar.tempbmp").toPath(), "original".getBytes("UTF-8"));
        Files.write(new File(dir, "leftover.dex").toPath(), new byte[1]);
        // Given the jar path, restoreTempBmp changes nothing. Given the .tempbmp path, it copies
        // the backup over the jar. The folder then holds only the jar, so both the backup and
        // leftover.dex have been deleted.
        DexJarConverter.restoreTempBmp(jar.getPath());
        assertEquals("rewritten", new String(Files.readAllBytes(jar.toPath()), "UTF-8"));
        DexJarConverter.restoreTempBmp(jar.getPath() + ".tempbmp");
        assertEquals("original", new String(Files.readAllBytes(jar.toPath()), "UTF-8"));
        assertEquals(1, dir.list().length);
    }

    @Test
    public void deleteInvalidTempFilesEmptiesOnlyMarkedFolders() throws Exception {
        File dir = Files.createTempDirectory("invalid").toFile();
        File marked = new File(dir, "a/b");
        marked.mkdirs();
        // A file named "invalid…tmp" marks a/b. After the call, that folder is empty, marker
        // included. Folder c has no marker, so new.jar survives.
        File.createTempFile("invalid", ".tmp", marked);
        Files.write(new File(marked, "old.jar").toPath(), new byte[1]);
        File kept = new File(dir, "c/new.jar");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), new byte[1]);
        DexJarConverter.deleteInvalidTempFiles(dir);
        assertEquals(0, marked.list().length);
        assertTrue(kept.exists());
    }
}
