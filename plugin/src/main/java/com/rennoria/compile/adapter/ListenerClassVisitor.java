/*
 * Adds click, selection and page-change hooks to listener callbacks in any class it visits, for
 * both Android and HarmonyOS signatures. visitMethod matches a non-static, non-native method by
 * exact name and descriptor and picks one MethodEntryAdapter for it. It hands that adapter to a
 * LocalTrackingMethodNode, while unmatched methods get the delegate back. Adapters built with this
 * visitor read methodInfoClass from it. visitEnd marks the ClassState for every class, whether or
 * not any method matched.
 */
package com.rennoria.compile.adapter;

import com.rennoria.compile.ClassState;
import com.rennoria.compile.util.LocalTrackingMethodNode;
import com.rennoria.compile.util.Logger2;
import com.rennoria.compile.util.MethodEntryAdapter;
import com.rennoria.objectweb.asm.ClassVisitor;
import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;

public final class ListenerClassVisitor extends ClassVisitor {
    private ClassState config;

    /**
     * ComponentClickAdapter and ListContainerItemClickAdapter write the same class name directly,
     * so changing this field does not affect them.
     */
    String methodInfoClass = "com/rennoria/sdk/agent/engine/external/MethodInfo";

    public ListenerClassVisitor(ClassVisitor cv, ClassState config, Logger2 log) {
        super(Opcodes.ASM7, cv);
        this.config = config;
    }
    @Override
    public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = this.cv.visitMethod(access, name, desc, signature, exceptions);
        // Static methods are skipped: they have no this in slot 0, and their parameters start at
        // slot 0 instead of 1.
        if (mv != null && (access & Opcodes.ACC_NATIVE) <= 0 && (access & Opcodes.ACC_STATIC) == 0) {
            MethodEntryAdapter adapter = null;
            // Name and descriptor together decide the branch. The two onClick branches differ only
            // by View versus Component, and onItemClick and onItemSelected share a descriptor but
            // differ by name.
            if (name.equals("onPageSelected") && desc.equals("(I)V")) {
                adapter = new PageSelectedAdapter(this, mv, access, name, desc);
            }
            else if (name.equals("onItemClick") && desc.equals("(Landroid/widget/AdapterView;Landroid/view/View;IJ)V")) {
                adapter = new AdapterItemClickAdapter(this, mv, access, name, desc);
            }
            else if (name.equals("onItemSelected") && desc.equals("(Landroid/widget/AdapterView;Landroid/view/View;IJ)V")) {
                adapter = new AdapterItemSelectedAdapter(this, mv, access, name, desc);
            }
            else if (name.equals("onClick") && desc.equals("(Landroid/view/View;)V")) {
                adapter = new ViewClickAdapter(this, mv, access, name, desc);
            }
            else if (name.equals("onMenuItemClick") && desc.equals("(Landroid/view/MenuItem;)Z")) {
                adapter = new ListenerMenuItemClickAdapter(this, mv, access, name, desc);
            }
            /**----------------鸿蒙---------------------*/
            else if (name.equals("onClick") && desc.equals("(Lohos/agp/components/Component;)V")) {
                adapter = new ComponentClickAdapter(mv, access, name, desc);
            }
            else if (name.equals("onPageChosen") && desc.equals("(I)V")) {
                adapter = new ListenerPageChosenAdapter(mv, access, name, desc);
            }
            else if (name.equals("onItemClicked") && desc.equals("(Lohos/agp/components/ListContainer;Lohos/agp/components/Component;IJ)V")) {
                adapter = new ListContainerItemClickAdapter(mv, access, name, desc);
            }
            // Only a matched method is wrapped. The node gets the method's header and the chosen
            // adapter, and it is what receives the method's code.
            if (adapter != null) {
                return new LocalTrackingMethodNode(this.api, access, name, desc, signature, exceptions,  adapter);
            }
        }
        return mv;
    }

    @Override
    public final void visitEnd() {
        // Runs for every visited class, before the end is passed on.
        this.config.mark();
        super.visitEnd();
    }
}
