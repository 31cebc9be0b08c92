/*
 * Brackets an instance method with ActivityInfo.startOnHiddenChanged and endOnHiddenChanged,
 * passing this.getActivity(), this and the int-category value in argument slot 1. The owning
 * visitor names the class used for the getActivity call and its descriptor.
 */
package com.rennoria.compile.adapter;

import com.rennoria.compile.util.MethodEntryAdapter;
import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;

/**
 * 调用ActivityInfo接口记录Fragment可见性变化信息
 */
final class HiddenChangedAdapter extends MethodEntryAdapter {
    /**
     * Supplies superName and getActivityDescriptor for the getActivity call.
     */
    private LifecycleInstrumentingVisitor owner;

    HiddenChangedAdapter(LifecycleInstrumentingVisitor ownerVisitor, MethodVisitor m,
            int access, String name, String desc) {
        super(Opcodes.ASM7, m, access, name, desc);
        this.owner = ownerVisitor;
        this.mv = m;
    }

    /**
     * Slot 1 is read with ILOAD, so the first parameter must be a boolean or other int-sized
     * value; with remapLocals set, visitLocal maps index 1 to tempSlot + 1, the entry copy, so a
     * body that reassigns the parameter still reports the value it was called with.
     */
    @Override
    protected final void onEnter() {
        // this.getActivity()
        visitLocal(Opcodes.ALOAD, 0);
        invokeMethod(Opcodes.INVOKEVIRTUAL, owner.superName, "getActivity",
                owner.getActivityDescriptor(owner.superName), false);
        // this
        visitLocal(Opcodes.ALOAD, 0);

        // hidden
        visitLocal(Opcodes.ILOAD, 1);

        // ActivityInfo.startOnHiddenChanged(this.getActivity(), this, hidden)
        invokeMethod(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo",
                "startOnHiddenChanged", "(Landroid/app/Activity;Ljava/lang/Object;Z)V", false);
    }

    @Override
    protected final void onExit() {
        // this.getActivity()
        visitLocal(Opcodes.ALOAD, 0);
        // At exit the same three values are pushed again, with getActivity re-invoked rather than
        // kept from entry.
        invokeMethod(Opcodes.INVOKEVIRTUAL, owner.superName, "getActivity",
                owner.getActivityDescriptor(owner.superName), false);
        // this
        visitLocal(Opcodes.ALOAD, 0);

        // hidden
        visitLocal(Opcodes.ILOAD, 1);

        // ActivityInfo.endOnHiddenChanged(this.getActivity(), this, hidden)
        invokeMethod(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo",
                "endOnHiddenChanged", "(Landroid/app/Activity;Ljava/lang/Object;Z)V", false);
    }
}
