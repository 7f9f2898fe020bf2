/*
 * Immutable record of rewrite patterns, their pattern variable, a Gen and a split-only flag.
 */
package kiv.spec

import kiv.expr.{Expr, Xov}

case class ConstructorCutRewrite(pat: List[Expr], patvar: Xov, gen: Gen, splitonly: Boolean)
