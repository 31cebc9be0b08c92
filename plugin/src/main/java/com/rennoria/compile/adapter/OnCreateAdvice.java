/*
 * Reports the start and end of Application.onCreate to AppStateInfo, each time with the class name
 * of the running object.
 */
package com.rennoria.compile.adapter;

import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.commons.AdviceAdapter;

/**
 * Wraps an existing Application.onCreate() with AppStateInfo.onCreateAppBegin and onCreateAppEnd,
 * both given the runtime class name, as the onCreate ExtraHookAdapter adds.
 */
final class OnCreateAdvice extends AdviceAdapter {

    OnCreateAdvice(final MethodVisitor mv, final int access, final String name, final String descriptor) {
        super(ASM7, mv, access, name, descriptor);
    }

    @Override
    protected final void onMethodEnter() {
        report("onCreateAppBegin");
    }

    /**
     * AdviceAdapter runs this before each return and each athrow, so the end hook also fires when
     * onCreate throws.
     */
    @Override
    protected final void onMethodExit(final int opcode) {
        report("onCreateAppEnd");
    }

    /**
     * getClass().getName() gives the runtime subclass's dotted name, not the class that declares
     * onCreate.
     */
    private void report(String hook) {
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
        mv.visitMethodInsn(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/AppStateInfo", hook, "(Ljava/lang/String;)V", false);
    }
}
