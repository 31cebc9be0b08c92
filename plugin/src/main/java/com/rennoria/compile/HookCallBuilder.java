/*
 * Emits a call to MyPremain.hook(key, Object[]) into the method being generated. start clears the
 * state, method sets the key and desc sets the descriptor whose arguments are packed; emit then
 * writes the bytecode. desc must be set before emit, which reads the argument types from it.
 */
package com.rennoria.compile;

import com.rennoria.objectweb.asm.Opcodes;
import com.rennoria.objectweb.asm.Type;
import com.rennoria.objectweb.asm.commons.GeneratorAdapter;
import com.rennoria.objectweb.asm.commons.Method;

/**
 * Emits MyPremain.hook(key, new Object[]{arguments...}) into the method being advised.
 */
final class HookCallBuilder {
    private final GeneratorAdapter generator;
    private String key;
    private String desc;

    HookCallBuilder(GeneratorAdapter generator) {
        this.generator = generator;
    }

    HookCallBuilder start() {
        key = null;
        desc = null;
        return this;
    }

    HookCallBuilder method(String key) {
        this.key = key;
        return this;
    }

    HookCallBuilder desc(String methodDesc) {
        this.desc = methodDesc;
        return this;
    }

    /**
     * Arguments start at slot 0 in a static method, else at slot 1; primitives are boxed.
     */
    void emit(boolean isStatic) {
        Type[] args = Type.getArgumentTypes(desc);
        Type object = Type.getType(Object.class);
        generator.push(key);
        // Leaves the key and then a new Object array of the argument count on the stack.
        generator.push(args.length);
        generator.newArray(object);
        int slot = isStatic ? 0 : 1;
        for (int i = 0; i < args.length; i++) {
            // dup keeps the array reference on the stack after each arrayStore consumes a copy.
            generator.dup();
            generator.push(i);
            // getOpcode picks the load for the type: ILOAD for int, LLOAD for long, ALOAD for
            // references.
            generator.visitVarInsn(args[i].getOpcode(Opcodes.ILOAD), slot);
            generator.box(args[i]);
            generator.arrayStore(object);
            // long and double take two slots. For (JI)V in an instance method, the long loads from
            // slot 1 and the int from slot 3.
            slot += args[i].getSize();
        }
        generator.invokeStatic(Type.getType(MyPremain.class),
                new Method("hook", "(Ljava/lang/String;[Ljava/lang/Object;)V"));
    }
}
