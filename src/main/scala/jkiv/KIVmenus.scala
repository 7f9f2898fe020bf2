package jkiv

import javax.swing.{JMenu, JMenuItem}

import jkiv.gui.menu.JKivMenuBar
import kiv.communication._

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

  def ProjectMenuBar: JKivMenuBar = menubar(menu("Project", "Exit" -> new ExitKIVCommand))
  def SpecMenuBar: JKivMenuBar = menubar()
  def ModuleMenuBar: JKivMenuBar = menubar()
  def SpecStratMenuBar: JKivMenuBar = menubar()
  def ModuleStratMenuBar: JKivMenuBar = menubar()
}
