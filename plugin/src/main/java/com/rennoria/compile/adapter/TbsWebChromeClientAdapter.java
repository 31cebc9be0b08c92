package com.rennoria.compile.adapter;

import com.rennoria.compile.ClassState;
import com.rennoria.compile.util.Logger2;
import com.rennoria.objectweb.asm.ClassVisitor;
import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;

/**
 * Makes onProgressChanged(WebView, int) on X5 clients report progress. It instruments an existing
 * method or generates one in visitEnd.
 */
public final class TbsWebChromeClientAdapter extends ClassVisitor implements Opcodes {

    private ClassState registry;
    private String className;

    private boolean instrumented = false;

    public TbsWebChromeClientAdapter(ClassVisitor cv, ClassState registry,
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
        // Only InnerClasses entries whose outer name occurs in this class's name are written out.
        // All other entries are left out of the output class.
        if (outerName != null && className.contains(outerName)) {
        	super.visitInnerClass(name, outerName, innerName, access);
        }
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
        if(!name.equals("onProgressChanged") || !desc.equals("(Lcom/tencent/smtt/sdk/WebView;I)V"))
        {
            return mv;
        }else {
            instrumented = true;
            return new X5ProgressChangedAdapter(this, mv, access, name, desc);
        }
    }

    @Override
    public final void visitEnd()
    {
        // This runs before super.visitEnd, since nothing can be added after it. The generated
        // method reports progress, then calls WebChromeClient.onProgressChanged through
        // invokespecial so that behavior still runs.
        if(!instrumented) {
            MethodVisitor mv = cv.visitMethod(Opcodes.ACC_PUBLIC, "onProgressChanged", "(Lcom/tencent/smtt/sdk/WebView;I)V", null, null);
            mv.visitCode();
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ILOAD, 2);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/X5WebViewInstrumentation", "setProgressChanged", "(Lcom/tencent/smtt/sdk/WebView;I)V", false);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ILOAD, 2);
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "com/tencent/smtt/sdk/WebChromeClient", "onProgressChanged", "(Lcom/tencent/smtt/sdk/WebView;I)V", false);
            mv.visitInsn(Opcodes.RETURN);
            // Max stack 3 covers this, the view and the progress. Max locals 3 covers this and the
            // two parameters.
            mv.visitMaxs(3, 3);
            mv.visitEnd();
        }

        // The registry is marked whether or not the method existed.
        registry.mark();
        super.visitEnd();
    }
}
