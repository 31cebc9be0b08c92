/*
 * Hooks an Android onPageSelected(int). Entry passes the page index and the listener to
 * onPageSelectedEnter, and onExit calls onPageSelectedEnd.
 */
package com.rennoria.compile.adapter;

import com.rennoria.compile.util.MethodEntryAdapter;
import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;

final class PageSelectedAdapter extends MethodEntryAdapter {
    private ListenerClassVisitor owner;
    protected PageSelectedAdapter(ListenerClassVisitor owner, MethodVisitor methodVisitor, int access, String name, String desc) {
        super(Opcodes.ASM7, methodVisitor, access, name, desc);
        this.owner = owner;
    }
    @Override
    protected final void onEnter(){
        // Slot 1 holds an int, hence ILOAD; selecting page 2 leads to onPageSelectedEnter(2,
        // this).
        mv.visitVarInsn(ILOAD, 1);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESTATIC, owner.methodInfoClass, "onPageSelectedEnter", "(ILjava/lang/Object;)V", false);
    }

    @Override
    protected final void onExit() {
        mv.visitMethodInsn(INVOKESTATIC, owner.methodInfoClass, "onPageSelectedEnd", "()V", false);
    }
}
