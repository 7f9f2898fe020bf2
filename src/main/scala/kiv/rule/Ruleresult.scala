package kiv.rule

import kiv.proof.{Proofextra, Tree}
import kiv.simplifier.Csimprule
import kiv.util.KivType

/** The outcome of a rule test: not applicable, applicable, or applicable with things it used. */
sealed abstract class Testresult extends KivType
case object Oktestres extends Testresult
case object Notestres extends Testresult
/** applicable; the test used these simplifier rules */
case class Simplifierresult(simprules: List[Csimprule]) extends Testresult
/** applicable; these extras go into the proof */
case class Proofextras(extras: List[Proofextra]) extends Testresult
/** both of the above */
case class Extrasimplifierresult(simprules: List[Csimprule], extras: List[Proofextra]) extends Testresult

/** How a rule changed the goal. */
sealed abstract class Redtype extends KivType
/** the goal is replaced by the premises of the rule's tree */
case object Refineredtype extends Redtype

/**
 * The result of applying a rule: its name, the tree (conclusion = goal), how it reduces the goal,
 * the argument and rest argument used, and the test result.
 */
case class Ruleresult(rulename: String, redtree: Tree, redtype: Redtype, usedrulearg: Rulearg,
                      usedrestarg: Rulerestarg, redtestresult: Testresult) extends KivType {
  def redrulearg: Rulearg = usedrulearg
  def redrestarg: Rulerestarg = usedrestarg
}
