package com.rennoria.visitor;

import com.rennoria.model.Descriptor;

/**
 * delegate is assignable only by subclasses. Without one, every visit method returns null.
 */
public class ForwardingRecordVisitor implements Visitor {

    protected ForwardingRecordVisitor delegate;

    public ForwardingRecordVisitor() {
    }

    @Override
    public AnnotationVisitor visitAnnotation(String name, Descriptor descriptor) {
        if (delegate == null) return null;
        return delegate.visitAnnotation(name, descriptor);
    }

    /**
     * A null result means no method visitor is available, so method events go nowhere.
     */
    public ForwardingMethodVisitor visitMethodAll() {
        if (delegate == null) return null;
        return delegate.visitMethodAll();
    }

    public void visitEnd() {
        if (delegate == null) return;
        delegate.visitEnd();
    }

    public Visitor visitSubtype(int index) {
        if (delegate == null) return null;
        return delegate.visitSubtype(index);
    }
}
