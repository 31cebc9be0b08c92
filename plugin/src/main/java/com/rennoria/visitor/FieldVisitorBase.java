package com.rennoria.visitor;

import com.rennoria.model.Constant;

/**
 * All callbacks are empty and nothing is passed on. Subclasses override only the callbacks they
 * need.
 */
public class FieldVisitorBase {

    public void visitAttributeString(int index, String value) {
    }

    public void visitOuterClass(int index, Constant constant, String first, String second, String third) {
    }

    public void visitNestMember(int index, Constant constant) {
    }

    public void visitPermitted(int index, Constant constant) {
    }

    public void visitSourceName(String name) {
    }

    public void visitOwnerClass(Constant constant) {
    }

    public void visitModuleTarget(Constant constant) {
    }

    public void visitMemberAccess(int index, Constant constant) {
    }

    public void visitComplete() {
    }
}
