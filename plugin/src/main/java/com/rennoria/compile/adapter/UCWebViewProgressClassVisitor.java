/*
 * Configures MethodHookVisitor to match onProgressChanged(WebView, int) in com/uc/webview/export
 * chrome client subclasses.
 */
package com.rennoria.compile.adapter;

import com.rennoria.compile.ClassState;
import com.rennoria.compile.util.Logger2;
import com.rennoria.objectweb.asm.ClassVisitor;

/**
 * UC WebChromeClient subclasses: onProgressChanged reports to UCWebViewInstrumentation on entry.
 */
public final class UCWebViewProgressClassVisitor extends MethodHookVisitor {
    public UCWebViewProgressClassVisitor(ClassVisitor cv, ClassState context, Logger2 log) {
        // The target name, setProgressChanged, differs from the hooked onProgressChanged; only the
        // descriptor is shared between them.
        super(cv, context, "onProgressChanged", "(Lcom/uc/webview/export/WebView;I)V",
                EXTERNAL + "UCWebViewInstrumentation", "setProgressChanged", "(Lcom/uc/webview/export/WebView;I)V", false, true);
    }
}
