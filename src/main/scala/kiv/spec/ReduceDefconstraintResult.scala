package kiv.spec

import kiv.expr.{Expr, PExpr, Xov}
import kiv.proof.Seq

/**
 * The result of <CODE>reduce_defconstraint</CODE>
 * 
 * @constructor create a new result of <CODE>reduce_defconstraint</CODE>
 * @param  residuum the residuum
 * @param  paramvars the new parameter values
 * @param  recdef the resulting new recursive definition
 * @param  constructorcuts the additional constructor cut rewrites
 * @param  splittingRewrites the additional splitting rewrite rules
 * @param  constructorRewrites other constructor rewrite rules
 */
case class ReduceDefconstraintResult(
    residuum: Expr,
    paramvars: List[Xov],
    recdef: PExpr,
    constructorcuts: List[ConstructorCutRewrite],
    splittingRewrites: List[SplittingRewrite],
    constructorRewrites: List[((Expr, Expr), Seq)]
  )
