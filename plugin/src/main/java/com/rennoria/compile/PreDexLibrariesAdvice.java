package com.rennoria.compile;

import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;
import com.rennoria.objectweb.asm.commons.AdviceAdapter;

/**
 * 直接插入修改代码
 */
public final class PreDexLibrariesAdvice extends AdviceAdapter implements Opcodes {
    /**
     * Despite its name, this holds the visited method's name, which is used only in the log lines.
     */
    private String className = null;
    private DexTaskClassVisitor owner;

    protected PreDexLibrariesAdvice(DexTaskClassVisitor owner, MethodVisitor mv, int access, String name, String desc) {
        super(ASM7, mv, access, name, desc);
        this.owner = owner;
        this.className = name;
    }

    @Override
    protected final void onMethodEnter() {
        owner.logger.debug(this.className + "-------------- hook start--------------" + methodDesc);
        // The hook key is fixed to com/android/ant/DexExecTask.preDexLibraries whatever class is
        // being visited. Only the descriptor comes from the visited method.
        new HookCallBuilder(this)
                .start()
                .method(MyPremain.methodKey("com/android/ant/DexExecTask", "preDexLibraries"))
                .desc(methodDesc)
                .emit(false);

        owner.logger.debug(this.className + "-------------- hook end --------------" + methodDesc);
        super.onMethodEnter();
    }
}
