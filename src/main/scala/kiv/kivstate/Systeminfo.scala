package kiv.kivstate

import kiv.expr.Xov
import kiv.fileio.Directory
import kiv.gui.DialogFct
import kiv.heuristic.{Heuinfo, Heuristic}
import kiv.latex.LatexReuseSysteminfo
import kiv.lemmabase.{Lemmabase, Speclemmabase}
import kiv.proof.{Goalinfo, Seq, Tree}
import kiv.project.Unitname
import kiv.rule.{Rulearg, UpdateSysteminfo}
import kiv.simplifier.Datasimpstuff
import kiv.spec.Spec
import zentelio.util.Basicfuns.fail

/** The settings of proofs in a unit.
  * @param usebasicrulesp  a new goal is not normalized by the DL simplifier
  * @param loghistoryfortheoremsp  the changes of a theorem's statement are logged
  * @param specptp  a goal that the predicate test closes gets a lemma tree of the rules used */
case class Options(usebasicrulesp: Boolean = false, loghistoryfortheoremsp: Boolean = true,
                   specptp: Boolean = false)

/** The data of a unit that proofs use: its spec, the lemma bases of the specs below it, the
  * simplifier rules and the folder of its proofs. */
case class Sysdatas(dataspec: Spec, speclemmabases: List[Speclemmabase], datasimp: Datasimpstuff,
                    proofdirectory: Directory)

/** Whether a goal of the current proof is selected; cntexp: the proof searches a counter example. */
sealed abstract class Sysstate {
  def cntexp: Boolean
}
case class Goalstate(cntexp: Boolean) extends Sysstate
case class Nogoalstate(cntexp: Boolean) extends Sysstate

/** The proof state of a unit: its options and data, the current proof (proofname, "" for none)
  * with its selected goal and heuristics, and the heuristics' information by name. */
case class Systeminfo(sysunitname: Unitname, sysoptions: Options, sysdatas: Sysdatas,
                      sysstate: Sysstate = Nogoalstate(false), proofname: String = "",
                      currentgoal: Int = 0, selectedgoal: Int = 0, outcurrentgoal: Int = 0,
                      proofunchangedp: Boolean = true, proofsteps: Int = 0,
                      currentheuristics: List[(String, Heuristic)] = Nil,
                      heuristicinfos: List[(String, Heuinfo)] = Nil,
                      lemmahierarchy: List[(String, List[String])] = Nil)
    extends LatexReuseSysteminfo with UpdateSysteminfo {

  def current_proofp: Boolean = proofname != ""

  def setSysstate(state: Sysstate): Systeminfo = copy(sysstate = state)
  def setCurrentgoal(n: Int): Systeminfo = copy(currentgoal = n)
  def setSelectedgoal(n: Int): Systeminfo = copy(selectedgoal = n)
  def setOutcurrentgoal(n: Int): Systeminfo = copy(outcurrentgoal = n)
  def setProofunchangedp(b: Boolean): Systeminfo = copy(proofunchangedp = b)
  def setCurrentheuristics(heus: List[(String, Heuristic)]): Systeminfo = copy(currentheuristics = heus)

  /** the information a heuristic stored under the name; fails if there is none */
  def get_heuristic_info(name: String): Heuinfo =
    heuristicinfos.find(_._1 == name).getOrElse(fail)._2

  def set_heuristic_info(name: String, info: Heuinfo): Systeminfo =
    copy(heuristicinfos = (name, info) :: heuristicinfos.filter(_._1 != name))

  def remove_heuristic_info(name: String): Systeminfo =
    copy(heuristicinfos = heuristicinfos.filter(_._1 != name))

  /** counts the proof steps done and selects a goal of the new goals: the current one if it is
    * still there, else the first; none when no goal is left */
  def adjust_sysinfo(steps: Int, goalinfos: List[Goalinfo]): Systeminfo = {
    val counted = copy(proofsteps = proofsteps + steps, proofunchangedp = proofunchangedp && steps == 0)
    if (goalinfos.isEmpty)
      counted.copy(sysstate = Nogoalstate(sysstate.cntexp), currentgoal = 0, selectedgoal = 0, outcurrentgoal = 0)
    else counted.switch_to_goal(if (currentgoal >= 1 && currentgoal <= goalinfos.length) currentgoal else 1, goalinfos)
  }

  /** notes for each lemma of the base the lemmas its proof uses */
  def compute_lemma_hierarchy_sysinfo(base: Lemmabase): Systeminfo =
    copy(lemmahierarchy = base.thelemmas.map(l => (l.lemmaname, l.usedlemmas)))

  /** the proof state as the status line shows it */
  def status_line: String =
    if (!current_proofp) sysunitname.pp_unitname
    else sysunitname.pp_unitname + ", proof of " + proofname +
      (if (currentgoal == 0) ": no goal selected" else ": goal " + currentgoal) +
      (if (proofunchangedp) "" else " (changed)")

  /** shows the proof state in the status line again */
  def restore_line(): Unit = DialogFct.write_status(status_line)

  /** a goal that the predicate test closes gets a lemma tree of the simplifier rules used */
  def is_specpt(): Boolean = sysoptions.specptp

  /** the heuristic information that refers to goals by their tree paths, after a rule step at
    * path made the premises prems of the goal: the VD-induction information is kept for the
    * whole proof (the caller records new induction variables), so it stays as it is */
  def update_vdind_heuinfo_prems(rule_name: String, rule_arg: Rulearg, path: List[Int], prems: List[Tree],
                                 goalinfos: List[Goalinfo], goalinfo: Goalinfo, conclseq: Seq): Systeminfo = this
}
