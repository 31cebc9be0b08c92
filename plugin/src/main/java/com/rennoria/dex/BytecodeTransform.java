/*
 * Copies every compiled-class input of the Android build into the transform output and passes each
 * .class file through the subclass's transformClass on the way. Each transform() call first hands
 * the exclude settings to MyPremain.agentmain. It then walks the jar inputs and the directory
 * inputs, honouring per-file status in incremental runs and rewriting everything in full runs. Jar
 * outputs are named after a hash of the jar's path, and directory outputs after a running index
 * plus the folder name. Exclude settings are read only when a run starts, so the setters must be
 * called before transform() is called.
 */
package com.rennoria.dex;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.rennoria.compile.MyPremain;
import com.rennoria.compile.util.SystemErrLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.gradle.internal.impldep.org.eclipse.jgit.annotations.NonNull;

/**
 * Subclasses implement transformClass; each call receives one class's bytes and has to write the
 * complete result, because the caller writes nothing else for that entry or file.
 */
public abstract class BytecodeTransform extends Transform {

    private static HashMap<File, File> fileMapping = new HashMap<File, File>();

    /**
     * 日志记录器
     */
    protected SystemErrLog logger = new SystemErrLog(new HashMap());
    /**
     * Null or empty means no COMPILE_EXCLUDE entry is passed to the agent.
     */
    private String[] excludes = null;
    /**
     * 当前 transform 的名字
     */
    @NonNull
    private final String transformName;

    /**
     * Passed as the first argument to MyPremain.agentmain at the start of each transform run.
     */
    private String agentPath;

    /**
     * An empty string counts as unset, the same as null.
     */
    private String excludeFilePath;

    /**
     * The name comes back from getName; agentPath is kept for every later transform run.
     */
    public BytecodeTransform(String name,String agentPath) {
        this.transformName = name;
        this.agentPath = agentPath;
    }

    /**
     * Takes effect on the next transform() call, because the agent configuration is built when a
     * run starts.
     */
    public void setExcludes(String[] excludes) {
        this.excludes = excludes;
    }

    public void setExcludeFilePath(String path) {
        this.excludeFilePath = path;
    }

    //  支持增量更新
    public boolean isIncremental() {
        // Returning true lets Gradle pass only the changed inputs; transform() still handles full
        // runs when invocation.isIncremental() is false.
        return true;
    }

    @NonNull
    @Override
    public String getName() {
        return transformName;
    }

    @NonNull
    @Override
    public Set<QualifiedContent.ContentType> getInputTypes() {
        // Only compiled classes are requested, so resources never reach transformClass.
        Set<QualifiedContent.ContentType> types = new HashSet<QualifiedContent.ContentType>();
        types.add(QualifiedContent.DefaultContentType.CLASSES);
        return types;
    }

    @NonNull
    @Override
    public Set<QualifiedContent.ContentType> getOutputTypes() {
        // Outputs mirror the inputs, so only classes are produced.
        return getInputTypes();
    }

    @Override
    public Set<QualifiedContent.Scope> getScopes() {
        // The transform consumes these scopes, so each input from them has to be written to an
        // output location, or later build steps will not see it.
        return ImmutableSet.of(QualifiedContent.Scope.PROJECT,
                QualifiedContent.Scope.SUB_PROJECTS,
                QualifiedContent.Scope.EXTERNAL_LIBRARIES);
    }

    /**
     * For example, index 0 and folder "classes" give "0_classes"; the index keeps two input
     * folders with the same name from sharing one output location.
     */
    private String indexedName(int index, String name) {
        return String.format("%d_%s", index, name);
    }

    /**
     * Transform 的核心, 将会把项目自身及其依赖的 jar 和目录中的类文件全部处理
     */
    @Override
    public void transform(@NonNull TransformInvocation invocation) throws InterruptedException, IOException {
        // Java assertions are off unless the JVM enables them, so a null provider usually fails
        // only at its first use below.
        assert invocation.getOutputProvider() != null;

        // configMap stays null when neither exclude setting is present, and agentmain then
        // receives null.
        Map<String, Object> configMap = null;
        if (this.excludes != null && this.excludes.length > 0){
            configMap = new HashMap<String, Object>();
            configMap.put("COMPILE_EXCLUDE", this.excludes);
        }

        if (this.excludeFilePath != null && this.excludeFilePath.length() > 0){
            if (configMap == null) {
                configMap = new HashMap<String, Object>();
            }
            configMap.put("COMPILE_EXCLUDE_FILE_PATH", this.excludeFilePath);
        }

        // Runs before any input is copied, so the agent has its settings before the first
        // transformClass call.
        MyPremain.agentmain(this.agentPath, configMap);

        // A full run writes every output again, so earlier outputs, including those of inputs
        // that are gone, are removed first.
        if (!invocation.isIncremental()) {
            invocation.getOutputProvider().deleteAll();
        }

        // Counts directory inputs across all TransformInputs and is never reset, so directory
        // output names stay unique for the whole run.
        int index = 0;
        for (TransformInput transformInput : invocation.getInputs()) {

            for (JarInput jarInput : transformInput.getJarInputs()) {
                File input = jarInput.getFile();
                // The name comparison ignores case; only this jar is skipped.
                if(input.getName().toLowerCase().equals("umetripsdk.jar")){

                    System.out.println("blugin: ignore umetripsdk.jar");
                    // No output is written for this jar, so later build steps do not receive it.
                    continue;
                }
                // The name is the decimal hash of the canonical path, so the same jar maps to the
                // same location in every run; REMOVED handling relies on this to find the old
                // copy.
                File dest = invocation.getOutputProvider().getContentLocation(
                        String.valueOf(input.getCanonicalPath().hashCode()),
                        jarInput.getContentTypes(),
                        jarInput.getScopes(),
                        Format.JAR);
                if (invocation.isIncremental()) {
                    // NOTCHANGED matches no case, so the output from the previous run stays in
                    // place.
                    switch (jarInput.getStatus()) {
                        case CHANGED:
                        case ADDED:
                            // The stale output is removed before the jar is written again.
                            if (dest.exists()) {
                                dest.delete();
                            }
                            copyJarInstrumented(input, dest);
                            break;
                        case REMOVED:
                            FileUtil.delete(dest);
                            break;
                    }
                } else {
                    // deleteAll above has already cleared the outputs, so every jar is written
                    // regardless of its status.
                    copyJarInstrumented(input, dest);
                }
            }

            // out/../ {index}_folderName
            for (DirectoryInput directoryInput : transformInput.getDirectoryInputs()) {
                File inputDir = directoryInput.getFile();
                // The index also advances in incremental runs, so the name depends on the order in
                // which directory inputs arrive.
                File dest = invocation.getOutputProvider().getContentLocation(
                        indexedName(index++, inputDir.getName()),
                        directoryInput.getContentTypes(), directoryInput.getScopes(),
                        Format.DIRECTORY);
                if (invocation.isIncremental()) {
                    // Only files Gradle reports as changed are visited; unchanged files keep their
                    // earlier output.
                    for (Map.Entry<File, Status> entry : directoryInput.getChangedFiles().entrySet()) {
                        File changedFile = entry.getKey();
                        switch (entry.getValue()) {
                            case CHANGED:
                            case ADDED:
                                // Each file that FileUtil.listFiles gives for the changed entry is
                                // written under dest at its path relative to inputDir.
                                for (File classFile : FileUtil.listFiles(changedFile)) {
                                    copyFileInstrumented(classFile, resolveOutputFile(dest, inputDir, classFile));
                                }
                                break;
                            case REMOVED:
                                // The output is removed at the same relative path it was written
                                // to.
                                FileUtil.delete(new File(dest, FileUtil.relativePath(changedFile, inputDir)));
                                break;
                        }
                    }
                } else {
                    for (File classFile : FileUtil.listFiles(inputDir)) {
                        copyFileInstrumented(classFile, resolveOutputFile(dest, inputDir, classFile));
                    }
                }
            }
        }
    }

    /**
     * Copy jar.
     *
     * @param input  jar file
     * @param output jar file
     * @throws IOException io exception
     */
    private void copyJarInstrumented(File input, File output) throws IOException {
        // 已被处理过的 entry name.
        List<String> processed = new ArrayList<String>();
        // Creates the parent folders of the output jar first, because FileOutputStream does not
        // create them.
        Files.createParentDirs(output);
        FileInputStream fis = null;
        ZipInputStream zis = null;
        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        try {
            fis = new FileInputStream(input);
            zis = new ZipInputStream(fis);

            fos = new FileOutputStream(output);
            zos = new ZipOutputStream(fos);

            ZipEntry entry = zis.getNextEntry();
            while (entry != null) {
                // ZipOutputStream rejects a repeated entry name, so only the first entry with each
                // name is written and later ones are dropped.
                if (!processed.contains(entry.getName())) {
                    processed.add(entry.getName());
                    // A fresh entry carries only the name, so size, CRC, time and method are not
                    // copied; ZipOutputStream uses DEFLATED by default and computes the rest.
                    zos.putNextEntry(new ZipEntry(entry.getName()));
                    // A name containing "module-info" anywhere, such as
                    // META-INF/versions/9/module-info.class, is copied unchanged instead of
                    // transformed.
                    if (!entry.isDirectory() && entry.getName().endsWith(".class")
                            && !entry.getName().contains("module-info")) {
                        // zis yields only the current entry's bytes until that entry ends, so
                        // transformClass sees exactly one class.
                        transformClass(zis, zos);

                    } else {
                        ByteStreams.copy(zis, zos);
                    }
                }
                entry = zis.getNextEntry();
            }
        } catch (Exception ze){
            throw new IOException("blugin: " + input, ze);
        }
        finally {
            // zos is closed first so that it writes the zip's central directory before the
            // underlying stream closes.
            if(zos != null) zos.close();
            if(fos != null) fos.close();
            if (zis != null) zis.close();
            if (fis != null) fis.close();
        }
    }

    /**
     * Copy file from input to output with instrumented
     * only .class instrumented
     *
     * @param input  input file
     * @param output output destination file
     * @throws IOException IOException
     */
    private void copyFileInstrumented(File input, File output) throws IOException {
        // Creates the missing parent folders of the output file under the output root.
        Files.createParentDirs(output);
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(input);
            fos = new FileOutputStream(output);
            // Only files ending in .class are transformed; every other file is copied byte for
            // byte.
            if (!input.isDirectory() && input.getName().endsWith(".class")
                    && !input.getName().contains("module-info")) {
                transformClass(fis, fos);
            } else {
                // directly copy file
                ByteStreams.copy(fis, fos);
            }
        } catch (Exception ze){
            // Wraps the error with the input path so a failing build names the file.
            throw new IOException("blugin: " + input, ze);
        }
        finally {
            if (fis != null) fis.close();
            if(fos != null) fos.close();

        }
    }

    /**
     * Resolve output file path.
     *
     * @param root  root
     * @param input input
     * @param child child file/dir
     * @return resolved file
     */
    @NonNull
    private static File resolveOutputFile(File root, File input, File child) {
        // Places child under root at the path that FileUtil.relativePath gives for it against
        // input, so the folder layout is kept.
        return new File(root, FileUtil.relativePath(child, input));
    }

    /**
     * 让 transform 的子类自由处理每一个 class 的转译方式
     * @param input 原始 class 字节流
     * @param output 处理后 class 的输出流
     * @throws IOException
     */
    protected abstract void transformClass(InputStream input, OutputStream output) throws IOException;
}
