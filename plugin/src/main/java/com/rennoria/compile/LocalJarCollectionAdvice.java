/*
 * At the start of the visited method, inserts a static call to MyMain.hookLocalJar with the
 * method's first argument, a Collection, and then lets the original body run.
 */
package com.rennoria.compile;

import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;
import com.rennoria.objectweb.asm.commons.AdviceAdapter;

/**
 * 直接插入修改代码
 */
public final class LocalJarCollectionAdvice extends AdviceAdapter implements Opcodes {
    protected LocalJarCollectionAdvice(MethodVisitor mv, int access, String name, String desc) {
        super(ASM7, mv, access, name, desc);
    }

    @Override
    protected final void onMethodEnter() {
        // Slot 1 is the first parameter when the method is an instance method, because slot 0
        // holds this.
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKESTATIC, "com/rennoria/compile/MyMain", "hookLocalJar", "(Ljava/util/Collection;)V", false);


        super.onMethodEnter();
    }
}
