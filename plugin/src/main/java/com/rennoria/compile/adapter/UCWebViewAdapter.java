package com.rennoria.compile.adapter;

import com.rennoria.compile.ClassState;
import com.rennoria.compile.util.Logger2;
import com.rennoria.objectweb.asm.ClassVisitor;

/**
 * UC WebView subclasses: loadUrl passes the view and the url to WebViewInstrumentation on entry.
 */
public final class UCWebViewAdapter extends MethodHookVisitor {
    public static final String SUPER_CLASS_NAME = "com/uc/webview/export/WebView";

    public UCWebViewAdapter(ClassVisitor cv, ClassState context, Logger2 log) {
        super(cv, context, "loadUrl", "(Ljava/lang/String;)V",
                EXTERNAL + "WebViewInstrumentation", "loadUrl", "(Lcom/uc/webview/export/WebView;Ljava/lang/String;)V", true, true);
    }
}
