package kiv.kivstate

import java.awt.event.{MouseEvent, WindowEvent}
import java.io.File
import java.nio.file.{Files, Path, Paths}
import javax.swing.JOptionPane

import jkiv.gui.unitwindow.UnitWindow
import jkiv.{GlobalProperties, KIVSystem, MainMenu, ProjectMenu, WindowInterpreter}
import kiv.fileio.file
import kiv.util.GlobalOptions
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, FixMethodOrder, Test}
import org.junit.runners.MethodSorters

/** A project as a user works with it: selected from the main window, its units opened from the
  * graph, a spec reloaded, the project commands; the project is the test project list-modules2
  * (spec list-append over spec list) copied to a new projects folder. */
object ProjectTest {
  import StartKIVTest.{answer, dialogPane, onEDT, waitFor}

  val projects: File = Files.createTempDirectory("kivprojects").toFile
  val project = new File(projects, "codegen-statemodules/list-modules2")
  val startdir: String = file.current_directory
  var loop: Thread = null

  def copy_project(to: File): Unit = {
    val from = Paths.get(getClass.getResource("/projects/codegen-statemodules/list-modules2").toURI)
    Files.walk(from).forEach((p: Path) => {
      val t = to.toPath.resolve(from.relativize(p).toString)
      if (Files.isDirectory(p)) Files.createDirectories(t) else Files.copy(p, t)
    })
  }

  def start_loop(): Unit = {
    loop = new Thread(() => StartKIV.startdcosi())
    new Thread(new KIVSystem(loop)).start()
    loop.start()
  }

  @BeforeClass def start(): Unit = {
    copy_project(project)
    Files.write(new File(projects, "projectlist").toPath, "codegen-statemodules/list-modules2\n".getBytes)
    GlobalOptions.set_kiv_projects_directory(projects.getPath)
    // no window of an earlier test may paint while the properties are read again
    onEDT(WindowInterpreter.close)
    GlobalProperties.initStatic(true)
    start_loop()
    waitFor(WindowInterpreter.get.isInstanceOf[MainMenu])
  }

  @AfterClass def stop(): Unit = {
    onEDT(WindowInterpreter.close)
    file.current_directory = startdir
  }

  def window: jkiv.StatusFrame = WindowInterpreter.get
  def title: String = Option(window).map(_.getTitle).getOrElse("")
  def menuItem(menu: Int, item: Int): Unit = onEDT(window.getJMenuBar.getMenu(menu).getItem(item).doClick())
  def units: List[String] = window match {
    case pm: ProjectMenu => (0 until pm.devgraphMenu.unitlist.getModel.getSize).map(pm.devgraphMenu.unitlist.getModel.getElementAt).toList
    case _ => Nil
  }
  /** double-clicks a unit of the project window's graph */
  def openUnit(index: Int): Unit = window match {
    case pm: ProjectMenu => onEDT {
      val list = pm.devgraphMenu.unitlist
      list.setSelectedIndex(index)
      list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false))
    }
    case _ => fail("no project window")
  }
  def summary: String = UnitWindow.currentUnitWindow.innerpanel.spectext.getText
  def lemmas: List[String] = {
    val m = UnitWindow.currentUnitWindow.innerpanel.lemmalist.getModel
    (0 until m.getSize).map(m.getElementAt).toList
  }
  def dialogText: String = dialogPane.map(_.getMessage.toString).getOrElse("")
  def specfile(name: String) = new File(project, "specs/" + name + "/specification.utf8")
}

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class ProjectTest {
  import ProjectTest._
  import StartKIVTest.{answer, dialogPane, onEDT, waitFor}

  @Test def a_selectProjectShowsItsGraph(): Unit = {
    menuItem(0, 0)
    answer("codegen-statemodules/list-modules2")
    waitFor(title == "KIV - list-modules2" && units.length == 2)
    assertEquals(List("spec list", "spec list-append  (over list)"), units)
  }

  @Test def b_openUnitShowsSummaryAndInstallsSpecs(): Unit = {
    openUnit(1)
    waitFor(title == "KIV - spec list-append")
    waitFor(lemmas.nonEmpty)
    assertTrue(summary, summary.contains("append : list * list -> list") && summary.contains("hd : list -> elem"))
    assertEquals(List("append-nil  (axiom)", "append-cons  (axiom)", "append-nil-right  (unproved)"), lemmas)
    for (f <- List("specs/list/unit", "specs/list-append/unit", "specs/list-append/theorembase"))
      assertTrue(f, new File(project, f).isFile)
    menuItem(0, 1)
    waitFor(title == "KIV - list-modules2")
  }

  @Test def c_reloadingChangedSpecRebuildsSpecAbove(): Unit = {
    val text = new String(Files.readAllBytes(specfile("list").toPath), "UTF-8")
    Files.write(specfile("list").toPath, text.replace("variables", "functions len : list → elem;\n  variables").getBytes("UTF-8"))
    openUnit(0)
    waitFor(title == "KIV - spec list")
    menuItem(0, 0)
    waitFor(summary.contains("len : list -> elem"))
    menuItem(0, 1)
    waitFor(title == "KIV - list-modules2")
    openUnit(1)
    waitFor(title == "KIV - spec list-append")
    waitFor(summary.contains("len : list -> elem"))
    menuItem(0, 1)
    waitFor(title == "KIV - list-modules2")
  }

  @Test def cc_reloadingBrokenSpecShowsParserErrorKeepsSpec(): Unit = {
    val text = new String(Files.readAllBytes(specfile("list").toPath), "UTF-8")
    Files.write(specfile("list").toPath, text.replace("len : list → elem", "len : list →").getBytes("UTF-8"))
    openUnit(0)
    waitFor(title == "KIV - spec list")
    menuItem(0, 0)
    waitFor(dialogPane.exists(_.getMessageType == JOptionPane.ERROR_MESSAGE))
    answer("")
    Files.write(specfile("list").toPath, text.getBytes("UTF-8"))
    assertTrue(summary.contains("len : list -> elem"))
    menuItem(0, 1)
    waitFor(title == "KIV - list-modules2")
  }

  @Test def d_renameRefusedWhileGraphModifiedAllowedAfterSave(): Unit = {
    menuItem(0, 1)
    waitFor(dialogPane.exists(_.getMessageType == JOptionPane.ERROR_MESSAGE))
    assertEquals("The development graph is modified! Exit and restart.", dialogText)
    answer("")
    val graph = new File(project, "devgraph")
    graph.setLastModified(0)
    menuItem(0, 0)
    waitFor(graph.lastModified > 0)
    menuItem(0, 1)
    answer("lists2")
    waitFor(title == "KIV - lists2")
    assertEquals("project lists2", new String(Files.readAllBytes(new File(project, "devgraph").toPath)).linesIterator.next())
  }

  @Test def e_unlockHelpAndAllProved(): Unit = {
    val lock = new File(project, "lock")
    lock.createNewFile()
    menuItem(0, 2)
    waitFor(!lock.exists)
    menuItem(1, 0)
    waitFor(dialogText.contains("The project window"))
    answer("")
    menuItem(0, 3)
    waitFor(dialogText.contains("Unproved lemmas"))
    assertTrue(dialogText, dialogText.contains("spec list-append: append-nil-right"))
    answer("")
  }

  @Test def f_closingProjectWindowEndsLoop(): Unit = {
    onEDT(window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)))
    loop.join(10000)
    assertFalse(loop.isAlive)
  }

  @Test def g_startInProjectFolderOpensProjectWindow(): Unit = {
    file.cd(project.getPath)
    start_loop()
    waitFor(title == "KIV - lists2" && units.length == 2)
    f_closingProjectWindowEndsLoop()
  }
}
