/*
 * Chooses an instrumentation adapter for each listener method of a class, going by the method's
 * exact name and descriptor. visit, visitOuterClass and visitInnerClass record the class's own,
 * outer and inner names in public fields. The adapters read these fields to pick the class literal
 * they report. A matched method is wrapped in a LocalTrackingMethodNode around its adapter; other
 * methods, native ones and those the delegate drops pass through unchanged.
 */
package com.rennoria.compile.adapter;

import com.rennoria.compile.ClassState;
import com.rennoria.compile.util.LocalTrackingMethodNode;
import com.rennoria.compile.util.Logger2;
import com.rennoria.compile.util.MethodEntryAdapter;
import com.rennoria.objectweb.asm.ClassVisitor;
import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;

public final class EventClassVisitor extends ClassVisitor
{

	/**
	 * Internal name of the class being visited, recorded in visit and never shortened.
	 */
	public String className;
	/**
	 * Set from the enclosing method's owner; cut at its first '$' whenever a listener method is
	 * matched.
	 */
	public String outerClassName;
	/**
	 * Set from a matching InnerClasses entry and cut the same way as outerClassName.
	 */
	public String innerClassName;

    /**
     * Internal name of the runtime class that receives the event calls; the item, menu and
     * click-end adapters read it.
     */
    static String methodInfoClass = "com/rennoria/sdk/agent/engine/external/MethodInfo";
    
    private ClassState registry;

    public EventClassVisitor(ClassVisitor cv, ClassState registry,
        Logger2 log)
    {
        super(Opcodes.ASM7, cv);
        this.registry = registry;
    }

    @Override
    public final void visit(final int version, final int access,
                            final String name, final String signature,
                            final String superName, final String[] interfaces)
    {
    	this.className = name;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public final void visitOuterClass (final String owner, final String name, final String desc) {
        // Only owners containing a package separator are kept, so a class in the default package
        // never sets outerClassName.
        if (owner != null && owner.contains("/")) {
            this.outerClassName = owner;
        }
        super.visitOuterClass(owner, name, desc);
    }

    @Override
    public final void visitInnerClass (final String name, final String outerName,
                                       final String innerName, final int access)
    {
        // Each InnerClasses entry whose outer name occurs in this class's name overwrites the
        // field, so the last such entry wins. In a/b/Main$Inner$1, the entry for a/b/Main$Inner
        // with outer a/b/Main sets a/b/Main.
        if (outerName != null && className.contains(outerName)) {
            this.innerClassName = outerName;
        }
        super.visitInnerClass(name, outerName, innerName, access);
    }

    @Override 
    public final MethodVisitor visitMethod(int access, final String name,
                                           final String desc, final String signature,
                                           final String[] exceptions)
    {
        // The delegate's visitor is fetched first, so a null result is passed back without any
        // wrapping.
        final MethodVisitor mv = cv.visitMethod(
                access,
                name,
                desc,
                signature,
                exceptions);

        if (mv == null) {
            return mv;
        }
        
        // Skip native methods
        if ((access & Opcodes.ACC_NATIVE) > 0) {
            return mv;
        }

        MethodEntryAdapter adviceAdapter = null;

        // page select
        if(name.equals("onPageSelected") && desc.equals("(I)V")) {
        	stripNestedSuffixes();
            adviceAdapter = new PageSelectAdviceAdapter(this, mv, access,name, desc);
        }


        // item click
        if (name.equals("onItemClick") && desc.equals("(Landroid/widget/AdapterView;Landroid/view/View;IJ)V")) {
            stripNestedSuffixes();
            adviceAdapter = new ItemClickAdapter(this, mv, access, name, desc);
        }

        // item selected
        if (name.equals("onItemSelected") && desc.equals("(Landroid/widget/AdapterView;Landroid/view/View;IJ)V")) {
            stripNestedSuffixes();
            adviceAdapter = new ItemSelectedAdapter(this, mv, access, name, desc);
        }

        //click event
        if (name.equals("onClick") && desc.equals("(Landroid/view/View;)V") ){
        	stripNestedSuffixes();
        	adviceAdapter = new ClickViewAdapter(this, mv, access, name, desc);
        }
        //menuitem onMenuItemClick
        if (name.equals("onMenuItemClick") && desc.equals("(Landroid/view/MenuItem;)Z")) {
        	stripNestedSuffixes();
            adviceAdapter = new MenuItemClickAdapter(this, mv, access, name, desc);
        }

        // Ohos EventClickEvent
        if (name.equals("onClick") && desc.equals("(Lohos/agp/components/Component;)V")) {
        	stripNestedSuffixes();
            adviceAdapter = new ClickComponentAdapter(this, mv, access, name, desc);
        }

        // Ohos PageSlider
        if (name.equals("onPageChosen") && desc.equals("(I)V")) {
            stripNestedSuffixes();
            adviceAdapter = new PageChosenAdapter(this, mv, access, name, desc);
        }
        // Ohos ListContainer
        if (name.equals("onItemClicked") && desc.equals("(Lohos/agp/components/ListContainer;Lohos/agp/components/Component;IJ)V")) {
            stripNestedSuffixes();
            adviceAdapter = new ListItemClickAdapter(this, mv, access, name, desc);
        }

        // Returning the node in place of mv routes the method's code through it rather than
        // straight to the delegate.
        if (adviceAdapter != null) {
            	return new LocalTrackingMethodNode(api, access, name, desc, signature, exceptions, adviceAdapter);
        }

        return mv;
    }

    /**
     * Cuts each collected name at its first '$', e.g. a/b/Main$Inner becomes a/b/Main. Because the
     * fields are shared, the shortened names stay for every later method of the same class.
     */
    private void stripNestedSuffixes() {
        if (outerClassName != null && outerClassName.contains("$")) {
            int index = outerClassName.indexOf("$");
            outerClassName = outerClassName.substring(0, index);
        }
        if (innerClassName != null && innerClassName.contains("$")) {
            int index = innerClassName.indexOf("$");
            innerClassName = innerClassName.substring(0, index);
        }
    }



    @Override
    public final void visitEnd()
    {
        // Called once for every class that reaches visitEnd, whether or not any of its methods was
        // instrumented.
        registry.mark();
        super.visitEnd();
    }
}
