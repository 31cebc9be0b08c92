/*
 * Wraps a message-handling method with AsynchronousInstrumentation.handlerMessageBegin on entry,
 * given this and the first argument as a Message, and handlerMessageEnd before each return or
 * athrow. Entry also marks the ClassState shared with the code that created this adapter.
 */
package com.rennoria.compile.adapter;

import com.rennoria.objectweb.asm.MethodVisitor;
import com.rennoria.objectweb.asm.Opcodes;
import com.rennoria.objectweb.asm.commons.AdviceAdapter;

final class HandlerMessageAdvice extends AdviceAdapter
{
  private com.rennoria.compile.ClassState context;


  HandlerMessageAdvice(final MethodVisitor mv, final int access, final String name, final String descriptor,
                       final com.rennoria.compile.ClassState context)
  {
    super(ASM7, mv, access, name, descriptor);
    this.context = context;
    this.mv = mv;
  }


  @Override
  protected final void onMethodEnter()
  {
    mv.visitVarInsn(ALOAD, 0);
    // The first parameter must be an android.os.Message reference for the begin call to verify.
    mv.visitVarInsn(ALOAD, 1);
    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/AsynchronousInstrumentation", "handlerMessageBegin", "(Ljava/lang/Object;Landroid/os/Message;)V", false);
    // The mark is made while the entry code is emitted, once for each method this adapter visits.
    this.context.mark();
  }


  @Override
  protected final void onMethodExit(final int opcode)
  {
    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/rennoria/sdk/agent/engine/external/AsynchronousInstrumentation", "handlerMessageEnd", "()V", false);
  }
}
