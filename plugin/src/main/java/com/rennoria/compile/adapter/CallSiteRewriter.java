/*
 * Rewrites method-call instructions as a method's bytecode streams through. Calls that the
 * registry maps to a replacement become a static call to that replacement. Calls that have a wrap
 * method keep the original call and get a static call to the wrap method right after it.
 * visitTypeInsn and visitInsn track NEW and DUP in two flags, which visitMethodInsn reads to know
 * how many object references a constructor call leaves on the stack. For instance calls the
 * receiver type is tested at run time, and frame() copies the downstream AnalyzerAdapter's state
 * so a stack-map frame can be written at the branch target.
 */
package com.rennoria.compile.adapter;

import com.rennoria.compile.ClassMethodRef;
import com.rennoria.compile.ClassState;
import com.rennoria.compile.MyPremain;
import com.rennoria.compile.util.Logger2;
import com.rennoria.objectweb.asm.Label;
import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;
import com.rennoria.objectweb.asm.commons.AnalyzerAdapter;
import com.rennoria.objectweb.asm.commons.GeneratorAdapter;
import com.rennoria.objectweb.asm.commons.Method;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Slots for saved arguments come from newLocal, which GeneratorAdapter inherits from
 * LocalVariablesSorter, so every rewrite that saves arguments adds fresh locals to the method.
 */
final class CallSiteRewriter extends GeneratorAdapter {
    /**
     * newSeen is set by each NEW, and dupSeen by any DUP after it, so together they describe only
     * the most recent NEW; neither is cleared after a constructor call is rewritten.
     */
    private boolean newSeen = false;
    private boolean dupSeen = false;

    /**
     * Supplies the class's own name and super name, the rewrite and wrap lookups, and mark().
     */
    private final ClassState registry;

    public CallSiteRewriter(MethodVisitor mv, int access, String name,
                            String desc, ClassState registry, Logger2 log)
    {
        super(Opcodes.ASM7, mv, access, name, desc);
        this.registry = registry;
    }

    /*
     * Replaces calls that the registry maps to a replacement method,
     * or appends a call to a wrap method after the original call.
     */
    @Override
    public final void visitMethodInsn(int opCode, String owner, String name,
            String desc, boolean itfc)
    {
        if (opCode == Opcodes.INVOKEDYNAMIC) {
            super.visitMethodInsn(opCode, owner, name, desc, itfc);
            return;
        }

        // Becomes true once some form of the call has been emitted, so the later fallbacks don't
        // emit it a second time.
        boolean sampled = false;

        // setWebViewClient is left untouched unless webview instrumentation is enabled.
        if (name.equals("setWebViewClient") && desc.equals("(Landroid/webkit/WebViewClient;)V") && !MyPremain.webViewEnabled) {
        	sampled = false;
        } else if (name.equals("getSharedPreferences") && opCode == Opcodes.INVOKESTATIC) {
            sampled = false;
        } else {
            // Calls into the class being transformed are left alone; only getSharedPreferences
            // goes on to the lookup when its owner is this class.
            if (!name.equals("getSharedPreferences") && registry.getClassName().equals(owner)) {
            	sampled = false;
            } else {
                // Skip invokespecial calls other than constructors, e.g. super.foo();
                if (opCode == Opcodes.INVOKESPECIAL && !name.equals("<init>")) {
                	sampled = false;
                } else {
                    if (opCode == Opcodes.INVOKEVIRTUAL && name.equals("<init>")) {
                    	sampled = false;
                    } else {
                        // Check if this method call instruction
                        // is rewritten
                        ArrayList rewrites = registry.getCallSites(owner, name, desc);
                        if (rewrites.isEmpty()) {
                        	sampled = false;
                        } else {
                            Iterator it = rewrites.iterator();
                            if (!it.hasNext()) {
                            	sampled = false;
                            } else {           	
                                ClassMethodRef rewrite = (ClassMethodRef) it.next();
                                // Replace initialization with sampled initialization
                                if (opCode == Opcodes.INVOKESPECIAL && name.equals("<init>")) {
                                    Method m = new Method(name, desc);
                                    // Any <init> call on the direct superclass is left alone,
                                    // which covers super(...) inside a constructor.
                                    if (registry.getSuperName() != null && registry.getSuperName().equals(owner)) {                                    
                                    	sampled = false;
                                    } else {
	                                    int[] args = new int[m.getArgumentTypes().length];
	                                    // Arguments come off the stack last first, so this loop
	                                    // walks down from the last index; the reload loop then
	                                    // pushes them back in declaration order.
	                                    for (int i = args.length - 1; i >= 0; i--) {
	                                        args[i] = newLocal(m.getArgumentTypes()[i]);
	                                        storeLocal(args[i]);
	                                    }
	                                    // Pops the reference lying just below the saved arguments.
	                                    visitInsn(Opcodes.POP);
	                                    if (newSeen && dupSeen) {
	                                        // Discard dup'ed object reference
	                                        visitInsn(Opcodes.POP);
	                                    }
	                                    // Reload the constructor arguments.
	                                    for (int arg : args) {
	                                        loadLocal(arg);
	                                    }
	
	                                    super.visitMethodInsn(Opcodes.INVOKESTATIC, rewrite.getClassName(),
	                                            rewrite.getMethodName(),
	                                            rewrite.getMethodDesc(), false);
	
	                                    // With a NEW but no DUP only one reference was on the
	                                    // stack and it is already gone. Dropping the return value
	                                    // leaves the stack as the original constructor call would:
	                                    // empty of that object.
	                                    if (newSeen && !dupSeen) {
	                                        // Discard duplicated new object reference
	                                        visitInsn(Opcodes.POP);
	                                    }
	                                    registry.mark();
	                                    sampled = true;
                                    }
                                } else {
                                	// The static call is retargeted in place; the replacement
                                	// receives the arguments already on the stack, unchanged.
                                	if (opCode == Opcodes.INVOKESTATIC) {
                                		super.visitMethodInsn(Opcodes.INVOKESTATIC, rewrite.getClassName(),
                                                rewrite.getMethodName(),
                                                rewrite.getMethodDesc(), false);
                                    } else {
                                        // method1 describes the replacement; its first parameter
                                        // type is the receiver type that the run-time test checks
                                        // for.
                                        Method method1 = new Method(rewrite.getMethodName(), rewrite.getMethodDesc());
                                        // If the receiver is an instance of the replacement's first parameter type,
                                        // cast it and call the replacement; otherwise make the original call.
                                        Method m = new Method(name, desc);
                                        // Saving the arguments leaves the receiver on top of the
                                        // stack for the DUP and INSTANCEOF test.
                                        int[] args = new int[m.getArgumentTypes().length];
                                        for (int i = args.length - 1; i >= 0; i--) {
                                            args[i] = newLocal(m.getArgumentTypes()[i]);
                                            storeLocal(args[i]);
                                        }
                                        dup();
                                        instanceOf(method1.getArgumentTypes()[0]);

                                        Label l1 = new Label();
                                        visitJumpInsn(Opcodes.IFNE, l1);
                                        // Captured right after IFNE: the receiver is still on the
                                        // stack, while its duplicate and the test result are gone,
                                        // which is exactly the state at l1.
                                        Object[][] frame = frame();
                                        for (int arg : args) {
                                            loadLocal(arg);
                                        }
                                        // Fall-through path: the receiver is not of that type, so
                                        // the untouched original call runs with the reloaded
                                        // arguments.
                                        super.visitMethodInsn(opCode, owner, name,
                                                desc, itfc);
                                        Label l4 = new Label();
                                        visitJumpInsn(Opcodes.GOTO, l4);
                                        visitLabel(l1);
                                        // From version 51 ASM counts the max stack from the frames, so
                                        // l1, where the receiver is still on the stack, gets one. From
                                        // there the count is right again at l4.
                                        if (frame != null) {
                                            mv.visitFrame(Opcodes.F_NEW, frame[0].length, frame[0], frame[1].length, frame[1]);
                                        }
                                        // Jump path: the receiver is narrowed to the parameter
                                        // type and becomes the replacement's first argument,
                                        // followed by the saved arguments.
                                        checkCast(method1.getArgumentTypes()[0]);
                                        for (int arg : args) {
                                            loadLocal(arg);
                                        }
                                        super.visitMethodInsn(Opcodes.INVOKESTATIC, rewrite.getClassName(),
                                                rewrite.getMethodName(),
                                                rewrite.getMethodDesc(), false);
                                        visitLabel(l4);
                                    }
                                    // mark() runs once per rewritten call, for static and instance
                                    // calls alike.
                                    registry.mark();
                                    sampled = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Otherwise try a wrap method called after the original call.
        if (!sampled) {
            ClassMethodRef original =
                new ClassMethodRef(owner, name, desc);
            ClassMethodRef wrapMethod = registry.findWrapMethod(original);
            // The wrap call takes its arguments from whatever the original call left on the stack.
            if (wrapMethod != null) {
                // Emit the original call.
                super.visitMethodInsn(opCode, owner, name, desc, itfc);
                // Generate a new call to the wrap method
                super.visitMethodInsn(Opcodes.INVOKESTATIC, wrapMethod.getClassName(),
                        wrapMethod.getMethodName(),
                        wrapMethod.getMethodDesc(), false);
                registry.mark();
                sampled = true;
            }
        }

        // Otherwise, add back the original instruction.
        if (!sampled) {
            super.visitMethodInsn(opCode, owner, name, desc, itfc);
        }
    }

    /**
     * The locals and stack that InstrumentClassAdapter's AnalyzerAdapter holds now, in visitFrame's
     * form, or null where the method has none or the state is unknown.
     */
    private Object[][] frame() {
        // Null when the next visitor is not an AnalyzerAdapter, or when its locals are null, as
        // AnalyzerAdapter leaves them after an unconditional jump, return or throw.
        if (!(mv instanceof AnalyzerAdapter) || ((AnalyzerAdapter) mv).locals == null) {
            return null;
        }
        AnalyzerAdapter state = (AnalyzerAdapter) mv;
        // Index 0 holds the locals and index 1 the stack, in the order visitFrame takes them.
        return new Object[][] {frameTypes(state.locals), frameTypes(state.stack)};
    }

    /** AnalyzerAdapter follows each long and double with TOP; a frame names them once. */
    private static Object[] frameTypes(List<Object> types) {
        List<Object> result = new ArrayList<Object>();
        // Example: [INTEGER, LONG, TOP, "java/lang/String"] becomes [INTEGER, LONG,
        // "java/lang/String"], because the index skips the TOP after a long or double.
        for (int i = 0; i < types.size(); i++) {
            result.add(types.get(i));
            if (Opcodes.LONG.equals(types.get(i)) || Opcodes.DOUBLE.equals(types.get(i))) {
                i++;
            }
        }
        return result.toArray();
    }

    @Override
    public final void visitTypeInsn(int opCode, String type) {
        // A new NEW starts a fresh allocation, so any DUP seen before it stops counting.
        if (opCode == Opcodes.NEW) {
            this.newSeen = true;
            this.dupSeen = false;
        }
        super.visitTypeInsn(opCode, type);
    }

    @Override
    public final void visitInsn(int opCode) {
        // Any DUP sets the flag, not only one that follows a NEW.
        if (opCode == Opcodes.DUP) {
            this.dupSeen = true;
        }
        super.visitInsn(opCode);
    }
}
