/*
 * Reports page loads in X5 WebViewClient subclasses, reusing MethodHookVisitor's default argument
 * forwarding.
 */
package com.rennoria.compile.adapter;

import com.rennoria.compile.ClassState;
import com.rennoria.compile.util.Logger2;
import com.rennoria.objectweb.asm.ClassVisitor;

/**
 * X5 WebViewClient subclasses: onPageFinished reports to X5WebViewInstrumentation on entry.
 */
public final class TbsWebViewClientAdapter extends MethodHookVisitor {
    public TbsWebViewClientAdapter(ClassVisitor cv, ClassState context, Logger2 log) {
        // withThis is false and the hook descriptor matches the method's, so the hook gets just
        // the view and the url. With addMissing set, a class lacking onPageFinished gets one that
        // calls the hook and then super.
        super(cv, context, "onPageFinished", "(Lcom/tencent/smtt/sdk/WebView;Ljava/lang/String;)V",
                EXTERNAL + "X5WebViewInstrumentation", "onPageFinished", "(Lcom/tencent/smtt/sdk/WebView;Ljava/lang/String;)V", false, true);
    }
}
