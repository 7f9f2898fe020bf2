package kiv.expr

import kiv.prog.{Call, rmghostOpExceptionSpecification}
import kiv.util.KivType

/** What must hold when a program in a box or diamond ends with an exception. */
abstract class ExceptionSpecification extends KivType {
  def fma: Expr
  def opexceptionp: Boolean = false
  /** the specification with the variables vl renamed to newvl in its formula */
  def repl_exc(vl: List[Xov], newvl: List[Xov], checkp: Boolean): ExceptionSpecification = this match {
    case OpExceptionSpecification(op, f) => OpExceptionSpecification(op, f.replace(vl, newvl, checkp))
    case DefaultExceptionSpecification(f) => DefaultExceptionSpecification(f.replace(vl, newvl, checkp))
  }
  def precall_to_call(call_li: List[Call], dataasmContext: Option[(String, Boolean)]): ExceptionSpecification
}

/** fma holds when the program ends with the exception op */
case class OpExceptionSpecification(op: Op, fma: Expr) extends ExceptionSpecification with rmghostOpExceptionSpecification {
  override def opexceptionp = true
  def precall_to_call(call_li: List[Call], dataasmContext: Option[(String, Boolean)]): ExceptionSpecification = {
    val rfma = fma.precall_to_call(call_li, dataasmContext)
    if (rfma eq fma) this else OpExceptionSpecification(op, rfma)
  }
}

/** fma holds when the program ends with any other exception */
case class DefaultExceptionSpecification(fma: Expr) extends ExceptionSpecification {
  def precall_to_call(call_li: List[Call], dataasmContext: Option[(String, Boolean)]): ExceptionSpecification = {
    val rfma = fma.precall_to_call(call_li, dataasmContext)
    if (rfma eq fma) this else DefaultExceptionSpecification(rfma)
  }
}

object ExceptionSpecification {
  /** a box allows every exception */
  val default_box: List[ExceptionSpecification] = List(DefaultExceptionSpecification(kiv.signature.GlobalSig.true_op))
  /** a diamond allows none */
  val default_dia: List[ExceptionSpecification] = List(DefaultExceptionSpecification(kiv.signature.GlobalSig.false_op))
}
