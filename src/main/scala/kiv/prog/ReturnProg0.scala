/*
 * Return statement node carrying an optional label, an optional returned expression and an
 * explicit type.
 */
package kiv.prog

import kiv.expr.{PExpr, Type}
import kiv.printer.prep_returnprog
import kiv.signature.GlobalSig
import zentelio.printer.{Prepenv, Prepobj}

case class ReturnProg0 (override val returnlabel : Option[String], override val returnexpr : Option[PExpr], override val typ : Type) extends Prog {
  override def returnp = true
  override def prep (container:Any, pos: Int,pe: Prepenv): Prepobj = prep_returnprog(pe,container,pos,this)
  /**
   * Always defined: a return without an expression reports unit_type.
   */
  def optreturntype : Option[Type] = Some (if (returnexpr.isEmpty) GlobalSig.unit_type else returnexpr.get.typ)  
}
