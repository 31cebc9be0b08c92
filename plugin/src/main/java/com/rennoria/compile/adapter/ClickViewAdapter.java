/*
 * Emits instrumentation for onClick(View). On entry it passes the clicked View and a class literal
 * to MethodInfo.onClickEventEnter; on exit it makes a no-argument call to onClickEventEnd. The
 * literal is chosen from the names on EventClassVisitor: outer, then inner, then the class's own
 * name.
 */
package com.rennoria.compile.adapter;

import com.rennoria.compile.util.MethodEntryAdapter;
import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;
import com.rennoria.objectweb.asm.Type;

final class ClickViewAdapter extends MethodEntryAdapter {

    private EventClassVisitor owner;

    protected ClickViewAdapter(EventClassVisitor ecv,final MethodVisitor mv, final int access,
                               final String name, final String desc) {
        super(Opcodes.ASM7, mv, access, name, desc);
        this.owner = ecv;
        this.mv = mv;
    }

    @Override
    protected final void onEnter() {

        // push view(first parameter)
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
                "onClickEventEnter", "(Landroid/view/View;Ljava/lang/Object;)V",
                false/*interface*/);
    }

    @Override
    protected final void onExit() {
        // The end call takes its owner from EventClassVisitor.methodInfoClass, which names the
        // same class as the literal used on entry.
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, EventClassVisitor.methodInfoClass,
                "onClickEventEnd", "()V",
                false/*interface*/);
    }
}
