package kiv.proof

import kiv.util.KivType
import kiv.rule.Anyrule

// goaltypes
sealed abstract class Goaltype extends KivType{
  // return those rules applicable for the goaltype from the bag
  def rulebag_for_goaltype(rules:List[Anyrule]) = rules.filter(_.goalTypes contains this)
}

/** a goal of the proof of the lemma */
case object Maingoaltype extends Goaltype
/** a goal that a lemma closes (the lemma is used in the proof) */
case object Lemmagoaltype extends Goaltype
