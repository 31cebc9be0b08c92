/*
 * Builds on ASM's AdviceAdapter to run the subclass hooks onEnter at method start and onExit
 * before each return or athrow instruction. When remapLocals is set, it first copies this and
 * every argument into slots starting at tempSlot and records the copies in localMap, so visitLocal
 * loads read the entry values even if the body overwrote the originals. Callers must set tempSlot
 * and remapLocals before the method is replayed, as LocalTrackingMethodNode does.
 */
package com.rennoria.compile.util;

import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;
import com.rennoria.objectweb.asm.Type;
import com.rennoria.objectweb.asm.commons.AdviceAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 提供方法环绕能力的基类，根据要求调整指令向本地变量的映射
 * 通过重写onEnter和onExit方法来实现环绕
 * 注意不能用于静态方法和native方法
 */
public class MethodEntryAdapter extends AdviceAdapter {
    /**
     * 构造函数
     *
     * @param api    未使用，固定使用ASM7
     * @param m      方法体
     * @param access 代码权限描述
     * @param name   方法名
     * @param desc   方法描述
     */
    protected MethodEntryAdapter(int api, MethodVisitor m, int access, String name, String desc) {
        super(Opcodes.ASM7, m, access, name, desc);

        if (mv == null || (access & Opcodes.ACC_NATIVE) > 0 || (access & Opcodes.ACC_STATIC) > 0) {
            throw new RuntimeException(
                    "I haven't considered the non member method! " + name + desc + ":" + access);
        }

        argTypes = Type.getMethodType(desc).getArgumentTypes();
    }

    private Type[] argTypes;

    // 指令操作遮蔽本地变量的映射
    private List localMap = new ArrayList();

    public boolean remapLocals;

    public int tempSlot;

    /**
     * 将指定的局部变量加载或存储到操作堆栈指令应用到目标方法中架起，调整this引用和方法参数产生的变量位移
     *
     * @param opcode   加载或保存操作码
     * @param varIndex 目标方法的局部变量索引，包括this引用和参数列表
     */
    public final void visitLocal(int opcode, int varIndex) {
        int i = varIndex;

        // 仅对加载指令做重映射
        if (Opcodes.ILOAD <= opcode && Opcodes.ALOAD >= opcode) {
            // A localMap index is the argument position with this at 0; for (ZJ)V copied from
            // tempSlot 5, localMap is [5, 6, 7], so visitLocal(ILOAD, 1) emits ILOAD 6.
            if (remapLocals && i < localMap.size()) {
                Integer mapped = (Integer) localMap.get(i);
                if (mapped != null) {
                    i = mapped.intValue();
                }
            }
        }

        mv.visitVarInsn(opcode, i);
    }

    public final void invokeMethod(int opcode, String owner, String name, String desc, boolean itf) {
        mv.visitMethodInsn(opcode, owner, name, desc, itf);
    }

    @Override
    protected final void onMethodEnter() {
        if (remapLocals) {
            // 将this和参数复制到新的局部变量槽位
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ASTORE, tempSlot);
            localMap.add(Integer.valueOf(tempSlot));

            int p = 1;
            for (Type arg : argTypes) {
                mv.visitVarInsn(arg.getOpcode(Opcodes.ILOAD), p);
                mv.visitVarInsn(arg.getOpcode(Opcodes.ISTORE), tempSlot + p);
                localMap.add(Integer.valueOf(tempSlot + p));
                // p advances by the argument size, so a long or double takes two slots both in the
                // original layout and in the copy area.
                p += arg.getSize();
            }
        }

        onEnter();
    }

    @Override
    protected final void onMethodExit(int opcode) {
        // Called once for each return and athrow instruction; the exit opcode is not passed on to
        // onExit.
        onExit();
    }

    /**
     * 进入方法的方法头
     */
    protected void onEnter() {
    }

    /**
     * 退出方法的方法尾
     */
    protected void onExit() {
    }
}
