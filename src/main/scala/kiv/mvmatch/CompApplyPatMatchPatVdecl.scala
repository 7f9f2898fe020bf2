/*
 * Compiles a declaration pattern into a function from a match to a Vdecl, compiling the variable
 * and the term once, before any match is given.
 */
package kiv.mvmatch

import kiv.prog._
import zentelio.util.Basicfuns._

import Mv._

trait CompApplyPatMatchPatVdecl { this: PatVdecl =>
  def comp_apply_patmatch: MVMatch => Vdecl =
    this match {
      case PatVardecl (xvar, term) =>
        val subst_f1 = xvar comp_apply_patmatch_var
        val subst_f2 = term comp_apply_patmatch;
        {subst: MVMatch =>
          val svar = subst_f1 (subst)
          val sterm = subst_f2 (subst);
          // An initialized declaration is built only when the instantiated variable and term have
          // equal types; otherwise fail is called.
          if (svar.typ == sterm.typ) Vardecl (svar, sterm)
          else fail
        }
      case PatRvardecl (xvar) =>
        val subst_f = xvar comp_apply_patmatch_var;
        {subst: MVMatch => val svar = subst_f (subst); Rvardecl (svar)};
    }
}
