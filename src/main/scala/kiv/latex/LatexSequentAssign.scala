package kiv.latex

import kiv.expr._
import kiv.prog.Assign

import LatexSequent._

trait LatexSequentAssign {
  this: Assign =>

// for an extended assignment, fetch the real program variable and term
def get_real_var_term : (Expr, Option[PExpr]) = {
  // A plain assignment (rasgp) returns its variable with no term.
  if (rasgp) (vari, None)
  else get_real_var_term_h(vari, term)
}


}
