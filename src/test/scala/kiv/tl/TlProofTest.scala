package kiv.tl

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

/** The temporal-logic tables in proofs of list-append (given flexible variables and three tl
  * theorems): the rule "tl extract vars" chosen from the rule list, the TL heuristics (whose symbolic
  * execution steps an rg box by the table's lemma), and a tl goal no table lemma matches. */
class TlProofTest {
  import StartKIVTest.{answer, onEDT, waitFor}
  import ProjectTest.{openUnit, title, units, window}

  private def win: UnitWindow = UnitWindow.currentUnitWindow
  private def components(c: Component): List[Component] = c :: (c match {
    case ct: Container => ct.getComponents.toList.flatMap(components)
    case _ => Nil
  })
  private def items(m: JMenu): List[javax.swing.JMenuItem] = (0 until m.getItemCount).map(m.getItem).filter(_ != null).toList
  private def goals: List[String] = { val m = win.proofpanel.goallist.getModel; (0 until m.getSize).map(m.getElementAt).toList }
  private def rules: List[String] = { val m = win.proofpanel.rulelist.getModel; (0 until m.getSize).map(m.getElementAt).toList }
  private def status: String = GUICommunication.statusMessage.getValue
  private def begin(lemma: String): Unit = {
    onEDT(win.innerpanel.lemmalist.setSelectedValue(lemma + "  (unproved)", false))
    onEDT(items(window.getJMenuBar.getMenu(1)).find(_.getText == "Begin Proof").get.doClick())
    waitFor(win.proofpanel.title.getText == "Proof of " + lemma && goals.length == 1)
    onEDT(()) // the proof state is shown completely
  }
  private def tlHeuristics(): Unit = {
    val bar = components(win.strategypanel).collectFirst { case b: JMenuBar => b }.get
    val heumenu = (0 until bar.getMenuCount).map(bar.getMenu).find(_.getText == "Heuristics").get
    val tl = items(heumenu).collectFirst { case m: JMenu if m.getText == "TL" => m }.get
    onEDT(items(tl).find(_.getText == "TL Heuristics").get.doClick())
    waitFor(status.startsWith("Heuristics done"))
  }

  @Test def tlTablesRewriteTheGoalByTheirLemmas(): Unit = {
    val projects = Files.createTempDirectory("kivprojects").toFile
    val project = new File(projects, "codegen-statemodules/list-modules2")
    val startdir = file.current_directory
    ProjectTest.copy_project(project)
    val spec = new File(project, "specs/list-append/specification.utf8").toPath
    Files.write(spec, new String(Files.readAllBytes(spec), "UTF-8")
      .replace("  axioms", "  variables L, L1 : list flexible;\n  axioms")
      .replace("end specification",
        "    tl-extract : [: L, L1 | L1 := L];\n" +
        "    rg-assign : [: L, L1 | L' = L, L1' = L1, L = nil, L1 := L] (L1 = L);\n" +
        "    tl-none : [: L | L := nil];\nend specification").getBytes("UTF-8"))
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

      // the unassigned L leaves the variable list and is kept unchanged
      begin("tl-extract")
      assertTrue(rules.toString, rules.contains("tl extract vars") && !rules.contains("tl step"))
      onEDT(win.proofpanel.rulelist.setSelectedValue("tl extract vars", false))
      onEDT(win.proofpanel.applybutton.doClick())
      waitFor(goals.head.contains("\\G"))
      assertTrue(goals.toString, goals.length == 1 && goals.head.matches("1: +\\|- \\[: L1 \\| L1 := L\\] and \\\\G L' = L"))

      // the TL heuristics execute the assignment of the rg box
      begin("rg-assign")
      assertTrue(rules.toString, rules.contains("tl step") && !rules.contains("tl extract vars"))
      tlHeuristics()
      // L1 := L is the last statement: the step ends in the last state, where L1 = L must hold
      assertEquals((status, 1), ("Heuristics done after 1 step: 1 open goal.", goals.length))
      assertTrue(goals.head, goals.head.replaceAll("\\s+", " ")
        .matches("1: \\|- \\(L1' = L and L' = L\\) and not blocked and \\\\X Last -> .* -> \\\\X L1 = L\\)"))

      // nothing to extract, no rg box: the rules are not offered and the heuristics leave the goal
      begin("tl-none")
      val before = goals
      assertTrue(rules.toString, !rules.contains("tl extract vars") && !rules.contains("tl step"))
      tlHeuristics()
      assertEquals(("Heuristics done after 0 steps: 1 open goal.", before), (status, goals))
    } finally {
      onEDT(WindowInterpreter.close)
      KIVSystem.sendKIV(new kiv.communication.ExitKIVCommand)
      loop.join(10000)
      file.current_directory = startdir
    }
  }
}
