/*
 * Project window titled with the project name that shows a devgraph view of the project. The view
 * is registered on the project graph when the window is built and unregistered in dispose, so it
 * stops getting graph updates. Closing sends ExitKIVCommand instead of closing.
 */
package jkiv

import java.awt.event.{WindowAdapter, WindowEvent}

import jkiv.devgraph.DevgraphMenu
import kiv.communication.{ExitKIVCommand, GraphListenable}
import kiv.project.Unitname
import javax.swing.WindowConstants

class ProjectMenu(private val projectName: String, private val projectDevgraph : GraphListenable[Unitname]) extends StatusFrame("KIV - " + projectName) {
  private val mainMenu = KIVmenus.ProjectMenuBar
  mainMenu.setBackground("MainMenu.MenuBar.BG")
  val devgraphMenu = new DevgraphMenu()
  projectDevgraph.register(devgraphMenu)
  setJMenuBar(mainMenu)
  getContentPane.add(devgraphMenu)
  setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE)
  addWindowListener(new WindowAdapter {
    override def windowClosing(e: WindowEvent): Unit = {
      KIVSystem.sendKIV(new ExitKIVCommand)
    }
  })
  pack()

  override def dispose() = {
    projectDevgraph.unregister(devgraphMenu)
    super.dispose()
  }
}
