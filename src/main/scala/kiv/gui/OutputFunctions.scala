package kiv.gui

import kiv.communication.ButtonDialog
import kiv.expr.Expr
import kiv.fileio.file
import kiv.printer.Prettyprint
import zentelio.util.Basicfuns.fail

/** Output to the user that needs a choice or concerns the whole project. */
object OutputFunctions {
  /** shows the text with one button per choice; the result is the number of the button pressed
    * (from 1) and its label; closing the dialog fails */
  def print_buttonlist(title: String, text: String, buttons: List[String]): (Int, String) =
    DialogFct.ask(ButtonDialog, title, text, buttons) match {
      case Some(choice) if buttons.contains(choice) => (buttons.indexOf(choice) + 1, choice)
      case _ => fail
    }

  /** the formulas as the labels of a button list: each printed on one line */
  def format_fmas(fmas: List[Expr]): List[String] =
    fmas.map(fma => Prettyprint.pp(fma).split("\\s+").filter(_.nonEmpty).mkString(" "))

  /** shows the current project folder in the status line */
  def write_projectdir: Unit = DialogFct.write_status("Project directory " + file.current_directory)
}
