package com.rennoria.visitor;

import com.rennoria.model.Descriptor;

public interface Visitor {

    /**
     * Forwarding implementations return null when they have no delegate, so callers must accept
     * null.
     */
    AnnotationVisitor visitAnnotation(String name, Descriptor descriptor);

}
