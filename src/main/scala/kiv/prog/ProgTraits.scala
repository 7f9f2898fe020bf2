package kiv.prog

import kiv.expr.Xov

/* Function families of kiv.prog on declarations and handlers. */

trait PrecalltocallVdecl { self: Vdecl => }
trait DetermVdecl { self: Vdecl => }
trait CallstoChooseVdecl { self: Vdecl => }
trait DLTLprogpVdecl { self: Vdecl => }
trait rmghostVdecl { self: Vdecl => }

trait ACImatchExceptionHandler { self: ExceptionHandler => }
trait AllvarsExceptionHandler { self: ExceptionHandler =>
  def allvars: List[Xov] = prog.allvars
}
trait AcmatchExceptionHandler { self: ExceptionHandler => }
trait RemnumexprExceptionHandler { self: ExceptionHandler => }
trait CallstoChooseExceptionHandler { self: ExceptionHandler => }
trait InstExceptionHandler { self: ExceptionHandler => }
trait SubstReplExceptionHandler { self: ExceptionHandler => }
trait EqualmodAssertionsExceptionHandler { self: ExceptionHandler => }

trait TestsFctProcdecl { self: Procdecl => }
trait RemnumexprProcdecl { self: Procdecl => }
trait AllvarsProcdecl { self: Procdecl =>
  /** all variables of the declaration: parameters and the variables of the body */
  def allvars: List[Xov] = (fpl.fvalueparams ::: fpl.fvarparams ::: fpl.foutparams ::: prog.allvars).distinct
}
trait VarsProcdecl { self: Procdecl =>
  /** the free variables of the body that are not parameters */
  def vars: List[Xov] = prog.free.filterNot(x => fpl.fvalueparams.contains(x) || fpl.fvarparams.contains(x) || fpl.foutparams.contains(x))
}
trait rmghostProcdecl { self: Procdecl => }
trait TypeSubstProcdecl { self: Procdecl => }
trait TypeSubstMethodType { self: MethodType => }
