/*
 * Instruments onPageChosen(int) with a MethodInfo enter hook at its start and an end hook at its
 * exit. The enter hook receives the chosen page index and a Class chosen from the names held by
 * the EventClassVisitor that built this adapter.
 */
package com.rennoria.compile.adapter;

import com.rennoria.compile.util.MethodEntryAdapter;
import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;
import com.rennoria.objectweb.asm.Type;

/**
 * Adds the onPageChosenEnter and onPageChosenEnd hooks to onPageChosen(int).
 */
final class PageChosenAdapter extends MethodEntryAdapter {

    /**
     * The class names are read from this visitor each time onEnter runs, not copied here.
     */
    private EventClassVisitor owner;


    protected PageChosenAdapter(EventClassVisitor ecv, final MethodVisitor mv, final int access,
                               final String name, final String desc) {
        super(Opcodes.ASM7, mv, access, name, desc);
        this.owner = ecv;
    }

    @Override
    protected final void onEnter() {
        // push current page index(first parameter)
        mv.visitVarInsn(Opcodes.ILOAD, 1);
        // push this.class
        if (owner.outerClassName != null){
            // The stack becomes index, Class, matching "(ILjava/lang/Object;)V" in order.
            mv.visitLdcInsn(Type.getType("L"+owner.outerClassName+";"));
        } else {
            // This branch runs only when no outer class name was stored, so the inner name comes
            // next and the class's own name is the last choice.
            if (owner.innerClassName != null) {
                mv.visitLdcInsn(Type.getType("L" + owner.innerClassName + ";"));
            } else {
                mv.visitLdcInsn(Type.getType("L" + owner.className + ";"));
            }
        }
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/MethodInfo",
                "onPageChosenEnter","(ILjava/lang/Object;)V",false);
    }

    @Override
    protected final void onExit() {
        // The end hook takes no arguments and returns void, so it leaves the stack as it was.
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/MethodInfo",
                "onPageChosenEnd", "()V",
                false/*interface*/);
    }
}
