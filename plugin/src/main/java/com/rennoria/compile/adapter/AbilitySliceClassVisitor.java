/*
 * Rewrites each visited class so its six lifecycle methods call static AbilityInfo hooks on entry
 * and exit. visit sets superName and decides isSliceClass. visitMethod wraps each matching
 * non-native method in an AbilitySliceMethodAdapter, which reads isSliceClass, superName and
 * context back from this visitor. visitEnd generates each lifecycle method that was not matched,
 * using the same hooks around a call to the parent's version. The has-flags are written by
 * visitMethod and read by visitEnd, so ASM's visiting order decides which methods get generated.
 */
package com.rennoria.compile.adapter;

import com.rennoria.compile.ClassState;
import com.rennoria.compile.util.Logger2;
import com.rennoria.objectweb.asm.ClassVisitor;
import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Adds hooks to the six lifecycle methods onStart, onActive, onForeground, onBackground,
 * onInactive and onStop. If the direct superclass is AbilitySlice or a slice visited earlier, the
 * slice hooks get getAbility() and the instance. Otherwise the ability hooks get this. A lifecycle
 * method the class does not declare is generated in visitEnd.
 */
public final class AbilitySliceClassVisitor extends ClassVisitor implements Opcodes {
    /**
     * mark() is called once for each hook injected into a declared method and once for each
     * generated method.
     */
    ClassState context;
    String superName;
    /**
     * A flag is set only for an exact name and descriptor match; an overload such as onStart()
     * leaves it false, so visitEnd still generates onStart(Intent).
     */
    private boolean hasOnStart, hasOnActive, hasOnForeground, hasOnBackground, hasOnInactive, hasOnStop;
    /**
     * The framework slice and every slice visited so far, so a subclass of an app's own base slice
     * visited after it is known as a slice too.
     */
    private static final ArrayList sliceBaseClasses = new ArrayList(Collections.singletonList("ohos/aafwk/ability/AbilitySlice"));
    /**
     * Selects both the hook names and the hook arguments: true passes getAbility() and this to a
     * two-argument hook, false passes this alone. AbilitySliceMethodAdapter reads it, so it must
     * be set before any method is visited.
     */
    boolean isSliceClass;

    public AbilitySliceClassVisitor(ClassVisitor cv, ClassState context, Logger2 l) {
        super(Opcodes.ASM5, cv);
        this.context = context;
    }
    @Override
    public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        // Generated methods use the superclass name as the owner of getAbility and of the
        // INVOKESPECIAL call, so they reach the parent's implementation.
        this.superName = superName;
        if (superName != null && !superName.isEmpty()) {
            // The direct superclass is looked up among the slices seen so far. A null or empty
            // superName leaves isSliceClass false.
            this.isSliceClass = sliceBaseClasses.contains(superName);
            // Order decides the result: if MySlice extends AbilitySlice is visited first, MySlice
            // is added and a later DetailSlice extends MySlice is a slice; if DetailSlice comes
            // first, it is not. The contains check keeps a class that is visited again from being
            // listed twice.
            if (this.isSliceClass && !sliceBaseClasses.contains(name)) {
                sliceBaseClasses.add(name);
            }
        }
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = this.cv.visitMethod(access, name, desc, signature, exceptions);
        // (access & ACC_NATIVE) is either 0 or ACC_NATIVE, so <= 0 means the native bit is clear;
        // a null delegate is returned unchanged.
        if (mv != null && (access & Opcodes.ACC_NATIVE) <= 0) {
            // For a slice, onStart gets startOnStartAbilitySlice and endOnStartAbilitySlice,
            // otherwise onStartTrace and endStartTrace. visitEnd repeats the same pairs, so the
            // two places must be changed together.
            if (name.equals("onStart") && desc.equals("(Lohos/aafwk/content/Intent;)V")) {
                hasOnStart = true;
                return new AbilitySliceMethodAdapter(this, mv, access, name, desc,
                        isSliceClass ? "startOnStartAbilitySlice" : "onStartTrace",
                        isSliceClass ? "endOnStartAbilitySlice" : "endStartTrace");
            }
            else if (name.equals("onActive") && desc.equals("()V")) {
                hasOnActive = true;
                return new AbilitySliceMethodAdapter(this, mv, access, name, desc,
                        isSliceClass ? "startOnActiveAbilitySlice" : "onActiveAbility",
                        isSliceClass ? "endOnActiveAbilitySlice" : "endActiveTrace");
            }
            else if (name.equals("onForeground") && desc.equals("(Lohos/aafwk/content/Intent;)V")) {
                hasOnForeground = true;
                return new AbilitySliceMethodAdapter(this, mv, access, name, desc,
                        isSliceClass ? "startForeGroundAbilitySlice" : "onForegroundTrace",
                        isSliceClass ? "endForeGroundAbilitySlice" : "endForegroundTrace");
            }
            else if (name.equals("onBackground") && desc.equals("()V")) {
                hasOnBackground = true;
                return new AbilitySliceMethodAdapter(this, mv, access, name, desc,
                        isSliceClass ? "startOnBackGroundAbilitySlice" : "onBackgroundTrace",
                        isSliceClass ? "endOnBackGroundAbilitySlice" : "endBackgroundTrace");
            }
            else if (name.equals("onInactive") && desc.equals("()V")) {
                hasOnInactive = true;
                return new AbilitySliceMethodAdapter(this, mv, access, name, desc,
                        isSliceClass ? "startInActiveAbilitySlice" : "inActiveAbility",
                        isSliceClass ? "endInActiveAbilitySlice" : "endInActiveAbility");
            }
            else if (name.equals("onStop") && desc.equals("()V")) {
                hasOnStop = true;
                // The empty exit name makes injectCall write nothing at exit, so onStop gets only
                // an entry hook.
                return new AbilitySliceMethodAdapter(this, mv, access, name, desc, isSliceClass? "startStopAbilitySlice" : "stopAbility", "");
            }
        }
        return mv;
    }

    @Override
    public final void visitEnd() {
        // By this point every declared method has been visited, so each flag is final.
        if (!hasOnStart) {
            addLifecycleMethod("onStart", "(Lohos/aafwk/content/Intent;)V", isSliceClass ? "startOnStartAbilitySlice" : "onStartTrace", isSliceClass ? "endOnStartAbilitySlice" : "endStartTrace");
        }
        if (!hasOnActive) {
            addLifecycleMethod("onActive", "()V", isSliceClass ? "startOnActiveAbilitySlice" : "onActiveAbility", isSliceClass ? "endOnActiveAbilitySlice" : "endActiveTrace");

        }
        if (!hasOnForeground) {
            addLifecycleMethod("onForeground", "(Lohos/aafwk/content/Intent;)V", isSliceClass ? "startForeGroundAbilitySlice" : "onForegroundTrace", isSliceClass ? "endForeGroundAbilitySlice" : "endForegroundTrace");
        }
        if (!hasOnBackground) {
            addLifecycleMethod("onBackground", "()V", isSliceClass ? "startOnBackGroundAbilitySlice" : "onBackgroundTrace", isSliceClass ? "endOnBackGroundAbilitySlice" : "endBackgroundTrace");
        }
        if (!hasOnInactive) {
            addLifecycleMethod("onInactive", "()V", isSliceClass ? "startInActiveAbilitySlice" : "inActiveAbility", isSliceClass ? "endInActiveAbilitySlice" : "endInActiveAbility");

        }
        if (!hasOnStop) {
            addLifecycleMethod("onStop", "()V", isSliceClass ? "startStopAbilitySlice" : "stopAbility", "");
        }
        // Called last, because ASM takes no new members after visitEnd.
        super.visitEnd();
    }

    /**
     * Writes a public method whose body runs the entry hook, then the parent's method with the
     * same name and descriptor, then the exit hook. If the name, the descriptor or the entry hook
     * name is null or empty, nothing is written. An empty exit name only drops the exit hook.
     */
    private void addLifecycleMethod(String lifecycleMethodName, String lifecycleMethodDesc, String methodEnterName, String methodExitName) {
        if (isEmpty(lifecycleMethodName) || isEmpty(lifecycleMethodDesc) || isEmpty(methodEnterName)) {
            return;
        }

        MethodVisitor mv = this.cv.visitMethod(Opcodes.ACC_PUBLIC, lifecycleMethodName, lifecycleMethodDesc, null, null);
        mv.visitCode();

        mv.visitVarInsn(ALOAD, 0);
        if (isSliceClass) {
            mv.visitMethodInsn(INVOKEVIRTUAL, this.superName, "getAbility", "()Lohos/aafwk/ability/Ability;", false);
            mv.visitVarInsn(ALOAD, 0);
        }
        mv.visitMethodInsn(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/AbilityInfo", methodEnterName, isSliceClass ? "(Lohos/aafwk/ability/Ability;Ljava/lang/Object;)V" : "(Lohos/aafwk/ability/Ability;)V", false);

        // Any descriptor other than ()V is treated as one reference argument in slot 1. This holds
        // for the Intent descriptors that visitEnd passes.
        mv.visitVarInsn(ALOAD, 0);
        if (!lifecycleMethodDesc.equals("()V")) {
            mv.visitVarInsn(ALOAD, 1);
        }
        // INVOKESPECIAL with the superclass as owner behaves like super.onX(...), so the parent's
        // implementation runs even if a subclass overrides this method.
        mv.visitMethodInsn(INVOKESPECIAL, this.superName, lifecycleMethodName, lifecycleMethodDesc, false);

        if(!isEmpty(methodExitName)) {
            mv.visitVarInsn(ALOAD, 0);
            if (isSliceClass) {
                mv.visitMethodInsn(INVOKEVIRTUAL, this.superName, "getAbility", "()Lohos/aafwk/ability/Ability;", false);
                mv.visitVarInsn(ALOAD, 0);
            }
            mv.visitMethodInsn(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/AbilityInfo", methodExitName, isSliceClass ? "(Lohos/aafwk/ability/Ability;Ljava/lang/Object;)V" : "(Lohos/aafwk/ability/Ability;)V", false);
        }

        mv.visitInsn(RETURN);
        // The emitted code needs at most two stack slots (ability and this, or this and the
        // Intent) and two locals. The declared limits are larger, which the JVM accepts.
        if (isSliceClass) {
            mv.visitMaxs(4, 4);
        } else {
            mv.visitMaxs(3, 3);
        }

        mv.visitEnd();

        this.context.mark();
    }

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }
}
