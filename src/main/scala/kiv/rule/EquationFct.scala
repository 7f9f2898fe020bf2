package kiv.rule

import kiv.expr.{Expr, PAp, PExpr, Xov}
import kiv.prog.Vdecl
import kiv.rewrite.ACIList
import kiv.simplifier.Csimprule
import zentelio.util.Basicfuns.fail

/** Term positions in declarations: none are rewritten yet. */
trait EquationVdecl { this: Vdecl => }

// Term positions in expressions and programs (see EquationExpr and EquationPAp). Terms inside
// programs are not rewritten: a program has no paths.
extension (pe: PExpr) {
  def find_pexpr_paths(sterm: Expr, bvars: List[Xov], ntermvars: List[Xov], acilist: ACIList): List[List[Int]] =
    pe match {
      case e: Expr => e.find_expr_paths(sterm, bvars, ntermvars, acilist)
      case p: PAp => p.find_pap_paths(sterm, bvars, ntermvars, acilist)
      case _ => Nil
    }
  def replace_term_pexpr(newterm: Expr, path: List[Int], oldterm: Expr, acilist: ACIList): (PExpr, List[Csimprule]) =
    pe match {
      case e: Expr => e.replace_term_expr(newterm, path, oldterm, acilist)
      case p: PAp => p.replace_term_pap(newterm, path, oldterm, acilist)
      case _ => fail
    }
}
