package com.rennoria.compile.adapter;

import com.rennoria.compile.ClassState;
import com.rennoria.objectweb.asm.ClassVisitor;

/**
 * android.webkit.WebView subclasses: loadUrl passes the view and the url to WebViewInstrumentation
 * on entry.
 */
public final class WebViewAdapter extends MethodHookVisitor {
    public WebViewAdapter(ClassVisitor cv, ClassState context) {
        super(cv, context, "loadUrl", "(Ljava/lang/String;)V",
                EXTERNAL + "WebViewInstrumentation", "loadUrl", "(Landroid/webkit/WebView;Ljava/lang/String;)V", true, true);
    }
}
