package kiv.rule

import kiv.expr._
import kiv.prog.{AnyPor, When}
import kiv.proof.{Goalinfo, Goaltype, Maingoaltype, Seq, Tree}
import kiv.kivstate.Devinfo
import kiv.rule.RuleGenerator.{RuleArgFun, RuleFun, RuleTestArgFun, RuleTestFun}
import zentelio.util.Usererror

/** A rule of the proof calculus: its name, the goal types it applies to and its tests. */
abstract class Anyrule {
  def name: String
  def goalTypes: Set[Goaltype]
  /** applicable somewhere in the goal */
  def check(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult
  /** applicable with this argument */
  def checkArguments(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, args: Rulearg): Testresult
}

/** A rule given by its functions (usually built with RuleGenerator). */
case class RuleWrapper(override val name: String, override val goalTypes: Set[Goaltype],
                       testfun: RuleTestFun, rulefun: RuleFun, testargfun: RuleTestArgFun, ruleargfun: RuleArgFun,
                       updatefun: (Tree, Goalinfo, Rulerestarg) => List[Goalinfo]) extends Rule(name, goalTypes) {
  def check(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = testfun(seq, goalinfo, devinfo)
  def checkArguments(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, args: Rulearg): Testresult =
    testargfun(seq, goalinfo, devinfo, args)
  def update(tree: Tree, goalinfo: Goalinfo, restargs: Rulerestarg): List[Goalinfo] = updatefun(tree, goalinfo, restargs)
  def interactiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    rulefun(seq, goalinfo, testres, devinfo)
  def noninteractiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, args: Rulearg): Ruleresult =
    ruleargfun(seq, goalinfo, testres, devinfo, args)
}

/**
 * Rules for a formula whose program starts with a when statement: the formula is replaced by its
 * cases. Main goals only; the goal infos follow the formula's position.
 */
abstract class WhenRule(loc: Fmaloc, rulename: String) extends SimpleRule(loc, false, rulename, Set(Maingoaltype)) {
  def chk(e: Expr): Boolean
  def mod(e: Expr): List[Expr]

  def check(phi: Expr, devinfo: Devinfo): Boolean = chk(phi)
  def modify(phi: Expr, restseq: Seq, devinfo: Devinfo): List[Expr] = mod(phi)
  def update(tree: Tree, goalinfo: Goalinfo, restargs: Rulerestarg): List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, restargs)

  /**
   * One formula per way the leading when statement can run: its program, split at its top-level
   * nondeterministic choices, each followed by the rest of the program.
   */
  def makeCases(e: Expr): List[Expr] = {
    def alternatives(p: PExpr): List[PExpr] = p match {
      case por: AnyPor => alternatives(por.prog1) ::: alternatives(por.prog2)
      case _ => List(p)
    }
    e.leading_seq_stm_phi match {
      case When(body) => alternatives(body).map(alt => e.repl_leading_stm_phi(Some(alt), true))
      case _ => throw Usererror("No when statement in " + rulename)
    }
  }
}

/** The rules that can be applied by name (from the rule list, proof scripts and other rules). */
object KivRules {
  lazy val rules: List[Rule] = {
    import kiv.tlrule.SkipAbort._
    val main: Set[Goaltype] = Set(Maingoaltype)
    AnnotationRule.all_annotation_rules ::: AssertRule.all_assert_rules ::: InvariantRule.rule :: InvariantRule.rg_rule ::
    SkipCallRule.rule :: CallRule.rules :::
    List(
      RuleWrapper("split left", main, SplitRewrite.split_l_test, SplitRewrite.split_l_rule,
                  SplitRewrite.split_l_test_arg, SplitRewrite.split_l_rule_arg, SplitRewrite.update_split_l_rule),
      RuleWrapper("split right", main, SplitRewrite.split_r_test, SplitRewrite.split_r_rule,
                  SplitRewrite.split_r_test_arg, SplitRewrite.split_r_rule_arg, SplitRewrite.update_split_r_rule),
      RuleWrapper("tl skip left", main, tl_skip_l_test, tl_skip_l_rule, tl_skip_l_test_arg, tl_skip_l_rule_arg,
                  update_tl_skip_l_rule),
      RuleWrapper("tl skip right", main, tl_skip_r_test, tl_skip_r_rule, tl_skip_r_test_arg, tl_skip_r_rule_arg,
                  update_tl_skip_r_rule),
      RuleWrapper("tl abort left", main, tl_abort_l_test, tl_abort_l_rule, tl_abort_l_test_arg, tl_abort_l_rule_arg,
                  update_tl_abort_l_rule),
      RuleWrapper("tl abort right", main, tl_abort_r_test, tl_abort_r_rule, tl_abort_r_test_arg, tl_abort_r_rule_arg,
                  update_tl_abort_r_rule),
      WhenRightRule) ::: kiv.tl.Genrule2Kivrule.tl_table_rules
  }

  /** the rule with this name */
  def get_rule(name: String, rules: List[Rule]): Rule =
    rules.find(_.name == name).getOrElse(throw Usererror("There is no rule " + name + "."))
}
