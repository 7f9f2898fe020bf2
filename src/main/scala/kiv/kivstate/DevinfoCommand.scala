package kiv.kivstate

import kiv.communication.{Command, KIVToplevelInterface}
import kiv.project.Unitname
import zentelio.util.Basicfuns.fail

/** Thrown to leave a command with a new state of the command loop (a project selected). */
class NewToplevelState(val state: KIVToplevelInterface) extends RuntimeException(null, null, false, false)

/** A command of the project window: it runs on the open project; elsewhere it does nothing. */
class DevinfoCommand(run: Devinfo => KIVToplevelInterface) extends Command {
  def execute(state: KIVToplevelInterface): KIVToplevelInterface = state match {
    case devinfo: Devinfo => run(devinfo)
    case _ => fail
  }
}

/** The commands of the project menu. */
object DevinfoCommands {
  def save_projectgraph = new DevinfoCommand(_.devinput_save_projectgraph)
  def change_project_name = new DevinfoCommand(_.devinput_project_change_name)
  def unlock_dir = new DevinfoCommand(_.devinput_main_unlock_dir)
  def all_proved = new DevinfoCommand(d => { d.devinput_all_proved_project; fail })
  def help = new DevinfoCommand(_.devproject_help)
  /** opens a unit of the development graph */
  def open_unit(un: Unitname) = new DevinfoCommand(_.devinput_open_unit(un))
  def close_unit = new DevinfoCommand(_.devinput_close_unit)
  def reload_spec = new DevinfoCommand(_.devinput_reload_spec)
  /** checks the current proof goal, else the lemma selected() names, with an SMT solver; sat: whether it is satisfiable */
  def smt_check(selected: () => Option[String], sat: Boolean) =
    new DevinfoCommand(kiv.smt.SMTCheck.devinput_smt_check(_, selected(), sat))
  /** begins the proof of the lemma selected() names (asks for one if none is selected) */
  def begin_proof(selected: () => Option[String]) = new DevinfoCommand(_.devinput_begin_proof(selected()))
  /** applies the rule of that name to the current goal */
  def apply_rule(name: String) = new DevinfoCommand(_.devinput_apply_rule(name))
  /** makes the open goal no (from 1) the current goal */
  def switch_goal(no: Int) = new DevinfoCommand(_.devinput_switch_goal(no))
  def end_proof = new DevinfoCommand(_.devinput_end_proof)
  /** saves the lemma base with the proofs */
  def save_lemmas = new DevinfoCommand(_.devinput_save_lemmas)
}
