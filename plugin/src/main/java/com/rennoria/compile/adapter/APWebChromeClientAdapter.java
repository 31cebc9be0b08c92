package com.rennoria.compile.adapter;

import com.rennoria.compile.ClassState;
import com.rennoria.compile.util.Logger2;
import com.rennoria.objectweb.asm.ClassVisitor;
import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;

/**
 * Makes onProgressChanged(APWebView, int) report progress. An existing method is routed through
 * ProgressChangedAdapter. If the class has none, a forwarding method is added in visitEnd.
 */
public final class APWebChromeClientAdapter extends ClassVisitor implements Opcodes {

    private ClassState registry;
    private String className;

    /**
     * Set when a matching method is seen. visitEnd reads it to decide whether a method must be
     * generated.
     */
    private boolean instrumented = false;

    public APWebChromeClientAdapter(ClassVisitor cv, ClassState registry,
                                      Logger2 log)
    {
        super(Opcodes.ASM7, cv);
        this.registry = registry;
    }

    @Override
    public final void visit(final int version, final int access,
                            final String name, final String signature,
                            final String superName, final String[] interfaces)
    {
        this.className = name;
        super.visit(version, access, name, signature, superName, interfaces);
    }
    
    @Override
    public final void visitOuterClass (final String owner, final String name, final String desc) {
        super.visitOuterClass(owner, name, desc);
    }

    @Override
    public final void visitInnerClass (final String name, final String outerName, 
                                       final String innerName, final int access) 
    {
        super.visitInnerClass(name, outerName, innerName, access);
    }

    @Override
    public final MethodVisitor visitMethod(final int access, final String name,
                                           final String desc, final String signature,
                                           final String[] exceptions)
    {
        final MethodVisitor mv = cv.visitMethod(
                access,
                name,
                desc,
                signature,
                exceptions);

        if (mv == null) {
            return mv;
        }

        // Skip native methods
        if ((access & Opcodes.ACC_NATIVE) > 0) {
            return mv;
        }

        //onProgressChanged
        if(!name.equals("onProgressChanged") || !desc.equals("(Lcom/alipay/mobile/nebula/webview/APWebView;I)V")) {
            return mv;
        } else {
            instrumented = true;
            return new ProgressChangedAdapter(mv, access, name, desc);
        }
    }

    @Override
    public final void visitEnd() {
        
        // This runs before super.visitEnd because no members can be added after the class end is
        // visited. The generated body passes the view (slot 1) and progress (slot 2) to
        // UCWebViewInstrumentation.setProgressChanged, then returns.
        if(!instrumented) {
            MethodVisitor mv = cv.visitMethod(Opcodes.ACC_PUBLIC, "onProgressChanged", "(Lcom/alipay/mobile/nebula/webview/APWebView;I)V", null, null);
            mv.visitCode();
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ILOAD, 2);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/UCWebViewInstrumentation", "setProgressChanged", "(Lcom/alipay/mobile/nebula/webview/APWebView;I)V", false);
            mv.visitInsn(Opcodes.RETURN);
            mv.visitMaxs(2, 2);
            mv.visitEnd();
        }
        // The registry is marked whether or not a method was found or generated.
        registry.mark();
        super.visitEnd();
    }
}
