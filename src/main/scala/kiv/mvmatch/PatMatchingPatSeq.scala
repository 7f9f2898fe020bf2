/*
 * Matches a sequent pattern: the antecedent first, then the succedent with the resulting matcher.
 */
package kiv.mvmatch

import kiv.proof.Seq

import Mv._

trait PatMatchingPatSeq { this: PatSeq =>

  def patmatch(cobj:Seq,matcher:MVMatch):MVMatch = patsuc.patmatch(cobj.suc, patant.patmatch(cobj.ant, matcher))

}
