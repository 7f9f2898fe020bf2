/*
 * Parallel assignment node of unit type whose return type comes from its assignment terms.
 */
package kiv.prog

import kiv.expr.Type
import kiv.instantiation.Unify
import kiv.printer.prep_parasg1
import kiv.signature.GlobalSig
import zentelio.printer.{Prepenv, Prepobj}

case class Parasg1 (override val assignlist1 : List[Assign]) extends Prog {
  override def parasgp = true
  override def prep (container:Any,pos : Int,pe : Prepenv) : Prepobj = prep_parasg1 (pe,container,pos,this)

  def typ : Type = GlobalSig.unit_type
  /**
   * Entries failing asgp contribute None, the rest contribute their term's optreturntype, and
   * unifyopttypes combines them all.
   */
  def optreturntype : Option[Type] = Unify.unifyopttypes (assignlist1.map (asg => if (asg.asgp) asg.term.optreturntype else None), this)
}
