package kiv.heuristic

import kiv.expr.{Acmatch, Expr}
import kiv.rewrite.ACIList

/** Rewriting with the constructor rewrites of a split-constructor entry. */
object SplitSpec {
  /** e rewritten at its top with the first rewrite lhs -> rhs whose left side matches it; e
    * itself when none does */
  def rewrite_with_constrrews(e: Expr, constrrews: List[(Expr, Expr)]): Expr =
    constrrews.iterator.flatMap { case (lhs, rhs) =>
      Acmatch.acimatch(lhs, e, ACIList.empty_acilist, Acmatch.Match(Map(), Map())).headOption
        .map(m => rhs.inst(m.matcher, m.tymatcher, false, false))
    }.nextOption().getOrElse(e)
}
