/*
 * Injects ActivityInfo.onReStartTrace at the start of an instance method and endReStartTrace
 * before each of its exits, passing the runtime class name of this each time.
 */
package com.rennoria.compile.adapter;

import com.rennoria.compile.util.MethodEntryAdapter;
import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;

final class RestartTraceAdapter extends MethodEntryAdapter {
    protected RestartTraceAdapter(LifecycleInstrumentingVisitor instrumenter, MethodVisitor mv, int access, String name, String desc) {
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

        // Consumes the class-name String just built, leaving the stack empty again before the
        // original body runs.
        invokeMethod(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo",
                "onReStartTrace", "(Ljava/lang/String;)V", false);
    }

    @Override
    protected final void onExit() {
        visitLocal(Opcodes.ALOAD, 0);
        // this.getClass()
        invokeMethod(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass",
                "()Ljava/lang/Class;", false);
        // this.getClass().getName()
        invokeMethod(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName",
                "()Ljava/lang/String;", false);

        // Emitted before every return or athrow instruction in the body; an exception escaping
        // from a called method without an athrow here does not pass through this code.
        invokeMethod(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo",
                "endReStartTrace", "(Ljava/lang/String;)V", false);
    }
}
