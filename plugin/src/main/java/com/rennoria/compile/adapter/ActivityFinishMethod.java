/*
 * Method adapter that, on exit from the wrapped method, loads this, takes its runtime class name
 * and passes that name to ActivityInfo.finishActivity.
 */
package com.rennoria.compile.adapter;

import com.rennoria.compile.util.MethodEntryAdapter;
import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;

/**
 * Reports ActivityInfo.finishActivity(runtime class name) when finish() returns, as the finish
 * LifecycleInstrumentingVisitor adds.
 */
final class ActivityFinishMethod extends MethodEntryAdapter {

    ActivityFinishMethod(LifecycleInstrumentingVisitor owner, MethodVisitor mv, int access, String name, String desc) {
        super(Opcodes.ASM7, mv, access, name, desc);
    }

    @Override
    protected final void onExit() {
        // Slot 0 is this, so the wrapped method must be an instance method. getClass gives the
        // runtime subclass name, e.g. com.example.demo.SecondActivity, not the class declaring
        // finish.
        visitLocal(Opcodes.ALOAD, 0);
        invokeMethod(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
        invokeMethod(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
        invokeMethod(Opcodes.INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo",
                "finishActivity", "(Ljava/lang/String;)V", false);
    }
}
