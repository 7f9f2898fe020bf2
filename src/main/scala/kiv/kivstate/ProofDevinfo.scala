package kiv.kivstate

import kiv.communication.{EndProofEvent, ProofStateEvent, SelectDialog, TheEventQueue}
import kiv.gui.{BasicIO, DialogFct}
import kiv.heuristic.HeuristicSwitch
import kiv.lemmabase.LemmainfoList.toLemmainfoList
import kiv.printer.Prettyprint
import kiv.proof.{GoalinfoFct, Seq, Treeinfo}
import kiv.rule.{KivRules, Notestres}
import zentelio.util.Basicfuns.{fail, orl}

/** The proof of a lemma in the current unit: begun on a lemma of its base, rules applied to its
  * current goal, ended (the proof stays in the base until it is saved). */
trait ProofDevinfo { this: Devinfo =>

  /** begins the proof of the lemma name (asks for one of the lemmas to prove if none is given): the
    * lemma base is reloaded under its lock (a changed statement is warned of); a stored proof of the
    * statement is loaded and pruned where it rests on lemmas that are no longer valid, else the
    * statement is analysed; the strategy tab shows the goal */
  def devinput_begin_proof(optname: Option[String]): Devinfo = {
    val names = devinfobase.thelemmas.filter(!_.is_axiom).map(_.lemmaname)
    val name = optname.getOrElse(
      DialogFct.ask(SelectDialog, "Begin Proof", "Which lemma?", names).getOrElse(fail))
    val devinfo0 = if (devinfosysinfo.current_proofp) devinput_end_proof else this
    val ui = devinfo0.get_unitinfo
    val csig = ui.unitinfocursig
    val (linfo, base1) = ui.unitinfobase.get_lemma_to_prove(name, ui.unitinfosysinfo, csig)
    if (linfo.is_axiom) BasicIO.print_error_fail(name + " is an axiom.")
    val sysinfo0 = ui.unitinfosysinfo.copy(proofname = name, currentgoal = 0, proofsteps = 0, proofunchangedp = true)
    val (sysinfo1, tree, ginfos, base2) =
      if (linfo.proofexistsp) {
        val (_, oldtree, pinfo, base2) = base1.load_lemma_proof(name, csig)
        if (oldtree.concl != linfo.thelemma) {
          // a statement changed by a reload of the spec (the one changed on disc is warned of above)
          if (linfo.validity.exists(_.seqchangedp)) BasicIO.show_info("WARNING: The theorem has changed. Its proof is begun anew.")
          val (s, t, gis) = linfo.thelemma.analyse_proof(base2, sysinfo0)
          (s, t, gis, base2)
        } else {
          val (t, gis, s, msg) = oldtree.prune_invalid_parts_of_tree(name, pinfo.proofgoalinfos, sysinfo0, base2)
          if (msg.nonEmpty) BasicIO.print_info("Pruned proof", msg)
          (s.adjust_sysinfo(0, gis), t, gis, base2)
        }
      } else {
        val (s, t, gis) = linfo.thelemma.analyse_proof(base1, sysinfo0)
        (s, t, gis, base1)
      }
    val devinfo1 = devinfo0.put_unitinfo(ui.copy(unitinfosysinfo = sysinfo1, unitinfobase = base2,
                                                 unitinfotreeinfo = Treeinfo(tree, ginfos)))
    devinfo1.send_proof_state
    devinfo1
  }

  /** the current goal and its goal info; fails with a message when there is none */
  def current_goal: (Seq, kiv.proof.Goalinfo) = {
    val sysinfo = devinfosysinfo
    if (!sysinfo.current_proofp || sysinfo.currentgoal == 0) BasicIO.print_error_fail("There is no current goal.")
    val treeinfo = get_unitinfo.unitinfotreeinfo
    (treeinfo.treeinfotree.prem(sysinfo.currentgoal), treeinfo.treeinfoinfos(sysinfo.currentgoal - 1))
  }

  /** the names of the rules that apply to the current goal */
  def applicable_rules: List[String] = {
    val (seq, gi) = current_goal
    KivRules.rules.filter(r => r.goalTypes.contains(gi.goaltype) &&
      orl(r.check(seq, gi, this) != Notestres, false)).map(_.name)
  }

  /** applies the rule rulename to the current goal as the user chose it; the new goals are shown */
  def devinput_apply_rule(rulename: String): Devinfo = {
    val (seq, gi) = current_goal
    val devinfo1 = orl(HeuristicSwitch.heu_switch_apply_and_update(rulename, None, None, GoalinfoFct.interactive_heu,
                                                                   None, true, true, seq, gi, this),
                       BasicIO.print_error_fail("The rule " + rulename + " is not applicable."))
    devinfo1.send_proof_state
    devinfo1
  }

  /** makes the open goal no the current goal; it is shown with its rules */
  def devinput_switch_goal(no: Int): Devinfo = {
    val devinfo1 = set_devinfosysinfo(devinfosysinfo.switch_to_goal(no, get_unitinfo.unitinfotreeinfo.treeinfoinfos))
    devinfo1.send_proof_state
    devinfo1
  }

  /** ends the current proof: a changed proof is stored in the lemma base (saved with it) */
  def devinput_end_proof: Devinfo = {
    val ui = get_unitinfo
    val sysinfo = ui.unitinfosysinfo
    if (!sysinfo.current_proofp) BasicIO.print_error_fail("No proof is begun.")
    val (sysinfo1, base1) =
      if (sysinfo.proofunchangedp) (sysinfo, ui.unitinfobase)
      else ui.unitinfobase.update_lemma(sysinfo.proofname, ui.unitinfoctree, ui.unitinfotreeinfo.treeinfoinfos, sysinfo)
    val devinfo1 = put_unitinfo(ui.copy(unitinfobase = base1, unitinfotreeinfo = Treeinfo(Seq(Nil, Nil), Nil),
      unitinfosysinfo = sysinfo1.copy(proofname = "", currentgoal = 0, sysstate = Nogoalstate(false), proofunchangedp = true)))
    TheEventQueue.send(EndProofEvent())
    devinfo1.dlg_send_current_theorembase
    devinfo1.devinfosysinfo.restore_line()
    devinfo1
  }

  /** shows the proof in the strategy tab: its current goal, the rules that apply to it and the open goals */
  def send_proof_state: Unit = {
    val sysinfo = devinfosysinfo
    val tree = get_unitinfo.unitinfoctree
    val goals = tree.prems.zipWithIndex.map { case (s, i) => (i + 1) + ": " + Prettyprint.pp(s) }
    val (goal, rules) = if (sysinfo.currentgoal == 0) ("", Nil)
                        else (Prettyprint.pp(current_goal._1), applicable_rules)
    TheEventQueue.send(ProofStateEvent(sysinfo.proofname, goal, rules, goals))
    sysinfo.restore_line()
  }
}
