package kiv.kivstate

import java.awt.Window
import java.awt.event.WindowEvent
import java.io.File
import java.nio.file.Files
import javax.swing.{JDialog, JOptionPane, SwingUtilities}

import jkiv.{GlobalProperties, KIVSystem, MainMenu, WindowInterpreter}
import kiv.util.GlobalOptions
import org.junit.Assert._
import org.junit.{BeforeClass, FixMethodOrder, Test}
import org.junit.runners.MethodSorters

/** The start as MyMain joins it: event pump, command loop, main window and its menu. */
object StartKIVTest {
  val projects: File = Files.createTempDirectory("kivprojects").toFile
  var loop: Thread = null

  @BeforeClass def start(): Unit = {
    GlobalOptions.set_kiv_projects_directory(projects.getPath)
    GlobalProperties.initStatic(true)
    loop = new Thread(() => StartKIV.startdcosi())
    new Thread(new KIVSystem(loop)).start()
    loop.start()
    waitFor(WindowInterpreter.get.isInstanceOf[MainMenu])
  }

  def waitFor(cond: => Boolean): Unit = {
    val end = System.currentTimeMillis + 10000
    while (!cond && System.currentTimeMillis < end) Thread.sleep(50)
    assertTrue("timed out", cond)
  }

  def onEDT(f: => Unit): Unit = SwingUtilities.invokeAndWait(() => f)

  def dialogPane: Option[JOptionPane] =
    Window.getWindows.toList.collect { case d: JDialog if d.isVisible => d.getContentPane.getComponent(0) }
      .collectFirst { case p: JOptionPane => p }

  /** clicks an item of the main window's Project menu */
  def menuItem(index: Int): Unit = onEDT(WindowInterpreter.get.getJMenuBar.getMenu(0).getItem(index).doClick())

  /** answers the open dialog as a user who types text and presses OK */
  def answer(text: String): Unit = {
    waitFor(dialogPane.isDefined)
    val pane = dialogPane.get
    onEDT { pane.setInputValue(text); pane.setValue(JOptionPane.OK_OPTION) }
    waitFor(!pane.isShowing)
  }
}

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class StartKIVTest {
  import StartKIVTest._

  @Test def a_createProjectAddsFolderAndListEntry(): Unit = {
    menuItem(1)
    answer("demo")
    waitFor(Cosi.read_projects(new File(projects, "projectlist").getPath) == List(kiv.fileio.Project("demo")))
    assertTrue(new File(projects, "demo").isDirectory)
  }

  @Test def b_emptyProjectNameIsRefused(): Unit = {
    menuItem(1)
    answer("  ")
    waitFor(dialogPane.exists(_.getMessageType == JOptionPane.ERROR_MESSAGE))
    answer("")
    assertEquals(List("demo", "projectlist"), projects.list.toList.sorted)
  }

  @Test def c_closingMainWindowEndsCommandLoop(): Unit = {
    onEDT(WindowInterpreter.get.dispatchEvent(new WindowEvent(WindowInterpreter.get, WindowEvent.WINDOW_CLOSING)))
    loop.join(10000)
    assertFalse(loop.isAlive)
  }
}
