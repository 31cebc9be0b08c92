/*
 * Rewrites a DEX task class while ASM visits it, swapping in advice for two methods so their entry
 * runs hook code. Every method is first obtained from the downstream visitor; preDexLibraries with
 * any descriptor gets PreDexLibrariesAdvice, runDx(File, String, boolean) gets RunDxFileAdvice,
 * and all others pass through unchanged.
 */
package com.rennoria.compile;

import com.rennoria.compile.util.Logger2;
import com.rennoria.objectweb.asm.ClassVisitor;
import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;

/**
 * @Description 在Task中插入判断是否需要修改的方法
 */
public final class DexTaskClassVisitor extends ClassVisitor {

    final Logger2 logger;

    public DexTaskClassVisitor(ClassVisitor classVisitor, Logger2 logger) {
        super(Opcodes.ASM7, classVisitor);
        this.logger = logger;

    }

    @Override
    public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);

    }

    @Override
    public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // The downstream visitor is created first so each advice adapter writes into it and the
        // method is kept in the output.
        MethodVisitor mv = this.cv.visitMethod(access, name, desc, signature, exceptions);

        if(name.equals("preDexLibraries") ){

            return new PreDexLibrariesAdvice(this,mv, access, name, desc);
        }
        else if (name.equals("runDx") && desc.equals("(Ljava/io/File;Ljava/lang/String;Z)V")
        ) {
            return new RunDxFileAdvice(mv, access, name, desc);
        } else{
            return mv;
        }

    }
}
