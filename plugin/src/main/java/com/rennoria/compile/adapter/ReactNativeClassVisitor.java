package com.rennoria.compile.adapter;

import com.rennoria.compile.ClassState;
import com.rennoria.objectweb.asm.ClassVisitor;

/**
 * ReactRootView: onInterceptTouchEvent passes the view and the event to ReactNativeInstrumentation
 * on entry.
 */
public final class ReactNativeClassVisitor extends MethodHookVisitor {
    public ReactNativeClassVisitor(ClassVisitor cv, ClassState context) {
        super(cv, context, "onInterceptTouchEvent", "(Landroid/view/MotionEvent;)Z",
                EXTERNAL + "ReactNativeInstrumentation", "onTouchEvent", "(Ljava/lang/Object;Landroid/view/MotionEvent;)V", true, false);
    }
}
