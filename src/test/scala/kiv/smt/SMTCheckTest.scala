package kiv.smt

import java.awt.event.{MouseEvent, WindowEvent}
import java.io.File
import java.nio.file.Files

import jkiv.gui.unitwindow.UnitWindow
import jkiv.{GlobalProperties, KIVSystem, MainMenu, ProjectMenu, WindowInterpreter}
import kiv.fileio.file
import kiv.kivstate.{ProjectTest, StartKIV}
import kiv.kivstate.StartKIVTest.{answer, dialogPane, onEDT, waitFor}
import kiv.util.GlobalOptions
import org.junit.Assert._
import org.junit.{AfterClass, Assume, BeforeClass, Test}

/** The SMT check as a user runs it from the unit window's SMT menu, on the spec list-append of the
  * test project list-modules2 with two theorems added: one that follows from the axioms of append
  * and one that does not; first on lemmas of the summary, then on the goal of a proof. Skipped when
  * cvc4 (the solver that finds the counter example) is missing. */
object SMTCheckTest {
  val projects: File = Files.createTempDirectory("kivprojects").toFile
  val project = new File(projects, "codegen-statemodules/list-modules2")
  val startdir: String = file.current_directory
  var loop: Thread = null

  @BeforeClass def start(): Unit = {
    Assume.assumeTrue("cvc4 is not installed", SolverFactory.available(SMTSolver.SolverType.CVC4))
    ProjectTest.copy_project(project)
    val spec = new File(project, "specs/list-append/specification.utf8").toPath
    Files.write(spec, new String(Files.readAllBytes(spec), "UTF-8").replace("theorems", "theorems\n" +
      "    append-one : append(cons(x, nil), l) = cons(x, l);\n    append-comm : append(l, l1) = append(l1, l);")
      .getBytes("UTF-8"))
    Files.write(new File(projects, "projectlist").toPath, "codegen-statemodules/list-modules2\n".getBytes)
    GlobalOptions.set_kiv_projects_directory(projects.getPath)
    onEDT(WindowInterpreter.close)
    GlobalProperties.initStatic(true)
    loop = new Thread(() => StartKIV.startdcosi())
    new Thread(new KIVSystem(loop)).start()
    loop.start()
    waitFor(WindowInterpreter.get.isInstanceOf[MainMenu])
  }

  @AfterClass def stop(): Unit = {
    onEDT(WindowInterpreter.close)
    file.current_directory = startdir
  }

  def window: jkiv.StatusFrame = WindowInterpreter.get
  def title: String = Option(window).map(_.getTitle).getOrElse("")
  def dialogText: String = dialogPane.map(_.getMessage.toString).getOrElse("")
  /** clicks the item of the current window's menu */
  def click(menu: String, item: String): Unit = onEDT {
    val bar = window.getJMenuBar
    val m = (0 until bar.getMenuCount).map(bar.getMenu).find(_.getText == menu).get
    (0 until m.getItemCount).map(m.getItem).find(_.getText == item).get.doClick()
  }
}

class SMTCheckTest {
  import SMTCheckTest._

  @Test def smtCheckShowsValidityAndUsedLemmas(): Unit = {
    click("Project", "Select Project")
    answer("codegen-statemodules/list-modules2")
    waitFor(window.isInstanceOf[ProjectMenu])
    onEDT {
      val list = window.asInstanceOf[ProjectMenu].devgraphMenu.unitlist
      list.setSelectedIndex(1)
      list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false))
    }
    waitFor(title == "KIV - spec list-append")
    val lemmas = UnitWindow.currentUnitWindow.innerpanel.lemmalist
    waitFor(lemmas.getModel.getSize == 5)
    // the lemma selected in the summary is the goal, the other lemmas are the axioms
    onEDT(lemmas.setSelectedValue("append-one  (unproved)", false))
    click("SMT", "SMT Check")
    waitFor(dialogText.contains("append-one is valid."))
    val used = dialogText.linesIterator.find(_.startsWith("Used lemmas: ")).get.stripPrefix("Used lemmas: ")
    assertEquals(Set("append-nil", "append-cons"), used.split(", ").toSet)
    answer("")
    // without a selection the lemma is asked for
    onEDT(lemmas.clearSelection())
    click("SMT", "SMT Check")
    answer("append-comm")
    waitFor(dialogText.contains("append-comm is not valid."))
    assertFalse(dialogText.contains("Used lemmas"))
    answer("")
    // in a proof its current goal is checked, whatever is selected
    onEDT(lemmas.setSelectedValue("append-one  (unproved)", false))
    click("Proof", "Begin Proof")
    waitFor(UnitWindow.currentUnitWindow.tabs.getTabCount == 2)
    onEDT(lemmas.setSelectedValue("append-comm  (unproved)", false))
    click("SMT", "SMT Check")
    waitFor(dialogText.contains("append-one is valid."))
    answer("")
    // closing the unit, then the project window ends the command loop
    onEDT(window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)))
    waitFor(window.isInstanceOf[ProjectMenu])
    onEDT(window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)))
    loop.join(10000)
    assertFalse(loop.isAlive)
  }
}
