/*
 * Compiles the antecedent and succedent patterns once and returns a function that builds a sequent
 * for each match.
 */
package kiv.mvmatch

import kiv.proof.{Seq, TreeConstrs}

import Mv._

trait CompApplyPatMatchPatSeq { this: PatSeq =>
  def comp_apply_patmatch =
   {val subst_f1 = patant comp_apply_patmatch
    val subst_f2 = patsuc comp_apply_patmatch;
    {mat: MVMatch => TreeConstrs.mkseq(subst_f1(mat), subst_f2(mat))}}
}
