/*
 * Instantiates a sequent pattern by applying the substitution to the antecedent and succedent,
 * then building a new sequent.
 */
package kiv.mvmatch

import kiv.proof.{Seq, TreeConstrs}

import Mv._

trait ApplyPatMatchPatSeq { this: PatSeq =>
  def apply_patmatch(subst: MVMatch): Seq = {
    val sant = patant apply_patmatch subst
    val ssuc = patsuc apply_patmatch subst
    TreeConstrs.mkseq(sant, ssuc)
  }
}
