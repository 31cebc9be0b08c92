package com.rennoria.compile.adapter;

import com.rennoria.objectweb.asm.ClassVisitor;
import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;

/**
 * Wraps every non-native handleMessage(Message) with AsynchronousInstrumentation begin and end
 * calls, on any class.
 */
public final class HandlerAdapter extends ClassVisitor
{
  private final com.rennoria.compile.ClassState context;


  public HandlerAdapter(final ClassVisitor chain,
      final com.rennoria.compile.ClassState context)
  {
    super(Opcodes.ASM7, chain);

    this.context = context;
  }


  @Override
  public final void visit(final int version, final int access, final String name, final String signature,
                          final String superName, final String[] interfaces)
  {
    super.visit(version, access, name, signature, superName, interfaces);
  }


  @Override
  public final MethodVisitor visitMethod(final int access, final String name, final String desc, final String signature,
      final String[] exceptions)
  {
    final MethodVisitor mv;


    mv =
        this.cv.visitMethod(access, name, desc, signature, exceptions);



    // A native method has no code to advise. A null visitor is passed back unchanged.
    if(mv == null || (access & Opcodes.ACC_NATIVE) > 0)
    {
      return mv;
    }

    // Matching uses only the name and descriptor; the superclass is never checked.
    if(name.equals("handleMessage") && desc.equals("(Landroid/os/Message;)V"))
    {
      return new HandlerMessageAdvice(mv, access, name, desc, this.context);
    }

    return mv;
  }

}
