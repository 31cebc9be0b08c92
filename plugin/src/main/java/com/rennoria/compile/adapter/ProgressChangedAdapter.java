/*
 * Reports WebView loading progress to UCWebViewInstrumentation when onProgressChanged starts. No
 * exit hook is added.
 */
package com.rennoria.compile.adapter;

import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.commons.AdviceAdapter;

/**
 * Passes the APWebView (slot 1) and the progress (slot 2) to
 * UCWebViewInstrumentation.setProgressChanged at the start of onProgressChanged.
 */
final class ProgressChangedAdapter extends AdviceAdapter {

    ProgressChangedAdapter(final MethodVisitor mv, final int access, final String name, final String desc) {
        super(ASM7, mv, access, name, desc);
    }

    @Override
    protected final void onMethodEnter() {
        // This expects the view in slot 1 and an int progress in slot 2. The two loaded values are
        // used up by the void static call, so the stack is left as it was.
        mv.visitVarInsn(ALOAD, 1);
        mv.visitVarInsn(ILOAD, 2);
        mv.visitMethodInsn(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/UCWebViewInstrumentation",
                "setProgressChanged", "(Lcom/alipay/mobile/nebula/webview/APWebView;I)V", false);
    }
}
