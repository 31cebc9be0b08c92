/*
 * Fixes a single hook for MethodHookVisitor: the method to match by name and descriptor, and the
 * owner, name and descriptor of the external call placed in it.
 */
package com.rennoria.compile.adapter;

import com.rennoria.compile.ClassState;
import com.rennoria.compile.util.Logger2;
import com.rennoria.objectweb.asm.ClassVisitor;

/**
 * UC WebViewClient subclasses: onPageFinished reports to UCWebViewInstrumentation on entry.
 */
public final class UCWebViewPageFinishedClassVisitor extends MethodHookVisitor {
    public UCWebViewPageFinishedClassVisitor(ClassVisitor cv, ClassState context, Logger2 log) {
        // The hooked and target descriptors are the same, (WebView, String)V, both using the
        // com/uc/webview/export WebView.
        super(cv, context, "onPageFinished", "(Lcom/uc/webview/export/WebView;Ljava/lang/String;)V",
                EXTERNAL + "UCWebViewInstrumentation", "onPageFinished", "(Lcom/uc/webview/export/WebView;Ljava/lang/String;)V", false, true);
    }
}
