/*
 * Reports entry to and exit from every instrumented trade method, tagging each call with the class
 * and method name.
 */
package com.rennoria.compile.adapter;

import com.rennoria.compile.ClassState;
import com.rennoria.objectweb.asm.ClassVisitor;
import com.rennoria.objectweb.asm.MethodVisitor;

/**
 * Trade client classes: every public instance method is wrapped with
 * TradeInstrumentation.methodEnter(class name, method name) and methodExit().
 */
public final class TradeClassVisitor extends MethodHookVisitor {
    public TradeClassVisitor(ClassVisitor cv, ClassState context) {
        // Name and descriptor can be null because matches is overridden and addMissing is false,
        // so visitEnd never reads desc.
        super(cv, context, null, null, null, null, null, false, false);
    }

    @Override
    boolean matches(int access, String name, String desc) {
        // Names starting with < are <init> and <clinit>. Static, abstract and native methods were
        // already left out by visitMethod.
        return (access & ACC_PUBLIC) != 0 && !name.startsWith("<");
    }

    @Override
    void onEnter(MethodVisitor mv, String name, String desc) {
        // Converts the internal name to dotted form, so a/b/C becomes a.b.C.
        mv.visitLdcInsn(className.replace('/', '.'));
        mv.visitLdcInsn(name);
        mv.visitMethodInsn(INVOKESTATIC, EXTERNAL + "TradeInstrumentation", "methodEnter", "(Ljava/lang/String;Ljava/lang/String;)V", false);
    }

    @Override
    void onExit(MethodVisitor mv) {
        mv.visitMethodInsn(INVOKESTATIC, EXTERNAL + "TradeInstrumentation", "methodExit", "()V", false);
    }
}
