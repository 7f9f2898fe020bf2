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
  def SpecMenuBar: JKivMenuBar =
    menubar(menu("Specification", "Reload Specification" -> DevinfoCommands.reload_spec,
      "Close Unit" -> DevinfoCommands.close_unit, "Exit" -> new ExitKIVCommand))
  def ModuleMenuBar: JKivMenuBar =
    menubar(menu("Module", "Close Unit" -> DevinfoCommands.close_unit, "Exit" -> new ExitKIVCommand))
  def SpecStratMenuBar: JKivMenuBar = menubar()
  def ModuleStratMenuBar: JKivMenuBar = menubar()
}
