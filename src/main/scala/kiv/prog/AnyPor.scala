/*
 * Two binary choice program nodes share one base that derives the result type and the optional
 * return type from both branches. Rebuilding goes through AnyPor, which reuses the existing node
 * when both new children are the same objects.
 */
package kiv.prog

import kiv.expr.{PExpr, Type}
import kiv.instantiation.Unify

import kiv.signature.GlobalSig

sealed abstract class AnyPor extends BinaryProg {
  def BinaryProg(nprog1 : PExpr, nprog2 : PExpr) : AnyPor = AnyPor(nprog1, nprog2)
  def BinaryProg_noeqcheck(nprog1 : PExpr, nprog2 : PExpr) : AnyPor =
     AnyPor_noeqcheck(nprog1, nprog2)
  def AnyPor(nprog1 : PExpr, nprog2 : PExpr) : AnyPor
  def AnyPor_noeqcheck(nprog1 : PExpr, nprog2 : PExpr) : AnyPor

  /**
   * A branch whose type satisfies tyovp yields to the other branch. For example, if prog1
   * satisfies tyovp and prog2 does not, the result is prog2.typ; if both satisfy it, the result is
   * unit_type.
   */
  def typ : Type = if (prog1.typ.tyovp)
                     if (prog2.typ.tyovp) GlobalSig.unit_type
                     else prog2.typ
                   else
                     prog1.typ
  def optreturntype : Option[Type] = Unify.unifyopttype (prog1.optreturntype, prog2.optreturntype, this)
}

/** prog1 or prog2: either one */
case class Por(override val prog1: PExpr, override val prog2: PExpr) extends AnyPor {
  /**
   * Reuse is decided by reference equality, not structural equality, while the noeqcheck variant
   * always builds a fresh node.
   */
  def AnyPor(nprog1: PExpr, nprog2: PExpr): AnyPor = if ((nprog1 eq prog1) && (nprog2 eq prog2)) this else Por(nprog1, nprog2)
  def AnyPor_noeqcheck(nprog1: PExpr, nprog2: PExpr): AnyPor = Por(nprog1, nprog2)
  override def porp = true
}

/** prog1 or* prog2: the choice takes a step */
case class Itlpor(override val prog1: PExpr, override val prog2: PExpr) extends AnyPor {
  def AnyPor(nprog1: PExpr, nprog2: PExpr): AnyPor = if ((nprog1 eq prog1) && (nprog2 eq prog2)) this else Itlpor(nprog1, nprog2)
  def AnyPor_noeqcheck(nprog1: PExpr, nprog2: PExpr): AnyPor = Itlpor(nprog1, nprog2)
}
