package com.rennoria.compile.adapter;

import com.rennoria.compile.util.MethodEntryAdapter;
import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;

/**
 * Passes the int argument of onPageChosen from slot 1 and the listener. The exit hook takes no
 * arguments and returns void, so it changes nothing on the stack.
 */
final class ListenerPageChosenAdapter extends MethodEntryAdapter {
    protected ListenerPageChosenAdapter(MethodVisitor methodVisitor, int access, String name, String desc) {
        super(Opcodes.ASM7, methodVisitor, access, name, desc);
    }
    @Override
    protected final void onEnter() {
        mv.visitVarInsn(ILOAD, 1);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/MethodInfo", "onPageChosenEnter", "(ILjava/lang/Object;)V", false);
    }

    @Override
    protected final void onExit() {
        mv.visitMethodInsn(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/MethodInfo", "onPageChosenEnd", "()V", false);
    }
}
