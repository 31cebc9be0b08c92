package com.rennoria.compile.adapter;

import com.rennoria.compile.ClassState;
import com.rennoria.compile.util.Logger2;
import com.rennoria.objectweb.asm.ClassVisitor;
import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;
import com.rennoria.objectweb.asm.commons.AnalyzerAdapter;

/**
 * Hands every method that has code to CallSiteRewriter, which applies the type map. From class
 * version 51 an AnalyzerAdapter behind it follows the frames, so that it can add the ones it needs.
 */
public final class InstrumentClassAdapter extends ClassVisitor {
    private final ClassState context;
    private final Logger2 log;
    private int version;

    public InstrumentClassAdapter(ClassVisitor cv, ClassState context, Logger2 log) {
        super(Opcodes.ASM7, cv);
        this.context = context;
        this.log = log;
    }

    @Override
    public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        this.version = version & 0xFFFF;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        if (mv == null || (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0) {
            return mv;
        }
        if (version >= Opcodes.V1_7) {
            mv = new AnalyzerAdapter(context.getClassName(), access, name, desc, mv);
        }
        return new CallSiteRewriter(mv, access, name, desc, context, log);
    }
}
