/*
 * Wraps an instance method so that its entry and every exit call ActivityInfo with the runtime
 * class name of this: startTraceActivity on entry and endTraceActivity on exit. The base adapter
 * decides where those calls go and whether this is read from slot 0 or from its saved copy.
 */
package com.rennoria.compile.adapter;

import com.rennoria.compile.util.MethodEntryAdapter;
import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;

/**
 * 调用ActivityInfo接口记录Activity追踪信息
 */
final class ActivityTraceAdapter extends MethodEntryAdapter {
    protected ActivityTraceAdapter(LifecycleInstrumentingVisitor instrumenter, MethodVisitor mv,
            int access, String name, String desc) {
        // The base constructor throws for static or native methods, because both injected
        // sequences load this.
        super(Opcodes.ASM7, mv, access, name, desc);
        this.mv = mv;
    }

    @Override
    protected final void onEnter() {
        visitLocal(Opcodes.ALOAD, 0);
        // this.getClass()
        invokeMethod(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass",
                "()Ljava/lang/Class;", false);
        // this.getClass().getName()
        invokeMethod(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName",
                "()Ljava/lang/String;", false);
        // ActivityInfo.startTraceActivity(this.getClass().getName())
        invokeMethod(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo",
                "startTraceActivity", "(Ljava/lang/String;)V", false);
    }

    /**
     * Runs before each return or athrow instruction in the wrapped body; the pushes and the static
     * call balance out, so a return value already on the stack stays in place.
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
        // ActivityInfo.endTraceActivity(this.getClass().getName())
        invokeMethod(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo",
                "endTraceActivity", "(Ljava/lang/String;)V", false);
    }
}
