/*
 * Brackets a fragment method with ActivityInfo.startOnResumeFragment on entry and
 * endOnResumeFragment on exit. Both pass the activity returned by getActivity and the fragment,
 * using the superclass name and descriptor held by the owning LifecycleInstrumentingVisitor.
 */
package com.rennoria.compile.adapter;

import com.rennoria.objectweb.asm.MethodVisitor;

final class FragmentOnResumeAdapter extends com.rennoria.compile.util.MethodEntryAdapter
{
  private LifecycleInstrumentingVisitor owner;


  FragmentOnResumeAdapter(final LifecycleInstrumentingVisitor instrumenter, final MethodVisitor mv, final int access,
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
    // The descriptor is looked up from owner for owner.superName at emit time. The returned value
    // must be acceptable as an android.app.Activity for the following static call to verify.
    this.invokeMethod(INVOKEVIRTUAL, this.owner.superName, "getActivity", this.owner.getActivityDescriptor(this.owner.superName), false);
    visitLocal(ALOAD, 0);
    this.invokeMethod(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo", "startOnResumeFragment",
        "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
  }


  @Override
  protected final void onExit()
  {
    visitLocal(ALOAD, 0);
    // Same two pushes as on entry: activity first, then this, consumed together by the static
    // call, so the stack returns to its prior depth.
    this.invokeMethod(INVOKEVIRTUAL, this.owner.superName, "getActivity", this.owner.getActivityDescriptor(this.owner.superName), false);
    visitLocal(ALOAD, 0);
    this.invokeMethod(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo", "endOnResumeFragment",
        "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
  }
}
