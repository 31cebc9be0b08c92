/*
 * Wraps a method with AppStateInfo.initializeContextBeginOhos on entry and
 * initializeContextEndOhos before each return or athrow. It uses ASM5 as the visitor API level.
 */
package com.rennoria.compile.adapter;

import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;
import com.rennoria.objectweb.asm.commons.AdviceAdapter;

final class InitializeContextAdvice extends AdviceAdapter {

    public InitializeContextAdvice(final MethodVisitor mv, final int access, final String name, final String descriptor) {
        super(ASM5, mv, access, name, descriptor);
        this.mv = mv;
    }

    protected final void onMethodEnter() {
        // this is passed as an ohos.app.Context, so the method must be an instance method of a
        // class the verifier accepts as that type.
        this.mv.visitVarInsn(Opcodes.ALOAD, 0);
        this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/AppStateInfo", "initializeContextBeginOhos", "(Lohos/app/Context;)V", false);
    }

    protected final void onMethodExit(final int opcode) {
        // The end call takes no arguments and returns nothing, leaving any return value or
        // exception on the stack.
        this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/AppStateInfo", "initializeContextEndOhos", "()V", false);
    }

}
