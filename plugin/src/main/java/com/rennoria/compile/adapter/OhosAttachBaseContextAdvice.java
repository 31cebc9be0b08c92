/*
 * Mirrors AttachBaseContextAdvice for ohos types, using ASM5. On entry it calls
 * AppStateInfo.attachBaseContextBeginOhos with this as an AbilityPackage and the first argument as
 * a Context, and at each exit it calls attachBaseContextEndOhos.
 */
package com.rennoria.compile.adapter;

import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;
import com.rennoria.objectweb.asm.commons.AdviceAdapter;

final class OhosAttachBaseContextAdvice extends AdviceAdapter {

    public OhosAttachBaseContextAdvice(final MethodVisitor mv, final int access, final String name, final String descriptor) {
        super(ASM5, mv, access, name, descriptor);
        this.mv = mv;
    }

    protected final void onMethodEnter() {
        this.mv.visitVarInsn(Opcodes.ALOAD, 0);
        // The method must be an instance method of an AbilityPackage subclass whose first
        // parameter is an ohos.app.Context.
        this.mv.visitVarInsn(Opcodes.ALOAD, 1);
        this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/AppStateInfo", "attachBaseContextBeginOhos", "(Lohos/aafwk/ability/AbilityPackage;Lohos/app/Context;)V", false);

    }

    protected final void onMethodExit(final int opcode) {
        // Emitted before every return and athrow. It takes and returns nothing, so the stack stays
        // as the method left it.
        this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/AppStateInfo", "attachBaseContextEndOhos", "()V", false);
    }

}
