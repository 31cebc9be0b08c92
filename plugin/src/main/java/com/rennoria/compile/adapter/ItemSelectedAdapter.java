/*
 * Emits instrumentation for onItemSelected(AdapterView, View, int, long). On entry it reports the
 * parent, the position and a class literal to MethodInfo.onItemSelectedEnter. On exit it makes a
 * no-argument call to onItemSelectedEnd. The clicked View in slot 2 and the long id are not
 * passed.
 */
package com.rennoria.compile.adapter;

import com.rennoria.compile.util.MethodEntryAdapter;
import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;
import com.rennoria.objectweb.asm.Type;

final class ItemSelectedAdapter extends MethodEntryAdapter {

    private EventClassVisitor owner;

    protected ItemSelectedAdapter(EventClassVisitor ecv, final MethodVisitor mv, final int access,
                               final String name, final String desc) {
        super(Opcodes.ASM7, mv, access, name, desc);
        this.owner = ecv;
        this.mv = mv;
    }

    @Override
    protected final void onEnter() {
        // push parent view(first parameter)
        mv.visitVarInsn(Opcodes.ALOAD, 1);
        // push position(third parameter)
        mv.visitVarInsn(Opcodes.ILOAD, 3);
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
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, EventClassVisitor.methodInfoClass,
                "onItemSelectedEnter","(Landroid/view/View;ILjava/lang/Object;)V",
                false/*interface*/);
    }

    @Override
    protected final void onExit() {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, EventClassVisitor.methodInfoClass,
                "onItemSelectedEnd", "()V",
                false/*interface*/);
    }
}
