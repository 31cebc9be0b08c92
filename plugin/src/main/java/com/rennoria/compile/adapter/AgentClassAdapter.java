package com.rennoria.compile.adapter;

import com.rennoria.compile.MyPremain;
import com.rennoria.objectweb.asm.AnnotationVisitor;
import com.rennoria.objectweb.asm.ClassVisitor;
import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;

/**
 * Stamps each class it passes with a ClassRewriter annotation carrying the build switches. It also
 * hooks a plain static initializer to set IS_HAP.
 */
public final class AgentClassAdapter extends ClassVisitor
{
  private com.rennoria.compile.ClassState instrumenter;


  public AgentClassAdapter(final ClassVisitor chain,
      final com.rennoria.compile.ClassState instrumenter, final com.rennoria.compile.util.Logger2 logger)
  {
    super(Opcodes.ASM7, chain);

    this.instrumenter = instrumenter;
  }


  @Override
  public final void visit(final int version, final int access, final String name, final String signature,
                          final String superName, final String[] interfaces)
  {
    super.visit(version, access, name, signature, superName, interfaces);
  }


  @Override
  public final AnnotationVisitor visitAnnotation(final String desc, final boolean visible)
  {
    AnnotationVisitor av = null;

    if(this.cv != null)
    {
      // Existing ClassRewriter and Instrumented annotations are dropped so a re-processed class
      // keeps a single copy of each. Returning null also discards their values.
      if("Lcom/rennoria/sdk/agent/engine/external/ClassRewriter;".equals(desc)
          || "Lcom/rennoria/sdk/agent/engine/external/Instrumented;".equals(desc))
      {
        return null;
      }

      av = this.cv.visitAnnotation(desc, visible);
    }

    return av;
  }


  @Override
  public final void visitEnd()
  {

    super.visitEnd();

    final AnnotationVisitor av;


    av = this.cv.visitAnnotation("Lcom/rennoria/sdk/agent/engine/external/ClassRewriter;", true);
    // Values are read from MyPremain as the class is written, so they reflect that build's
    // switches.
    av.visit("version", MyPremain.getVersion());
    av.visit("isHap", MyPremain.getHapEnv());

    av.visit("activity", MyPremain.activityEnabled); // 添加activity的instrument类变换开关给agent
    av.visit("click", MyPremain.userActionEnabled); // 点击事件
    av.visit("webview", MyPremain.webViewEnabled); // webview
    // ClassWriterAdapter tags only marked classes.
    this.instrumenter.mark();
  }


  @Override
  public final MethodVisitor visitMethod(final int access, final String name, final String desc, final String signature,
      final String[] exceptions)
  {
    final MethodVisitor mv;


    mv = this.cv.visitMethod(access, name, desc, signature, exceptions);

    // The access check is exact: a static initializer carrying any extra flag is left unhooked.
    if(name.equals("<clinit>") && access == Opcodes.ACC_STATIC)
    {
      return new HapFlagAdapter(this, Opcodes.ASM7, mv, access, name, desc);
    }

    return mv;
  }

}
