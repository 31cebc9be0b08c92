/*
 * Injects a hook call at the entry of preDexLibraries. HookCallBuilder receives this adapter and
 * assembles the call. The call carries the key that MyPremain.methodKey builds for
 * DexExecTask.preDexLibraries and the visited method's descriptor. The owning visitor's logger
 * writes debug lines before and after the injection.
 */
package com.rennoria.compile;

import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;
import com.rennoria.objectweb.asm.commons.AdviceAdapter;

/**
 * 直接插入修改代码
 */
public final class PreDexLibrariesAdvice extends AdviceAdapter implements Opcodes {
    /**
     * The visited method's name, used only in the log lines.
     */
    private String methodName = null;
    private DexTaskClassVisitor owner;

    protected PreDexLibrariesAdvice(DexTaskClassVisitor owner, MethodVisitor mv, int access, String name, String desc) {
        super(ASM7, mv, access, name, desc);
        this.owner = owner;
        this.methodName = name;
    }

    @Override
    protected final void onMethodEnter() {
        // The descriptor comes from AdviceAdapter's methodDesc field, set from the constructor
        // argument.
        owner.logger.debug(this.methodName + "-------------- hook start--------------" + methodDesc);
        new HookCallBuilder(this)
                .start()
                .method(MyPremain.methodKey("com/android/ant/DexExecTask", "preDexLibraries"))
                .desc(methodDesc)
                .emit(false);

        owner.logger.debug(this.methodName + "-------------- hook end --------------" + methodDesc);
        super.onMethodEnter();
    }
}
