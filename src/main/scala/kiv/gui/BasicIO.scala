package kiv.gui

import kiv.communication.{DisplayDialog, ErrorDialog}
import zentelio.util.Basicfuns.fail

/** Messages to the user; each waits until it is read. */
object BasicIO {
  /** shows the error, waits until it is read, then fails */
  def print_error_fail(msg: String): Nothing = {
    DialogFct.ask(ErrorDialog, "Error", msg)
    fail
  }

  /** like print_error_fail; Nothing, so it serves as a value of any type */
  def print_error_anyfail(msg: String): Nothing = print_error_fail(msg)

  /** shows a message with a title; an empty text shows the title as the message */
  def print_info(title: String, text: String): Unit =
    if (text.isEmpty) DialogFct.ask(DisplayDialog, "Information", title)
    else DialogFct.ask(DisplayDialog, if (title.isEmpty) "Information" else title, text)

  def show_info(msg: String): Unit = print_info("", msg)

  /** shows the message, then fails */
  def show_info_anyfail(msg: String): Nothing = {
    show_info(msg)
    fail
  }

  /** asks a yes/no question; true for yes */
  def print_confirm(question: String): Boolean = DialogFct.confirm(question)
}
