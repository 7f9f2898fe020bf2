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
}
