package kiv.expr

import kiv.prog.Vdecl

/* Functions on variable declarations, grouped by the function families of kiv.expr. */

trait AllvarsVdecl { self: Vdecl =>
  /** the declared variable and all variables of its initial value */
  def allvars: List[Xov] = if (vardeclp) (vari :: term.allvars).distinct else List(vari)
}
trait VarsVdecl { self: Vdecl =>
  /** the declared variable and the free variables of its initial value */
  def vars: List[Xov] = if (vardeclp) (vari :: term.free).distinct else List(vari)
}
trait ACImatchVdecl { self: Vdecl => }
trait AcmatchVdecl { self: Vdecl => }
trait BoundVdecl { self: Vdecl => }
trait DefOpArgsVdecl { self: Vdecl => }
trait InstVdecl { self: Vdecl => }
trait RemnumexprVdecl { self: Vdecl => }
trait SubstReplVdecl { self: Vdecl => }
trait SubstTermVdecl { self: Vdecl => }
trait TypeSubstVdecl { self: Vdecl => }
trait VariablesVdecl { self: Vdecl => }
