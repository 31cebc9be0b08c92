/*
 * On entry, sends an Android list item click to onItemClickEnter in the owner's methodInfoClass;
 * onExit calls onItemClickEnd with no arguments.
 */
package com.rennoria.compile.adapter;

import com.rennoria.compile.util.MethodEntryAdapter;
import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;

final class AdapterItemClickAdapter extends MethodEntryAdapter {
    private ListenerClassVisitor owner;
    protected AdapterItemClickAdapter(ListenerClassVisitor owner, MethodVisitor methodVisitor, int access, String name, String desc) {
        super(Opcodes.ASM7, methodVisitor, access, name, desc);
        this.owner = owner;
    }
    @Override
    protected final void onEnter() {
        // onItemClick's slots are 1 (the AdapterView, passed as a View), 2 (the item view), 3 (the
        // position) and 4–5 (the long id). Only slots 1 and 3 and this are passed.
        mv.visitVarInsn(ALOAD, 1);
        mv.visitVarInsn(ILOAD, 3);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESTATIC, owner.methodInfoClass, "onItemClickEnter", "(Landroid/view/View;ILjava/lang/Object;)V", false);
    }

    @Override
    protected final void onExit() {
        mv.visitMethodInsn(INVOKESTATIC, owner.methodInfoClass, "onItemClickEnd", "()V", false);
    }
}
