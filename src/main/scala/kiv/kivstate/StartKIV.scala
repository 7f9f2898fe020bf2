package kiv.kivstate

import kiv.communication._
import kiv.fileio.file
import kiv.gui.DialogFct
import zentelio.util.{Exiterror, Failure, KIVError, Stoperror}

/** The command loop on the main thread. */
object StartKIV {
  /** the file below "?" that lists the projects */
  val projectsfile_name = "?/projectlist"

  def initial_state(): KIVToplevelInterface = {
    val projectsfile = file.resolveKIVPath(projectsfile_name)
    TopDevinfo(projectsfile, Cosi.read_projects(projectsfile))
  }

  /** shows the window of a state */
  def open_window(state: KIVToplevelInterface): Unit = state match {
    case _: TopDevinfo => TheEventQueue.send(OpenMainMenuEvent())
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
        val newstate = cmd.execute(state)
        if (newstate.getClass != state.getClass) open_window(newstate)
        state = newstate
      } catch {
        case Exiterror => return
        case Failure => ()
        case Stoperror | _: InterruptedException => DialogFct.write_status("Stopped.")
        case e: KIVError =>
          try DialogFct.ask(ErrorDialog, "Error", e.errorstringlist.mkString("\n")) catch { case Stoperror => () }
      }
      Thread.interrupted()
      DialogFct.set_systemstate(Idle)
    }
  }
}
