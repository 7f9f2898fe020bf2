/*
 * Mixes a dtrminize method into Expr that returns the expression itself unchanged.
 */
package kiv.dataasm.refinement

import kiv.expr.Expr

trait DeterminizeExpr { this : Expr =>
  def dtrminize : Expr = this
}
