/*
 * Configures MethodHookVisitor for the android.webkit chrome client: onProgressChanged(WebView,
 * int) is matched by name and descriptor.
 */
package com.rennoria.compile.adapter;

import com.rennoria.compile.ClassState;
import com.rennoria.compile.util.Logger2;
import com.rennoria.objectweb.asm.ClassVisitor;

/**
 * android.webkit.WebChromeClient subclasses: onProgressChanged reports to WebViewInstrumentation
 * on entry.
 */
public final class WebChromeClientAdapter extends MethodHookVisitor {
    public WebChromeClientAdapter(ClassVisitor cv, ClassState context, Logger2 log) {
        // The external call is named setProgressChanged, as for the com/uc/webview/export client,
        // but its owner is WebViewInstrumentation and it takes android.webkit.WebView.
        super(cv, context, "onProgressChanged", "(Landroid/webkit/WebView;I)V",
                EXTERNAL + "WebViewInstrumentation", "setProgressChanged", "(Landroid/webkit/WebView;I)V", false, true);
    }
}
