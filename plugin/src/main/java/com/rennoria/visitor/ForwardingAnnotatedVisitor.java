package com.rennoria.visitor;

import com.rennoria.model.Descriptor;

/**
 * delegate starts null and is assignable only by subclasses. Until then, visitAnnotation returns
 * null and visitEnd does nothing.
 */
public class ForwardingAnnotatedVisitor implements Visitor {

    protected ForwardingAnnotatedVisitor delegate;

    public ForwardingAnnotatedVisitor() {
    }

    public void visitEnd() {
        if (delegate == null) return;
        delegate.visitEnd();
    }

    @Override
    public AnnotationVisitor visitAnnotation(String name, Descriptor descriptor) {
        if (delegate == null) return null;
        return delegate.visitAnnotation(name, descriptor);
    }

}
