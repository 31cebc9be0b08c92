/*
 * Passes every argument of a ListContainer onItemClicked, plus the listener, to
 * onItemClickedEnterOhos; onExit calls onItemClickedEndOhos with no arguments.
 */
package com.rennoria.compile.adapter;

import com.rennoria.compile.util.MethodEntryAdapter;
import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;

final class ListContainerItemClickAdapter extends MethodEntryAdapter {
    protected ListContainerItemClickAdapter(MethodVisitor methodVisitor, int access, String name, String desc) {
        super(Opcodes.ASM7, methodVisitor, access, name, desc);
    }
    @Override
    protected final void onEnter() {
        // Slots follow the descriptor: ListContainer 1, Component 2, int 3. LLOAD 4 reads the long
        // from slots 4 and 5, and this is pushed last for the trailing Object.
        mv.visitVarInsn(ALOAD, 1);
        mv.visitVarInsn(ALOAD, 2);
        mv.visitVarInsn(ILOAD, 3);
        mv.visitVarInsn(LLOAD, 4);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/MethodInfo", "onItemClickedEnterOhos", "(Lohos/agp/components/ListContainer;Lohos/agp/components/Component;IJLjava/lang/Object;)V", false);
    }

    @Override
    protected final void onExit() {
        mv.visitMethodInsn(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/MethodInfo", "onItemClickedEndOhos", "()V", false);
    }
}
