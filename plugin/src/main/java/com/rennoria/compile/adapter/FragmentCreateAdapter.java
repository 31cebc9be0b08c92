/*
 * Surrounds an instance method with ActivityInfo.startCreateFragment at entry and
 * endCreateFragment before each exit, passing both the value of this.getActivity() and this
 * itself. The owning visitor supplies the class through which getActivity is invoked and the
 * descriptor used for it.
 */
package com.rennoria.compile.adapter;

import com.rennoria.compile.util.MethodEntryAdapter;
import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;

/**
 * 调用ActivityInfo接口记录Fragment的创建信息
 */
final class FragmentCreateAdapter extends MethodEntryAdapter {
    /**
     * Supplies superName and getActivityDescriptor for the getActivity call emitted at both entry and
     * exit.
     */
    private LifecycleInstrumentingVisitor owner;

    protected FragmentCreateAdapter(LifecycleInstrumentingVisitor ownerVisitor, MethodVisitor m, int access,
            String name, String desc) {
        super(Opcodes.ASM7, m, access, name, desc);
        this.owner = ownerVisitor;
        this.mv = m;
    }

    @Override
    protected final void onEnter() {
        // this.getActivity()
        visitLocal(Opcodes.ALOAD, 0);
        // Invoked virtually through owner.superName with the descriptor
        // owner.getActivityDescriptor returns, so that class must resolve a getActivity whose
        // result the static call can take as an Activity.
        invokeMethod(Opcodes.INVOKEVIRTUAL, owner.superName, "getActivity",
                owner.getActivityDescriptor(owner.superName), false);

        // this
        visitLocal(Opcodes.ALOAD, 0);

        // ActivityInfo.startCreateFragment(this.getActivity(), this)
        invokeMethod(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo",
                "startCreateFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
    }

    @Override
    protected final void onExit() {
        // this.getActivity()
        visitLocal(Opcodes.ALOAD, 0);
        // getActivity is called again here rather than reused from entry; the stack order of
        // activity then this matches the (Activity, Object) descriptor of the end call.
        invokeMethod(Opcodes.INVOKEVIRTUAL, owner.superName, "getActivity",
                owner.getActivityDescriptor(owner.superName), false);

        // this
        visitLocal(Opcodes.ALOAD, 0);

        // ActivityInfo.endCreateFragment(this.getActivity(), this)
        invokeMethod(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo",
                "endCreateFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
    }
}
