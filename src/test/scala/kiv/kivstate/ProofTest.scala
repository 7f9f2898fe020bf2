package kiv.kivstate

import java.awt.{Component, Container}
import java.awt.event.WindowEvent
import java.io.File
import java.nio.file.Files
import javax.swing.JButton

import jkiv.communication.GUICommunication
import jkiv.gui.unitwindow.UnitWindow
import jkiv.{GlobalProperties, WindowInterpreter}
import kiv.communication.Idle
import kiv.fileio.file
import kiv.lemmabase.Lemmabase
import kiv.util.GlobalOptions
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, FixMethodOrder, Test}
import org.junit.runners.MethodSorters

/** A proof as a user does it in the unit window of list-append (given one more theorem, a box
  * formula): begun from the summary, a rule applied, saved, the project opened again; and the
  * stop button. */
object ProofTest {
  import StartKIVTest.{answer, onEDT, waitFor}
  import ProjectTest.{openUnit, title, units, window}

  val projects: File = Files.createTempDirectory("kivprojects").toFile
  val project = new File(projects, "codegen-statemodules/list-modules2")
  val unitdir = new File(project, "specs/list-append")
  val startdir: String = file.current_directory

  def start_loop(): Thread = {
    val loop = new Thread(() => StartKIV.startdcosi())
    new Thread(new jkiv.KIVSystem(loop)).start()
    loop.start()
    loop
  }
  var loop: Thread = null

  @BeforeClass def start(): Unit = {
    ProjectTest.copy_project(project)
    val spec = new File(unitdir, "specification.utf8").toPath
    Files.write(spec, new String(Files.readAllBytes(spec), "UTF-8")
      .replace("end specification", "    split-box : [l1 := l] (l1 = l);\nend specification").getBytes("UTF-8"))
    Files.write(new File(projects, "projectlist").toPath, "codegen-statemodules/list-modules2\n".getBytes)
    GlobalOptions.set_kiv_projects_directory(projects.getPath)
    onEDT(WindowInterpreter.close)
    GlobalProperties.initStatic(true)
    loop = start_loop()
    waitFor(WindowInterpreter.get.isInstanceOf[jkiv.MainMenu])
    onEDT(window.getJMenuBar.getMenu(0).getItem(0).doClick())
    answer("codegen-statemodules/list-modules2")
    waitFor(title == "KIV - list-modules2" && units.length == 2)
    openUnit(1)
    waitFor(title == "KIV - spec list-append" && lemmas.nonEmpty)
  }

  @AfterClass def stop(): Unit = {
    onEDT(WindowInterpreter.close)
    // a failed test may leave the command loop running: it must not take the next test's commands
    if (loop.isAlive) { jkiv.KIVSystem.sendKIV(new kiv.communication.ExitKIVCommand); loop.join(10000) }
    file.current_directory = startdir
  }

  def win: UnitWindow = UnitWindow.currentUnitWindow
  def lemmas: List[String] = { val m = win.innerpanel.lemmalist.getModel; (0 until m.getSize).map(m.getElementAt).toList }
  def rules: List[String] = { val m = win.proofpanel.rulelist.getModel; (0 until m.getSize).map(m.getElementAt).toList }
  def goals: List[String] = { val m = win.proofpanel.goallist.getModel; (0 until m.getSize).map(m.getElementAt).toList }
  def strategyShown: Boolean = win.tabs.indexOfComponent(win.strategypanel) >= 0
  /** clicks the item of the unit window's menu */
  def click(menu: String, item: String): Unit = onEDT {
    val bar = window.getJMenuBar
    val m = (0 until bar.getMenuCount).map(bar.getMenu).find(_.getText == menu).get
    (0 until m.getItemCount).map(m.getItem).find(_.getText == item).get.doClick()
  }
  def selectLemma(name: String): Unit = onEDT(win.innerpanel.lemmalist.setSelectedValue(lemmas.find(_.startsWith(name + "  ")).get, false))
  def components(c: Component): List[Component] = c :: (c match {
    case ct: Container => ct.getComponents.toList.flatMap(components)
    case _ => Nil
  })
}

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class ProofTest {
  import ProofTest._
  import StartKIVTest.{answer, dialogPane, onEDT, waitFor}
  import ProjectTest.{dialogText, openUnit, title, units, window}

  @Test def a_beginProofShowsTheGoalAndItsRules(): Unit = {
    assertTrue(lemmas.toString, lemmas.contains("split-box  (unproved)"))
    selectLemma("split-box")
    click("Proof", "Begin Proof")
    waitFor(strategyShown && rules.nonEmpty)
    assertEquals("Proof of split-box", win.proofpanel.title.getText)
    assertTrue(win.proofpanel.goaltext.getText, win.proofpanel.goaltext.getText.matches(" *\\|- \\[l1 := l\\] \\(l1 = l\\)"))
    assertEquals(List("1: " + win.proofpanel.goaltext.getText), goals)
    assertTrue(rules.toString, rules.contains("split right") && !rules.contains("split left"))
  }

  @Test def b_applyingARuleShowsTheNewGoals(): Unit = {
    val before = goals
    onEDT(win.proofpanel.rulelist.setSelectedValue("split right", false))
    onEDT(win.proofpanel.applybutton.doClick())
    waitFor(goals != before)
    // [l1 := l] (l1 = l) splits into the run to a new l0 and the exit by an exception
    assertEquals(2, goals.length)
    assertTrue(goals(0), goals(0).matches("1: +\\|- .*l1 := l.*\\(l1 = l0\\) -> l0 = l"))
    assertTrue(goals(1), goals(1).matches("2: +\\|- not .*l1 := l.*\\(false; default: l1 = l0\\)"))
    assertEquals(goals(0).substring(3), win.proofpanel.goaltext.getText)
  }

  @Test def c_savingWritesTheProofAndReopeningShowsIt(): Unit = {
    val saved = goals
    click("Proof", "Save")
    waitFor(new File(unitdir, "split-box-proof-info").isFile)
    assertTrue(new File(unitdir, "split-box-proof").isFile)
    click("Proof", "End Proof")
    waitFor(!strategyShown)
    click("Specification", "Close Unit")
    waitFor(title == "KIV - list-modules2")
    onEDT(window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)))
    loop.join(10000)
    file.cd(project.getPath)
    loop = start_loop()
    waitFor(title == "KIV - list-modules2" && units.length == 2)
    openUnit(1)
    waitFor(title == "KIV - spec list-append" && lemmas.nonEmpty)
    assertTrue(lemmas.toString, lemmas.contains("split-box  (partial proof)"))
    selectLemma("split-box")
    click("Proof", "Begin Proof")
    waitFor(strategyShown && goals.nonEmpty)
    assertEquals(saved, goals)
  }

  @Test def cc_statementChangedOnDiscIsWarnedAndProvedAnew(): Unit = {
    val basefile = new File(unitdir, "theorembase")
    val written = basefile.lastModified
    click("Proof", "End Proof")
    click("Proof", "Save")
    waitFor(!strategyShown && basefile.lastModified != written)
    // somebody else gives split-box the statement of append-nil-right in the stored base
    val base = file.load_obj(None, basefile.getPath).asInstanceOf[Lemmabase]
    val stmt = base.thelemmas.find(_.lemmaname == "append-nil-right").get.lemmagoal
    file.save_obj(base.copy(thelemmas = base.thelemmas.map(l => if (l.lemmaname == "split-box") l.copy(lemmagoal = stmt) else l)),
                  basefile.getPath)
    basefile.setLastModified(basefile.lastModified + 2000)
    selectLemma("split-box")
    click("Proof", "Begin Proof")
    waitFor(dialogText.contains("Reloading the theorems"))
    answer("")
    waitFor(dialogText.contains("The theorem has changed"))
    answer("")
    waitFor(goals.length == 1)
    assertTrue(goals.head, goals.head.matches("1: +\\|- append\\(l, nil\\) = l"))
  }

  @Test def d_stopEndsTheWaitingCommand(): Unit = {
    onEDT(win.innerpanel.lemmalist.clearSelection())
    click("Proof", "Begin Proof")
    waitFor(dialogPane.isDefined)
    val stop = components(window).collectFirst { case b: JButton if Option(b.getToolTipText).exists(_.startsWith("Tells KIV to stop")) => b }.get
    waitFor(stop.isEnabled)
    onEDT(stop.doClick())
    waitFor(dialogPane.isEmpty && GUICommunication.systemState.getValue == Idle)
    assertEquals("Stopped.", GUICommunication.statusMessage.getValue)
    onEDT(window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)))
    waitFor(title == "KIV - list-modules2")
    onEDT(window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)))
    loop.join(10000)
    assertFalse(loop.isAlive)
  }
}
