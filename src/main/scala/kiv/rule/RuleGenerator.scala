/*
 * Builds the test and rule functions that proof rules plug in, from small per-formula predicates
 * and rewriting functions. Test generators return Oktestres or Notestres by scanning the
 * antecedent, the succedent or the formula position named in the rule argument. Rule generators
 * first settle on one formula position (by search, by letting the user pick among candidates, or
 * from the argument), pass that formula to a rewriting function, and turn each returned result
 * into one premise of a new tree built with mkvtree. The gen_rule_left/right/both families wrap
 * the found position in Fmaposarg and hand it to a RuleArgFun, so the argument-level function does
 * the actual step. Every Ruleresult built here carries Refineredtype and Fmaposrestarg of the
 * position, which generic_update_fun later reads to derive one goal info per premise.
 */
package kiv.rule

import kiv.expr.{Expr, Xov}
import kiv.gui.OutputFunctions._
import kiv.kivstate.Devinfo
import kiv.proof.Seq
import kiv.proof.Goalinfo
import kiv.proof.TreeConstrs._
import kiv.kivstate.Unitinfo
import kiv.proof.Tree
import kiv.proof.{Maingoaltype, Text}
import kiv.simplifier.{PLSimplifier, Forwardsimpinfo}
import kiv.kivstate.Systeminfo
import zentelio.util.Basicfuns._
import zentelio.util.Primitive.{fsts, tryf}

object RuleGenerator {

  /**
   * Predicate checks one formula alone. The L variants also receive the side (Leftloc or Rightloc)
   * the formula sits on. The Tr variants see the whole sequent and goal info and return a
   * Testresult rather than a Boolean, so they can pass data on to the rule.
   */
  type Predicate = (Expr, Devinfo) => Boolean
  type LPredicate = (Fmaloc, Expr, Devinfo) => Boolean
  type TrPredicate = (Expr, Seq, Goalinfo, Devinfo) => Testresult
  type LTrPredicate = (Fmaloc, Expr, Seq, Goalinfo, Devinfo) => Testresult
  type RuleTestFun = (Seq, Goalinfo, Devinfo) => Testresult
  type RuleTestArgFun = (Seq, Goalinfo, Devinfo, Rulearg) => Testresult
  type RuleFun = (Seq, Goalinfo, Testresult, Devinfo) => Ruleresult
  type RuleArgFun = (Seq, Goalinfo, Testresult, Devinfo, Rulearg) => Ruleresult
  /**
   * A ModifyFun receives the chosen formula and the sequent with that formula removed, and returns
   * the replacement formulas; each list element becomes one premise. ModifyRenameFun also returns
   * two Xov lists per premise, which are handed to repl_and_rename.
   */
  type ModifyFun = (Expr, Seq, Devinfo) => List[Expr]
  type ModifyRenameFun = (Expr, Seq, Devinfo) => List[(Expr, List[Xov], List[Xov])]


  /**
   * Scans the whole antecedent for any goal type. Unlike the right and both variants, it does not
   * require a main goal.
   */
  def gen_test_left(predicate: Predicate): RuleTestFun = {
    (seq, goalInfo, devInfo) =>
      if (seq.ant.exists(predicate(_, devInfo))) Oktestres
      else Notestres
  }

  def gen_test_right(predicate: Predicate): RuleTestFun = {
    (seq, goalInfo, devInfo) =>
      // Non-main goals are rejected before the succedent is examined.
      if (!goalInfo.isMainGoal) Notestres
      else if (seq.suc.exists(predicate(_, devInfo))) Oktestres
      else Notestres
  }

  /**
   * Succeeds if any antecedent formula passes with Leftloc or any succedent formula passes with
   * Rightloc. The antecedent is checked first, so a match there skips the succedent scan.
   */
  def gen_test_both(lpredicate: LPredicate): RuleTestFun = {
    (seq, goalInfo, devInfo) =>
      if (!goalInfo.isMainGoal) Notestres
      else if (seq.ant.exists(lpredicate(Leftloc, _, devInfo)) ||
        seq.suc.exists(lpredicate(Rightloc, _, devInfo))) Oktestres
      else Notestres
  }

  /**
   * Only the match/no-match outcome of the extended predicate is used; any result other than
   * Notestres counts as a hit, and its value is replaced by the plain Oktestres.
   */
  def gen_test_both_ext(ltrpredicate: LTrPredicate): RuleTestFun = {
    (seq, goalInfo, devInfo) =>
      if (!goalInfo.isMainGoal) Notestres
      else if (seq.ant.exists(ltrpredicate(Leftloc, _, seq, goalInfo, devInfo) != Notestres) ||
        seq.suc.exists(ltrpredicate(Rightloc, _, seq, goalInfo, devInfo) != Notestres)) Oktestres
      else Notestres
  }

  /**
   * Shared by the left and right argument tests. Only position, empty, annotation and
   * rgparcomplemma arguments go on to the formula test; any other kind yields Notestres at once.
   */
  private def gen_test_arg(loc: Fmaloc, predicate: Predicate): RuleTestArgFun = {
    (seq, goalInfo, devInfo, ruleArgument) =>
      if (!ruleArgument.fmaposargp && !ruleArgument.emptyargp
        && !ruleArgument.annotationruleargp && !ruleArgument.rgparcomplemmaargp
      ) Notestres
      else {
        // For an empty argument, getFmaPos supplies position 1 on side loc, so the location check
        // below passes automatically. A given position on the other side fails that check.
        val fPos: Fmapos = getFmaPos(loc, ruleArgument)
        val location: Fmaloc = fPos.theloc
        // If selecting the formula fails, for example when the position is outside the sequent,
        // orl supplies Notestres as the alternative result.
        orl(
          {
            val expressionToTest: Expr = seq.select_fpos(fPos)
            if (location == loc && predicate(expressionToTest, devInfo)) Oktestres
            else Notestres
          },
          Notestres
        )
      }
  }

  def gen_test_arg_left(predicate: Predicate): RuleTestArgFun = {
    gen_test_arg(Leftloc, predicate)
  }

  def gen_test_arg_right(predicate: Predicate): RuleTestArgFun = {
    gen_test_arg(Rightloc, predicate)
  }

  /**
   * The side passed to the predicate comes from the argument's own position, so one function
   * serves both sides. thefmapos is read before fmaposargp is checked, inside the orl block, with
   * Notestres as the alternative.
   */
  def gen_test_arg_both(lpredicate: LPredicate): RuleTestArgFun = {
    (seq, goalInfo, devInfo, ruleArgument) =>
      orl(
        {
          val fpos: Fmapos = ruleArgument.thefmapos
          val sequenceSelection: Expr = seq.select_fpos(fpos)
          if (ruleArgument.fmaposargp && lpredicate(fpos.theloc, sequenceSelection, devInfo)) Oktestres
          else Notestres
        },
        Notestres
      )
  }

  /**
   * Unlike gen_test_arg_both, this returns the predicate's own Testresult unchanged, so data it
   * computes reaches the rule function.
   */
  def gen_test_arg_both_ext(ltrpredicate: LTrPredicate): RuleTestArgFun = {
    (seq, goalInfo, devInfo, ruleArgument) =>
      orl({
        val fpos = ruleArgument.thefmapos
        val sequenceSelection = seq.select_fpos(fpos)
        if (ruleArgument.fmaposargp) ltrpredicate(fpos.theloc, sequenceSelection, seq, goalInfo, devInfo)
        else Notestres
      }
        , Notestres)
  }

  /**
   * Builds the rule step at the argument's position, or at position 1 on side loc for an empty
   * argument. The modify function sees the sequent without the old formula. Each new formula
   * replaces it at the same position, giving one premise per formula; an empty list yields a tree
   * with no premises. Example: two returned formulas give two premises that differ only at fPos.
   */
  def gen_rule_arg(loc: Fmaloc, ruleName: String, modifyFun: ModifyFun): RuleArgFun = {
    (seq, goalInfo, testResult, devInfo, ruleArgument) =>
      val fPos: Fmapos = getFmaPos(loc, ruleArgument)
      val oldExpression: Expr = seq.select_fpos(fPos)
      val newExpressions: List[Expr] = modifyFun(oldExpression, seq.remove_fpos(fPos), devInfo)
      val premises: List[Seq] = newExpressions.map(newExpression => seq.repl(fPos, newExpression))
      val tree: Tree = mkvtree(seq, premises, Text(ruleName))
      val ruleResult: Ruleresult = Ruleresult(ruleName, tree, Refineredtype, ruleArgument, Fmaposrestarg(fPos), testResult)
      ruleResult
  }

  /**
   * Builds its result exactly as gen_rule_arg does; the two differ only in name.
   */
  def gen_rule_arg_nosplit(loc: Fmaloc, ruleName: String, modifyFun: ModifyFun): RuleArgFun = {
    (seq, goalInfo, testResult, devInfo, ruleArgument) =>
      val fPos: Fmapos = getFmaPos(loc, ruleArgument)
      val oldExpression: Expr = seq.select_fpos(fPos)
      val newExpressions: List[Expr] = modifyFun(oldExpression, seq.remove_fpos(fPos), devInfo)
      val premises: List[Seq] = newExpressions.map(newExpression => seq.repl(fPos, newExpression))
      val tree: Tree = mkvtree(seq, premises, Text(ruleName))
      val ruleResult: Ruleresult = Ruleresult(ruleName, tree, Refineredtype, ruleArgument, Fmaposrestarg(fPos), testResult)
      ruleResult
  }

  /**
   * Positions are 1-based within a side. An empty argument defaults to the first formula of side
   * loc; any other argument must carry a position, which is used as it is, even if it lies on the
   * other side.
   */
  def getFmaPos(loc: Fmaloc, ruleArgument: Rulearg): Fmapos = {
    val fPos: Fmapos =
      if (ruleArgument.emptyargp) Fmapos(loc, 1)
      else ruleArgument.thefmapos
    fPos
  }

  def gen_l_rule_arg_nosplit(ruleName: String, modifyFun: ModifyFun): RuleArgFun = {
    gen_rule_arg_nosplit(Leftloc, ruleName, modifyFun)
  }

  def gen_l_rule_arg(ruleName: String, modifyFun: ModifyFun): RuleArgFun = {
    gen_rule_arg(Leftloc, ruleName, modifyFun)
  }

  def gen_r_rule_arg(ruleName: String, modifyFun: ModifyFun): RuleArgFun = {
    gen_rule_arg(Rightloc, ruleName, modifyFun)
  }

  def gen_r_rule_arg_nosplit(ruleName: String, modifyFun: ModifyFun): RuleArgFun = {
    gen_rule_arg_nosplit(Rightloc, ruleName, modifyFun)
  }

  /**
   * Like gen_rule_arg, but each premise also applies the two variable lists returned with its
   * formula, through repl_and_rename at the same position.
   */
  def gen_rule_rename_arg(loc: Fmaloc, ruleName: String, modifyRenameFun: ModifyRenameFun): RuleArgFun = {
    (seq, goalInfo, testResult, devInfo, ruleArgument) =>
      val fPos: Fmapos = getFmaPos(loc, ruleArgument)
      val oldExpression: Expr = seq.select_fpos(fPos)
      val newExprsAndRenamings: List[(Expr, List[Xov], List[Xov])] = modifyRenameFun(oldExpression, seq.remove_fpos(fPos), devInfo)
      val premises: List[Seq] = newExprsAndRenamings.map({ case (e, a, b) => seq.repl_and_rename(fPos, e, a, b) })
      val tree: Tree = mkvtree(seq, premises, Text(ruleName))
      val ruleResult: Ruleresult = Ruleresult(ruleName, tree, Refineredtype, ruleArgument, Fmaposrestarg(fPos), testResult)
      ruleResult
  }

  /**
   * Builds its result exactly as gen_rule_rename_arg does.
   */
  def gen_rule_rename_arg_nosplit(loc: Fmaloc, ruleName: String, modifyRenameFun: ModifyRenameFun): RuleArgFun = {
    (seq, goalInfo, testResult, devInfo, ruleArgument) =>
      val fPos: Fmapos = getFmaPos(loc, ruleArgument)
      val oldExpression: Expr = seq.select_fpos(fPos)
      val newExprsAndRenamings: List[(Expr, List[Xov], List[Xov])] = modifyRenameFun(oldExpression, seq.remove_fpos(fPos), devInfo)
      val premises: List[Seq] = newExprsAndRenamings.map({ case (e, a, b) => seq.repl_and_rename(fPos, e, a, b) })
      val tree: Tree = mkvtree(seq, premises, Text(ruleName))
      val ruleResult: Ruleresult = Ruleresult(ruleName, tree, Refineredtype, ruleArgument, Fmaposrestarg(fPos), testResult)
      ruleResult
  }

  /**
   * Turns an argument-level rule into one that finds its own formula: RuleIO.get_position searches
   * the chosen side using the predicate and ruleName. The resulting index is wrapped as a position
   * argument, so the arg function never sees an empty argument from here.
   */
  private def gen_rule(location: Fmaloc, ruleName: String, predicate: Predicate, ruleArgumentFun: RuleArgFun): RuleFun = {
    (seq, goalInfo, testResult, devInfo) =>
      val antsuc = if (location == Leftloc) seq.ant else seq.suc
      val pos = RuleIO.get_position(antsuc, ruleName, (predicate(_, devInfo)))
      val fpos = Fmapos(location, pos)
      ruleArgumentFun(seq, goalInfo, testResult, devInfo, Fmaposarg(fpos))
  }


  /**
   * Variant whose search also yields a Testresult; that result replaces the incoming testResult
   * when the arg function is called.
   */
  private def gen_rule_testres(location: Fmaloc, ruleName: String, trpredicate:
  TrPredicate, ruleArgumentFun: RuleArgFun): RuleFun = {
    (seq, goalInfo, testResult, devInfo) =>
      // Non-main goals raise fail here instead of returning a result, so callers must only use
      // this on main goals.
      if (goalInfo.goaltype != Maingoaltype) {
        throw fail; // FIXME: if this function absolutely needs maingoals, it should require them explicitly
      }
      val antsuc =
        // On the left only the first antmainfmano antecedent formulas are searched, while the
        // whole succedent is searched on the right.
        if (location == Leftloc) seq.ant.take(goalInfo.antmainfmano)
        else seq.suc
      val (pos1, newTestResult1) = RuleIO.get_position_testres(antsuc, ruleName, trpredicate(_, seq, goalInfo, devInfo));
      val fpos = Fmapos(location, pos1);
      ruleArgumentFun(seq, goalInfo, newTestResult1, devInfo, Fmaposarg(fpos));
  }

  def gen_rule_left(ruleName: String, predicate: Predicate, ruleResult: RuleArgFun): RuleFun = {
    gen_rule(Leftloc, ruleName, predicate, ruleResult)
  }

  def gen_rule_left_testres(ruleName: String, trPredicate: TrPredicate, ruleResult: RuleArgFun): RuleFun = {
    gen_rule_testres(Leftloc, ruleName, trPredicate, ruleResult)
  }

  def gen_rule_right(ruleName: String, predicate: Predicate, ruleResult: RuleArgFun): RuleFun = {
    gen_rule(Rightloc, ruleName, predicate, ruleResult)
  }

  def gen_rule_right_testres(ruleName: String, trPredicate: TrPredicate, ruleResult: RuleArgFun): RuleFun = {
    gen_rule_testres(Rightloc, ruleName, trPredicate, ruleResult)
  }

  /**
   * The search treats the antecedent and succedent as one numbered sequence, and the predicate
   * receives each formula's side.
   */
  def gen_rule_both(ruleName: String, lpredicate: LPredicate, rule_arg_fun: RuleArgFun): RuleFun = {
    (seq, goalInfo, testResult, devInfo) =>
      val antecedentFmaList = seq.ant
      val pos = RuleIO.get_position_both(antecedentFmaList,
        seq.suc, ruleName,
        lpredicate(_, _, devInfo))
      // Indices up to the antecedent length are on the left; larger ones are shifted down by that
      // length. Example: with three antecedent formulas, index 5 becomes Fmapos(Rightloc, 2).
      val fpos =
        if (pos <= antecedentFmaList.length)
          Fmapos(Leftloc, pos)
        else
          Fmapos(Rightloc, pos - antecedentFmaList.length)
      rule_arg_fun(seq, goalInfo, testResult, devInfo, Fmaposarg(fpos))
  }

  /**
   * Same search as gen_rule_both, but a formula matches when the extended predicate returns
   * anything other than Notestres. The incoming testResult is passed on unchanged, not the
   * predicate's result.
   */
  def gen_rule_both_ext(ruleName: String, ltrpredicate: LTrPredicate,
                        rule_arg_fun: RuleArgFun): RuleFun = {
    (seq, goalInfo, testResult, devInfo) =>
      val antecedentFmaList = seq.ant
      val pos = RuleIO.get_position_both(antecedentFmaList,
        seq.suc, ruleName,
        ltrpredicate(_, _, seq, goalInfo, devInfo) != Notestres)
      val fpos =
        if (pos <= antecedentFmaList.length)
          Fmapos(Leftloc, pos)
        else
          Fmapos(Rightloc, pos - antecedentFmaList.length)
      rule_arg_fun(seq, goalInfo, testResult, devInfo, Fmaposarg(fpos))
  }

  /**
   * Yields one Goalinfo per premise of the tree, in premise order. Each is the parent info rotated
   * around the rule's formula position and tagged with its 1-based premise number. Example: a tree
   * with three premises gives infos tagged 1, 2 and 3.
   */
  def generic_update_fun(tree: Tree, info: Goalinfo, rest: Rulerestarg): List[Goalinfo] = {
    val thePos: Fmapos = rest.thefmaposrestarg
    List.range(1, tree.prems.length + 1).map(n => info.rotate_info(List(thePos)).setFromrule(n))
  }

  /**
   * Asks the propositional simplifier whether the sequent implies expr. Only formulas satisfying
   * plfmap are kept on both sides. Forward simplification starts from the system's forward rules
   * plus the goal's "forward" heuristic cut formulas, and uses Nil when those cannot be obtained.
   */
  def logic_test_uniform(expr: Expr, seq: Seq, goalInfo: Goalinfo,
                         devInfo: Devinfo, dlprogp: Boolean): Testresult = {
    val systemInfo: Systeminfo = devInfo.devinfosysinfo
    val simpStuff = systemInfo.sysdatas.datasimp
    val initialForwardInfo =
      Forwardsimpinfo(simpStuff.forwardrules,
        orl(goalInfo.get_goal_heuristic_info("forward").cutfmalist, Nil))
    val new_seq = mkseq(seq.ant.filter(_.plfmap), seq.suc.filter(_.plfmap))
    val evaluated = PLSimplifier.testSeqImpliesPhi(new_seq, expr, simpStuff,
      systemInfo.sysoptions, initialForwardInfo, dlprogp)
    return evaluated
  }

  /**
   * Only the first antmainfmano antecedent formulas are offered to the predicate, and only on main
   * goals. tryf runs the predicate over them, and orl supplies Notestres as the alternative.
   */
  def gen_test_left_testres(trPredicate: TrPredicate): RuleTestFun = {
    (seq, goalInfo, devInfo) =>
      if (!goalInfo.isMainGoal) Notestres
      else {
        val antecedentFmaList: List[Expr] = seq.ant
        orl(tryf(trPredicate(_, seq, goalInfo, devInfo), antecedentFmaList.take(goalInfo.antmainfmano)),
          Notestres)
      }
  }

  /**
   * Main goals only; unlike the left variant, the whole succedent is offered to the predicate.
   */
  def gen_test_right_testres(trPredicate: TrPredicate): RuleTestFun = {
    (seq, goalInfo, devInfo) =>
      if (!goalInfo.isMainGoal) Notestres
      else orl(tryf(trPredicate(_, seq, goalInfo, devInfo), seq.suc),
        Notestres)
  }

  /**
   * Accepts an empty argument, or a position argument on the requested side; any other argument,
   * or a non-main goal, yields Notestres. An empty argument is tested against the first formula of
   * that side.
   */
  def gen_test_arg_testres(location: Fmaloc, trPredicate: TrPredicate): RuleTestArgFun = {
    (seq, goalInfo, devInfo, ruleArgument) =>
      if (goalInfo.goaltype != Maingoaltype) Notestres
      else if (!ruleArgument.emptyargp &&
        (!ruleArgument.fmaposargp ||
          ruleArgument.thefmapos.theloc != location)) Notestres
      else orl(
        {
          val phi = seq.select_fpos(getFmaPos(location, ruleArgument))
          trPredicate(phi, seq, goalInfo, devInfo)
        },
        Notestres
      )
  }

  def gen_test_arg_left_testres(trPredicate: TrPredicate): RuleTestArgFun = {
    gen_test_arg_testres(Leftloc, trPredicate)
  }

  def gen_test_arg_right_testres(trPredicate: TrPredicate): RuleTestArgFun = {
    gen_test_arg_testres(Rightloc, trPredicate)
  }


  /**
   * Builds one sequent per (equations, formula) pair. The new formula takes the front of the side
   * the original came from. The equations are always appended to the end of the antecedent.
   * Example: a succedent position with rest_ant [a], rest_suc [b] and pair ([e], p) gives
   * antecedent [a, e] and succedent [p, b].
   */
  def make_new_goals(eqs_phis: List[(List[Expr], Expr)], fpos: Fmapos, rest_ant: List[Expr], rest_suc: List[Expr]): List[Tree] = eqs_phis.map({case (new_eqs, new_phi) =>
    val new_ant = (if (fpos.theloc.leftlocp) new_phi :: rest_ant else rest_ant) ::: new_eqs;
    val new_suc = if (fpos.theloc.rightlocp) new_phi :: rest_suc else rest_suc;
    mkseq(new_ant, new_suc)})

  /**
   * Each side's rest comes as a (before, after) pair, so the new formulas are spliced back in at
   * the original position. Example: rest_ant ([a1], [a2]) with new antecedent formulas [x] gives
   * [a1, x, a2].
   */
  def make_new_any_goals(new_fmas: List[(List[Expr], List[Expr])], rest_ant: (List[Expr], List[Expr]), rest_suc: (List[Expr], List[Expr])): List[Tree] = new_fmas.map({case (new_ants, new_sucs) =>
    val new_ant = rest_ant._1 ::: new_ants ::: rest_ant._2;
    val new_suc = rest_suc._1 ::: new_sucs ::: rest_suc._2;
    mkseq(new_ant, new_suc) })

  /**
   * Checks the formula named by the rule argument against the unit info. Any failure while
   * fetching it, such as a missing or invalid position, is absorbed by orl into Notestres.
   */
  def generic_test_arg(is_good_fma: (Expr, Unitinfo) => Boolean)(seq: Seq,goalinfo: Goalinfo,devinfo: Devinfo,args: Rulearg): Testresult =
                               orl({val unit_info = devinfo.devinfounitinfo;
                                    val phi = seq.get_rulearg_fma(args);
                                    val res = is_good_fma(phi, unit_info);
                                    if (res) Oktestres else Notestres},
                                   Notestres)

  /**
   * Like generic_test_arg, but also tells the check whether the formula is in the antecedent
   * (true) or the succedent (false). That side is taken from thefmapos, so it depends on a
   * position argument.
   */
  def genericx_test_arg(is_good_fma: (Boolean, Expr, Unitinfo) => Boolean)(seq: Seq,goalinfo: Goalinfo,devinfo: Devinfo,args: Rulearg): Testresult =
                               orl({val unit_info = devinfo.devinfounitinfo;
                                    val phi = seq.get_rulearg_fma(args);
                                    val fpos = args.thefmapos;
                                    val res = is_good_fma(fpos.theloc.leftlocp, phi, unit_info);
                                    if (res) Oktestres else Notestres},
                                   Notestres)

  /**
   * Main goals only. The first antmainfmano antecedent formulas, followed by the first
   * sucmainfmano succedent formulas, are checked, with no side information.
   */
  def generic_test(is_good_fma: (Expr, Unitinfo) => Boolean)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = {
    val unit_info = devinfo.devinfounitinfo;
    val res = if (goalinfo.goaltype eq Maingoaltype)
                seq.suc.take(goalinfo.sucmainfmano).:::(seq.ant.take(goalinfo.antmainfmano)).exists(is_good_fma(_, unit_info))
              else false;

    if (res) Oktestres else Notestres}

  /**
   * Main goals only. The first flag is true for the first antmainfmano antecedent formulas and
   * false for the first sucmainfmano succedent formulas, and the antecedent is tried first.
   */
  def genericx_test(is_good_fma: (Boolean, Expr) => Boolean)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = {
    val res = if (goalinfo.goaltype != Maingoaltype) false
              else if (seq.ant.take(goalinfo.antmainfmano).exists(is_good_fma(true, _))) true
              else if (seq.suc.take(goalinfo.sucmainfmano).exists(is_good_fma(false, _))) true
              else false;

  if (res) Oktestres else Notestres}

  /**
   * Splits the sequent at the argument's position into the chosen formula and the remaining two
   * sides. The rule function sees the formula, its position, all remaining formulas as one list
   * (antecedent first) and the unit info. make_new_goals then turns each returned pair into one
   * premise. The argument must carry a position.
   */
  def genericx_rule_arg_fun_pos(rule_name: String, rule_fun: (Expr, Fmapos, List[Expr], Unitinfo) => List[(List[Expr], Expr)], seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, args: Rulearg): Ruleresult = {
      val fpos = args.thefmapos;

      val (phi1, rest_ant1, rest_suc1) = fpos.get_fma_and_rest(seq);

      val fmas = rest_ant1 ::: rest_suc1;

      val eqs_phis = rule_fun(phi1, fpos, fmas, devinfo.devinfounitinfo);

      val new_seqs = make_new_goals(eqs_phis, fpos, rest_ant1, rest_suc1);

      val res_tree = mkvtree(seq, new_seqs, Text(rule_name));

      Ruleresult(rule_name, res_tree, Refineredtype, args, Fmaposrestarg(fpos), testres)
    }

  /**
   * Same as genericx_rule_arg_fun_pos, but the rule function receives no unit info.
   */
  def generic_rule_arg_fun_pos(rule_name: String, rule_fun: (Expr, Fmapos, List[Expr]) => List[(List[Expr], Expr)], seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, args: Rulearg): Ruleresult = {
    val fpos = args.thefmapos;

    val (phi1, rest_ant1, rest_suc1) = fpos.get_fma_and_rest(seq);

    val fmas = rest_ant1 ::: rest_suc1;

    val eqs_phis = rule_fun(phi1, fpos, fmas);

    val new_seqs = make_new_goals(eqs_phis, fpos, rest_ant1, rest_suc1);

    val res_tree = mkvtree(seq, new_seqs, Text(rule_name));

    Ruleresult(rule_name, res_tree, Refineredtype, args, Fmaposrestarg(fpos), testres)
  }

  /**
   * Adapts a rule function that ignores the position by dropping that parameter before delegating.
   */
  def generic_rule_arg_fun(rule_name: String, rule_fun: (Expr, List[Expr]) => List[(List[Expr], Expr)], seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, args: Rulearg): Ruleresult = {
      generic_rule_arg_fun_pos(rule_name, (x, y, z) => rule_fun(x, z), seq, goalinfo, testres, devinfo, args)
    }

  /**
   * Adapts a position-free rule function that needs unit info, dropping the position before
   * delegating.
   */
  def genericx_rule_arg_fun(rule_name: String, rule_fun: (Expr, List[Expr], Unitinfo) => List[(List[Expr], Expr)], seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, args: Rulearg): Ruleresult = {
    genericx_rule_arg_fun_pos(rule_name, (x, y, z, unit_info) => rule_fun(x, z, unit_info), seq, goalinfo, testres, devinfo, args)
  }

  /**
   * The curried forms below fix the name and rule function first, leaving the standard
   * argument-rule parameters for later.
   */
  def generic_rule_arg(rule_name: String, rule_fun: (Expr, List[Expr]) => List[(List[Expr], Expr)])(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, args: Rulearg): Ruleresult =
    generic_rule_arg_fun(rule_name, rule_fun, seq, goalinfo, testres, devinfo, args)

  def genericx_rule_arg(rule_name: String, rule_fun: (Expr, List[Expr], Unitinfo) => List[(List[Expr], Expr)])(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, args: Rulearg): Ruleresult =
    genericx_rule_arg_fun(rule_name, rule_fun, seq, goalinfo, testres, devinfo, args)

  def generic_rule_arg_pos(rule_name: String, rule_fun: (Expr, Fmapos, List[Expr]) => List[(List[Expr], Expr)])(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, args: Rulearg): Ruleresult =
    generic_rule_arg_fun_pos(rule_name, rule_fun, seq, goalinfo, testres, devinfo, args)

  def genericx_rule_arg_pos(rule_name: String, rule_fun: (Expr, Fmapos, List[Expr], Unitinfo) => List[(List[Expr], Expr)])(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, args: Rulearg): Ruleresult =
    genericx_rule_arg_fun_pos(rule_name, rule_fun, seq, goalinfo, testres, devinfo, args)

  /**
   * Lists every formula passing the check, with its position. With exactly one candidate it is
   * taken directly; otherwise the user picks from a button list, whose first component is a
   * 1-based choice. That is why the position is read at index res - 1.
   */
  def generic_rule_pos(rule_name: String, is_good_fma: (Expr, Unitinfo) => Boolean, rule_fun: (Expr, Fmapos, List[Expr]) => List[(List[Expr], Expr)])(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
      val unit_info=devinfo.devinfounitinfo
      val posses = seq.enumerate_fmas(is_good_fma(_,unit_info))
      val nas = format_fmas(fsts(posses))
      val res =
        if (1==nas.length) 1
        else print_buttonlist(rule_name, rule_name + " for which formula?", nas)._1
      val arg = Fmaposarg(posses(res-1)._2)
      generic_rule_arg_fun_pos(rule_name, rule_fun, seq, goalinfo, testres, devinfo, arg)
  }

  /**
   * Same selection as generic_rule_pos, but the rule function also receives the unit info.
   */
  def genericx_rule_pos(rule_name: String, is_good_fma: (Expr, Unitinfo) => Boolean, rule_fun: (Expr, Fmapos, List[Expr], Unitinfo) => List[(List[Expr], Expr)])(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
      val unit_info=devinfo.devinfounitinfo
      val posses = seq.enumerate_fmas(is_good_fma(_,unit_info))
      val nas = format_fmas(fsts(posses))
      val res =
        if (1==nas.length) 1
        else print_buttonlist(rule_name, rule_name + " for which formula?", nas)._1
      val arg = Fmaposarg(posses(res-1)._2)
      genericx_rule_arg_fun_pos(rule_name, rule_fun, seq, goalinfo, testres, devinfo, arg)
  }

  /**
   * Drops the position parameter so that a position-free rule function with unit info can use the
   * interactive selection above.
   */
  def genericx_rule(rule_name: String, is_good_fma: (Expr, Unitinfo) => Boolean, rule_fun: (Expr, List[Expr], Unitinfo) => List[(List[Expr], Expr)]): (Seq, Goalinfo, Testresult, Devinfo) => Ruleresult =
    genericx_rule_pos(rule_name, is_good_fma, (x, y, z, unit_info) => rule_fun(x, z, unit_info))


  /**
   * Scans the whole antecedent regardless of goal type or main-formula count.
   */
  def gany_left_test(is_good_fma: Expr => Boolean): (Seq, Goalinfo, Devinfo) => Testresult =
    (seq, goalinfo, devinfo) =>
      if(seq.ant.exists(is_good_fma)) Oktestres else Notestres

  /**
   * Requires a position argument on the left before the formula check; the unit info is ignored by
   * the wrapped check.
   */
  def gany_left_test_arg(is_good_fma: Expr => Boolean): (Seq, Goalinfo, Devinfo, Rulearg) => Testresult =
      (seq, goalinfo, devinfo, arg) =>
        if (arg.fmaposargp && arg.thefmapos.theloc.leftlocp)
          generic_test_arg((a,b) => is_good_fma(a))(seq, goalinfo, devinfo, arg)
        else
          Notestres

  /**
   * Scans the whole succedent regardless of goal type or main-formula count.
   */
  def gany_right_test(is_good_fma: Expr => Boolean): (Seq, Goalinfo, Devinfo) => Testresult =
    (seq, goalinfo, devinfo) =>
      if(seq.suc.exists(is_good_fma)) Oktestres else Notestres

  /**
   * Requires a position argument on the right before the formula check.
   */
  def gany_right_test_arg(is_good_fma: Expr => Boolean): (Seq, Goalinfo, Devinfo, Rulearg) => Testresult =
      (seq, goalinfo, devinfo, arg) =>
        if (arg.fmaposargp && arg.thefmapos.theloc.rightlocp)
          generic_test_arg((a,b) => is_good_fma(a))(seq, goalinfo, devinfo, arg)
        else
          Notestres

  /**
   * get_any_fma_and_rest keeps each side's rest as a (before, after) pair, so new formulas land
   * where the old one was. Each returned pair of antecedent and succedent lists becomes one
   * premise, which lets one rule add formulas to both sides.
   */
  def gany_rule_arg_fun(rule_name: String, rule_fun: Expr => List[(List[Expr], List[Expr])], seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, args: Rulearg): Ruleresult = {
      val fpos = args.thefmapos;
      val (phi1, rest_ants1, rest_sucs1) = fpos.get_any_fma_and_rest(seq);
      val new_fmas = rule_fun(phi1);
      val new_seqs = make_new_any_goals(new_fmas, rest_ants1, rest_sucs1);
      val res_tree = mkvtree(seq, new_seqs, Text(rule_name));

      Ruleresult(rule_name, res_tree, Refineredtype, args, Fmaposrestarg(fpos), testres)
    }

  /**
   * Partial application turns gany_rule_arg_fun into a standard five-parameter argument rule.
   */
  def gany_rule_arg(rule_name: String, rule_fun: Expr => List[(List[Expr], List[Expr])]): (Seq, Goalinfo, Testresult, Devinfo, Rulearg) => Ruleresult =
    gany_rule_arg_fun(rule_name, rule_fun, _, _, _, _, _)

  /**
   * Only antecedent candidates are listed. A single candidate is used directly, otherwise the
   * user's 1-based choice selects the position.
   */
  def gany_left_rule(rule_name: String, is_good_fma: Expr => Boolean, rule_fun: Expr => List[(List[Expr], List[Expr])]): (Seq,Goalinfo, Testresult, Devinfo) => Ruleresult =
      (seq, goalinfo, testres, devinfo) => {
        val posses = seq.enumerate_left_fmas(is_good_fma)
        val nas = format_fmas(fsts(posses))
        val res =
          if (1 == nas.length) 1
          else print_buttonlist(rule_name, rule_name + " for which formula?", nas)._1
        val arg = Fmaposarg(posses(res - 1)._2)
        gany_rule_arg_fun(rule_name, rule_fun, seq, goalinfo, testres, devinfo, arg) }

  /**
   * Mirror of gany_left_rule over succedent candidates.
   */
  def gany_right_rule(rule_name: String, is_good_fma: Expr => Boolean, rule_fun: Expr => List[(List[Expr], List[Expr])]): (Seq, Goalinfo, Testresult, Devinfo) => Ruleresult =
    (seq, goalinfo, testres, devinfo) => {
      val posses = seq.enumerate_right_fmas(is_good_fma)
      val nas = format_fmas(fsts(posses))
      val res =
        if (1 == nas.length) 1
        else print_buttonlist(rule_name, rule_name + " for which formula?", nas)._1
      val arg = Fmaposarg(posses(res - 1)._2)
      gany_rule_arg_fun(rule_name, rule_fun, seq, goalinfo, testres, devinfo, arg) }

}
