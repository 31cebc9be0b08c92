/*
 * At the start of an SSL error callback, passes its first three arguments to
 * UCWebViewInstrumentation.onReceivedSslError; nothing is added at exit.
 */
package com.rennoria.compile.adapter;

import com.rennoria.compile.ClassState;
import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;
import com.rennoria.objectweb.asm.commons.AdviceAdapter;

final class WebViewSslErrorAdapter extends AdviceAdapter {
    protected WebViewSslErrorAdapter(ClassState context, MethodVisitor methodVisitor, int access, String name, String desc) {
        super(Opcodes.ASM7, methodVisitor, access, name, desc);
        this.mv = methodVisitor;
    }

    @Override
    protected final void onMethodEnter() {
        // The wrapped method must take an APWebView, an APSslErrorHandler and an SslError in slots
        // 1 to 3, or the pushed values will not match the hook's descriptor.
        mv.visitVarInsn(ALOAD, 1);

        mv.visitVarInsn(ALOAD, 2);
        mv.visitVarInsn(ALOAD, 3);

        mv.visitMethodInsn(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/UCWebViewInstrumentation", "onReceivedSslError", "(Lcom/alipay/mobile/nebula/webview/APWebView;Lcom/alipay/mobile/nebula/webview/APSslErrorHandler;Landroid/net/http/SslError;)V", false);
    }

    @Override
    protected final void onMethodExit(int opcode) { }
}
