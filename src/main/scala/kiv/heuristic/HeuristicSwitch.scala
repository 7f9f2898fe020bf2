package kiv.heuristic

import kiv.kivstate.Devinfo
import kiv.proof._
import kiv.proof.TreeConstrs.mkvtree
import kiv.rule._
import zentelio.util.Basicfuns.fail
import zentelio.util.ListFct

/**
 * Applying a rule to the current goal on behalf of a heuristic (or of the user): the rule is
 * tested, applied, its goal infos are computed, and the step is put into the current proof tree.
 */
object HeuristicSwitch {

  /** the extras a test result adds to the proof step */
  def extras_of_testres(testres: Testresult): List[Proofextra] = testres match {
    case Simplifierresult(simps) => if (simps.isEmpty) Nil else List(Concretesimprules(simps))
    case Proofextras(extras) => extras
    case Extrasimplifierresult(simps, extras) => (if (simps.isEmpty) Nil else List(Concretesimprules(simps))) ::: extras
    case _ => Nil
  }

  /**
   * Applies the rule named rulename to the goal seq (with goal info goalinfo), the current goal of
   * the proof: with the argument if one is given (else the rule asks), after its test unless a test
   * result is given. Fails when the rule is not applicable. heuname is recorded in the step as the
   * heuristic that chose it, optcomment as its comment; with printp the step is reported in the status line, with
   * interactivep the rule may ask the user even when it has an argument.
   */
  def heu_switch_apply_and_update(rulename: String, optarg: Option[Rulearg], opttestres: Option[Testresult],
                                  heuname: String, optcomment: Option[String], interactivep: Boolean, printp: Boolean,
                                  seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo = {
    val rule = KivRules.get_rule(rulename, KivRules.rules)
    val testres = opttestres.getOrElse(optarg match {
      case Some(arg) => rule.checkArguments(seq, goalinfo, devinfo, arg)
      case None => rule.check(seq, goalinfo, devinfo)
    })
    if (testres == Notestres) fail
    val res = optarg match {
      case Some(arg) if !interactivep || !arg.emptyargp => rule.noninteractiveApply(seq, goalinfo, testres, devinfo, arg)
      case _ => rule.interactiveApply(seq, goalinfo, testres, devinfo)
    }
    val stepinfos = rule.update(res.redtree, goalinfo, res.usedrestarg)
    val hist = History(1, heuname, res.rulename, res.usedrulearg, stepinfos.length, extras_of_testres(res.redtestresult))
    val comment = Cosicomment(optcomment.getOrElse(""), hist, goalinfo, false, List())
    val steptree = mkvtree(seq, res.redtree.prems, comment)
    if (printp) kiv.gui.DialogFct.write_status("Applied " + res.rulename + " (" + heuname + ")")
    // the premises the predicate test closes leave the open goals; a stop it caught is passed on
    val (testedtree, _, testedinfos, stopped) = steptree.pred_test(goalinfo, stepinfos, devinfo.devinfosysinfo, devinfo.devinfobase)
    if (stopped) Thread.currentThread.interrupt()
    install_step(testedtree, testedinfos, devinfo)
  }

  /** the current goal of the proof replaced by the step (a tree whose conclusion is the goal) */
  def install_step(steptree: Tree, stepinfos: List[Goalinfo], devinfo: Devinfo): Devinfo = {
    val unitinfo = devinfo.get_unitinfo
    val treeinfo = unitinfo.unitinfotreeinfo
    val sysinfo = devinfo.devinfosysinfo
    val goalno = sysinfo.currentgoal
    val oldpath = devinfo.devinfoctreepath
    val newtree = treeinfo.treeinfotree.combine(goalno, steptree)
    val newinfos = ListFct.subst_element_list(goalno, stepinfos, treeinfo.treeinfoinfos)
    val sysinfo1 = sysinfo.update_global_heuinfo(Treeinfo(steptree, stepinfos), oldpath).select_next_goal(newtree, newinfos)
      .copy(proofsteps = sysinfo.proofsteps + 1, proofunchangedp = false)
    devinfo.put_unitinfo(unitinfo.copy(unitinfotreeinfo = Treeinfo(newtree, newinfos), unitinfosysinfo = sysinfo1))
  }

  /** the rule applied by the heuristic heuname, which chose the argument (and perhaps the test result) */
  def heu_switch(rulename: String, optarg: Option[Rulearg], opttestres: Option[Testresult], heuname: String,
                 seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    heu_switch_apply_and_update(rulename, optarg, opttestres, heuname, None, false, false, seq, goalinfo, devinfo)
}
