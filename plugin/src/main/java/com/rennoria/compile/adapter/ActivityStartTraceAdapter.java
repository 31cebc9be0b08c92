/*
 * Injects calls that pass the receiver's runtime class name to ActivityInfo: onStartTrace from
 * onEnter and endStartTrace from onExit. Each hook builds the name with this.getClass().getName()
 * and gives it to a static void method.
 */
package com.rennoria.compile.adapter;

import com.rennoria.objectweb.asm.MethodVisitor;

final class ActivityStartTraceAdapter extends com.rennoria.compile.util.MethodEntryAdapter
{
  protected ActivityStartTraceAdapter(final LifecycleInstrumentingVisitor instrumenter, final MethodVisitor mv,
      final int access, final String name, final String descriptor)
  {
    super(ASM7, mv, access, name, descriptor);
    this.mv = mv;
  }


  @Override
  protected final void onEnter()
  {
    // Relies on slot 0 being this, which holds only for instance methods. A subclass instance
    // reports the subclass name.
    visitLocal(ALOAD, 0);
    this.invokeMethod(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
    this.invokeMethod(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
    this.invokeMethod(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo", "onStartTrace",
        "(Ljava/lang/String;)V", false);
  }


  @Override
  protected final void onExit()
  {
    // The String produced here is fully consumed by the static call, so the stack depth after this
    // code is the same as before it.
    visitLocal(ALOAD, 0);
    this.invokeMethod(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
    this.invokeMethod(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
    this.invokeMethod(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo", "endStartTrace", "(Ljava/lang/String;)V",
        false);
  }
}
