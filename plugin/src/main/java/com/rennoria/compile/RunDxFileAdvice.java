/*
 * Changes runDx(File, String, boolean) so that, on entry, its File argument is replaced by what
 * MyMain.hookLocalJar returns for that File and the String argument. The rest of the method then
 * works on the returned File.
 */
package com.rennoria.compile;

import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;
import com.rennoria.objectweb.asm.commons.AdviceAdapter;

/**
 * 直接插入修改代码
 */
public final class RunDxFileAdvice extends AdviceAdapter implements Opcodes {
    protected RunDxFileAdvice(MethodVisitor mv, int access, String name, String desc) {
        super(ASM7, mv, access, name, desc);
    }

    @Override
    protected final void onMethodEnter() {

        //用 hookLocalJar 的返回值替换第一个参数
        mv.visitVarInsn(ALOAD, 1);
        mv.visitVarInsn(ALOAD, 2);
        mv.visitMethodInsn(INVOKESTATIC, "com/rennoria/compile/MyMain", "hookLocalJar", "(Ljava/io/File;Ljava/lang/String;)Ljava/io/File;", false);
        // Storing into slot 1 overwrites the parameter itself, so every later read of the File
        // argument in runDx sees the hooked value.
        mv.visitVarInsn(ASTORE, 1);

        super.onMethodEnter();
    }
}
