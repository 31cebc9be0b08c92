/*
 * Test helper that builds a class one member at a time in a ClassWriter and then returns its bytes
 * or hands them to ClassWriteDispatcher with a new SystemErrLog. Readers turn class bytes into a
 * ClassNode to list call targets and annotation descriptors, and jar helpers write, damage and
 * read entries. An instance builds one class: bytes() ends it and rewrite() calls bytes(), so
 * every member is added before either call.
 */
package com.rennoria.compile;

import com.rennoria.compile.util.SystemErrLog;
import com.rennoria.objectweb.asm.ClassReader;
import com.rennoria.objectweb.asm.ClassVisitor;
import com.rennoria.objectweb.asm.ClassWriter;
import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;
import com.rennoria.objectweb.asm.Type;
import com.rennoria.objectweb.asm.tree.AbstractInsnNode;
import com.rennoria.objectweb.asm.tree.ClassNode;
import com.rennoria.objectweb.asm.tree.MethodInsnNode;
import com.rennoria.objectweb.asm.tree.MethodNode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Makes small classes with ASM, runs them through the dispatcher as the transform does, and reads
 * back the calls they make.
 */
public final class Asm implements Opcodes {
    /**
     * Prefix of the agent's external hook classes; calls() strips it, so tests can write names
     * like "ActivityInfo.resumeActivity".
     */
    public static final String EXT = "com/rennoria/sdk/agent/engine/external/";
    /**
     * Project dir handed to the agent; AntAgentTest reads rennoria.txt from it.
     */
    public static final File PROJECT = new File("target/agent-project").getAbsoluteFile();

    /**
     * COMPUTE_MAXS computes max stack and locals but not frames, so bodies with branches emit
     * their own visitFrame calls, as the tests do.
     */
    private final ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);

    /**
     * Emits a method body's instructions; method() then appends the default return.
     */
    public interface Body {
        void emit(MethodVisitor mv);
    }

    /** Starts the agent with the given options, as the transform does before it rewrites. */
    public static void agent(java.util.Map options) {
        // The dir is created first, so it exists before the agent uses it.
        PROJECT.mkdirs();
        MyPremain.agentmain(PROJECT.getPath(), options);
    }

    public Asm(String name, String superName, String... interfaces) {
        // Defaults to class version V1_7; callers that need another pass it to the other
        // constructor.
        this(name, superName, V1_7, interfaces);
    }

    public Asm(String name, String superName, int version, String... interfaces) {
        // The class is always public and has no generic signature.
        cw.visit(version, ACC_PUBLIC, name, null, superName, interfaces);
    }

    /** A public instance method whose body is the given code (or nothing) and a default return. */
    public Asm method(String name, String desc, Body body) {
        return method(ACC_PUBLIC, name, desc, body);
    }

    /**
     * Emits body, then a return that fits the descriptor's type: RETURN for void, a null reference
     * for objects and arrays, zero otherwise. For "(Landroid/view/MotionEvent;)Z" the sort is
     * BOOLEAN, so it emits ICONST_0 and ret.getOpcode(IRETURN), which is IRETURN.
     */
    public Asm method(int access, String name, String desc, Body body) {
        MethodVisitor mv = cw.visitMethod(access, name, desc, null, null);
        mv.visitCode();
        if (body != null) {
            body.emit(mv);
        }
        Type ret = Type.getReturnType(desc);
        if (ret.getSort() == Type.VOID) {
            mv.visitInsn(RETURN);
        } else if (ret.getSort() == Type.OBJECT || ret.getSort() == Type.ARRAY) {
            mv.visitInsn(ACONST_NULL);
            mv.visitInsn(ARETURN);
        } else {
            mv.visitInsn(ICONST_0);
            mv.visitInsn(ret.getOpcode(IRETURN));
        }
        // Under COMPUTE_MAXS these arguments are ignored and the writer fills in the real values.
        mv.visitMaxs(0, 0);
        mv.visitEnd();
        return this;
    }

    public Asm method(String name, String desc) {
        return method(name, desc, null);
    }

    public Asm annotation(String desc) {
        // Passing false as the visible flag stores the annotation as runtime-invisible; it carries
        // no values.
        cw.visitAnnotation(desc, false).visitEnd();
        return this;
    }

    public byte[] bytes() {
        // bytes() and rewrite() both end the class here.
        cw.visitEnd();
        return cw.toByteArray();
    }

    /** The class as ProfilerTransform rewrites it. */
    public byte[] rewrite() {
        return rewrite(bytes());
    }

    public static byte[] rewrite(byte[] bytes) {
        // Each call gets a new dispatcher and SystemErrLog with an empty options map.
        return new ClassWriteDispatcher(new SystemErrLog(new HashMap())).visitClassBytes(new ByteArrayInputStream(bytes));
    }

    public static ClassNode node(byte[] bytes) {
        ClassNode node = new ClassNode();
        // Flags 0 read the class fully, frames and debug info included.
        new ClassReader(bytes).accept(node, 0);
        return node;
    }

    /** "Owner.name" of every call made by the methods called name (all methods when null). */
    public static List<String> calls(byte[] bytes, String name) {
        // Instructions are walked in order, so the list keeps call order, which tests comparing
        // whole lists depend on. A call to EXT + "ActivityInfo".resumeActivity becomes
        // "ActivityInfo.resumeActivity", while an owner outside EXT keeps its full name, e.g.
        // "android/app/Activity.onResume".
        List<String> calls = new ArrayList<String>();
        for (MethodNode m : node(bytes).methods) {
            if (name == null || m.name.equals(name)) {
                for (AbstractInsnNode insn : m.instructions) {
                    if (insn instanceof MethodInsnNode) {
                        MethodInsnNode call = (MethodInsnNode) insn;
                        calls.add(call.owner.replace(EXT, "") + "." + call.name);
                    }
                }
            }
        }
        return calls;
    }

    public static List<String> annotations(byte[] bytes) {
        ClassNode node = node(bytes);
        List<String> all = new ArrayList<String>();
        // Counts both runtime-visible and invisible annotations; ClassNode leaves a list null when
        // the class has none of that kind.
        for (List<com.rennoria.objectweb.asm.tree.AnnotationNode> list : java.util.Arrays.asList(node.visibleAnnotations, node.invisibleAnnotations)) {
            if (list != null) {
                for (com.rennoria.objectweb.asm.tree.AnnotationNode a : list) {
                    all.add(a.desc);
                }
            }
        }
        return all;
    }

    /** Writes a class file under dir, as javac would. */
    public static File write(File dir, String name, byte[] bytes) throws java.io.IOException {
        File file = new File(dir, name + ".class");
        // Parent dirs come from the slashed name: com/example/App gives dir/com/example/App.class.
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), bytes);
        return file;
    }


    /** Writes a jar from pairs of entry name and bytes. */
    public static File jar(File file, Object... entries) throws java.io.IOException {
        // Entries alternate name and bytes: jar(f, "a/B.class", b1, "a/C.class", b2) writes two
        // entries; an odd count fails with an index error on the last name.
        file.getParentFile().mkdirs();
        java.util.jar.JarOutputStream out = new java.util.jar.JarOutputStream(new java.io.FileOutputStream(file));
        for (int i = 0; i < entries.length; i += 2) {
            out.putNextEntry(new java.util.jar.JarEntry((String) entries[i]));
            out.write((byte[]) entries[i + 1]);
        }
        out.close();
        return file;
    }

    /** A jar whose one entry is stored and then damaged, so reading it fails its CRC check. */
    public static File damagedJar(File file, String entry, byte[] bytes) throws java.io.IOException {
        file.getParentFile().mkdirs();
        java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(file));
        // A STORED entry needs its size and CRC set before putNextEntry, because ZipOutputStream
        // writes them into the local header.
        java.util.zip.ZipEntry stored = new java.util.zip.ZipEntry(entry);
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(bytes);
        stored.setMethod(java.util.zip.ZipEntry.STORED);
        stored.setSize(bytes.length);
        stored.setCrc(crc.getValue());
        out.putNextEntry(stored);
        out.write(bytes);
        out.close();
        byte[] zip = java.nio.file.Files.readAllBytes(file.toPath());
        // Stored data sits in the file as the raw bytes, so indexOf finds it; flipping the low bit
        // of its last byte leaves the recorded CRC stale. indexOf takes the first match, so those
        // bytes must not occur earlier in the file.
        zip[com.google.common.primitives.Bytes.indexOf(zip, bytes) + bytes.length - 1] ^= 1;
        java.nio.file.Files.write(file.toPath(), zip);
        return file;
    }

    public static byte[] read(File jar, String entry) throws java.io.IOException {
        java.util.zip.ZipFile zip = new java.util.zip.ZipFile(jar);
        try {
            // A missing entry makes getEntry return null, and the call then fails instead of
            // returning empty bytes.
            return com.google.common.io.ByteStreams.toByteArray(zip.getInputStream(zip.getEntry(entry)));
        } finally {
            // Closing the ZipFile also closes the entry stream it opened.
            zip.close();
        }
    }
}
