package com.rennoria.compile.adapter;

import com.rennoria.compile.util.MethodEntryAdapter;
import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;

/**
 * onMenuItemClick returns a boolean. The exit hook takes no arguments and returns void, so a value
 * already on the stack at that point is left intact.
 */
final class ListenerMenuItemClickAdapter extends MethodEntryAdapter {
    private ListenerClassVisitor owner;
    protected ListenerMenuItemClickAdapter(ListenerClassVisitor owner, MethodVisitor methodVisitor, int access, String name, String desc) {
        super(Opcodes.ASM7, methodVisitor, access, name, desc);
        this.owner = owner;
    }
    @Override
    protected final void onEnter() {
        // The MenuItem is passed as a plain Object, matching the hook's (Object, Object)
        // descriptor.
        mv.visitVarInsn(ALOAD, 1);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESTATIC, owner.methodInfoClass, "onMenuItemClickEnter", "(Ljava/lang/Object;Ljava/lang/Object;)V", false);
    }

    @Override
    protected final void onExit() {
        mv.visitMethodInsn(INVOKESTATIC, owner.methodInfoClass, "onMenuItemClickEnd", "()V", false);
    }
}
