/*
 * Matches an application pattern against a concrete one, threading the matcher through the value,
 * then the var, then the out parameter lists.
 */
package kiv.mvmatch

import kiv.prog.Apl

import Mv._

trait PatMatchingPatApl { this: PatApl =>
  def patmtch(cobj: Apl, matcher:MVMatch):MVMatch = {
    PatMatching.patmatch_exprlist(pataoutparams, cobj.aoutparams,
    PatMatching.patmatch_exprlist(patavarparams, cobj.avarparams,
    PatMatching.patmatch_pexprlist(patavalueparams, cobj.avalueparams, matcher)))}
}
