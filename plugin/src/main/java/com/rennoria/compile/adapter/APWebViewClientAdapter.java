/*
 * Routes a concrete onReceivedSslError that takes a view, an SSL error handler and an SslError
 * through WebViewSslErrorAdapter, and marks the ClassState on a match. Other methods pass through
 * unchanged.
 */
package com.rennoria.compile.adapter;

import com.rennoria.compile.ClassState;
import com.rennoria.compile.util.Logger2;
import com.rennoria.objectweb.asm.ClassVisitor;
import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;

/**
 * APWebViewClient implementations: onReceivedSslError goes through WebViewSslErrorAdapter.
 */
public final class APWebViewClientAdapter extends ClassVisitor {
    private final ClassState context;

    public APWebViewClientAdapter(ClassVisitor cv, ClassState context, Logger2 log) {
        super(Opcodes.ASM7, cv);
        this.context = context;
    }

    @Override
    public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        // Abstract and native methods have no code to wrap, and a null visitor means a later
        // visitor dropped the method. The name and the full descriptor must both match.
        if (mv != null && (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) == 0 && name.equals("onReceivedSslError")
                && desc.equals("(Lcom/alipay/mobile/nebula/webview/APWebView;Lcom/alipay/mobile/nebula/webview/APSslErrorHandler;Landroid/net/http/SslError;)V")) {
            // Only a matching method marks the class, so a class without this method stays
            // unmarked here.
            context.mark();
            return new WebViewSslErrorAdapter(context, mv, access, name, desc);
        }
        return mv;
    }
}
