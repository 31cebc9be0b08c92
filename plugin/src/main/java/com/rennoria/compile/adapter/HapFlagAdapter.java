package com.rennoria.compile.adapter;

import com.rennoria.compile.MyPremain;
import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;
import com.rennoria.objectweb.asm.commons.AdviceAdapter;

/**
 * Forces IS_HAP to true when MyPremain reports the HAP environment.
 */
final class HapFlagAdapter extends AdviceAdapter {
    HapFlagAdapter(final AgentClassAdapter cw, final int access_flags, final MethodVisitor mv, final int access, final String name, final String method_name) {
        super(458752, mv, access, name, method_name);
    }

    @Override public final void visitFieldInsn(final int nOpcode, final String tag, final String owner, final String type) {
        super.visitFieldInsn(nOpcode, tag, owner, type);
        // Here owner holds the field name. The constant 1 is pushed and the same field instruction
        // is repeated, so a store leaves IS_HAP at 1.
        if (owner.equals("IS_HAP") && MyPremain.getHapEnv()) {
            this.mv.visitInsn(Opcodes.ICONST_1);
            super.visitFieldInsn(nOpcode, tag, owner, type);
        }
    }
}
