package kiv.heuristic

import kiv.communication.InputDialog
import kiv.gui.{BasicIO, DialogFct}
import kiv.kivstate.Devinfo
import kiv.mvmatch.{MVMatch, Mv, PatExpr}
import kiv.proof._
import kiv.proof.TreeConstrs.mkvtree
import kiv.rule._
import kiv.simplifier.PLSimplifier
import zentelio.util.Basicfuns.{fail, orl}
import zentelio.util.Stoperror

/** the pattern entries the "use patterns" heuristic applies (stored under its name in the system info) */
case class Patternsheuinfo(patterns: List[PatternEntry]) extends Heuinfo

/** The heuristics by name: each a Heuristic whose function applies one step to the goal or fails. */
object Heuristics {

  /** the goal closed when it is propositionally valid (the propositional simplifier) */
  def h_simplifier(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo = {
    DialogFct.checkInterrupted()
    if (!PLSimplifier.pl_valid(seq.ant, seq.suc)) fail
    val hist = History(1, "simplifier", "simplifier", Emptyarg, 0, Nil)
    HeuristicSwitch.install_step(mkvtree(seq, Nil, Cosicomment("", hist, goalinfo, false, Nil)), Nil, devinfo)
  }

  /** the first of the rules that applies to a formula of the goal, to the first such formula */
  def h_rules(heuname: String, rulenames: List[String])(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo = {
    val rules = rulenames.map(KivRules.get_rule(_, KivRules.rules)).filter(_.goalTypes.contains(goalinfo.goaltype))
    val positions = (1 to seq.ant.length).map(i => Fmapos(Leftloc, i)) ++ (1 to seq.suc.length).map(i => Fmapos(Rightloc, i))
    val steps = for (rule <- rules.iterator; pos <- positions.iterator) yield {
      DialogFct.checkInterrupted()
      val arg = Fmaposarg(pos)
      val testres = orl(rule.checkArguments(seq, goalinfo, devinfo, arg), Notestres)
      if (testres == Notestres) None
      else orl(Some(HeuristicSwitch.heu_switch(rule.name, Some(arg), Some(testres), heuname, seq, goalinfo, devinfo)), None)
    }
    steps.flatten.nextOption().getOrElse(fail)
  }

  /** the match of the patterns against distinct formulas of fmas, extending mt (all matches, lazily) */
  def match_fmas(pats: List[PatExpr], fmas: List[kiv.expr.Expr], mt: MVMatch): Iterator[MVMatch] = pats match {
    case Nil => Iterator(mt)
    case pat :: rest => fmas.indices.iterator.flatMap(i =>
      orl(Some(pat.patmatch(fmas(i), mt)), None).iterator.flatMap(mt1 => match_fmas(rest, fmas.take(i) ::: fmas.drop(i + 1), mt1)))
  }

  /** the first pattern entry whose needed formulas are in the goal and whose forbidden ones are not:
    * its rule is applied with its argument (without one, to the first formula it applies to) */
  def h_usepatterns(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo = {
    val patterns = orl(devinfo.devinfosysinfo.get_heuristic_info("use patterns") match {
      case Patternsheuinfo(pats) => pats
      case _ => Nil
    }, Nil)
    val steps = for (pat <- patterns.iterator if pat.patternp) yield {
      DialogFct.checkInterrupted()
      val found = match_fmas(pat.neededantpatfmas, seq.ant, Mv.newMVMatch).flatMap(match_fmas(pat.neededsucpatfmas, seq.suc, _))
        .filter(mt => pat.forbiddenantpatfmas.forall(p => match_fmas(List(p), seq.ant, mt).isEmpty) &&
                      pat.forbiddensucpatfmas.forall(p => match_fmas(List(p), seq.suc, mt).isEmpty))
      if (found.isEmpty) None
      else pat.patrulearg match {
        case Emptyarg => orl(Some(h_rules("use patterns", List(pat.patrulename))(seq, goalinfo, devinfo)), None)
        case arg: Rulearg => orl(Some(HeuristicSwitch.heu_switch(pat.patrulename, Some(arg), None, "use patterns", seq, goalinfo, devinfo)), None)
        case _ => None
      }
    }
    steps.flatten.nextOption().getOrElse(fail)
  }

  /** the temporal-logic steps: of skip and abort, and of the leading statement of an rg box or
    * diamond (not a loop) and a composition */
  val tl_step_rules: List[String] = List("tl skip left", "tl skip right", "tl abort left", "tl abort right", "tl step")

  /** the heuristics there are, by name; a name of a set that is not among them does nothing */
  val all_heuristics: List[Heuristic] = List(
    Heuristic("proofscript", identity, ProofScript.h_proofscript),
    Heuristic("split constructors", SplitConstructors.init_h_splitconstructors, SplitConstructors.h_splitconstructors),
    Heuristic("use patterns", identity, h_usepatterns),
    Heuristic("simplifier", identity, h_simplifier),
    Heuristic("annotation", identity, h_rules("annotation", AnnotationRule.all_annotation_rules.map(_.name))),
    Heuristic("split", identity, h_rules("split", List("split left", "split right"))),
    Heuristic("conditional", identity, h_rules("conditional", List("when right"))),
    Heuristic("tl extract vars", identity, h_rules("tl extract vars", List("tl extract vars"))),
    Heuristic("tl step", identity, h_rules("tl step", tl_step_rules)),
    Heuristic("tl symbolic exec", identity, h_rules("tl symbolic exec", tl_step_rules)),
    Heuristic("tl step nosplit", identity, h_rules("tl step nosplit", List("tl skip left", "tl abort left", "tl step"))),
    Heuristic("tl step split", identity, h_rules("tl step split", tl_step_rules)),
    Heuristic("tl split", identity, h_rules("tl split", List("tl split"))),
    Heuristic("tl nosplit", identity, h_rules("tl nosplit", List("tl nosplit"))),
    Heuristic("tl prefix cut", identity, h_rules("tl prefix cut", List("tl prefix cut"))),
    Heuristic("tl unwind", identity, h_rules("tl unwind", List("tl unwind"))))

  def get_heuristic(name: String): Heuristic =
    all_heuristics.find(_.heuristicname == name).getOrElse(Heuristic(name, identity, (_, _, _) => fail))
}

/** Choosing the heuristics of the current unit's proof and running them on its goals. */
object HeuristicRun {

  def current_heuristic_names(devinfo: Devinfo): List[String] = devinfo.devinfosysinfo.currentheuristics.map(_._1)

  /** the heuristics named become the current ones; their init functions run */
  def select_heuristics(names: List[String], devinfo: Devinfo): Devinfo = {
    val heus = names.map(Heuristics.get_heuristic)
    val devinfo1 = devinfo.set_devinfosysinfo(devinfo.devinfosysinfo.setCurrentheuristics(heus.map(h => (h.heuristicname, h))))
    val devinfo2 = heus.foldLeft(devinfo1)((d, h) => h.heuristicinitfun(d))
    transmit_heuristics_state(devinfo2)
    devinfo2
  }

  /** asks the heuristics (separated by commas) and selects them */
  def select_own_heuristics(devinfo: Devinfo): Devinfo = {
    val text = DialogFct.ask(InputDialog, "Own selection", "Heuristics (separated by commas):").getOrElse(fail)
    select_heuristics(text.split(",").map(_.trim).filter(_.nonEmpty).toList, devinfo)
  }

  /** the current goal of the proof with its goal info, if a goal is selected */
  def current_goal(devinfo: Devinfo): Option[(Seq, Goalinfo)] = {
    val sysinfo = devinfo.devinfosysinfo
    val treeinfo = devinfo.get_unitinfo.unitinfotreeinfo
    if (!sysinfo.current_proofp || sysinfo.currentgoal < 1 || sysinfo.currentgoal > treeinfo.treeinfotree.premno) None
    else Some((treeinfo.treeinfotree.prem(sysinfo.currentgoal), treeinfo.treeinfoinfos(sysinfo.currentgoal - 1)))
  }

  /** one step on the current goal: the first heuristic (in their order) that changes the proof tree
    * gives Right of the new state; Left of the state (with what the heuristics changed besides the
    * tree, e.g. a finished proof script dropped) when none does */
  def heuristic_step(devinfo: Devinfo): Either[Devinfo, Devinfo] = current_goal(devinfo) match {
    case None => Left(devinfo)
    case Some((seq, goalinfo)) =>
      val tree = devinfo.get_unitinfo.unitinfoctree
      def attempt(d: Devinfo, heus: List[Heuristic]): Either[Devinfo, Devinfo] = heus match {
        case Nil => Left(d)
        case h :: rest =>
          DialogFct.checkInterrupted()
          val d1 = orl(h.heuristicfun(seq, goalinfo, d), d)
          if (d1.get_unitinfo.unitinfoctree ne tree) Right(d1) else attempt(d1, rest)
      }
      attempt(devinfo, devinfo.devinfosysinfo.currentheuristics.map(_._2))
  }

  /** the current heuristics applied to the current goal, step by step, until no goal is left or none
    * applies to the current goal, or the user stops them: the proof as far as they got, shown in
    * the strategy tab */
  def run_heuristics(devinfo: Devinfo): Devinfo = {
    if (current_goal(devinfo).isEmpty) BasicIO.print_error_fail("There is no goal to run the heuristics on.")
    var state = devinfo
    var steps = 0
    var stopped = false
    try {
      var next = heuristic_step(state)
      while (next.isRight) {
        state = next.toOption.get
        steps += 1
        next = heuristic_step(state)
      }
      state = next.left.toOption.get
    } catch { case Stoperror | _: InterruptedException => stopped = true }
    state.send_proof_state
    val open = state.get_unitinfo.unitinfoctree.premno
    DialogFct.write_status("Heuristics " + (if (stopped) "stopped" else "done") + " after " + steps + " step" +
      (if (steps == 1) "" else "s") + ": " + open + " open goal" + (if (open == 1) "" else "s") + ".")
    state
  }

  /** the heuristics state as the strategy tab shows it: the set's name and its heuristics */
  def heuristics_state(devinfo: Devinfo): String = {
    val names = current_heuristic_names(devinfo)
    "Heuristics: " + HeuristicSets.heuristic_set_name(names) + (if (names.isEmpty) "" else " (" + names.mkString(", ") + ")")
  }

  def transmit_heuristics_state(devinfo: Devinfo): Unit = DialogFct.write_status(heuristics_state(devinfo))
}
