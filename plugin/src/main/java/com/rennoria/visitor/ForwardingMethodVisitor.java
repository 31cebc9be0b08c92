package com.rennoria.visitor;

import com.rennoria.insn.Symbol;
import com.rennoria.model.Attribute;
import com.rennoria.model.BootstrapArg;
import com.rennoria.model.Constant;
import com.rennoria.model.Handle;
import com.rennoria.model.Label;

/**
 * One link in a chain. Each call goes to delegate when set and is otherwise ignored.
 */
public class ForwardingMethodVisitor {

    protected ForwardingMethodVisitor delegate;

    /**
     * Leaves delegate null, so every call is a no-op and getVisitor returns null.
     */
    public ForwardingMethodVisitor() {

    }

    /**
     * Passing null behaves like the no-argument constructor.
     */
    public ForwardingMethodVisitor(ForwardingMethodVisitor methodVisitor) {
        this.delegate = methodVisitor;
    }

    /**
     * An override that skips the super call stops that event from reaching the rest of the chain.
     */
    public void visitOpcode(int opcode) {
        if (delegate != null) delegate.visitOpcode(opcode);
    }

    public void visitFrame(Symbol symbol, int first, int second, int third) {
        if (delegate != null) delegate.visitFrame(symbol, first, second, third);
    }

    public void visitMaxs(Symbol symbol, int first, int second, int third) {
        if (delegate != null) delegate.visitMaxs(symbol, first, second, third);
    }

    public void visitTypeInsn(Symbol symbol, int first, int second, String type) {
        if (delegate != null) delegate.visitTypeInsn(symbol, first, second, type);
    }

    public void visitConstant(Symbol symbol, int index, Object value) {
        if (delegate != null) delegate.visitConstant(symbol, index, value);
    }

    public void visitLdcConstant(Symbol symbol, int index, Object value) {
        if (delegate != null) delegate.visitLdcConstant(symbol, index, value);
    }

    public void visitEnd() {
        if (delegate != null) delegate.visitEnd();
    }

    public void visitHandle(Symbol symbol, int first, int second, Handle handle) {
        if (delegate != null) delegate.visitHandle(symbol, first, second, handle);
    }

    public void visitSwitch(Symbol symbol, int[] values, String type) {
        if (delegate != null) delegate.visitSwitch(symbol, values, type);
    }

    public void visitConstantArg(Symbol symbol, int first, int second, Constant constant) {
        if (delegate != null) delegate.visitConstantArg(symbol, first, second, constant);
    }

    public void visitConstantOnly(Constant constant) {
        if (delegate != null) delegate.visitConstantOnly(constant);
    }

    public void visitLookup(Symbol symbol, int index, int[] keys, Constant[] constants) {
        if (delegate != null) delegate.visitLookup(symbol, index, keys, constants);
    }

    public void visitTableSwitch(Symbol symbol, int[] values, Label label) {
        if (delegate != null) delegate.visitTableSwitch(symbol, values, label);
    }

    /**
     * args is handed on as the same array, so the delegate sees the caller's elements directly.
     */
    public void visitInvokeDynamic(Symbol symbol, int[] values, String name, BootstrapArg bootstrapArg, Attribute attribute, Object... args) {
        if (delegate != null) delegate.visitInvokeDynamic(symbol, values, name, bootstrapArg, attribute, args);
    }

    public void visitLabelHandle(Symbol symbol, int[] values, Label label, BootstrapArg bootstrapArg) {
        if (delegate != null) delegate.visitLabelHandle(symbol, values, label, bootstrapArg);
    }

    public void visitIntPair(Symbol symbol, int first, int second) {
        if (delegate != null) delegate.visitIntPair(symbol, first, second);
    }

    public void visitGroup(Symbol symbol) {
        if (delegate != null) delegate.visitGroup(symbol);
    }

    public void visitIndexed(Symbol symbol, int index) {
        if (delegate != null) delegate.visitIndexed(symbol, index);
    }

    public void visitArrayOp(Symbol symbol, int first, int second, Constant[] constants) {
        if (delegate != null) delegate.visitArrayOp(symbol, first, second, constants);
    }

    public void visitLocalVars(Constant first, Constant second, Constant[] constants, String[] names) {
        if (delegate != null) delegate.visitLocalVars(first, second, constants, names);
    }

    /**
     * This class never supplies a visitor itself. A chain yields non-null only if some link
     * overrides this method.
     */
    public FieldVisitorBase getVisitor() {

        if (delegate != null)
            return delegate.getVisitor();

        return null;
    }
}
