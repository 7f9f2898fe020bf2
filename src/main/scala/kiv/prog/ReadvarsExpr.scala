/*
 * A plain expression's read variables are its free variables; both arguments are ignored.
 */
package kiv.prog
import kiv.expr.{Expr, Xov}
import kiv.spec.LabelRangedAssertions0

trait ReadvarsExpr {self: Expr =>
  def readvars(labassertions: List[LabelRangedAssertions0], specname: String): List[Xov] = free
}
