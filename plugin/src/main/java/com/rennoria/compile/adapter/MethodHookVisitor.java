/*
 * Rewrites one chosen kind of instance method in each visited class so that it calls static hooks.
 * visit records the class and super names first. visitMethod then wraps each matching method in an
 * AdviceAdapter that delegates to the overridable onEnter and onExit. visitEnd reads the found
 * flag and may generate the method instead. Subclasses change the behavior by overriding matches,
 * onEnter and onExit, and can then pass null for any constructor values those overrides never
 * read.
 */
package com.rennoria.compile.adapter;

import com.rennoria.compile.ClassState;
import com.rennoria.objectweb.asm.ClassVisitor;
import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;
import com.rennoria.objectweb.asm.Type;
import com.rennoria.objectweb.asm.commons.AdviceAdapter;

/**
 * Puts static hook calls into one kind of method: onEnter at its start, onExit before each return
 * or throw. By default onEnter passes the method's arguments, after this when withThis is set, to
 * hookOwner.hookName. With addMissing, a class lacking the method gets one that calls the hook and
 * then the super implementation. The ClassState is marked whenever a method is changed or added.
 */
class MethodHookVisitor extends ClassVisitor implements Opcodes {
    /**
     * Package prefix that subclasses put in front of a simple class name to form a hook owner's
     * internal name.
     */
    static final String EXTERNAL = "com/rennoria/sdk/agent/engine/external/";

    private final ClassState context;
    private final String name;
    private final String desc;
    private final String hookOwner;
    private final String hookName;
    private final String hookDesc;
    private final boolean withThis;
    private final boolean addMissing;
    private boolean found;
    /**
     * Package-visible so that subclasses can read it; it is set in visit, before any method is
     * visited.
     */
    String className;
    private String superName;

    MethodHookVisitor(ClassVisitor cv, ClassState context, String name, String desc, String hookOwner,
                      String hookName, String hookDesc, boolean withThis, boolean addMissing) {
        super(ASM7, cv);
        this.context = context;
        this.name = name;
        this.desc = desc;
        this.hookOwner = hookOwner;
        this.hookName = hookName;
        this.hookDesc = hookDesc;
        this.withThis = withThis;
        this.addMissing = addMissing;
    }

    /**
     * The default match needs the exact name and descriptor. Subclasses that pass a null name must
     * override this method.
     */
    boolean matches(int access, String name, String desc) {
        return this.name.equals(name) && this.desc.equals(desc);
    }

    void onEnter(MethodVisitor mv, String name, String desc) {
        if (withThis) {
            mv.visitVarInsn(ALOAD, 0);
        }
        // Arguments are pushed after the optional this, so hookDesc must list them in that order,
        // for example (WebView, String) for a loadUrl(String) hook that has withThis set.
        loadArguments(mv, desc);
        mv.visitMethodInsn(INVOKESTATIC, hookOwner, hookName, hookDesc, false);
    }

    /**
     * By default nothing is called on exit.
     */
    void onExit(MethodVisitor mv) {
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        this.className = name;
        this.superName = superName;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public MethodVisitor visitMethod(int access, final String name, final String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        // Abstract and native methods have no code to change. Static ones have no this in slot 0,
        // which onEnter and loadArguments both assume.
        if (mv == null || (access & (ACC_ABSTRACT | ACC_NATIVE | ACC_STATIC)) != 0 || !matches(access, name, desc)) {
            return mv;
        }
        found = true;
        // Marked once per changed method, so one class may mark several times.
        context.mark();
        return new AdviceAdapter(ASM7, mv, access, name, desc) {
            @Override
            protected void onMethodEnter() {
                onEnter(mv, name, desc);
            }

            @Override
            protected void onMethodExit(int opcode) {
                onExit(mv);
            }
        };
    }

    @Override
    public void visitEnd() {
        if (addMissing && !found) {
            // ASM packs the argument size, including this, shifted left by two, with the return
            // size in the low bits. For (Ljava/lang/String;)V that gives (2<<2)|0 = 8, so size is
            // 2.
            int size = Type.getArgumentsAndReturnSizes(desc) >> 2;
            // This goes straight to cv, so the generated method skips this visitor's own
            // visitMethod and is not wrapped a second time.
            MethodVisitor mv = cv.visitMethod(ACC_PUBLIC, name, desc, null, null);
            mv.visitCode();
            onEnter(mv, name, desc);
            // this and the arguments are pushed again for the super call, because the hook call
            // used up the first copies.
            mv.visitVarInsn(ALOAD, 0);
            loadArguments(mv, desc);
            mv.visitMethodInsn(INVOKESPECIAL, superName, name, desc, false);
            onExit(mv);
            mv.visitInsn(RETURN);
            mv.visitMaxs(size, size);
            mv.visitEnd();
            context.mark();
        }
        super.visitEnd();
    }

    private static void loadArguments(MethodVisitor mv, String desc) {
        // Slot 0 holds this, so arguments start at slot 1. Longs and doubles take two slots:
        // (JLjava/lang/String;)V loads LLOAD 1 and then ALOAD 3.
        int slot = 1;
        for (Type arg : Type.getArgumentTypes(desc)) {
            mv.visitVarInsn(arg.getOpcode(ILOAD), slot);
            slot += arg.getSize();
        }
    }
}
