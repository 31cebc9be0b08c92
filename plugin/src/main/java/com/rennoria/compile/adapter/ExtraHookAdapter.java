package com.rennoria.compile.adapter;

import com.rennoria.objectweb.asm.ClassVisitor;
import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;

/**
 * Hooks application startup. For a direct AbilityPackage subclass it wraps or adds onInitialize()
 * and attachBaseContext(ohos Context). Otherwise it wraps or adds attachBaseContext(android
 * Context) and onCreate().
 */
public final class ExtraHookAdapter extends ClassVisitor implements Opcodes
{
  private boolean hasAttachBaseContext;
  private boolean hasOnCreate;
  private boolean hasOnInitialize;
  private boolean hasOhosAttachBaseContext;
  private boolean isOhosPackage;
  private com.rennoria.compile.ClassState instrumenter;
  private String superName;

  public ExtraHookAdapter(final ClassVisitor chain, final com.rennoria.compile.ClassState instrumenter)
  {
    super(ASM7, chain);
    this.instrumenter = instrumenter;
  }


  @Override
  public final void visit(final int version, final int access, final String name, final String signature,
      final String superName, final String[] interfaces)
  {
    super.visit(version, access, name, signature, superName, interfaces);
    this.superName = superName;
    // Only a direct subclass counts. A class extending an AbilityPackage subclass takes the
    // android branch.
    if (superName.equals("ohos/aafwk/ability/AbilityPackage")) {
      this.isOhosPackage = true;
    }
  }


  @Override
  public final MethodVisitor visitMethod(final int access, final String name, final String desc,
      final String signature, final String[] exceptions)
  {
    final MethodVisitor mv =
        this.cv.visitMethod(access, name, desc, signature, exceptions);


    // A native method has no body to wrap. A null visitor means a later
    // stage dropped the method, so it is returned as is.
    if(mv == null || (access & ACC_NATIVE) > 0)
    {
      return mv;
    }

    if(name.equals("attachBaseContext") && desc.equals("(Landroid/content/Context;)V"))
    {
      // Each flag records that the hook already exists, so visitEnd does not add a second method
      // with the same signature.
      this.hasAttachBaseContext = true;

      return new AttachBaseContextAdvice(mv, access, name, desc);
    }

    if(name.equals("onCreate") && desc.equals("()V"))
    {
      this.hasOnCreate = true;

      return new OnCreateAdvice(mv, access, name, desc);
    }

    if(name.equals("onInitialize") && desc.equals("()V"))
    {
      this.hasOnInitialize = true;

      return new InitializeContextAdvice(mv, access, name, desc);
    }

    if(name.equals("attachBaseContext") && desc.equals("(Lohos/app/Context;)V"))
    {
      this.hasOhosAttachBaseContext = true;

      return new OhosAttachBaseContextAdvice(mv, access, name, desc);
    }

    return mv;
  }


  @Override
  public final void visitEnd() {
    MethodVisitor mv;


    // Synthesized overrides are public. Each calls the begin hook, then super, then the
    // end hook, mirroring the advice applied to existing methods.
    if (!isOhosPackage) {
      if (!this.hasAttachBaseContext) {
        mv = this.cv.visitMethod(ACC_PUBLIC, "attachBaseContext", "(Landroid/content/Context;)V", null, null);
        mv.visitCode();
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/AppStateInfo", "attachBaseContextBegin",
                "(Landroid/app/Application;Landroid/content/Context;)V", false);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ALOAD, 1);
        // invokespecial on superName reaches the parent implementation rather than this override,
        // which would recurse.
        mv.visitMethodInsn(INVOKESPECIAL, this.superName, "attachBaseContext", "(Landroid/content/Context;)V", false);
        mv.visitMethodInsn(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/AppStateInfo", "attachBaseContextEnd", "()V", false);
        mv.visitInsn(RETURN);
        // Max stack 2 holds this and the context for each call. Max locals 2 are this and the
        // parameter.
        mv.visitMaxs(2, 2);
        mv.visitEnd();
      }
      if (!this.hasOnCreate) {
        mv = this.cv.visitMethod(ACC_PUBLIC, "onCreate", "()V", null, null);
        mv.visitCode();
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
        // onCreate reports the runtime class name, while attachBaseContext passes the application
        // and context objects.
        mv.visitMethodInsn(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/AppStateInfo", "onCreateAppBegin", "(Ljava/lang/String;)V", false);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESPECIAL, this.superName, "onCreate", "()V", false);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
        mv.visitMethodInsn(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/AppStateInfo", "onCreateAppEnd", "(Ljava/lang/String;)V", false);
        mv.visitInsn(RETURN);
        mv.visitMaxs(3, 3);
        mv.visitEnd();
      }
    } else {
      if (!this.hasOnInitialize) {
        mv = this.cv.visitMethod(ACC_PUBLIC, "onInitialize", "()V", null, null);
        mv.visitCode();
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/AppStateInfo", "initializeContextBeginOhos", "(Lohos/app/Context;)V", false);

        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESPECIAL, this.superName, "onInitialize", "()V", false);

        mv.visitMethodInsn(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/AppStateInfo", "initializeContextEndOhos", "()V", false);
        mv.visitInsn(RETURN);
        mv.visitMaxs(3, 3);
        mv.visitEnd();
      }
      if (!this.hasOhosAttachBaseContext) {
        mv = this.cv.visitMethod(ACC_PUBLIC, "attachBaseContext", "(Lohos/app/Context;)V", null, null);
        mv.visitCode();

        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/AppStateInfo", "attachBaseContextBeginOhos", "(Lohos/aafwk/ability/AbilityPackage;Lohos/app/Context;)V", false);

        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKESPECIAL, this.superName, "attachBaseContext", "(Lohos/app/Context;)V", false);

        mv.visitMethodInsn(INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/AppStateInfo", "attachBaseContextEndOhos", "()V", false);
        mv.visitInsn(RETURN);
        mv.visitMaxs(2, 2);
        mv.visitEnd();
      }
    }

    // The class is marked whether its hooks were wrapped or added here, before the class end
    // reaches the visitor that tags marked classes.
    this.instrumenter.mark();
    super.visitEnd();
  }

}
