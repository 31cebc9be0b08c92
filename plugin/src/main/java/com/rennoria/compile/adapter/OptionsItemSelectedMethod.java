/*
 * Calls the menu-click hooks around onOptionsItemSelected, using the same MethodInfo entry points
 * as the listener adapters.
 */
package com.rennoria.compile.adapter;

import com.rennoria.compile.util.MethodEntryAdapter;
import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;

/**
 * Wraps onOptionsItemSelected(MenuItem) with MethodInfo.onMenuItemClickEnter(item, this) and
 * onMenuItemClickEnd().
 */
final class OptionsItemSelectedMethod extends MethodEntryAdapter {

    OptionsItemSelectedMethod(LifecycleInstrumentingVisitor owner, MethodVisitor mv, int access, String name, String desc) {
        super(Opcodes.ASM7, mv, access, name, desc);
    }

    @Override
    protected final void onEnter() {
        // The item in slot 1 is pushed before this in slot 0, matching the hook's parameter order
        // of item first, then owner.
        visitLocal(Opcodes.ALOAD, 1);
        visitLocal(Opcodes.ALOAD, 0);
        invokeMethod(Opcodes.INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/MethodInfo",
                "onMenuItemClickEnter", "(Ljava/lang/Object;Ljava/lang/Object;)V", false);
    }

    @Override
    protected final void onExit() {
        invokeMethod(Opcodes.INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/MethodInfo",
                "onMenuItemClickEnd", "()V", false);
    }
}
