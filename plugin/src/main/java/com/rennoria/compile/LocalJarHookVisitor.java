/*
 * Sits in an ASM visitor chain, forwarding each class event to the next visitor and swapping in
 * LocalJarCollectionAdvice for one runDx overload so that method gains an entry hook.
 */
package com.rennoria.compile;

import com.rennoria.compile.util.Logger2;
import com.rennoria.objectweb.asm.ClassVisitor;
import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;

/**
 * @Description 在Task中插入判断是否需要修改的方法
 */
public final class LocalJarHookVisitor extends ClassVisitor {

    public LocalJarHookVisitor(ClassVisitor classVisitor, Logger2 logger2) {
        super(Opcodes.ASM7, classVisitor);
    }

    @Override
    public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);

    }

    /**
     * Only runDx(Collection, String, boolean) gets the entry hook. Every other method is passed
     * through unchanged from the next visitor.
     */
    @Override
    public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // The next visitor's method visitor is fetched first, so the advice writes through it and
        // the rewritten method still reaches the output.
        MethodVisitor mv = this.cv.visitMethod(access, name, desc, signature, exceptions);

        // Name and exact descriptor must both match, so runDx overloads with other parameters pass
        // through unchanged.
        if (name.equals("runDx") && desc.equals("(Ljava/util/Collection;Ljava/lang/String;Z)V")
        ) {

            return new LocalJarCollectionAdvice(mv, access, name, desc);
        } else {
            return mv;
        }

    }
}
