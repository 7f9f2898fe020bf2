package kiv.command

import kiv.expr.{Expr, Xov}
import kiv.mvmatch.PatExpr
import kiv.printer.Prettyprint.pp

/** The text of a heuristic's pattern entry, part by part, and its variables made metavariables. */
object Patterns {
  private def fmas(pats: List[PatExpr]): String = pats.map(pp).mkString(", ")

  /** the formulas the goal must contain */
  def fpatpattern(ant: List[PatExpr], suc: List[PatExpr]): String =
    "pattern: " + fmas(ant) + " |- " + fmas(suc) + "\n"
  /** the formulas the goal must not contain (nothing when there are none) */
  def fpatforbidden(ant: List[PatExpr], suc: List[PatExpr]): String =
    if (ant.isEmpty && suc.isEmpty) "" else "forbidden: " + fmas(ant) + " |- " + fmas(suc) + "\n"
  /** the rule to apply; its argument follows */
  def frule(rulename: String): String = "rule: " + rulename + " "
  /** how often the rule is applied */
  def fapply(oncep: Boolean, uniquep: Boolean): String =
    "\napply: " + (if (oncep) "once" else "always") + (if (uniquep) ", unique" else "") + "\n"

  /** the patterns with the variables vars replaced by the metavariables mvs */
  def mvtise_patsec_vars(pats: List[PatExpr], vars: List[Xov], mvs: List[Xov]): List[PatExpr] =
    pats.map {
      case e: Expr => e.replace(vars, mvs, false)
      case pat => pat
    }
}
