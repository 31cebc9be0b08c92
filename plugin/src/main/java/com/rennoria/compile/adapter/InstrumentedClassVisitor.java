/*
 * Gathers a class's header and class-level annotation descriptors into a ClassState, which is the
 * only output of this visitor.
 */
package com.rennoria.compile.adapter;

import com.rennoria.compile.ClassState;
import com.rennoria.compile.util.Logger2;
import com.rennoria.objectweb.asm.AnnotationVisitor;
import com.rennoria.objectweb.asm.ClassVisitor;
import com.rennoria.objectweb.asm.Opcodes;

/**
 * First pass over every class: records its name, super name, interfaces and class annotations in
 * the ClassState. It writes nothing.
 */
public final class InstrumentedClassVisitor extends ClassVisitor {
    private final ClassState context;

    public InstrumentedClassVisitor(ClassState context, Logger2 log) {
        // With no downstream visitor, the inherited visitMethod and visitField return null, so the
        // rest of the class is skipped.
        super(Opcodes.ASM7);
        this.context = context;
    }

    @Override
    public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        context.setClassName(name);
        context.setSuperName(superName);
        // Null interfaces become an empty array, so readers never get null.
        context.setInterfaces(interfaces == null ? new String[0] : interfaces);
    }

    @Override
    public final AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        context.appendPending(desc);
        // Returning null skips the annotation's values; only its descriptor is kept, whether
        // visible or not.
        return null;
    }
}
