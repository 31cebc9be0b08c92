/*
 * Injects calls that pass the receiver's runtime class name to ActivityInfo: resumeActivity from
 * onEnter and endResumeTrace from onExit. Each hook pushes this, converts it with getClass and
 * getName, and hands the String to a static void method.
 */
package com.rennoria.compile.adapter;

import com.rennoria.objectweb.asm.MethodVisitor;

final class ActivityResumeAdapter extends com.rennoria.compile.util.MethodEntryAdapter
{
  protected ActivityResumeAdapter(final LifecycleInstrumentingVisitor instrumenter, final MethodVisitor mv,
      final int access, final String name, final String descriptor)
  {
    super(ASM7, mv, access, name, descriptor);
    this.mv = mv;
  }


  @Override
  protected final void onEnter()
  {
    // Slot 0 must hold this, so only instance methods can carry this code. The name comes from the
    // object's dynamic class, not from the class being instrumented.
    visitLocal(ALOAD, 0);
    this.invokeMethod(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
    this.invokeMethod(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
    this.invokeMethod(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo", "resumeActivity", "(Ljava/lang/String;)V",
        false);
  }


  @Override
  protected final void onExit()
  {
    // The net stack effect is zero, so this sequence does not disturb a return value already
    // pushed by the method when it runs.
    visitLocal(ALOAD, 0);
    this.invokeMethod(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
    this.invokeMethod(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
    this.invokeMethod(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo", "endResumeTrace",
        "(Ljava/lang/String;)V", false);
  }
}
