/*
 * Hooks a HarmonyOS Component onClick. Entry passes the component and the listener to
 * MethodInfo.onClickEventEnterOhos, and onExit calls onClickEventEndOhos with no arguments.
 */
package com.rennoria.compile.adapter;

import com.rennoria.compile.util.MethodEntryAdapter;
import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;

final class ComponentClickAdapter extends MethodEntryAdapter {
    protected ComponentClickAdapter(MethodVisitor methodVisitor, int access, String name, String desc) {
        super(Opcodes.ASM7, methodVisitor, access, name, desc);
    }
    @Override
    protected final void onEnter() {
        // Slot 1 holds the Component parameter, and this follows as the hook's Object argument.
        mv.visitVarInsn(ALOAD, 1);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/MethodInfo", "onClickEventEnterOhos", "(Lohos/agp/components/Component;Ljava/lang/Object;)V", false);
    }

    @Override
    protected final void onExit() {
        mv.visitMethodInsn(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/MethodInfo", "onClickEventEndOhos", "()V", false);
    }
}
