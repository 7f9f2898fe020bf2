/*
 * Declares the abstract base for proof rules, each with a name and goal types, which apply to a
 * sequent either interactively or with an explicit Rulearg.
 */
package kiv.rule

import kiv.proof._
import kiv.kivstate.Devinfo


abstract class Rule (override val name : String, override val goalTypes : Set[Goaltype]) extends Anyrule {
  
  def update(tree : Tree, goalinfo : Goalinfo, restargs : Rulerestarg) : List[Goalinfo]

  def interactiveApply(seq: Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult

  /**
   * Unlike interactiveApply, this takes the chosen rule argument directly as args.
   */
  def noninteractiveApply(seq: Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, args : Rulearg) : Ruleresult
}
