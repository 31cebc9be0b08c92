/*
 * Wraps a method with AppStateInfo calls: attachBaseContextBegin receives this and the first
 * argument on entry, and attachBaseContextEnd runs at every exit.
 */
package com.rennoria.compile.adapter;

import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;
import com.rennoria.objectweb.asm.commons.AdviceAdapter;

final class AttachBaseContextAdvice extends AdviceAdapter {

    public AttachBaseContextAdvice(final MethodVisitor mv, final int access, final String name, final String descriptor) {
        super(ASM7, mv, access, name, descriptor);
        this.mv = mv;
    }

    protected final void onMethodEnter() {
        // Slot 0 goes in as an Application and slot 1 as a Context. The method must therefore be
        // an instance method of an Application subclass whose first parameter is a Context.
        this.mv.visitVarInsn(Opcodes.ALOAD, 0);
        this.mv.visitVarInsn(Opcodes.ALOAD, 1);
        this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/AppStateInfo", "attachBaseContextBegin", "(Landroid/app/Application;Landroid/content/Context;)V", false);

    }

    /**
     * AdviceAdapter calls this before each return and each athrow. The call takes and returns
     * nothing, so a pending return value stays on the stack.
     */
    protected final void onMethodExit(final int opcode) {
        this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/AppStateInfo", "attachBaseContextEnd", "()V", false);
    }

}
