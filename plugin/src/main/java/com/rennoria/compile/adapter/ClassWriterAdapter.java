package com.rennoria.compile.adapter;

import com.rennoria.compile.util.Logger2;
import com.rennoria.objectweb.asm.ClassVisitor;
import com.rennoria.objectweb.asm.Opcodes;

import java.text.MessageFormat;

/**
 * Adds the invisible Instrumented annotation to classes marked by earlier visitors on the same
 * ClassState.
 */
public final class ClassWriterAdapter extends ClassVisitor
{
  private final com.rennoria.compile.ClassState instrumenter;
  private final Logger2 logger;


  public ClassWriterAdapter(final ClassVisitor chain,
      final com.rennoria.compile.ClassState instrumenter, final Logger2 logger)
  {
    super(Opcodes.ASM7, chain);
    this.instrumenter = instrumenter;
    this.logger = logger;
  }


  @Override
  public final void visitEnd()
  {
    // The pending set stops the tag being added twice for one ClassState. The tag must be emitted
    // before super.visitEnd, after which ASM accepts no more class annotations.
    if(!this.instrumenter.hasPending("Lcom/rennoria/sdk/agent/engine/external/Instrumented;")
        && this.instrumenter.isMarked())
    {
      this.instrumenter.addPending("Lcom/rennoria/sdk/agent/engine/external/Instrumented;");
      super.visitAnnotation("Lcom/rennoria/sdk/agent/engine/external/Instrumented;", false);

      this.logger.info(MessageFormat.format("[{0}] tagging as instrumented", this.instrumenter.getDottedName()));
    }

    super.visitEnd();
  }
}
