/*
 * Brackets a fragment method with ActivityInfo.startOnPauseFragment and endOnPauseFragment, each
 * given the fragment's activity and the fragment itself. The superclass name and the getActivity
 * descriptor come from the shared LifecycleInstrumentingVisitor and are read each time code is
 * emitted.
 */
package com.rennoria.compile.adapter;

import com.rennoria.objectweb.asm.MethodVisitor;

final class FragmentOnPauseAdapter extends com.rennoria.compile.util.MethodEntryAdapter
{
  private LifecycleInstrumentingVisitor owner;


  FragmentOnPauseAdapter(final LifecycleInstrumentingVisitor instrumenter, final MethodVisitor mv, final int access,
      final String name, final String descriptor)
  {
    super(ASM7, mv, access, name, descriptor);
    this.owner = instrumenter;
    this.mv = mv;
  }


  @Override
  protected final void onEnter()
  {
    visitLocal(ALOAD, 0);
    // getActivity is invoked virtually against the superclass, so an override in the instrumented
    // class still runs. Its return type must verify as android.app.Activity.
    this.invokeMethod(INVOKEVIRTUAL, this.owner.superName, "getActivity", this.owner.getActivityDescriptor(this.owner.superName), false);
    // The stack order after this push is activity then this, which matches the (Activity, Object)
    // parameter order of the static call.
    visitLocal(ALOAD, 0);
    this.invokeMethod(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo", "startOnPauseFragment",
        "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
  }


  @Override
  protected final void onExit()
  {
    visitLocal(ALOAD, 0);
    this.invokeMethod(INVOKEVIRTUAL, this.owner.superName, "getActivity", this.owner.getActivityDescriptor(this.owner.superName), false);
    visitLocal(ALOAD, 0);
    this.invokeMethod(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo", "endOnPauseFragment",
        "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
  }
}
