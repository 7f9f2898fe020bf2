/*
 * Matches a Tlseq pattern: the expression part first, then the environment part with the extended
 * matcher.
 */
package kiv.mvmatch

import kiv.tl.Tlseq

import Mv._

trait PatMatchingPatTlseq { this: PatTlseq =>
  def patmatch(cobj: Tlseq, matcher: MVMatch): MVMatch =
    pattlseq_env  patmatch (cobj.tlseq_env,
                 (pattlseq_expr patmatch (cobj.tlseq_expr, matcher)))
}
