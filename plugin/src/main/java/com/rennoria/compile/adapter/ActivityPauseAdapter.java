/*
 * Injects calls that hand the runtime class name of the receiving object to ActivityInfo:
 * pauseActivity from onEnter and endPauseActivity from onExit. Both hooks emit the same three-call
 * sequence and leave the operand stack as deep as they found it.
 */
package com.rennoria.compile.adapter;

import com.rennoria.objectweb.asm.MethodVisitor;

final class ActivityPauseAdapter extends com.rennoria.compile.util.MethodEntryAdapter
{
  protected ActivityPauseAdapter(final LifecycleInstrumentingVisitor instrumenter, final MethodVisitor mv,
      final int access, final String name, final String descriptor)
  {
    super(ASM7, mv, access, name, descriptor);
    this.mv = mv;
  }


  @Override
  protected final void onEnter()
  {
    // Slot 0 is this, so the method must be an instance method. getClass then getName turn it into
    // the dynamic class name, so a subclass reports its own name rather than the declaring class.
    visitLocal(ALOAD, 0);
    this.invokeMethod(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
    this.invokeMethod(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
    this.invokeMethod(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo", "pauseActivity", "(Ljava/lang/String;)V",
        false);
  }


  @Override
  protected final void onExit()
  {
    // Same sequence as onEnter: the one String left by getName is consumed by the static void
    // call, so nothing extra sits on the stack.
    visitLocal(ALOAD, 0);
    this.invokeMethod(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
    this.invokeMethod(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
    this.invokeMethod(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo", "endPauseActivity",
        "(Ljava/lang/String;)V", false);
  }
}
