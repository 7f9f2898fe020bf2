package kiv.heuristic

import java.awt.{Component, Container}
import java.io.File
import java.nio.file.Files
import javax.swing.{JMenu, JMenuBar}

import jkiv.communication.GUICommunication
import jkiv.gui.unitwindow.UnitWindow
import jkiv.{GlobalProperties, KIVSystem, WindowInterpreter}
import kiv.fileio.file
import kiv.kivstate.{ProjectTest, StartKIV, StartKIVTest}
import kiv.util.GlobalOptions
import org.junit.Assert._
import org.junit.Test

/** The heuristics menu of the strategy tab as a user runs it: a propositional theorem of list-append
  * (added to its spec) proved by choosing the PL set "PL Heuristics". */
class HeuristicsMenuTest {
  import StartKIVTest.{answer, onEDT, waitFor}
  import ProjectTest.{openUnit, title, units, window}

  private def win: UnitWindow = UnitWindow.currentUnitWindow
  private def components(c: Component): List[Component] = c :: (c match {
    case ct: Container => ct.getComponents.toList.flatMap(components)
    case _ => Nil
  })
  private def items(m: JMenu): List[javax.swing.JMenuItem] = (0 until m.getItemCount).map(m.getItem).filter(_ != null).toList
  private def goals: List[String] = { val m = win.proofpanel.goallist.getModel; (0 until m.getSize).map(m.getElementAt).toList }

  @Test def plHeuristicsFromTheStrategyMenuProveAPropositionalTheorem(): Unit = {
    val projects = Files.createTempDirectory("kivprojects").toFile
    val project = new File(projects, "codegen-statemodules/list-modules2")
    val startdir = file.current_directory
    ProjectTest.copy_project(project)
    val spec = new File(project, "specs/list-append/specification.utf8").toPath
    Files.write(spec, new String(Files.readAllBytes(spec), "UTF-8")
      .replace("end specification", "    prop : l = l1 and l1 = l2 -> l1 = l2;\nend specification").getBytes("UTF-8"))
    Files.write(new File(projects, "projectlist").toPath, "codegen-statemodules/list-modules2\n".getBytes)
    GlobalOptions.set_kiv_projects_directory(projects.getPath)
    onEDT(WindowInterpreter.close)
    GlobalProperties.initStatic(true)
    val loop = new Thread(() => StartKIV.startdcosi())
    new Thread(new KIVSystem(loop)).start()
    loop.start()
    try {
      waitFor(WindowInterpreter.get.isInstanceOf[jkiv.MainMenu])
      onEDT(window.getJMenuBar.getMenu(0).getItem(0).doClick())
      answer("codegen-statemodules/list-modules2")
      waitFor(title == "KIV - list-modules2" && units.length == 2)
      openUnit(1)
      waitFor(title == "KIV - spec list-append" && win.innerpanel.lemmalist.getModel.getSize > 0)
      onEDT(win.innerpanel.lemmalist.setSelectedValue("prop  (unproved)", false))
      onEDT(items(window.getJMenuBar.getMenu(1)).find(_.getText == "Begin Proof").get.doClick())
      // the strategy tab opens with the heuristics state
      waitFor(goals.length == 1 && GUICommunication.statusMessage.getValue == "Heuristics: No heuristics")
      val bar = components(win.strategypanel).collectFirst { case b: JMenuBar => b }.get
      val heumenu = (0 until bar.getMenuCount).map(bar.getMenu).find(_.getText == "Heuristics").get
      val pl = items(heumenu).collectFirst { case m: JMenu if m.getText == "PL" => m }.get
      onEDT(items(pl).find(_.getText == "PL Heuristics").get.doClick())
      try waitFor(goals.isEmpty && GUICommunication.statusMessage.getValue.startsWith("Heuristics done"))
      finally assertEquals((Nil, "Heuristics done after 1 step: 0 open goals."), (goals, GUICommunication.statusMessage.getValue))
    } finally {
      onEDT(WindowInterpreter.close)
      KIVSystem.sendKIV(new kiv.communication.ExitKIVCommand)
      loop.join(10000)
      file.current_directory = startdir
    }
  }
}
