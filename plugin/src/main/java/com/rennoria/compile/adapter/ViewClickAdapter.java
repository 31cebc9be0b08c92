/*
 * Hooks an Android View onClick. Entry passes the clicked View and the listener to
 * onClickEventEnter in the owner's methodInfoClass, and onExit calls onClickEventEnd.
 */
package com.rennoria.compile.adapter;

import com.rennoria.compile.util.MethodEntryAdapter;
import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;

final class ViewClickAdapter extends MethodEntryAdapter {
    private ListenerClassVisitor owner;
    protected ViewClickAdapter(ListenerClassVisitor owner, MethodVisitor methodVisitor, int access, String name, String desc) {
        super(Opcodes.ASM7, methodVisitor, access, name, desc);
        this.owner = owner;
    }
    @Override
    protected final void onEnter() {
        // The View parameter sits in slot 1, and this goes last as the Object argument.
        mv.visitVarInsn(ALOAD, 1);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESTATIC, owner.methodInfoClass, "onClickEventEnter", "(Landroid/view/View;Ljava/lang/Object;)V", false);
    }

    @Override
    protected final void onExit() {
        mv.visitMethodInsn(INVOKESTATIC, owner.methodInfoClass, "onClickEventEnd", "()V", false);
    }
}
