package com.rennoria.compile.adapter;

import com.rennoria.compile.util.MethodEntryAdapter;
import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;

/**
 * This mirrors the item-click adapter. The AdapterView from slot 1 goes in as a View, with the int
 * position from slot 3 and the listener. Slot 2 and the long id are not passed.
 */
final class AdapterItemSelectedAdapter extends MethodEntryAdapter {
    private ListenerClassVisitor owner;
    protected AdapterItemSelectedAdapter(ListenerClassVisitor owner, MethodVisitor methodVisitor, int access, String name, String desc) {
        super(Opcodes.ASM7, methodVisitor, access, name, desc);
        this.owner = owner;
    }

    @Override
    protected final void onEnter() {
        mv.visitVarInsn(ALOAD, 1);
        mv.visitVarInsn(ILOAD, 3);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESTATIC, owner.methodInfoClass, "onItemSelectedEnter", "(Landroid/view/View;ILjava/lang/Object;)V", false);
    }

    @Override
    protected final void onExit() {
        mv.visitMethodInsn(INVOKESTATIC, owner.methodInfoClass, "onItemSelectedEnd", "()V", false);
    }
}
