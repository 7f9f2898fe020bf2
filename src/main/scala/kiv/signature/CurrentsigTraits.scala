/*
 * Adds the symbols of variable declarations, exception handlers and method types to a signature
 * table, each by passing it through the cursig of its parts.
 */
package kiv.signature

import kiv.prog.{ExceptionHandler, MethodType, Vdecl}

trait CurrentsigVdecl { self: Vdecl =>
  /**
   * The initialising term is added only when vardeclp holds.
   */
  def cursig(sht: Currentsig): Currentsig = if (vardeclp) vari.cursig(term.cursig(sht)) else vari.cursig(sht)
}

trait CurrentsigExceptionHandler { self: ExceptionHandler =>
  def cursig(sht: Currentsig): Currentsig = Currentsig.cursig_adjoin(op.opsym, op, prog.cursig(sht))
}

trait CurrentsigMethodType { self: MethodType =>
  def cursig(sht: Currentsig): Currentsig =
    (mvalueparams ::: mvarparams ::: moutparams ::: List(resulttype)).foldRight(sht)((ty, s) => ty.cursig(s))
}

trait InstallsigMethodType { self: MethodType => }
