package com.rennoria.compile.adapter;

import com.rennoria.compile.ClassState;
import com.rennoria.compile.util.Logger2;
import com.rennoria.objectweb.asm.ClassVisitor;

/**
 * X5 WebView subclasses: loadUrl passes the view and the url to WebViewInstrumentation on entry.
 */
public final class TbsWebViewAdapter extends MethodHookVisitor {
    public TbsWebViewAdapter(ClassVisitor cv, ClassState context, Logger2 log) {
        super(cv, context, "loadUrl", "(Ljava/lang/String;)V",
                EXTERNAL + "WebViewInstrumentation", "loadUrl", "(Lcom/tencent/smtt/sdk/WebView;Ljava/lang/String;)V", true, true);
    }
}
