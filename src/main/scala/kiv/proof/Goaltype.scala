package kiv.proof

import kiv.util.KivType
import kiv.rule.Anyrule

// goaltypes
sealed abstract class Goaltype extends KivType{
  // return those rules applicable for the goaltype from the bag
  def rulebag_for_goaltype(rules:List[Anyrule]) = rules.filter(_.goalTypes contains this)
}
