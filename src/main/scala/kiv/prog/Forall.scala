/*
 * Forall program node whose constructor demands a boolean test and a body without returns, so its
 * type is always unit and it has no return type.
 */
package kiv.prog

import kiv.expr.{Expr, PExpr, Type, Xov}
import kiv.printer.prep_forall
import kiv.signature.GlobalSig
import zentelio.printer.{Prepenv, Prepobj}

import zentelio.util.Typeerror

/* test if simplebxp is really boolean */

case class Forall(override val forallvl : List[Xov], override val simplebxp : Expr, override val prog : PExpr, override val optrgfair : Option[Boolean]) extends Prog {
  if (simplebxp.typ != GlobalSig.bool_type)
    throw Typeerror ("Test of a Forall must have boolean type")
  if (prog.optreturntype.isDefined)
    throw Typeerror("Body of a Forall cannot contain returns")
  
  override def ilvforallp : Boolean = optrgfair != None
  /**
   * Matches only when both flags are absent, or both are present and equal; for example,
   * (Some(true), Some(false)) gives false, as does (None, Some(true)).
   */
  override def forallp (rgf : Option[Boolean]) : Boolean = (rgf, optrgfair) match {
    case (None, None) => true
    case (Some(f1), Some(f2)) => f1 == f2
    case _ => false
  }  
  override def prep (container:Any,pos: Int,pe: Prepenv): Prepobj = prep_forall (pe,container,pos,this)
  /* return type: unit, no return statements */
  def typ : Type = GlobalSig.unit_type
  def optreturntype : Option[Type] = None
}
