package com.rennoria.visitor;

/**
 * Every method is a no-op. Nested and array visits return null until a subclass overrides them.
 */
public class AnnotationVisitor2 {

    public AnnotationVisitor2 visitNestedAnnotation(String name, String type) {
        return null;
    }

    public AnnotationVisitor2 visitArray(String name) {
        return null;
    }

    public void visitValue(String name, Object value) {

    }

    public void visitEnum(String name, String type, String value) {
    }

    public void visitEnd() {
    }
}
