package com.rennoria.visitor;

/**
 * Every method is a no-op. Nested and array visits return null until a subclass overrides them.
 */
public class AnnotationVisitor {

    public AnnotationVisitor visitNestedAnnotation(String name, String type) {
        return null;
    }

    public AnnotationVisitor visitArray(String name) {
        return null;
    }

    public void visitValue(String name, Object value) {

    }

    public void visitEnum(String name, String type, String value) {
    }

    public void visitEnd() {
    }
}
