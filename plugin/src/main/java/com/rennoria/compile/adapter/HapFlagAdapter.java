/*
 * When MyPremain.getHapEnv() is true, every field instruction naming IS_HAP is followed by a push
 * of 1 and a second copy of that instruction. All other instructions pass through unchanged.
 */
package com.rennoria.compile.adapter;

import com.rennoria.compile.MyPremain;
import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;
import com.rennoria.objectweb.asm.commons.AdviceAdapter;

final class HapFlagAdapter extends AdviceAdapter {
    HapFlagAdapter(final AgentClassAdapter owner, final int api, final MethodVisitor mv, final int access, final String name, final String descriptor) {
        super(ASM7, mv, access, name, descriptor);
    }

    @Override public final void visitFieldInsn(final int opcode, final String owner, final String name, final String descriptor) {
        // The original instruction is always emitted first, so the extra pair follows it rather
        // than replacing it.
        super.visitFieldInsn(opcode, owner, name, descriptor);
        // The constant 1 is pushed and the same field instruction is repeated, so a store leaves
        // IS_HAP at 1.
        if (name.equals("IS_HAP") && MyPremain.getHapEnv()) {
            this.mv.visitInsn(Opcodes.ICONST_1);
            super.visitFieldInsn(opcode, owner, name, descriptor);
        }
    }
}
