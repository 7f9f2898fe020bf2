/*
 * Adds linrize and buildLinpoint to Expr; both ignore any arguments and return the expression
 * unchanged.
 */
package kiv.dataasm.refinement

import kiv.expr.Expr
import kiv.prog.{Atomic, If0}
import kiv.spec.LinPoint

trait LinearizeExpr { this : Expr =>
  def linrize : Expr = this
  def buildLinpoint(lp : LinPoint, ifandsetlin : If0, atom : Atomic) : Expr = this
}
