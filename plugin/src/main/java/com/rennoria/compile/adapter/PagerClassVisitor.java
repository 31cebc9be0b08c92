/*
 * Reports page selection from inside ViewPager itself rather than from its listeners, by
 * overriding both hook methods of MethodHookVisitor.
 */
package com.rennoria.compile.adapter;

import com.rennoria.compile.ClassState;
import com.rennoria.compile.util.Logger2;
import com.rennoria.objectweb.asm.ClassVisitor;
import com.rennoria.objectweb.asm.MethodVisitor;

/**
 * ViewPager itself: dispatchOnPageSelected(int) is wrapped with MethodInfo.onPageSelectedEnter(page,
 * pager) and onPageSelectedEnd().
 */
public final class PagerClassVisitor extends MethodHookVisitor {
    public PagerClassVisitor(ClassVisitor cv, ClassState context, Logger2 log) {
        // The hook owner, name and descriptor are null because the overridden onEnter and onExit
        // never read them. addMissing is false, so visitEnd generates nothing.
        super(cv, context, "dispatchOnPageSelected", "(I)V", null, null, null, false, false);
    }

    @Override
    void onEnter(MethodVisitor mv, String name, String desc) {
        // The int page in slot 1 goes before this in slot 0, which gives the order the
        // (ILjava/lang/Object;)V hook expects.
        mv.visitVarInsn(ILOAD, 1);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESTATIC, EXTERNAL + "MethodInfo", "onPageSelectedEnter", "(ILjava/lang/Object;)V", false);
    }

    @Override
    void onExit(MethodVisitor mv) {
        mv.visitMethodInsn(INVOKESTATIC, EXTERNAL + "MethodInfo", "onPageSelectedEnd", "()V", false);
    }
}
