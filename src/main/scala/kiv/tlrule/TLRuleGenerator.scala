package kiv.tlrule

import kiv.expr.{Expr, Xov}
import kiv.expr.ExprConstrs.mksnx
import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq, Text, Tree}
import kiv.proof.TreeConstrs.{mkseq, mkvtree}
import kiv.rule._
import kiv.rule.RuleGenerator.RuleArgFun
import kiv.signature.GlobalSig
import kiv.util.KivType

/** A premise of a temporal-logic rule: the formula that replaces the main formula, whether the
  * premise is one step further in the run (stepp), and whether it is a side goal that keeps only
  * the antecedent besides the new formula (dropmainp). */
case class TLPremise(fma: Expr, stepp: Boolean, dropmainp: Boolean) extends KivType

/** The result of a temporal-logic rule: its premises, the fresh variables it introduced and the
  * formulas it added as assumptions to every premise. */
case class TlRuleResult(prems: List[TLPremise], newvars: List[Xov], addedfmas: List[Expr]) extends KivType

/** Sequent rules from the modification of one temporal-logic formula. */
object TLRuleGenerator {
  /** "the next state is the last one": \X Last */
  val nextfinalstateformula: Expr = mksnx(kiv.expr.Laststep)

  /** A rule on the formula at the position of the rule argument: modify computes the premises
    * from the formula and the rest of the sequent. stepp says that the rule executes a step of the
    * run (the goal infos of its premises are updated by generic_update_fun_with_step). */
  def gen_tlrule_arg(rulename: String, modify: (Expr, Seq, Goalinfo, Devinfo) => TlRuleResult,
                     stepp: Boolean): RuleArgFun = {
    (seq, goalinfo, testres, devinfo, rulearg) =>
      val fpos = rulearg.thefmapos
      val phi = seq.select_fpos(fpos)
      val rest = seq.remove_fpos(fpos)
      val res = modify(phi, rest, goalinfo, devinfo)
      val premises = res.prems.map { prem =>
        val prem_seq =
          if (prem.dropmainp) mkseq(rest.ant, List(prem.fma))
          else seq.repl(fpos, prem.fma)
        if (res.addedfmas.isEmpty) prem_seq else mkseq(res.addedfmas ::: prem_seq.ant, prem_seq.suc)
      }
      val tree = mkvtree(seq, premises, Text(rulename))
      Ruleresult(rulename, tree, Refineredtype, rulearg, Fmaposrestarg(fpos), testres)
  }

  /** the goal infos of the premises of a temporal-logic rule (one per premise, as for other rules) */
  def generic_update_fun_with_step(tree: Tree, goalinfo: Goalinfo, rest: Rulerestarg): List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, rest)
}

/** Assignment rules of temporal logic (no rule of this group is used yet). */
object AssignRule
