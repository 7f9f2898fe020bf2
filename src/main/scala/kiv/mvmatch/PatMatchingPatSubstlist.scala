/*
 * Matches a substitution-list pattern: the term list against the given matcher first, then the
 * variable list against the result.
 */
package kiv.mvmatch

import kiv.instantiation.Substlist

import Mv._

trait PatMatchingPatSubstlist { this: PatSubstlist =>

  def patmatch(cobj:Substlist,matcher:MVMatch):MVMatch = PatMatching.patmatch_exprlist(patsuvarlist, cobj.suvarlist,
                                                        PatMatching.patmatch_exprlist(patsutermlist, cobj.sutermlist, matcher))

}
