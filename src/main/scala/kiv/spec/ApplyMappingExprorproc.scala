/*
 * Derives argument and target type lists for an expression or a procedure. Var parameters appear
 * in both lists, as inputs and as outputs.
 */
package kiv.spec

import kiv.expr.Type
import kiv.module._
import kiv.signature.GlobalSig
import zentelio.util.Primitive.copy_list

trait ApplyMappingExprorproc { this: Exprorproc =>
  
  def argtypelist : List[Type] = this match { 
    case Isexpr(expr) =>
      val ty = expr.typ
      if (ty.funtypep) copy_list(ty.typelist) else Nil
    case Isproc(proc) =>
      proc.proctype.mvalueparams ::: copy_list(proc.proctype.mvarparams) 
  }

  def tartypelist : List[Type] = this match {
    case Isexpr(expr) =>
      val ty = expr.typ
      // A non-function type is its own single target, while a function type contributes its result
      // type.
      List(if (!ty.funtypep)  ty else ty.typ)
    // A procedure whose result type is unit adds no entry for its result.
    case Isproc(proc) =>
      (copy_list(proc.proctype.mvarparams)
            ::: copy_list(proc.proctype.moutparams)
            ::: (if (proc.proctype.resulttype ==  GlobalSig.unit_type) Nil else List(proc.proctype.resulttype)))
  }
  
}
