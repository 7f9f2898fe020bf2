package kiv.gui

import java.util.concurrent.LinkedBlockingQueue

import kiv.communication._
import zentelio.util.Stoperror

/** Dialogs and status messages of the command thread: each posts an event to the GUI; the asking
  * ones wait for the answer in state Input. */
object DialogFct {
  /** shows a message and goes on at once */
  def display(title: String, text: String): Unit =
    TheEventQueue.send(ShowDialogEvent(DialogRequest(DisplayDialog, title, text, Nil, _ => ())))

  def write_status(msg: String): Unit = TheEventQueue.send(StatusMessageEvent(msg))

  def set_systemstate(state: SystemState): Unit = TheEventQueue.send(SystemStateEvent(state))

  /** shows the dialog and waits for its answer; the stop button closes it with Stoperror */
  def ask(kind: DialogKind, title: String, text: String, choices: List[String] = Nil): Option[String] = {
    val answers = new LinkedBlockingQueue[Option[String]]()
    val dialog = DialogRequest(kind, title, text, choices, answers.put)
    set_systemstate(Input)
    TheEventQueue.send(ShowDialogEvent(dialog))
    try answers.take()
    catch {
      case _: InterruptedException =>
        TheEventQueue.send(CloseDialogEvent(dialog))
        throw Stoperror
    }
    finally set_systemstate(Busy)
  }

  /** ends the running command with Stoperror once the stop button was pressed */
  def checkInterrupted(): Unit =
    if (Thread.interrupted()) throw Stoperror

  /** asks a yes/no question; true for yes */
  def confirm(question: String): Boolean = ask(ConfirmDialog, "Confirm", question).isDefined

  /** shows a warning and waits until it is read */
  def warn(msg: String): Unit = ask(DisplayDialog, "Warning", msg)
}
