package com.rennoria.compile.adapter;

import com.rennoria.compile.ClassState;
import com.rennoria.compile.ClassWriteDispatcher;
import com.rennoria.compile.MyPremain;
import com.rennoria.compile.util.LocalTrackingMethodNode;
import com.rennoria.compile.util.MethodEntryAdapter;
import com.rennoria.objectweb.asm.ClassVisitor;
import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * ASM class visitor that wraps Android activity and fragment lifecycle methods with calls into
 * ActivityInfo. At visitEnd it adds the lifecycle methods a class does not declare. Whether a
 * class counts as a fragment depends only on its direct super class being in fragmentClasses.
 */
public final class LifecycleInstrumentingVisitor extends ClassVisitor implements Opcodes {
    String superName;
    private boolean hasActivityOnCreate = false; //onCreate
    private boolean hasFragmentOnCreate = false; //FragmentonCreate
    private boolean hasOnCreateView = false; //onCreateView
    private String className;
    private final ClassState classContext;
    private boolean hasActivityOnPause = false; // onpause
    private boolean hasActivityOnStart = false; // onstart
    private boolean hasOnRestart = false; // onRestart
    private boolean hasActivityOnResume = false; // onresume
    private boolean hasOnStop = false; //onStop
    private boolean hasFinish = false; //finish
    private boolean enabled;

    private boolean hasOnHiddenChanged = false;
    private boolean hasSetUserVisibleHint = false;
    private boolean hasFragmentOnStart = false;
    private boolean hasFragmentOnResume = false;
    private boolean hasFragmentOnPause = false;

    /**
     * Read once from MyPremain when this visitor is built.
     */
    private final boolean enableClick = MyPremain.userActionEnabled;
    /**
     * Internal names with slashes, compared against the direct super name only. A class whose
     * super is not listed is handled as an activity.
     */
    private final ArrayList fragmentClasses = new ArrayList(Arrays.asList(new String[]{"android/app/Fragment", "android/support/v4/app/Fragment", "android/support/v4/app/DialogFragment", "android/support/v7/app/AppCompatDialogFragment", "android/support/v4/app/ListFragment", "androidx/appcompat/app/AppCompatDialogFragment", "androidx/fragment/app/ListFragment", "androidx/fragment/app/Fragment", "androidx/fragment/app/DialogFragment"}));
    /**
     * Maps a class name to the final lifecycle method names known for it, including names merged
     * from its super. These maps are static: each class gets a new visitor, and a subclass must see
     * what was recorded for its super.
     */
    private static final HashMap finalMethodsByClass = new HashMap();
    /**
     * Maps a class to its super, for classes that declared a non-final lifecycle method.
     */
    private static final HashMap superNameByClass = new HashMap();
    /**
     * Maps a super class name to a subclass that was visited before it and set aside.
     */
    private static final HashMap subclassBySuperName = new HashMap();
    private final ArrayList finalMethods = new ArrayList();

    public LifecycleInstrumentingVisitor(ClassVisitor classVisitor, ClassState classContext, boolean z) {
        super(ASM7, classVisitor);
        this.classContext = classContext;
        // The third constructor argument is not read; tracing always starts enabled.
        this.enabled = true;
    }

    @Override // com.rennoria.objectweb.asm.ClassVisitor
    public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        this.className = name;
        this.superName = superName;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override // com.rennoria.objectweb.asm.ClassVisitor
    public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // The downstream visitor is created first. A null result means the method is dropped and
        // nothing is wrapped.
        MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
        // Methods without a body or without a receiver are passed through unchanged.
        if (mv == null || (access & ACC_NATIVE) > 0 || (access & ACC_STATIC) != 0) {
            return mv;
        }
        MethodEntryAdapter activityAdvice = null;
        // Name and descriptor must both match exactly; overloads with another descriptor pass
        // through untouched. The first matching branch wins, so the activity and fragment forms of
        // the same name are told apart only by the super check.
        if (name.equals("onCreate") && desc.equals("(Landroid/os/Bundle;)V") && !this.fragmentClasses.contains(this.superName)) {
            this.hasActivityOnCreate = true;
            recordLifecycleMethod(access, name);
            activityAdvice = new ActivityTraceAdapter(this, mv, access, name, desc);
        } else if (name.equals("onCreate") && desc.equals("(Landroid/os/Bundle;)V") && this.fragmentClasses.contains(this.superName)) {
            this.hasFragmentOnCreate = true;
            recordLifecycleMethod(access, name);
            activityAdvice = new FragmentCreateAdapter(this, mv, access, name, desc);
        } else if (name.equals("onCreateView") && desc.equals("(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;")) {
            this.hasOnCreateView = true;
            recordLifecycleMethod(access, name);
            activityAdvice = new FragmentTraceAdapter(this, mv, access, name, desc);
        } else if (name.equals("finish") && desc.equals("()V") && !this.fragmentClasses.contains(this.superName)) {
            this.hasFinish = true;
            recordLifecycleMethod(access, name);
            activityAdvice = new ActivityFinishMethod(this, mv, access, name, desc);
        } else if (name.equals("onStart") && desc.equals("()V") && !this.fragmentClasses.contains(this.superName)) {
            this.hasActivityOnStart = true;
            recordLifecycleMethod(access, name);
            activityAdvice = new ActivityStartTraceAdapter(this, mv, access, name, desc);
        } else if (name.equals("onRestart") && desc.equals("()V") && !this.fragmentClasses.contains(this.superName)) {
            this.hasOnRestart = true;
            recordLifecycleMethod(access, name);
            activityAdvice = new RestartTraceAdapter(this, mv, access, name, desc);
        } else if (name.equals("onResume") && desc.equals("()V") && !this.fragmentClasses.contains(this.superName)) {
            this.hasActivityOnResume = true;
            recordLifecycleMethod(access, name);
            activityAdvice = new ActivityResumeAdapter(this, mv, access, name, desc);
        } else if (name.equals("onPause") && desc.equals("()V") && !this.fragmentClasses.contains(this.superName)) {
            this.hasActivityOnPause = true;
            recordLifecycleMethod(access, name);
            activityAdvice = new ActivityPauseAdapter(this, mv, access, name, desc);
        } else if (name.equals("onStop") && desc.equals("()V") && !this.fragmentClasses.contains(this.superName)) {
            this.hasOnStop = true;
            recordLifecycleMethod(access, name);
            activityAdvice = new ActivityStopAdapter(this, mv, access, name, desc);
        } else if (this.enableClick && name.equals("onOptionsItemSelected") && desc.equals("(Landroid/view/MenuItem;)Z")) {
            activityAdvice = new OptionsItemSelectedMethod(this, mv, access, name, desc);
        } else if (name.equals("onStart") && desc.equals("()V") && this.fragmentClasses.contains(this.superName)) {
            this.hasFragmentOnStart = true;
            activityAdvice = new FragmentOnStartAdapter(this, mv, access, name, desc);
        } else if (name.equals("onResume") && desc.equals("()V") && this.fragmentClasses.contains(this.superName)) {
            this.hasFragmentOnResume = true;
            activityAdvice = new FragmentOnResumeAdapter(this, mv, access, name, desc);
        } else if (name.equals("onPause") && desc.equals("()V") && this.fragmentClasses.contains(this.superName)) {
            this.hasFragmentOnPause = true;
            activityAdvice = new FragmentOnPauseAdapter(this, mv, access, name, desc);
        } else if (name.equals("onHiddenChanged") && desc.equals("(Z)V")) {
            this.hasOnHiddenChanged = true;
            activityAdvice = new HiddenChangedAdapter(this, mv, access, name, desc);
        } else if (name.equals("setUserVisibleHint") && desc.equals("(Z)V")) {
            this.hasSetUserVisibleHint = true;
            activityAdvice = new FragmentUserVisibleHintAdapter(this, mv, access, name, desc);
        }
        // Unmatched methods return the downstream visitor directly; matched ones are wrapped with
        // the advice.
        return activityAdvice != null ? new LocalTrackingMethodNode(this.api, access, name, desc, signature, exceptions, activityAdvice) : mv;
    }

    @Override // com.rennoria.objectweb.asm.ClassVisitor
    public final void visitEnd() {
        String str;
        // With enabled false, the class is closed without synthesizing anything.
        if (!this.enabled) {
            this.classContext.mark();
            super.visitEnd();
            return;
        }
        // When the super class has final lifecycle methods on record, this class must not declare
        // them again, because overriding a final method is rejected when the class is loaded. The
        // matching flags are set so the synthesis below skips those methods.
        if (this.finalMethodsByClass.containsKey(this.superName)) {
            ArrayList arrayList = (ArrayList) this.finalMethodsByClass.get(this.superName);
            if (arrayList != null && arrayList.size() > 0) {
                Iterator it = arrayList.iterator();
                while (it.hasNext()) {
                    String str2 = (String) it.next();
                    if (str2.equals("onCreate")) {
                        this.hasActivityOnCreate = true;
                    } else if (str2.equals("onCreateView")) {
                        this.hasOnCreateView = true;
                    } else if (str2.equals("onStart")) {
                        this.hasActivityOnStart = true;
                    } else if (str2.equals("onRestart")) {
                        this.hasOnRestart = true;
                    } else if (str2.equals("onResume")) {
                        this.hasActivityOnResume = true;
                    } else if (str2.equals("onStop")) {
                        this.hasOnStop = true;
                    } else if (str2.equals("onPause")) {
                        this.hasActivityOnPause = true;
                    } else if (str2.equals("finish")) {
                        this.hasFinish = true;
                    }
                }
                // The super's own list object is extended with this class's final names and stored
                // under this class, so both keys then share one list.
                if (this.finalMethodsByClass.containsKey(this.className)) {
                    arrayList.addAll((Collection) this.finalMethodsByClass.get(this.className));
                }
                this.finalMethodsByClass.put(this.className, arrayList);
            }
        } else if (!this.superNameByClass.containsKey(this.superName) && !ClassWriteDispatcher.getActivityClasses().contains(this.superName)) {
            // Only one subclass per super is kept; a later subclass of the same super replaces the
            // earlier one. No method is added, but the methods wrapped above still count as a change.
            this.subclassBySuperName.put(this.superName, this.className);
            this.classContext.mark();
            super.visitEnd();
            return;
        }
        // When a subclass of this class was noted earlier, this class's final names are merged
        // into that subclass's entry. This lets the information flow even when a child is visited
        // before its parent.
        if (this.subclassBySuperName.containsKey(this.className)) {
            ArrayList arrayList2 = (ArrayList) this.finalMethodsByClass.get(this.className);
            if (arrayList2 != null && arrayList2.size() > 0) {
                str = (String) this.subclassBySuperName.get(this.className);
                if (this.finalMethodsByClass.containsKey(str) && arrayList2 != null) {
                    arrayList2.addAll((Collection) this.finalMethodsByClass.get(str));
                }
                this.finalMethodsByClass.put(str, arrayList2);
            }
        }
        // No onCreate(Bundle) was seen, so a public one is added that brackets super.onCreate with
        // startTraceActivity and endTraceActivity. getClass().getName() is evaluated at run time,
        // so a subclass inheriting this method reports its own name.
        if (!this.hasActivityOnCreate && !this.fragmentClasses.contains(this.superName)) {
            MethodVisitor visitMethod = cv.visitMethod(ACC_PUBLIC, "onCreate", "(Landroid/os/Bundle;)V", null, null);
            visitMethod.visitCode();
            visitMethod.visitVarInsn(ALOAD, 0);
            visitMethod.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            visitMethod.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            visitMethod.visitMethodInsn(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo", "startTraceActivity", "(Ljava/lang/String;)V", false);
            visitMethod.visitVarInsn(ALOAD, 0);
            visitMethod.visitVarInsn(ALOAD, 1);
            // INVOKESPECIAL on the direct super name gives super.onCreate(bundle) semantics. The
            // super or one of its ancestors must declare this exact descriptor.
            visitMethod.visitMethodInsn(INVOKESPECIAL, this.superName, "onCreate", "(Landroid/os/Bundle;)V", false);
            visitMethod.visitVarInsn(ALOAD, 0);
            visitMethod.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            visitMethod.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            visitMethod.visitMethodInsn(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo", "endTraceActivity", "(Ljava/lang/String;)V", false);
            visitMethod.visitInsn(RETURN);
            // The stack holds at most this and the bundle; the locals are this and the bundle.
            visitMethod.visitMaxs(2, 2);
            visitMethod.visitEnd();
        }
        // In the fragment variant, each trace call gets the host from getActivity() plus the
        // fragment itself, once before and once after super.onCreate. The getActivity descriptor
        // has to match the one the super class declares, or the call fails to link.
        if (!this.hasFragmentOnCreate && this.fragmentClasses.contains(this.superName)) {
            MethodVisitor visitMethod2 = cv.visitMethod(ACC_PUBLIC, "onCreate", "(Landroid/os/Bundle;)V", null, null);
            visitMethod2.visitCode();
            visitMethod2.visitVarInsn(ALOAD, 0);
            visitMethod2.visitMethodInsn(INVOKEVIRTUAL, this.superName, "getActivity", getActivityDescriptor(this.superName), false);
            visitMethod2.visitVarInsn(ALOAD, 0);
            visitMethod2.visitMethodInsn(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo", "startCreateFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
            visitMethod2.visitVarInsn(ALOAD, 0);
            visitMethod2.visitVarInsn(ALOAD, 1);
            visitMethod2.visitMethodInsn(INVOKESPECIAL, this.superName, "onCreate", "(Landroid/os/Bundle;)V", false);
            visitMethod2.visitVarInsn(ALOAD, 0);
            visitMethod2.visitMethodInsn(INVOKEVIRTUAL, this.superName, "getActivity", getActivityDescriptor(this.superName), false);
            visitMethod2.visitVarInsn(ALOAD, 0);
            visitMethod2.visitMethodInsn(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo", "endCreateFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
            visitMethod2.visitInsn(RETURN);
            visitMethod2.visitMaxs(2, 2);
            visitMethod2.visitEnd();
        }
        // The added onCreateView only delegates to the super and carries no trace calls. Four
        // locals cover this and the three arguments.
        if (!this.hasOnCreateView && this.fragmentClasses.contains(this.superName)) {
            MethodVisitor visitMethod3 = cv.visitMethod(ACC_PUBLIC, "onCreateView", "(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;", null, null);
            visitMethod3.visitCode();
            visitMethod3.visitVarInsn(ALOAD, 0);
            visitMethod3.visitVarInsn(ALOAD, 1);
            visitMethod3.visitVarInsn(ALOAD, 2);
            visitMethod3.visitVarInsn(ALOAD, 3);
            visitMethod3.visitMethodInsn(INVOKESPECIAL, this.superName, "onCreateView", "(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;", false);
            visitMethod3.visitInsn(ARETURN);
            visitMethod3.visitMaxs(4, 4);
            visitMethod3.visitEnd();
        }
        if (!this.hasFragmentOnPause && this.fragmentClasses.contains(this.superName)) {
            MethodVisitor visitMethod4 = cv.visitMethod(ACC_PUBLIC, "onPause", "()V", null, null);
            visitMethod4.visitCode();
            visitMethod4.visitVarInsn(ALOAD, 0);
            visitMethod4.visitMethodInsn(INVOKEVIRTUAL, this.superName, "getActivity", getActivityDescriptor(this.superName), false);
            visitMethod4.visitVarInsn(ALOAD, 0);
            visitMethod4.visitMethodInsn(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo", "startOnPauseFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
            visitMethod4.visitVarInsn(ALOAD, 0);
            visitMethod4.visitMethodInsn(INVOKESPECIAL, this.superName, "onPause", "()V", false);
            visitMethod4.visitVarInsn(ALOAD, 0);
            visitMethod4.visitMethodInsn(INVOKEVIRTUAL, this.superName, "getActivity", getActivityDescriptor(this.superName), false);
            visitMethod4.visitVarInsn(ALOAD, 0);
            visitMethod4.visitMethodInsn(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo", "endOnPauseFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
            visitMethod4.visitInsn(RETURN);
            visitMethod4.visitMaxs(3, 3);
            visitMethod4.visitEnd();
        }
        if (!this.hasFragmentOnResume && this.fragmentClasses.contains(this.superName)) {
            MethodVisitor visitMethod5 = cv.visitMethod(ACC_PUBLIC, "onResume", "()V", null, null);
            visitMethod5.visitCode();
            visitMethod5.visitVarInsn(ALOAD, 0);
            visitMethod5.visitMethodInsn(INVOKEVIRTUAL, this.superName, "getActivity", getActivityDescriptor(this.superName), false);
            visitMethod5.visitVarInsn(ALOAD, 0);
            visitMethod5.visitMethodInsn(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo", "startOnResumeFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
            visitMethod5.visitVarInsn(ALOAD, 0);
            visitMethod5.visitMethodInsn(INVOKESPECIAL, this.superName, "onResume", "()V", false);
            visitMethod5.visitVarInsn(ALOAD, 0);
            visitMethod5.visitMethodInsn(INVOKEVIRTUAL, this.superName, "getActivity", getActivityDescriptor(this.superName), false);
            visitMethod5.visitVarInsn(ALOAD, 0);
            visitMethod5.visitMethodInsn(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo", "endOnResumeFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
            visitMethod5.visitInsn(RETURN);
            visitMethod5.visitMaxs(1, 1);
            visitMethod5.visitEnd();
        }
        if (!this.hasFragmentOnStart && this.fragmentClasses.contains(this.superName)) {
            MethodVisitor visitMethod6 = cv.visitMethod(ACC_PUBLIC, "onStart", "()V", null, null);
            visitMethod6.visitCode();
            visitMethod6.visitVarInsn(ALOAD, 0);
            visitMethod6.visitMethodInsn(INVOKEVIRTUAL, this.superName, "getActivity", getActivityDescriptor(this.superName), false);
            visitMethod6.visitVarInsn(ALOAD, 0);
            visitMethod6.visitMethodInsn(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo", "startOnStartFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
            visitMethod6.visitVarInsn(ALOAD, 0);
            visitMethod6.visitMethodInsn(INVOKESPECIAL, this.superName, "onStart", "()V", false);
            visitMethod6.visitVarInsn(ALOAD, 0);
            visitMethod6.visitMethodInsn(INVOKEVIRTUAL, this.superName, "getActivity", getActivityDescriptor(this.superName), false);
            visitMethod6.visitVarInsn(ALOAD, 0);
            visitMethod6.visitMethodInsn(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo", "endOnStartFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
            visitMethod6.visitInsn(RETURN);
            visitMethod6.visitMaxs(1, 1);
            visitMethod6.visitEnd();
        }
        // The boolean argument in local 1 is passed both to the trace calls and to the super call.
        if (!this.hasSetUserVisibleHint && this.fragmentClasses.contains(this.superName)) {
            MethodVisitor visitMethod7 = cv.visitMethod(ACC_PUBLIC, "setUserVisibleHint", "(Z)V", null, null);
            visitMethod7.visitCode();
            visitMethod7.visitVarInsn(ALOAD, 0);
            visitMethod7.visitMethodInsn(INVOKEVIRTUAL, this.superName, "getActivity", getActivityDescriptor(this.superName), false);
            visitMethod7.visitVarInsn(ALOAD, 0);
            visitMethod7.visitVarInsn(ILOAD, 1);
            visitMethod7.visitMethodInsn(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo", "startUserVisibleHint", "(Landroid/app/Activity;Ljava/lang/Object;Z)V", false);
            visitMethod7.visitVarInsn(ALOAD, 0);
            visitMethod7.visitVarInsn(ILOAD, 1);
            visitMethod7.visitMethodInsn(INVOKESPECIAL, this.superName, "setUserVisibleHint", "(Z)V", false);
            visitMethod7.visitVarInsn(ALOAD, 0);
            visitMethod7.visitMethodInsn(INVOKEVIRTUAL, this.superName, "getActivity", getActivityDescriptor(this.superName), false);
            visitMethod7.visitVarInsn(ALOAD, 0);
            visitMethod7.visitVarInsn(ILOAD, 1);
            visitMethod7.visitMethodInsn(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo", "endUserVisibleHint", "(Landroid/app/Activity;Ljava/lang/Object;Z)V", false);
            visitMethod7.visitInsn(RETURN);
            visitMethod7.visitMaxs(2, 2);
            visitMethod7.visitEnd();
        }
        if (!this.hasOnHiddenChanged && this.fragmentClasses.contains(this.superName)) {
            MethodVisitor visitMethod8 = cv.visitMethod(ACC_PUBLIC, "onHiddenChanged", "(Z)V", null, null);
            visitMethod8.visitCode();
            visitMethod8.visitVarInsn(ALOAD, 0);
            visitMethod8.visitMethodInsn(INVOKEVIRTUAL, this.superName, "getActivity", getActivityDescriptor(this.superName), false);
            visitMethod8.visitVarInsn(ALOAD, 0);
            visitMethod8.visitVarInsn(ILOAD, 1);
            visitMethod8.visitMethodInsn(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo", "startOnHiddenChanged", "(Landroid/app/Activity;Ljava/lang/Object;Z)V", false);
            visitMethod8.visitVarInsn(ALOAD, 0);
            visitMethod8.visitVarInsn(ILOAD, 1);
            visitMethod8.visitMethodInsn(INVOKESPECIAL, this.superName, "onHiddenChanged", "(Z)V", false);
            visitMethod8.visitVarInsn(ALOAD, 0);
            visitMethod8.visitMethodInsn(INVOKEVIRTUAL, this.superName, "getActivity", getActivityDescriptor(this.superName), false);
            visitMethod8.visitVarInsn(ALOAD, 0);
            visitMethod8.visitVarInsn(ILOAD, 1);
            visitMethod8.visitMethodInsn(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo", "endOnHiddenChanged", "(Landroid/app/Activity;Ljava/lang/Object;Z)V", false);
            visitMethod8.visitInsn(RETURN);
            visitMethod8.visitMaxs(2, 2);
            visitMethod8.visitEnd();
        }
        // Activity methods from here on pass the runtime class name to trace calls before and
        // after the super call. finish and onStop are the exceptions: they trace only after it.
        if (!this.hasActivityOnStart && !this.fragmentClasses.contains(this.superName)) {
            MethodVisitor visitMethod9 = cv.visitMethod(ACC_PUBLIC, "onStart", "()V", null, null);
            visitMethod9.visitCode();
            visitMethod9.visitVarInsn(ALOAD, 0);
            visitMethod9.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            visitMethod9.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            visitMethod9.visitMethodInsn(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo", "onStartTrace", "(Ljava/lang/String;)V", false);
            visitMethod9.visitVarInsn(ALOAD, 0);
            visitMethod9.visitMethodInsn(INVOKESPECIAL, this.superName, "onStart", "()V", false);
            visitMethod9.visitVarInsn(ALOAD, 0);
            visitMethod9.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            visitMethod9.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            visitMethod9.visitMethodInsn(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo", "endStartTrace", "(Ljava/lang/String;)V", false);
            visitMethod9.visitInsn(RETURN);
            visitMethod9.visitMaxs(1, 1);
            visitMethod9.visitEnd();
        }
        if (!this.hasOnRestart && !this.fragmentClasses.contains(this.superName)) {
            MethodVisitor visitMethod10 = cv.visitMethod(ACC_PUBLIC, "onRestart", "()V", null, null);
            visitMethod10.visitCode();
            visitMethod10.visitVarInsn(ALOAD, 0);
            visitMethod10.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            visitMethod10.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            visitMethod10.visitMethodInsn(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo", "onReStartTrace", "(Ljava/lang/String;)V", false);
            visitMethod10.visitVarInsn(ALOAD, 0);
            visitMethod10.visitMethodInsn(INVOKESPECIAL, this.superName, "onRestart", "()V", false);
            visitMethod10.visitVarInsn(ALOAD, 0);
            visitMethod10.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            visitMethod10.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            visitMethod10.visitMethodInsn(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo", "endReStartTrace", "(Ljava/lang/String;)V", false);
            visitMethod10.visitInsn(RETURN);
            visitMethod10.visitMaxs(1, 1);
            visitMethod10.visitEnd();
        }
        if (!this.hasFinish && !this.fragmentClasses.contains(this.superName)) {
            MethodVisitor visitMethod11 = cv.visitMethod(ACC_PUBLIC, "finish", "()V", null, null);
            visitMethod11.visitCode();
            visitMethod11.visitVarInsn(ALOAD, 0);
            visitMethod11.visitMethodInsn(INVOKESPECIAL, this.superName, "finish", "()V", false);
            visitMethod11.visitVarInsn(ALOAD, 0);
            visitMethod11.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            visitMethod11.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            visitMethod11.visitMethodInsn(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo", "finishActivity", "(Ljava/lang/String;)V", false);
            visitMethod11.visitInsn(RETURN);
            visitMethod11.visitMaxs(1, 1);
            visitMethod11.visitEnd();
        }
        if (!this.hasActivityOnResume && !this.fragmentClasses.contains(this.superName)) {
            MethodVisitor visitMethod12 = cv.visitMethod(ACC_PUBLIC, "onResume", "()V", null, null);
            visitMethod12.visitCode();
            visitMethod12.visitVarInsn(ALOAD, 0);
            visitMethod12.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            visitMethod12.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            visitMethod12.visitMethodInsn(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo", "resumeActivity", "(Ljava/lang/String;)V", false);
            visitMethod12.visitVarInsn(ALOAD, 0);
            visitMethod12.visitMethodInsn(INVOKESPECIAL, this.superName, "onResume", "()V", false);
            visitMethod12.visitVarInsn(ALOAD, 0);
            visitMethod12.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            visitMethod12.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            visitMethod12.visitMethodInsn(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo", "endResumeTrace", "(Ljava/lang/String;)V", false);
            visitMethod12.visitInsn(RETURN);
            visitMethod12.visitMaxs(2, 1);
            visitMethod12.visitEnd();
        }
        if (!this.hasOnStop && !this.fragmentClasses.contains(this.superName)) {
            MethodVisitor visitMethod13 = cv.visitMethod(ACC_PUBLIC, "onStop", "()V", null, null);
            visitMethod13.visitCode();
            visitMethod13.visitVarInsn(ALOAD, 0);
            visitMethod13.visitMethodInsn(INVOKESPECIAL, this.superName, "onStop", "()V", false);
            // stopActivity takes no argument, so nothing is loaded for it.
            visitMethod13.visitMethodInsn(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo", "stopActivity", "()V", false);
            visitMethod13.visitInsn(RETURN);
            visitMethod13.visitMaxs(1, 1);
            visitMethod13.visitEnd();
        }
        if (!this.hasActivityOnPause && !this.fragmentClasses.contains(this.superName)) {
            MethodVisitor visitMethod14 = cv.visitMethod(ACC_PUBLIC, "onPause", "()V", null, null);
            visitMethod14.visitCode();
            visitMethod14.visitVarInsn(ALOAD, 0);
            visitMethod14.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            visitMethod14.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            visitMethod14.visitMethodInsn(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo", "pauseActivity", "(Ljava/lang/String;)V", false);
            visitMethod14.visitVarInsn(ALOAD, 0);
            visitMethod14.visitMethodInsn(INVOKESPECIAL, this.superName, "onPause", "()V", false);
            visitMethod14.visitVarInsn(ALOAD, 0);
            visitMethod14.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            visitMethod14.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            visitMethod14.visitMethodInsn(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/ActivityInfo", "endPauseActivity", "(Ljava/lang/String;)V", false);
            visitMethod14.visitInsn(RETURN);
            visitMethod14.visitMaxs(3, 3);
            visitMethod14.visitEnd();
        }
        // Every path notifies the class context before the downstream visitor.
        this.classContext.mark();
        super.visitEnd();
    }

    /**
     * Picks the return type of getActivity() for a fragment super name by substring. "v4" or "v7"
     * anywhere selects the support FragmentActivity; otherwise "androidx/" selects the AndroidX
     * one; otherwise android.app.Activity is used. Example:
     * "android/support/v7/app/AppCompatDialogFragment" gives
     * "()Landroid/support/v4/app/FragmentActivity;".
     */
    static String getActivityDescriptor(String fragmentSuperName) {
        return fragmentSuperName.contains("v4") || fragmentSuperName.contains("v7") ? "()Landroid/support/v4/app/FragmentActivity;" : fragmentSuperName.contains("androidx/") ? "()Landroidx/fragment/app/FragmentActivity;" : "()Landroid/app/Activity;";
    }

    // Final lifecycle methods are remembered per class; otherwise the class is noted with its super class.
    private void recordLifecycleMethod(int access, String methodName) {
        // Final names are appended to this visitor's single finalMethods list, and that same list
        // object is stored under the class name.
        if ((access & ACC_FINAL) == ACC_FINAL) {
            this.finalMethods.add(methodName);
            this.finalMethodsByClass.put(this.className, this.finalMethods);
        } else if (!this.superNameByClass.containsKey(this.className) && !this.finalMethodsByClass.containsKey(this.className)) {
            this.superNameByClass.put(this.className, this.superName);
        }
    }

}
