/*
 * Emits instrumentation for onMenuItemClick(MenuItem). On entry it passes the MenuItem and a class
 * literal to MethodInfo.onMenuItemClickEnter, which takes both as Object. On exit it makes a
 * no-argument call to onMenuItemClickEnd.
 */
package com.rennoria.compile.adapter;

import com.rennoria.compile.util.MethodEntryAdapter;
import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;
import com.rennoria.objectweb.asm.Type;

final class MenuItemClickAdapter extends MethodEntryAdapter {

    private EventClassVisitor owner;

    protected MenuItemClickAdapter(EventClassVisitor ecv, final MethodVisitor mv, final int access,
                               final String name, final String desc) {
        super(Opcodes.ASM7, mv, access, name, desc);
        this.owner = ecv;
        this.mv = mv;
    }

    @Override
    protected final void onEnter() {
        // push MenuItem(first parameter)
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
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, EventClassVisitor.methodInfoClass,
                "onMenuItemClickEnter", "(Ljava/lang/Object;Ljava/lang/Object;)V",
                false/*interface*/);
    }

    @Override
    protected final void onExit() {
        // The method returns boolean, so this call adds nothing to the stack that the return value
        // needs.
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, EventClassVisitor.methodInfoClass,
                "onMenuItemClickEnd", "()V",
                false/*interface*/);
    }
}
