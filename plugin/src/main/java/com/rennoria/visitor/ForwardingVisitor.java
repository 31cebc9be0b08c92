package com.rennoria.visitor;

import com.rennoria.model.Descriptor;
import com.rennoria.model.Handle;
import com.rennoria.model.Label;

/**
 * Passes each call to delegate. Without one, void calls are dropped and visit methods return null.
 */
public class ForwardingVisitor implements Visitor {

    /**
     * No constructor sets this field; only subclasses can assign it.
     */
    protected ForwardingVisitor delegate;

    @Override
    public AnnotationVisitor visitAnnotation(String name, Descriptor descriptor) {

        if (delegate == null) return null;

        return delegate.visitAnnotation(name, descriptor);
    }

    public void visitEnd() {
        if (delegate == null) return;
        delegate.visitEnd();
    }

    public ForwardingAnnotatedVisitor visitMethod(int access, Handle handle, Object value) {

        if (delegate == null) return null;

        return delegate.visitMethod(access, handle, value);
    }

    public ForwardingRecordVisitor visitField(int access, Label label) {

        if (delegate == null) return null;

        return delegate.visitField(access, label);
    }

    public void visitSource(String source) {
        if (delegate == null) return;
        delegate.visitSource(source);
    }
}
