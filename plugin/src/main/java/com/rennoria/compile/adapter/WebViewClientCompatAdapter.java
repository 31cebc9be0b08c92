/*
 * Sets up the onPageFinished hook for androidx WebViewClientCompat subclasses, with the same
 * target call that WebViewClientAdapter uses.
 */
package com.rennoria.compile.adapter;

import com.rennoria.compile.ClassState;
import com.rennoria.compile.util.Logger2;
import com.rennoria.objectweb.asm.ClassVisitor;

/**
 * WebViewClientCompat subclasses: onPageFinished reports to WebViewInstrumentation on entry.
 */
public final class WebViewClientCompatAdapter extends MethodHookVisitor {
    /**
     * Internal, slash-separated class name, the form that class files and ASM use.
     */
    public static final String SUPER_CLASS_NAME = "androidx/webkit/WebViewClientCompat";

    public WebViewClientCompatAdapter(ClassVisitor cv, ClassState context, Logger2 log) {
        // Both descriptors use android.webkit.WebView, exactly as in WebViewClientAdapter.
        super(cv, context, "onPageFinished", "(Landroid/webkit/WebView;Ljava/lang/String;)V",
                EXTERNAL + "WebViewInstrumentation", "onPageFinished", "(Landroid/webkit/WebView;Ljava/lang/String;)V", false, true);
    }
}
