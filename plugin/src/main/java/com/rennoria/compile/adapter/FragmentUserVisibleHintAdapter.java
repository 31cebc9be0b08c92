/*
 * Brackets a method whose first parameter is a boolean with ActivityInfo.startUserVisibleHint and
 * endUserVisibleHint. Each call passes the fragment's activity, the fragment and that boolean,
 * with getActivity resolved through the owner visitor's superclass name and descriptor.
 */
package com.rennoria.compile.adapter;

import com.rennoria.objectweb.asm.MethodVisitor;

final class FragmentUserVisibleHintAdapter extends com.rennoria.compile.util.MethodEntryAdapter
{
  private LifecycleInstrumentingVisitor owner;


  FragmentUserVisibleHintAdapter(final LifecycleInstrumentingVisitor instrumenter, final MethodVisitor mv,
      final int access, final String name, final String descriptor)
  {
    super(ASM7, mv, access, name, descriptor);
    this.owner = instrumenter;
    this.mv = mv;
  }


  @Override
  protected final void onEnter()
  {
    visitLocal(ALOAD, 0);
    this.invokeMethod(INVOKEVIRTUAL, this.owner.superName, "getActivity", this.owner.getActivityDescriptor(this.owner.superName), false);
    visitLocal(ALOAD, 0);
    // ILOAD 1 reads the first parameter as an int-sized value, matching the Z in the call
    // descriptor. The method must be an instance method whose first parameter is a boolean, or
    // verification fails.
    visitLocal(ILOAD, 1);
    this.invokeMethod(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo", "startUserVisibleHint",
        "(Landroid/app/Activity;Ljava/lang/Object;Z)V", false);
  }


  @Override
  protected final void onExit()
  {
    visitLocal(ALOAD, 0);
    this.invokeMethod(INVOKEVIRTUAL, this.owner.superName, "getActivity", this.owner.getActivityDescriptor(this.owner.superName), false);
    visitLocal(ALOAD, 0);
    // Slot 1 is read again at exit, so if the body stores a new value into the parameter, that
    // value is what endUserVisibleHint receives.
    visitLocal(ILOAD, 1);
    this.invokeMethod(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo", "endUserVisibleHint",
        "(Landroid/app/Activity;Ljava/lang/Object;Z)V", false);
  }
}
