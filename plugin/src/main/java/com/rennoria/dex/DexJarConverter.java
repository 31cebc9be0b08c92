/*
 * Converts dex files to jars with dex2jar, passes each class through ClassWriteDispatcher, and
 * compiles the result back to dex with Jar2Dex. It does this for a loose .dex file, for each .dex
 * entry inside a jar, or for a dex stream being written into a jar. All three paths share
 * transformJarClasses, which copies a jar entry by entry into a sibling file and swaps it in only
 * after a complete copy. The other methods manage temporary files: restoring a .tempbmp copy over
 * its jar, deleting leftovers, and marking directories with an invalid*.tmp file that
 * deleteInvalidTempFiles later uses to clear them. writeDexToStream and clearGradleCaches share
 * the static flag BuildConstants.skipTasks: the first sets it after a successful rewrite and the
 * second clears it.
 */
package com.rennoria.dex;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.rennoria.compile.ClassWriteDispatcher;
import com.rennoria.compile.util.SystemErrLog;
import com.googlecode.d2j.dex.Dex2jar;
import com.googlecode.dex2jar.tools.Jar2Dex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.gradle.api.Project;

public class DexJarConverter {

    /**
     * Directories and names not ending in .dex are ignored. For a.dex, the jar is written beside
     * it as a.jar, and the dex is deleted. The jar's classes are then rewritten, and Jar2Dex
     * writes a.dex back to the same path before the jar is removed.
     */
    public static void rewriteDexFile(File file) throws IOException {
        if (!file.isDirectory()) {
            if (file.getName().endsWith(".dex")) {
                String f = file.getAbsolutePath().replace(".dex", ".jar");
                // The same dex2jar option chain is used in all three conversion paths, so each
                // builds its jar the same way.
                Dex2jar.from(new File(file.getAbsolutePath())).reUseReg(false).topoLogicalSort().skipDebug(true).optimizeSynchronized(false).printIR(false).noCode(false).skipExceptions(false).to(new File(f).toPath());
                file.delete();
                File jar = transformJarClasses(f);
                String outPut = jar.getAbsolutePath().replace(".jar", ".dex");
                Jar2Dex.main("-f", "-o", outPut, jar.getAbsolutePath());
                jar.delete();
            }
        }
    }

    /**
     * 基于ASM框架对jar中的类进行插桩，生成的文件不小于5字节时替换原jar文件
     *
     * @param jarPath jar文件路径
     * @return 转换后的jar文件，失败时为原文件
     */
    public static File transformJarClasses(String jarPath)
            throws IOException {

        // Output goes to <name>writer in the same directory. For example, classes.jar is copied to
        // classes.jarwriter and, on success, renamed back to classes.jar.
        File file = new File(jarPath);
        // Holds the names already copied, so only the first entry with a given name is kept.
        // ZipOutputStream would reject a second entry with the same name.
        List<String> zipEntryList = new ArrayList<String>();

        String preFix = file.getParent();
        String fileName = file.getName();
        String newFileName = fileName + "writer";
        File newFile = new File(preFix, newFileName);
        Files.createParentDirs(newFile);


        FileInputStream fileInputStream = null;
        ZipInputStream zipInputStream = null;
        FileOutputStream fileOutputStream = null;
        ZipOutputStream writer = null;
        // Set only after the last entry is copied; together with the length check below, it
        // decides whether the new file replaces the original.
        boolean copied = false;
        try {
            fileInputStream = new FileInputStream(file);
            zipInputStream = new ZipInputStream(fileInputStream);
            fileOutputStream = new FileOutputStream(newFile);
            writer = new ZipOutputStream(fileOutputStream);

            ZipEntry zipEntry = zipInputStream.getNextEntry();
            while (zipEntry != null) {
                if (!zipEntryList.contains(zipEntry.getName())) {
                    zipEntryList.add(zipEntry.getName());
                } else {
                    zipEntry = zipInputStream.getNextEntry();
                    continue;
                }
                // A fresh ZipEntry carries only the name, so size, CRC and method are not taken
                // from the source entry, and the output uses the stream's default compression.
                writer.putNextEntry(new ZipEntry(zipEntry.getName()));

                if (!zipEntry.isDirectory()
                        && zipEntry.getName().endsWith(".class")) {
                    // A new error map and logger are built for each class, so nothing carries over
                    // from one entry to the next.
                    Map errs = new HashMap<String, String>();
                    SystemErrLog preCv = new SystemErrLog(errs);
                    ClassWriteDispatcher visitor = new ClassWriteDispatcher(preCv);

                    // Reads the class from the current entry's stream; the returned bytes become
                    // the entry's content in the new jar.
                    byte[] data = visitor.visitClassBytes(zipInputStream);
                    // Null means the entry could not be read, which fails the copy. At most one
                    // byte keeps the entry opened above with empty content.
                    if (data == null) {
                        throw new IOException("blugin: cannot read " + zipEntry.getName());
                    }
                    if (data.length > 1) {
                        writer.write(data);
                    }

                } else {
                    // Directories and non-class entries are copied unchanged; a directory entry
                    // copies no bytes.
                    ByteStreams.copy(zipInputStream, writer);
                }
                zipEntry = zipInputStream.getNextEntry();
            }
            copied = true;

        } catch (Exception ex) {
            // Any failure ends the copy early; the output written so far is closed and dropped
            // below, and the original jar is kept.
            ex.printStackTrace();
        }

        // Closing the ZipOutputStream writes the zip's central directory, so newFile's length is
        // only final after this point.
        if (null != writer) {
            writer.close();
        }

        if (null != fileOutputStream) {
            fileOutputStream.close();
        }


        if (null != zipInputStream) {
            zipInputStream.close();
        }

        if (null != fileInputStream) {
            fileInputStream.close();
        }

        // A zip closed with no entries still holds a 22-byte end record. A length under 5 means
        // the output was never written; then, or after a failure, the original jar is returned
        // unchanged.
        if (copied && newFile.length() >= 5) {
            file.delete();
            File destFile = new File(preFix, fileName);
            newFile.renameTo(destFile);
            return destFile;

        } else {
            newFile.delete();
            return file;
        }
    }

    public static void main(String[] args) {
    }

    /**
     * Rebuilds the jar into <name>temp, sending each .dex entry through a dex-to-jar-to-dex round
     * trip and copying the rest. For example, entry classes.dex is written to classes.dextemp
     * beside the jar, converted to classes.jar, rewritten, and compiled to classes.jar.dex, whose
     * bytes become the new entry.
     */
    public static void rewriteDexInJar(File file) throws IOException {
        List<String> zipEntryList = new ArrayList<String>();

        String preFix = file.getParent();
        String fileName = file.getName();
        String newFileName = fileName + "temp";
        File newFile = new File(preFix, newFileName);
        Files.createParentDirs(newFile);


        // Both streams are opened before the try so the finally block can close them; opening the
        // output stream already creates newFile.
        ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(file));
        ZipOutputStream writer = new ZipOutputStream(new FileOutputStream(newFile));
        boolean copied = false;
        try {
            ZipEntry zipEntry = zipInputStream.getNextEntry();
            while (zipEntry != null) {
                if (!zipEntryList.contains(zipEntry.getName())) {
                    zipEntryList.add(zipEntry.getName());
                } else {
                    zipEntry = zipInputStream.getNextEntry();
                    continue;
                }

                writer.putNextEntry(new ZipEntry(zipEntry.getName()));

                if (!zipEntry.isDirectory()
                        && zipEntry.getName().endsWith(".dex")) {
                    System.out.println("blugin find " + file.getName());
                    byte[] bytes = null;
                    File temp = new File(preFix, zipEntry.getName() + "temp");
                    FileOutputStream tempFileOutputStream = new FileOutputStream(temp);
                    try {
                        ByteStreams.copy(zipInputStream, tempFileOutputStream);
                        tempFileOutputStream.flush();
                    } finally {
                        tempFileOutputStream.close();
                    }
                    // Maps classes.dextemp to classes.jar, the path that Dex2jar writes and
                    // transformJarClasses rewrites in place.
                    String f = temp.getAbsolutePath().replace(".dextemp", ".jar");
                    Dex2jar.from(new File(temp.getAbsolutePath())).reUseReg(false).topoLogicalSort().skipDebug(true).optimizeSynchronized(false).printIR(false).noCode(false).skipExceptions(false).to(new File(f).toPath());
                    File jar = transformJarClasses(f);
                    String outPut = jar.getAbsolutePath() + ".dex";
                    Jar2Dex.main("-f", "-o", outPut, jar.getAbsolutePath());
                    if (!jar.delete()) {
                        jar.deleteOnExit();
                    }
                    // readFileBytes returns null when outPut is missing or unreadable, which sends
                    // the entry to the fallback that copies the original dex.
                    bytes = readFileBytes(outPut);

                    // Content of one byte or less counts as empty here.
                    if (null != bytes && bytes.length > 1) {
                        writer.write(bytes);
                    } else {
                        System.err.println("blugin err: byte is empty");
                        // The entry was already read into temp, so the original dex is copied
                        // from there.
                        Files.copy(temp, writer);
                    }
                    // Both temporary files are removed after each entry, so every dex entry gets
                    // its own fresh round trip.
                    temp.delete();
                    new File(outPut).delete();

                } else {
                    ByteStreams.copy(zipInputStream, writer);
                }
                zipEntry = zipInputStream.getNextEntry();
            }
            copied = true;

        } catch (Exception ex) {
            // A failure leaves copied false, so the finally block discards the partial temp jar
            // and keeps the input jar.
            System.out.println("blugin error: " + ex.toString());
            ex.printStackTrace();
        } finally {
            // Errors while closing are swallowed so that the replacement check below still runs.
            try {
                zipInputStream.close();
                writer.flush();
                writer.close();
            } catch (Throwable e2) {
            }
            // As in transformJarClasses, the input jar is only deleted and replaced when every
            // entry was copied and the new file holds at least 5 bytes.
            if (copied && newFile.length() >= 5) {
                file.delete();
                File destFile = new File(preFix, fileName);
                newFile.renameTo(destFile);
            } else {
                newFile.delete();
            }
        }

    }

    /**
     * Reads the whole file in 1024-byte chunks. Any exception returns null, and the stream is
     * closed quietly in that case.
     */
    private static byte[] readFileBytes(String fileName) {
        File file = new File(fileName);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
            byte[] buf = new byte[1024];
            int len;
            while (-1 != (len = fis.read(buf))) {
                bos.write(buf, 0, len);
            }
            fis.close();
            byte[] bytes = bos.toByteArray();
            bos.close();
            return bytes;
        } catch (Exception e) {
            e.printStackTrace();
            IOUtils.closeQuietly(fis);
            return null;
        }
    }

    /**
     * Only paths ending in .tempbmp are handled. For example, lib.jar.tempbmp is renamed over
     * lib.jar, and then the rest of the directory is cleared by deleteOtherFiles.
     */
    public static void restoreTempBmp(String tempBmp) {
        if (!tempBmp.endsWith(".tempbmp")) {
            return;
        }

        // Requests a garbage collection and waits one second before the files are touched; an
        // interrupt only ends the wait early.
        System.gc();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }

        boolean renamed = false;
        File tempJar = new File(tempBmp);
        if (tempJar.exists() && tempJar.isFile()) {
            File jar = new File(tempBmp.replace(".tempbmp", ""));
            if (jar.exists() && jar.isFile()) {
                // When the old jar cannot be deleted, both files are scheduled for deletion at JVM
                // exit, and the rename below may fail.
                if (!jar.delete()) {
                    jar.deleteOnExit();
                    tempJar.deleteOnExit();
                }
            }
            renamed = tempJar.renameTo(jar);
            // After a failed rename there is another collection and pause but no retry. Because
            // renamed is false, deleteOtherFiles then does not spare the jar.
            if (!renamed) {
                System.gc();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
            deleteOtherFiles(tempJar, jar, renamed);
        }
    }

    /**
     * Deletes all entries in tempJar's directory, except jar when renamed is true. Non-empty
     * subdirectories fail to delete and count as leftovers.
     */
    private static void deleteOtherFiles(File tempJar, File jar, boolean renamed) {
        // When dir is null or cannot be listed, nothing is deleted and no marker is written.
        File dir = tempJar.getParentFile();
        boolean invalid = false;
        if (dir != null) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (renamed && jar != null && f.getName().equals(jar.getName())) {
                        //skip valid jar
                        continue;
                    }

                    if (f.delete()) {

                    } else {
                        invalid = true;
                        System.out.println("blugin del failed:" + f.getParent());
                        f.deleteOnExit();
                    }
                }
            }
        }
        // marks the directory so that deleteInvalidTempFiles cleans it up later
        if (invalid) {
            try {
                // createTempFile names the marker invalid<random>.tmp, which contains both
                // substrings that deleteInvalidTempFiles looks for.
                File.createTempFile("invalid", ".tmp", dir);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Clears BuildConstants.skipTasks and calls RumTaskListener.deleteTempJars(true). It then
     * scans the two cached module directories under the Gradle user home for invalid markers.
     */
    public static void clearGradleCaches(Project project) {
        BuildConstants.skipTasks = false;
        System.gc();
        RumTaskListener.deleteTempJars(true);

        File gradleHome = project.getGradle().getGradleUserHomeDir();
        // These paths follow Gradle's caches/modules-2/files-2.1/<group>/<module> layout.
        File nebulaBuildDir = new File(gradleHome, "caches" + File.separator + "modules-2" + File.separator +
                "files-2.1" + File.separator + "com.alipay.android.phone.wallet" + File.separator + "nebula-build");

        File transportBuildDir = new File(gradleHome, "caches" + File.separator + "modules-2" + File.separator +
                "files-2.1" + File.separator + "com.alipay.android.phone.mobilesdk" + File.separator + "transport-build");
        deleteInvalidTempFiles(transportBuildDir);
        deleteInvalidTempFiles(nebulaBuildDir);

        System.gc();
    }

    /**
     * Copies source to a sibling named with the suffix appended. For example, a.jar with .tempbmp
     * gives a.jar.tempbmp, the form restoreTempBmp expects. Returns null when the copy fails.
     */
    public static File copyWithSuffix(File source, String suffix) {
        File dst = null;
        try {
            dst = new File(source.getParent(), source.getName() + suffix);
            Files.copy(source, dst);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return dst;
    }

    /**
     * Walks dir recursively and skips a missing dir, which lists as null. In a directory holding a
     * file whose name contains both invalid and .tmp, every other entry there is deleted, and the
     * marker itself is deleted only if all of them went.
     */
    public static void deleteInvalidTempFiles(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.exists() && f.isFile()) {
                    if (f.getName().contains("invalid") && f.getName().contains(".tmp")) {
                        // Lists the marker's own directory again, so its siblings include
                        // subdirectories. A non-empty subdirectory fails to delete, which keeps
                        // the marker for a later run.
                        File[] files2 = f.getParentFile().listFiles();
                        if (files2 != null && files2.length > 0) {
                            boolean delete = true;
                            for (File f2 : files2) {
                                if (!f2.getName().equals(f.getName())) {
                                    if (f2.delete()) {
                                    } else {
                                        f2.deleteOnExit();
                                        delete = false;
                                    }
                                }
                            }

                            if (delete && !f.delete()) {
                                f.deleteOnExit();
                            }
                        }
                    }
                } else if (f.isDirectory()) {
                    deleteInvalidTempFiles(f);
                }
            }
        }
    }

    /**
     * Deletes the contents of dirPath depth first, then each emptied subdirectory, but never
     * dirPath itself. Returns false only when dirPath does not exist. Failed file deletes are
     * printed; failed subdirectory deletes are not.
     */
    public static boolean deleteRecursively(String dirPath) {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            return false;
        }
        String[] files = dir.list();
        for (String file : files) {
            File f = new File(dirPath, file);
            if (f.isDirectory()) {
                deleteRecursively(f.getAbsolutePath());
                f.delete();
            } else {
                if (!f.delete())
                    System.err.println("blugin: :Failed to delete " + file);
            }
        }
        return true;
    }

    /**
     * Instruments a dex read from a nebula-build or transport-build jar and writes it to a
     * merged_bundle_dex jar output. Returns the number of bytes written, or -2 when the
     * streams do not match or anything fails.
     */
    public static int writeDexToStream(InputStream dexStream, OutputStream out) {
        try {
            // When the flag is off, -2 is returned without reading dexStream.
            if (!BuildConstants.portalEnabled)
                return -2;

            int length = 0;
            String outPath = "";

            // resolve the path of the file behind the output stream via reflection
            OutputStream fileOut = out;
            // For a JarOutputStream, the superclass chain is walked up to FilterOutputStream,
            // whose out field holds the wrapped stream. Only a direct FileOutputStream found there
            // is unwrapped. If the jar stream wraps a buffered stream, outPath is never set and
            // the check below returns -2.
            if (fileOut instanceof JarOutputStream) {
                Class outClass = fileOut.getClass().getSuperclass();
                while (outClass != FilterOutputStream.class) {
                    outClass = outClass.getSuperclass();
                    if (outClass == null) {
                        break;
                    }
                }

                if (outClass == null) {
                    return -2;
                }

                Field firstFilter = outClass.getDeclaredField("out");
                firstFilter.setAccessible(true);
                Object firstFilterOutput = firstFilter.get(fileOut);
                if (firstFilterOutput.getClass() == FileOutputStream.class) {
                    fileOut = (OutputStream) firstFilterOutput;
                }
            }
            if (fileOut instanceof FileOutputStream) {
                // Reads FileOutputStream's private path field; a missing field throws, and the
                // outer catch turns that into -2.
                Field f = fileOut.getClass().getDeclaredField("path");
                f.setAccessible(true);
                outPath = f.get(fileOut).toString();
            }

            // resolve the name of the jar the dex is read from
            String jarName = "";
            InputStream is = null;
            // Only a JarVerifier$VerifierStream is unwrapped. Its is field gives the inner stream,
            // that stream's this$0 is the enclosing JarFile, and the name field of the JarFile
            // class's superclass gives the jar's path.
            if (dexStream.getClass().getName().equals("java.util.jar.JarVerifier$VerifierStream")) {
                Field f = dexStream.getClass().getDeclaredField("is");
                f.setAccessible(true);
                is = (InputStream) f.get(dexStream);

                Field f3 = is.getClass().getDeclaredField("this$0");
                f3.setAccessible(true);
                JarFile jarFile = (JarFile) f3.get(is);

                Field f4 = jarFile.getClass().getSuperclass().getDeclaredField("name");
                f4.setAccessible(true);
                jarName = f4.get(jarFile).toString();
            }

            // For any other pairing of streams, -2 is returned before dexStream is read.
            if (is == null || !(jarName.contains("nebula-build") || jarName.contains("transport-build"))
                    || !outPath.contains("merged_bundle_dex") || !outPath.endsWith(".jar")) {
                return -2;
            }

            // Conversion and copy failures are caught and logged here, returning -2. Reflection
            // failures above fall to the silent outer catch instead.
            try {
                System.out.println("blugin:" + new File(outPath).getName());
                // The whole dex is buffered in memory because Dex2jar.from takes a byte array
                // here.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int len;
                while (-1 != (len = dexStream.read(buf))) {
                    baos.write(buf, 0, len);
                }
                byte[] bytes = baos.toByteArray();

                File srcJar = new File(outPath);
                // For an output jar named 0.jar, the dex is converted to dx-0.jar beside it,
                // rewritten in place, and compiled by Jar2Dex to dx-0.dex.
                File dexJar = new File(srcJar.getParentFile(), "dx-" + srcJar.getName());

                Dex2jar.from(bytes).reUseReg(false).topoLogicalSort().skipDebug(true).optimizeSynchronized(false).printIR(false).noCode(false).skipExceptions(false).to(dexJar.toPath());
                File writeJar = transformJarClasses(dexJar.getAbsolutePath());
                String outPut = writeJar.getAbsolutePath().replace(".jar", ".dex");
                File dex = new File(outPut);
                Jar2Dex.main("-f", "-o", outPut, writeJar.getAbsolutePath());

                FileInputStream inputStream = new FileInputStream(dex);
                try {
                    // The compiled dex is written to out as the current entry's bytes.
                    // IOUtils.copy returns the byte count, which becomes the return value; it
                    // returns -1 for counts above Integer.MAX_VALUE.
                    length = IOUtils.copy(inputStream, out);
                } finally {
                    inputStream.close();
                }
                inputStream = null;
                if (!writeJar.delete()) {
                    writeJar.deleteOnExit();
                }
                if (!dex.delete()) {
                    dex.deleteOnExit();
                }
                System.out.println("blugin:file " + length);

                // The flag is set only after the copy completes, so a failed conversion leaves it
                // unchanged.
                if (!BuildConstants.skipTasks)
                    BuildConstants.skipTasks = true;

            } catch (Throwable t) {
                System.err.println("blugin: out error" + t);
                return -2;
            }
            return length;
        } catch (Throwable t) {
        }
        return -2;
    }
}
