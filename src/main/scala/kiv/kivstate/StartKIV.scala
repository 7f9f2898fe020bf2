package kiv.kivstate

import kiv.communication._
import kiv.fileio.file
import kiv.gui.DialogFct
import zentelio.util.{Exiterror, Failure, KIVError, Stoperror}

/** The command loop on the main thread. */
object StartKIV {
  /** the file below "?" that lists the projects */
  val projectsfile_name = "?/projectlist"

  /** the project of the current folder if it holds a development graph, else no project */
  def initial_state(): KIVToplevelInterface =
    if (Devinfo.current_projectp) Devinfo.open_current_project
    else {
      val projectsfile = file.resolveKIVPath(projectsfile_name)
      TopDevinfo(projectsfile, Cosi.read_projects(projectsfile))
    }

  /** what the window of a state shows: states with the same key share their window */
  def window_key(state: KIVToplevelInterface): Any = state match {
    case devinfo: Devinfo => (devinfo.devinfodvg.projectname, devinfo.devinfodvg.devunits, devinfo.devinfocurrentunitopt)
    case _ => "main"
  }

  /** shows the window of a state: the main window, a project's window or the window of the
    * project's current unit */
  def open_window(state: KIVToplevelInterface): Unit = state match {
    case devinfo: Devinfo if devinfo.devinfocurrentunitopt.nonEmpty => devinfo.send_unit_window
    case devinfo: Devinfo =>
      val dvg = devinfo.devinfodvg
      TheEventQueue.send(OpenProjectMenuEvent(dvg.projectname, dvg.unitnames, dvg.devedges))
    case _ => TheEventQueue.send(OpenMainMenuEvent())
  }

  /** takes each command and runs it against the current state, until a command ends KIV */
  def startdcosi(): Unit = {
    var state = initial_state()
    open_window(state)
    DialogFct.set_systemstate(Idle)
    while (true) {
      val cmd = TheCommandQueue.receive()
      DialogFct.set_systemstate(Busy)
      try {
        val newstate =
          try cmd.execute(state)
          catch { case switch: NewToplevelState => switch.state }
        if (window_key(newstate) != window_key(state)) open_window(newstate)
        state = newstate
      } catch {
        case Exiterror => return
        case Failure => ()
        case Stoperror | _: InterruptedException => DialogFct.write_status("Stopped.")
        case e: KIVError =>
          try DialogFct.ask(ErrorDialog, "Error", e.errorstringlist.mkString("\n")) catch { case Stoperror => () }
        case e: RuntimeException =>
          try DialogFct.ask(ErrorDialog, "Error", e.toString) catch { case Stoperror => () }
      }
      Thread.interrupted()
      DialogFct.set_systemstate(Idle)
    }
  }
}
