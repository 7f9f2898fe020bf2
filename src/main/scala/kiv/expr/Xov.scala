package kiv.expr

import kiv.signature.{CurrentsigXov, GlobalSig, Sigentry}

/** A variable; flexible variables may change their value in temporal formulas. */
case class Xov(xovsym: Symbol, override val typ: Type, flexiblep: Boolean) extends Expr
  with Sigentry
  with CurrentsigXov
  with kiv.spec.ApplyMorphismXov
  with kiv.spec.ApplyMappingXov
{
  def entrysym: Symbol = xovsym
  override def xovp = true
  /** the variable without its final digits, e.g. x for x1 */
  lazy val prefixvar: Xov = GlobalSig.prefixvar(this)
}
