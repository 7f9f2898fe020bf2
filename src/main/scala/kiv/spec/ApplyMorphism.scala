/*
 * Mixin traits, each bound by a self-type to its host class, let specification structures take a
 * morphism by rebuilding the object with every affected component rewritten through that same
 * morphism. Composite parts delegate to their own apply_morphism, ap_morphism, ap_morphism_xov or
 * ap_morphism_op, so the rewrite descends recursively through the structure.
 */
package kiv.spec

import kiv.expr._
import kiv.dataasm._
import kiv.parser._
import kiv.prog._
import kiv.printer.Prettyprint
import zentelio.util.Basicfuns._
import zentelio.util.Typeerror

trait ApplyMorphismPExpr{
  this : PExpr =>
  def ap_morphism(morphism : Morphism) : PExpr
  // if applying the morphism fails, report a type error instead
  def apply_morphism_pexpr(morphism : Morphism) : PExpr =
    orl(ap_morphism(morphism),
      throw Typeerror(List("morphism \n"+(Prettyprint pp morphism)+"\ncould not be applied on \n"+(Prettyprint pp this),
        "type error in apply-morphism-on-expr")))
}

trait ApplyMorphismMachine1{
  this : Machine1 =>
  /**
   * name, asmtypeparams and usedsubmachines are copied unchanged; every other component is
   * rewritten, with container fields handled element by element through map.
   */
  def apply_morphism(morphism : Morphism) : Machine1 =
    Machine1(name, asmtypeparams,
      decllist.map(_.apply_morphism(morphism)),
      threadid.map(_.ap_morphism_xov(morphism)),
      crash.apply_morphism(morphism),
      dataasmtype.apply_morphism(morphism),
      state.map(_.ap_morphism_xov(morphism)),
      localstate.map(_.ap_morphism_xov(morphism)),
      ghoststate.map(_.ap_morphism_xov(morphism)),
      options.map(_.apply_morphism(morphism)),
      availablesubmachines.map(_.apply_morphism(morphism)),
      usedsubmachines)

}

trait ApplyMorphismProcRestricted{
  this : ProcRestricted =>
  /**
   * The procedure and its restriction receive the same morphism.
   */
  def ap_morphism(morphism : Morphism) =
    ProcRestricted(proc.apply_morphism(morphism),
      restriction.apply_morphism(morphism))
}

trait ApplyMorphismNamedExpr{
  this : NamedExpr =>
  def apply_morphism(morphism : Morphism) : NamedExpr =
    // Only the expression is rewritten; the name is kept as is.
    NamedExpr(name, expr.apply_morphism(morphism))
}

trait ApplyMorphismOwnerSort{
  this : OwnerSort =>
  def apply_morphism(morphism : Morphism) : OwnerSort =
    // owner uses apply_morphism, while readp, writep and rely go through ap_morphism_op.
    OwnerSort(owner.apply_morphism(morphism),
      readp.ap_morphism_op(morphism),
      writep.ap_morphism_op(morphism),
      rely.ap_morphism_op(morphism))
}

trait ApplyMorphismGenerationCause{
  this : GenerationCause =>
  def apply_morphism(morphism : Morphism) : GenerationCause =
    // GhostcodeRemoval is the only case matched; its procedure is rewritten.
    this match{
      case GhostcodeRemoval(proc: Proc) => GhostcodeRemoval(proc.apply_morphism(morphism))
    }
}
