/*
 * Adds a static call to X5WebViewInstrumentation.setProgressChanged at the start of the method,
 * passing the WebView in slot 1 and the int progress in slot 2; nothing is added on exit.
 */
package com.rennoria.compile.adapter;

import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;
import com.rennoria.objectweb.asm.commons.AdviceAdapter;

final class X5ProgressChangedAdapter extends AdviceAdapter {
    protected X5ProgressChangedAdapter(TbsWebChromeClientAdapter cv, final MethodVisitor mv, final int access,
                               final String name, final String desc) {
        super(Opcodes.ASM7, mv, access, name, desc);
        this.mv = mv;
    }

    @Override
    protected final void onMethodEnter() {
        // Slot 1 is the first parameter of an instance method, since slot 0 holds this.
        mv.visitVarInsn(Opcodes.ALOAD, 1);
        mv.visitVarInsn(Opcodes.ILOAD, 2);
        mv.visitMethodInsn(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/X5WebViewInstrumentation",
                "setProgressChanged","(Lcom/tencent/smtt/sdk/WebView;I)V", false/*interface*/);
    }

}
