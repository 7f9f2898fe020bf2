/*
 * Rasg is an Assign on one variable that answers true to rasgp and prints through prep_rasg.
 */
package kiv.prog
import kiv.expr.Xov
import kiv.printer.prep_rasg
import zentelio.printer.{Prepenv, Prepobj}

case class Rasg(override val vari: Xov) extends Assign {
  override def rasgp : Boolean = true
  override def prep(container: Any, pos: Int, pe : Prepenv) : Prepobj = prep_rasg(pe, container, pos, this)
}
