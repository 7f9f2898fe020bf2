/*
 * Sealed abstraction holding pre, rely, guarantee, invariant, run and post formulas plus exception
 * specifications, printed by handing itself to prep_rg_prog_abs.
 */
package kiv.rule
 
import kiv.printer.prep_rg_prog_abs
import kiv.expr._
import kiv.util._
import zentelio.printer.Prepenv
import zentelio.printer.Prepobj
 
sealed abstract class RgProgramAbstraction extends KivType {
  val pre : Expr
  val rely : Expr
  val guar : Expr
  val inv : Expr
  val run: Expr
  val post : Expr
  val exceptions : List[ExceptionSpecification]
  override def prep(container:Any, pos:Int, pe:Prepenv): Prepobj = prep_rg_prog_abs(pe,container,pos,this)
}
