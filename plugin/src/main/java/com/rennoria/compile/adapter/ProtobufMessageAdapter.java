/*
 * Marks protobuf serialization by calling static hooks around writeTo, through MethodHookVisitor's
 * onEnter and onExit.
 */
package com.rennoria.compile.adapter;

import com.rennoria.compile.ClassState;
import com.rennoria.objectweb.asm.ClassVisitor;
import com.rennoria.objectweb.asm.MethodVisitor;

/**
 * GeneratedMessageV3 subclasses: writeTo(CodedOutputStream) is wrapped with
 * ProtobufInstrumentation.writeToBegin(message) and writeToEnd().
 */
public final class ProtobufMessageAdapter extends MethodHookVisitor {
    public ProtobufMessageAdapter(ClassVisitor cv, ClassState context) {
        // The null hook fields are never read, because both hook methods are overridden and
        // addMissing is false.
        super(cv, context, "writeTo", "(Lcom/google/protobuf/CodedOutputStream;)V", null, null, null, false, false);
    }

    @Override
    void onEnter(MethodVisitor mv, String name, String desc) {
        // Only the message itself is passed; the CodedOutputStream argument is not loaded.
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESTATIC, EXTERNAL + "ProtobufInstrumentation", "writeToBegin", "(Ljava/lang/Object;)V", false);
    }

    @Override
    void onExit(MethodVisitor mv) {
        mv.visitMethodInsn(INVOKESTATIC, EXTERNAL + "ProtobufInstrumentation", "writeToEnd", "()V", false);
    }
}
