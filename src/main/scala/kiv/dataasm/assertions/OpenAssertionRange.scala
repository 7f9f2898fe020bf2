/*
 * Pairs an assertion expression and fixed global and local variable lists with a start label, its
 * correctness flag and an optional maximum label, all three reassignable.
 */
package kiv.dataasm.assertions

import kiv.expr.Expr

class OpenAssertionRange(val assertionExpression : Expr,
                         val globalVars : List[Expr],
                         val localVars : List[Expr],
                         var startLabel : String,
                         var correctStartLabel : Boolean,
                         var maxLabel : Option[String]){

}
