/*
 * Converts a sequent into a structured sequent. Each call builds a fresh, empty SimpUsedEnv and
 * hands the sequent to it.
 */
package kiv.simplifier

import kiv.proof.{Goalinfo, Seq}

trait SimpAllEnvSeq {
  self: Seq =>

  /**
   * The environment starts with no forwarded formulas and an empty Selvarterm, and its first-round
   * flag is true. withCC is passed through unchanged.
   */
  def seqToStructseq(DLp: Boolean, withCC: Boolean): Option[Structseq] = {
    val simpenv = SimpUsedEnv.emptySimpUsedEnv(List(), true, Selvarterm(Nil,Nil), withCC)
    simpenv.seqToStructseq(self, DLp)
  }

  /**
   * Uses the same fresh setup, but the result also carries formula infos built with the goal info
   * and the three flags.
   */
  def seqToStructseqWithFmainfos(ginfo: Goalinfo,
                                 donotclosep: Boolean,
                                 el_quantp: Boolean,
                                 withCC: Boolean,
                                 preferseqvarsp: Boolean): Option[StructseqWithFmainfos] = {
    val simpenv = SimpUsedEnv.emptySimpUsedEnv(List(), true, Selvarterm(Nil,Nil), withCC)
    simpenv.seqToStructseqWithFmainfos(this, ginfo, donotclosep, el_quantp, preferseqvarsp)
  }


}
