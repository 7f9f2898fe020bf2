package kiv.gui

import kiv.communication.ErrorDialog
import zentelio.util.Basicfuns.fail

/** Messages to the user. */
object BasicIO {
  /** shows the error, waits until it is read, then fails */
  def print_error_fail(msg: String): Nothing = {
    DialogFct.ask(ErrorDialog, "Error", msg)
    fail
  }
}
