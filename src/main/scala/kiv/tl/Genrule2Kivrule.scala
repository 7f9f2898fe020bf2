package kiv.tl

import kiv.rule._


/**
 * Length is checked first, so head never runs on an empty list.
 */
trait Genrule2KivruleRulearg{ self: Rulearg =>

  //Check whether the rule argument is a list of two arguments whose first one is an intsarg
  def tlruleargp = self.rulearglistp && 2==self.therulearglist.length && self.therulearglist.head.intsargp;
  

}
