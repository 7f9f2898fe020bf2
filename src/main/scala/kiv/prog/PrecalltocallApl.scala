/*
 * Rewrites an Apl's value and variable parameters via precall_to_call; out parameters pass through
 * unchanged.
 */
package kiv.prog

import kiv.expr.{PExpr, Expr}
import zentelio.util.Primitive

// Mapping precall to call
trait PrecalltocallApl { self : Apl =>
      def precall_to_call(call_li : List[Call], dataasmContext : Option[(String, Boolean)]) : Apl = {
        val svalp = Primitive.smapcar((x : PExpr) =>
                        x.precall_to_call(call_li, dataasmContext), avalueparams)
        val svarp = Primitive.smapcar((x : Expr) => x.precall_to_call(call_li, dataasmContext), avarparams)
        // When both lists come back as the very same objects, this is returned so unchanged
        // subterms stay shared.
        if(avalueparams eq svalp) if(avarparams eq svarp) this
                                  else Apl(svalp, svarp, aoutparams)
        else Apl(svalp, svarp, aoutparams)

      }
}
