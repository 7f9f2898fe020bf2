/*
 * Applies on the right when chk holds, turning the formula into one disjunction of makeCases.
 */
package kiv.rule

import kiv.expr._

object WhenRightRule extends WhenRule(Rightloc,"when right") {
   def chk(e : Expr) : Boolean = e.diap && e.leading_seq_stm_phi.whenp
   def mod(e : Expr): List[Expr] =
    List(FormulaFct.mkrawdisjunction(makeCases(e)))
}
