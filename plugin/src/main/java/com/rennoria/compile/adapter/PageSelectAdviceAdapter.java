/*
 * Calls MethodInfo's page-selected hooks around onPageSelected. It passes the page index and a
 * Class constant taken from the owning EventClassVisitor.
 */
package com.rennoria.compile.adapter;

import com.rennoria.compile.util.MethodEntryAdapter;
import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;
import com.rennoria.objectweb.asm.Type;

/**
 * Adds the onPageSelectedEnter and onPageSelectedEnd hooks to onPageSelected(int), passing the
 * page index and the listener's class as PageChosenAdapter does.
 */
final class PageSelectAdviceAdapter extends MethodEntryAdapter {

    private final EventClassVisitor owner;

    PageSelectAdviceAdapter(EventClassVisitor ecv, final MethodVisitor mv, final int access,
                            final String name, final String desc) {
        super(Opcodes.ASM7, mv, access, name, desc);
        this.owner = ecv;
    }

    @Override
    protected final void onEnter() {
        mv.visitVarInsn(Opcodes.ILOAD, 1);
        // Uses the first non-null of outerClassName, innerClassName and className.
        String name = owner.outerClassName != null ? owner.outerClassName
                : owner.innerClassName != null ? owner.innerClassName : owner.className;
        // LDC of an object Type pushes a java.lang.Class constant, so the hook's Object parameter
        // gets a Class and not the listener instance.
        mv.visitLdcInsn(Type.getObjectType(name));
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, EventClassVisitor.methodInfoClass,
                "onPageSelectedEnter", "(ILjava/lang/Object;)V", false);
    }

    @Override
    protected final void onExit() {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, EventClassVisitor.methodInfoClass,
                "onPageSelectedEnd", "()V", false);
    }
}
