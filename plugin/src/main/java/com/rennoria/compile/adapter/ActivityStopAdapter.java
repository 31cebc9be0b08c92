/*
 * Injects a single argument-free call to ActivityInfo.stopActivity; the exit hook emits nothing.
 */
package com.rennoria.compile.adapter;

import com.rennoria.objectweb.asm.MethodVisitor;

final class ActivityStopAdapter extends com.rennoria.compile.util.MethodEntryAdapter
{
  protected ActivityStopAdapter(final LifecycleInstrumentingVisitor instrumenter, final MethodVisitor mv,
      final int access, final String name, final String descriptor)
  {
    super(ASM7, mv, access, name, descriptor);
    this.mv = mv;
  }


  @Override
  protected final void onEnter()
  {
    // No receiver or class name is pushed, so the call needs no this. It leaves the operand stack
    // untouched.
    this.invokeMethod(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo", "stopActivity", "()V", false);
  }


  @Override
  protected final void onExit()
  {
  }
}
