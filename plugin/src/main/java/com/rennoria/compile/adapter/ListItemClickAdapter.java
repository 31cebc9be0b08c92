/*
 * Emits instrumentation for onItemClicked(ListContainer, Component, int, long). On entry it passes
 * all four arguments plus a class literal to MethodInfo.onItemClickedEnterOhos. On exit it makes a
 * no-argument call to onItemClickedEndOhos.
 */
package com.rennoria.compile.adapter;

import com.rennoria.compile.util.MethodEntryAdapter;
import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;
import com.rennoria.objectweb.asm.Type;

final class ListItemClickAdapter extends MethodEntryAdapter {
    private EventClassVisitor ownerClass;

    protected ListItemClickAdapter(EventClassVisitor owner, final MethodVisitor mv, final int access,
                                   final String name, final String desc)
    {
        super(Opcodes.ASM7, mv, access, name, desc);
        this.ownerClass = owner;
    }

    @Override
    protected final void onEnter()
    {
        mv.visitVarInsn(Opcodes.ALOAD, 1);  // ListContainer
        mv.visitVarInsn(Opcodes.ALOAD, 2);  // Component
        mv.visitVarInsn(Opcodes.ILOAD, 3);  // Position
        // A long takes two slots, so the id occupies slots 4 and 5; LLOAD 4 pushes it as one
        // two-word value.
        mv.visitVarInsn(Opcodes.LLOAD, 4);  // Id
        // Pushed last, so the stack order matches the descriptor's trailing Object parameter:
        // ListContainer, Component, int, long, Object.
        if (ownerClass.outerClassName != null) {
            mv.visitLdcInsn(Type.getType("L" + ownerClass.outerClassName + ";"));
        } else {
            if (ownerClass.innerClassName != null) {
                mv.visitLdcInsn(Type.getType("L" + ownerClass.innerClassName + ";"));
            } else {
                mv.visitLdcInsn(Type.getType("L" + ownerClass.className + ";"));
            }
        }
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/MethodInfo",
                "onItemClickedEnterOhos", "(Lohos/agp/components/ListContainer;Lohos/agp/components/Component;IJLjava/lang/Object;)V",
                false);
    }

    @Override
    protected final void onExit()
    {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/MethodInfo",
                "onItemClickedEndOhos", "()V",
                false);
    }
}
