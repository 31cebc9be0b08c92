/*
 * Injects lifecycle hook calls into a declared method that AbilitySliceClassVisitor matched.
 * AdviceAdapter calls onMethodEnter at the start of the body and onMethodExit before each return
 * or throw. Both go through injectCall, which reads isSliceClass, superName and context from the
 * owning visitor.
 */
package com.rennoria.compile.adapter;

import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;
import com.rennoria.objectweb.asm.commons.AdviceAdapter;

final class AbilitySliceMethodAdapter extends AdviceAdapter {
    private String enterMethodName;
    private String exitMethodName;
    private AbilitySliceClassVisitor owner;
    protected AbilitySliceMethodAdapter(AbilitySliceClassVisitor owner, MethodVisitor methodVisitor, int access, String name, String desc, String enterMethodName, String exitMethodName) {
        super(Opcodes.ASM5, methodVisitor, access, name, desc);
        this.owner = owner;
        this.mv = methodVisitor;
        this.enterMethodName = enterMethodName;
        this.exitMethodName = exitMethodName;
    }

    @Override
    protected final void onMethodEnter() {
        injectCall(this.enterMethodName);
    }

    /**
     * An empty name, such as onStop's exit, writes nothing and does not mark the context. Every
     * push is consumed by the void hook, so the stack ends as it started.
     */
    private void injectCall(String methodName) {
        if (AbilitySliceClassVisitor.isEmpty(methodName)) {
            return;
        }

        mv.visitVarInsn(ALOAD, 0);
        if (owner.isSliceClass) {
            mv.visitMethodInsn(INVOKEVIRTUAL, owner.superName, "getAbility", "()Lohos/aafwk/ability/Ability;", false);
            mv.visitVarInsn(ALOAD, 0);
        }
        mv.visitMethodInsn(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/AbilityInfo", methodName,
                owner.isSliceClass ? "(Lohos/aafwk/ability/Ability;Ljava/lang/Object;)V" : "(Lohos/aafwk/ability/Ability;)V", false);

        owner.context.mark();

    }
    @Override
    protected final void onMethodExit(int opcode) {
        injectCall(this.exitMethodName);
    }
}
