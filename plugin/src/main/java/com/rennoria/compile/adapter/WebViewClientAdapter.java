/*
 * Hands MethodHookVisitor one fixed hook: onPageFinished(WebView, String), matched by name and
 * descriptor.
 */
package com.rennoria.compile.adapter;

import com.rennoria.compile.ClassState;
import com.rennoria.objectweb.asm.ClassVisitor;

/**
 * android.webkit.WebViewClient subclasses: onPageFinished reports to WebViewInstrumentation on
 * entry.
 */
public final class WebViewClientAdapter extends MethodHookVisitor {
    public WebViewClientAdapter(ClassVisitor cv, ClassState context) {
        // The target descriptor equals the hooked one, so the external method takes the same two
        // parameter types.
        super(cv, context, "onPageFinished", "(Landroid/webkit/WebView;Ljava/lang/String;)V",
                EXTERNAL + "WebViewInstrumentation", "onPageFinished", "(Landroid/webkit/WebView;Ljava/lang/String;)V", false, true);
    }
}
