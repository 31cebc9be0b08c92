/*
 * Adds ActivityInfo.startTraceFragment at method entry and endTraceFragment before each return or
 * throw, each given this.getClass().getName(), so the name is that of the runtime class, a
 * subclass included. Static and native methods are refused by the base constructor.
 */
package com.rennoria.compile.adapter;

import com.rennoria.compile.util.MethodEntryAdapter;
import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;

/**
 * 调用ActivityInfo接口记录Fragment追踪信息
 */
final class FragmentTraceAdapter extends MethodEntryAdapter {
    protected FragmentTraceAdapter(LifecycleInstrumentingVisitor instrumenter, MethodVisitor mv, int access, String name,
            String desc) {
        super(Opcodes.ASM7, mv, access, name, desc);
        this.mv = mv;
    }

    @Override
    protected final void onEnter() {
        // Goes through visitLocal, so with remapLocals set this is read from its copy at tempSlot
        // instead of slot 0.
        visitLocal(Opcodes.ALOAD, 0);
        // this.getClass()
        invokeMethod(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass",
                "()Ljava/lang/Class;", false);
        // this.getClass().getName()
        invokeMethod(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName",
                "()Ljava/lang/String;", false);
        // ActivityInfo.startTraceFragment(this.getClass().getName())
        invokeMethod(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo",
                "startTraceFragment", "(Ljava/lang/String;)V", false);
    }

    /**
     * Leaves the operand stack as it found it, so any return value waiting for the return
     * instruction is kept.
     */
    @Override
    protected final void onExit() {
        visitLocal(Opcodes.ALOAD, 0);
        // this.getClass()
        invokeMethod(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass",
                "()Ljava/lang/Class;", false);
        // this.getClass().getName()
        invokeMethod(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName",
                "()Ljava/lang/String;", false);
        // ActivityInfo.endTraceFragment(this.getClass().getName())
        invokeMethod(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo",
                "endTraceFragment", "(Ljava/lang/String;)V", false);
    }
}
