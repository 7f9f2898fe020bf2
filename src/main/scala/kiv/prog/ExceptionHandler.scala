/*
 * Abstract exception handler with a handled program, an operation and a type. Printing goes
 * through prep_handler, and the mixed-in traits supply matching, substitution and refinement
 * behaviour.
 */
package kiv.prog
import kiv.expr._
import kiv.signature._
import kiv.util._
import kiv.dataasm.refinement.{DeterminizeExceptionHandler, LinearizeExceptionHandler}
import kiv.printer.prep_handler
import zentelio.printer.{Prepenv, Prepobj}

abstract class ExceptionHandler extends KivType with ACImatchExceptionHandler with CurrentsigExceptionHandler with AllvarsExceptionHandler with AcmatchExceptionHandler with RemnumexprExceptionHandler with CallstoChooseExceptionHandler with InstExceptionHandler with SubstReplExceptionHandler with EqualmodAssertionsExceptionHandler
  with DeterminizeExceptionHandler with LinearizeExceptionHandler {
  def prog: PExpr
  def op: Op
  /**
   * Derived from the runtime class, so this is true exactly for OpHandler instances and their
   * subclasses, with no override needed.
   */
  def ophandlerp: Boolean = this.isInstanceOf[OpHandler]
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = prep_handler(pe, container, pos, this)
  def typ: Type
}

// Local Variables:
// eval:(scala-mode)
// End:
