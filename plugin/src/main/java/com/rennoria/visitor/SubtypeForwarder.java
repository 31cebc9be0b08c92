package com.rennoria.visitor;

/**
 * delegate is assignable only by subclasses. Without one, visitVersion and visitEnd do nothing.
 */
public class SubtypeForwarder {

    protected SubtypeForwarder delegate;

    public void visitVersion(int version) {
        if (delegate != null) delegate.visitVersion(version);
    }

    /**
     * Returns null without a delegate, so callers must handle a missing entry visitor.
     */
    public ForwardingVisitor visitInnerEntry(int access, String first, String second, String[] names) {
        if (delegate == null) return null;

        return delegate.visitInnerEntry(access, first, second, names);
    }

    public void visitEnd() {
        if (delegate == null) return;
        delegate.visitEnd();
    }
}
