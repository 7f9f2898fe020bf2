package jkiv

import javax.swing.{JMenu, JMenuItem}

import jkiv.gui.menu.JKivMenuBar
import kiv.communication._
import kiv.kivstate.DevinfoCommands

/** The menu bars of the program's windows; each item sends its command to the prover. */
object KIVmenus {
  private def menu(title: String, items: (String, Command)*): JMenu = {
    val m = new JMenu(title)
    items.foreach { case (text, cmd) => m.add(new JMenuItem(new KivAction(text, cmd))) }
    m
  }

  private def menubar(menus: JMenu*): JKivMenuBar = {
    val bar = new JKivMenuBar
    menus.foreach(bar.add)
    bar
  }

  def MainMenuBar: JKivMenuBar =
    menubar(menu("Project", "Select Project" -> new SelectProjectCommand,
      "Create Project" -> new CreateProjectCommand, "Exit" -> new ExitKIVCommand))

  def ProjectMenuBar: JKivMenuBar =
    menubar(menu("Project", "Save Project Graph" -> DevinfoCommands.save_projectgraph,
      "Change Project Name" -> DevinfoCommands.change_project_name,
      "Unlock Project Directory" -> DevinfoCommands.unlock_dir,
      "All Proved?" -> DevinfoCommands.all_proved,
      "Exit" -> new ExitKIVCommand),
      menu("Help", "Help" -> DevinfoCommands.help))
  /** the lemma selected in the unit window's summary (its line without the state) */
  private def selected_lemma(): Option[String] =
    Option(jkiv.gui.unitwindow.UnitWindow.currentUnitWindow.innerpanel.lemmalist.getSelectedValue).map(_.split("  \\(")(0))
  /** the SMT checks of the current goal (or the selected lemma) */
  private def smtmenu: JMenu = menu("SMT", "SMT Check" -> DevinfoCommands.smt_check(selected_lemma, false),
    "SMT Satisfiable?" -> DevinfoCommands.smt_check(selected_lemma, true))

  /** the proof of the lemma selected in the summary, and saving the lemmas with their proofs */
  private def proofmenu: JMenu = menu("Proof", "Begin Proof" -> DevinfoCommands.begin_proof(selected_lemma),
    "End Proof" -> DevinfoCommands.end_proof, "Save" -> DevinfoCommands.save_lemmas)

  /** the LaTeX documents of the current unit, written into its folder */
  private def latexmenu: JMenu = menu("LaTeX", kiv.latex.LatexCommands.menu_items*)

  def SpecMenuBar: JKivMenuBar =
    menubar(menu("Specification", "Reload Specification" -> DevinfoCommands.reload_spec,
      "Close Unit" -> DevinfoCommands.close_unit, "Exit" -> new ExitKIVCommand), proofmenu, smtmenu, latexmenu)
  def ModuleMenuBar: JKivMenuBar =
    menubar(menu("Module", "Close Unit" -> DevinfoCommands.close_unit, "Exit" -> new ExitKIVCommand), proofmenu, smtmenu, latexmenu)
  def SpecStratMenuBar: JKivMenuBar = menubar(smtmenu, HeuristicsMenu.menu)
  def ModuleStratMenuBar: JKivMenuBar = menubar(smtmenu, HeuristicsMenu.menu)
}
