/*
 * Strips labels and assertions from procedure bodies.
 */
package kiv.prog
import kiv.expr.{Expr, PExpr}

trait RemoveAnnotationsProcdecl {self: Procdecl =>

  def removeLabelsAndAssertions = {
      Procdecl(proc, fpl, prog.removeLabelsAndAssertions(proc))
    }

}

trait RemoveAnnotationsExpr {self: Expr =>
    /**
     * Unchecked cast: a receiver that is not a PExpr fails at runtime.
     */
    def rmAnnotations: PExpr = self.asInstanceOf[PExpr]
}
