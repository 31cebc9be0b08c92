/*
 * Emits instrumentation for an onClick(Component) method. On entry it passes the Component
 * argument and a class literal to MethodInfo.onClickEventEnterOhos; on exit it calls
 * MethodInfo.onClickEventEndOhos with no arguments. The class literal is built from names that
 * EventClassVisitor collected while reading the class.
 */
package com.rennoria.compile.adapter;

import com.rennoria.compile.util.MethodEntryAdapter;
import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;
import com.rennoria.objectweb.asm.Type;

final class ClickComponentAdapter extends MethodEntryAdapter {

    private EventClassVisitor owner;

    protected ClickComponentAdapter(EventClassVisitor ecv, final MethodVisitor mv, final int access,
                               final String name, final String desc) {
        super(Opcodes.ASM7, mv, access, name, desc);
        this.owner = ecv;
    }

    @Override
    protected final void onEnter() {
        // Slot 1 is the first parameter of an instance method, since slot 0 holds this.
        mv.visitVarInsn(Opcodes.ALOAD, 1);
        // push this.class
        if (owner.outerClassName != null){
            mv.visitLdcInsn(Type.getType("L"+owner.outerClassName+";"));
        } else {
            if (owner.innerClassName != null) {
                mv.visitLdcInsn(Type.getType("L" + owner.innerClassName + ";"));
            } else {
                mv.visitLdcInsn(Type.getType("L" + owner.className + ";"));
            }
        }
        // call event object
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/MethodInfo",
                "onClickEventEnterOhos", "(Lohos/agp/components/Component;Ljava/lang/Object;)V",
                false/*interface*/);
    }

    @Override
    protected final void onExit() {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/MethodInfo",
                "onClickEventEndOhos", "()V",
                false/*interface*/);
    }
}
