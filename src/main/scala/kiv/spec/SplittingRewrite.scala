package kiv.spec

import kiv.expr.{Expr, Xov}
import kiv.proof.Seq

/**
 * Represents a rewrite rule that is used to split the sequent when applying it.
 * 
 * @constructor create a new splitting rewrite rule
 * @param  pat the patterns of the rewrite rule
 * @param  cond the condition of the rewrite rule
 * @param  splitonly indicates whether or not this is a primitive splitting rewrite rule (splitonly = true) or a combined splitting and constructor cut rule (splitonly = false)
 * @param  optrewrite (e.g. for combined rules) the sequent, the formula, the elim vs, and the elim ts for the rewrite that follows the splitting
 */
case class SplittingRewrite(
    pat: List[Expr],
    cond: Expr,
    splitonly: Boolean,
    optrewrite: Option[Tuple4[Seq, Expr, List[Xov], List[Xov]]]
  )
