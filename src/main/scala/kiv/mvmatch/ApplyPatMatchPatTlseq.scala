/*
 * Instantiates a Tlseq pattern by applying the substitution to its environment part and its
 * expression part.
 */
package kiv.mvmatch

import kiv.tl.Tlseq

import Mv._

trait ApplyPatMatchPatTlseq { this: PatTlseq =>
  def apply_patmatch(subst: MVMatch) =
    Tlseq(pattlseq_env apply_patmatch subst,
          pattlseq_expr apply_patmatch subst)
}
