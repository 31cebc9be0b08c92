/*
 * Buffers a whole instance method as a tree, notes whether any store instruction writes to this or
 * an argument slot, and at visitEnd replays the method into a MethodEntryAdapter. Before the
 * replay it hands over maxLocals as the first free slot and the store flag, which the adapter
 * reads when its onMethodEnter runs.
 */
package com.rennoria.compile.util;

import com.rennoria.objectweb.asm.Opcodes;
import com.rennoria.objectweb.asm.Type;
import com.rennoria.objectweb.asm.tree.MethodNode;

public final class LocalTrackingMethodNode extends MethodNode {
    private final MethodEntryAdapter adviceAdapter;

    private final int argCount;

    private boolean localsUsed;

    /**
     * 构造函数
     *
     * @param api            ASM API版本
     * @param access         代码权限描述
     * @param name           方法名
     * @param desc           方法描述
     * @param signature      范型参数
     * @param exceptions     异常
     * @param adviceAdapter  接收本方法的环绕适配器
     */
    public LocalTrackingMethodNode(final int api, final int access, final String name, final String desc,
            final String signature, final String[] exceptions, MethodEntryAdapter adviceAdapter) {
        super(api, access, name, desc, signature, exceptions);

        if (adviceAdapter == null || (access & Opcodes.ACC_NATIVE) > 0 || (access & Opcodes.ACC_STATIC) > 0) {
            throw new RuntimeException(
                    "I haven't considered the non member method! " + name + desc + ":" + access);
        }

        this.adviceAdapter = adviceAdapter;
        argCount = Type.getMethodType(desc).getArgumentTypes().length;
    }

    @Override
    public final void visitVarInsn(final int opcode, final int var) {
        super.visitVarInsn(opcode, var);

        // The opcode range covers ISTORE through ASTORE, all five store kinds; for desc
        // (ZLjava/lang/String;)V argCount is 2, so ASTORE 2 sets the flag and ASTORE 3 does not.
        if (!localsUsed && Opcodes.ISTORE <= opcode && Opcodes.ASTORE >= opcode && var <= argCount) {
            localsUsed = true;
        }
    }

    @Override
    public final void visitEnd() {
        super.visitEnd();

        if (adviceAdapter != null) {
            adviceAdapter.tempSlot = maxLocals;
            adviceAdapter.remapLocals = localsUsed;
            accept(adviceAdapter);
        } else {
            accept(mv);
        }
    }
}
