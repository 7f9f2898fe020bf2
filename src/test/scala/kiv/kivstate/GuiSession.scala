package kiv.kivstate

import java.awt.{Component, Container, Window}
import java.awt.event.{MouseEvent, WindowEvent}
import java.io.File
import java.nio.file.{Files, Path, Paths}
import java.util.concurrent.LinkedBlockingQueue
import javax.swing.{JDialog, JList, JMenu, JMenuBar, JMenuItem, JOptionPane, SwingUtilities}

import jkiv.communication.GUICommunication
import jkiv.gui.unitwindow.UnitWindow
import jkiv.{GlobalProperties, KIVSystem, MainMenu, ProjectMenu, WindowInterpreter}
import kiv.communication.{Event, ExitKIVCommand, Idle, TheEventQueue}
import kiv.fileio.file
import kiv.project.Specname
import kiv.util.GlobalOptions
import org.junit.Assert._

/** The harness of the tests that run the program as a user does: a copy of the test project
  * list-modules2, the command loop with its event pump, and the windows' menus, lists and dialogs. */
object GuiSession {
  val listModules = "codegen-statemodules/list-modules2"

  // ---- the test project

  /** copies the test project list-modules2 to the folder to */
  def copy_project(to: File): Unit = {
    val from = Paths.get(getClass.getResource("/projects/" + listModules).toURI)
    Files.walk(from).forEach((p: Path) => {
      val t = to.toPath.resolve(from.relativize(p).toString)
      if (Files.isDirectory(p)) Files.createDirectories(t) else Files.copy(p, t)
    })
  }

  /** a new projects folder, made the projects directory, with list-modules2 copied to name and
    * listed in its projectlist; the project's folder */
  def newProject(prefix: String = "kivprojects", name: String = listModules): File = {
    val projects = Files.createTempDirectory(prefix).toFile
    val project = new File(projects, name)
    copy_project(project)
    Files.write(new File(projects, "projectlist").toPath, (name + "\n").getBytes)
    GlobalOptions.set_kiv_projects_directory(projects.getPath)
    project
  }

  def specfile(project: File, name: String) = new File(project, "specs/" + name + "/specification.utf8")
  def read(f: File): String = new String(Files.readAllBytes(f.toPath), "UTF-8")
  def write(f: File, text: String): Unit = { f.getParentFile.mkdirs(); Files.write(f.toPath, text.getBytes("UTF-8")) }
  /** changes the text of the file f */
  def edit(f: File)(change: String => String): Unit = write(f, change(read(f)))

  /** the unit list of a new copy of list-modules2 opened without windows, its events put into events */
  def openListUnit(prefix: String, events: LinkedBlockingQueue[Event]): Devinfo = {
    val to = Files.createTempDirectory(prefix).toFile
    copy_project(to)
    TheEventQueue.init(events)
    file.cd(to.getPath)
    Devinfo.open_current_project.devinput_open_unit(Specname("list"))
  }

  // ---- the command loop

  def startLoop(): Thread = {
    // events sent before the new pump has its queue are kept for it, not put into an earlier test's queue
    TheEventQueue.uninit()
    val loop = new Thread(() => StartKIV.startdcosi())
    new Thread(new KIVSystem(loop)).start()
    loop.start()
    loop
  }

  /** reads the properties again and starts the command loop; returns once the main window shows */
  def startKIV(): Thread = {
    // no window of an earlier test may paint while the properties are read again
    onEDT(WindowInterpreter.close)
    GlobalProperties.initStatic(true)
    val loop = startLoop()
    waitFor(WindowInterpreter.get.isInstanceOf[MainMenu])
    loop
  }

  /** closes the window and ends the command loop if a failed test left it running (it must not take
    * the next test's commands); back to the folder startdir */
  def stopKIV(loop: Thread, startdir: String): Unit = {
    onEDT(WindowInterpreter.close)
    if (loop != null && loop.isAlive) { KIVSystem.sendKIV(new ExitKIVCommand); loop.join(10000) }
    file.current_directory = startdir
  }

  // ---- waiting and the event thread

  /** waits until cond holds; it is read on the event thread, between two of its updates of the windows
    * (the unit window is used again: its title may be new while its lists are not yet) */
  def waitFor(cond: => Boolean, ms: Long = 10000): Unit = {
    def now: Boolean = { var r = false; onEDT { r = cond }; r }
    val end = System.currentTimeMillis + ms
    var held = now
    while (!held && System.currentTimeMillis < end) { Thread.sleep(50); held = now }
    assertTrue("timed out; window " + title + ", dialog " + dialogText, held)
  }

  def onEDT(f: => Unit): Unit = SwingUtilities.invokeAndWait(() => f)

  // ---- dialogs

  def dialogPane: Option[JOptionPane] =
    Window.getWindows.toList.collect { case d: JDialog if d.isVisible => d.getContentPane.getComponent(0) }
      .collectFirst { case p: JOptionPane => p }

  def dialogText: String = dialogPane.map(_.getMessage.toString).getOrElse("")

  /** answers the open dialog as a user who types text and presses OK */
  def answer(text: String): Unit = {
    waitFor(dialogPane.isDefined)
    val pane = dialogPane.get
    onEDT { pane.setInputValue(text); pane.setValue(JOptionPane.OK_OPTION) }
    waitFor(!pane.isShowing)
  }

  // ---- the current window and its menus

  def window: jkiv.StatusFrame = WindowInterpreter.get
  def title: String = Option(window).map(_.getTitle).getOrElse("")
  def closeWindow(): Unit = onEDT(window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)))

  /** clicks the item of the current window's menu, both by number */
  def menuItem(menu: Int, item: Int): Unit = onEDT(window.getJMenuBar.getMenu(menu).getItem(item).doClick())

  def items(m: JMenu): List[JMenuItem] = (0 until m.getItemCount).map(m.getItem).filter(_ != null).toList

  /** clicks the item of the current window's menu, both by text */
  def click(menu: String, item: String): Unit = onEDT {
    val bar = window.getJMenuBar
    val m = (0 until bar.getMenuCount).map(bar.getMenu).find(_.getText == menu).get
    items(m).find(_.getText == item).get.doClick()
  }

  def components(c: Component): List[Component] = c :: (c match {
    case ct: Container => ct.getComponents.toList.flatMap(components)
    case _ => Nil
  })

  // ---- the project window

  def units: List[String] = window match {
    case pm: ProjectMenu => entries(pm.devgraphMenu.unitlist)
    case _ => Nil
  }

  /** double-clicks a unit of the project window's graph */
  def openUnit(index: Int): Unit = onEDT(window match {
    case pm: ProjectMenu =>
      val list = pm.devgraphMenu.unitlist
      list.setSelectedIndex(index)
      list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false))
    case _ => fail("no project window")
  })

  /** selects list-modules2 from the main window; returns once its graph of units units shows */
  def selectProject(name: String = listModules, units: Int = 2): Unit = {
    menuItem(0, 0)
    answer(name)
    waitFor(title == "KIV - list-modules2" && this.units.length == units)
  }

  /** opens the unit list-append from the project window; returns once its lemmas show */
  def openListAppend(): Unit = {
    openUnit(1)
    waitFor(title == "KIV - spec list-append" && lemmas.nonEmpty)
  }

  // ---- the unit window

  def win: UnitWindow = UnitWindow.currentUnitWindow
  private def entries(l: JList[String]): List[String] = { val m = l.getModel; (0 until m.getSize).map(m.getElementAt).toList }
  def summary: String = win.innerpanel.spectext.getText
  def lemmas: List[String] = entries(win.innerpanel.lemmalist)
  def rules: List[String] = entries(win.proofpanel.rulelist)
  def goals: List[String] = entries(win.proofpanel.goallist)
  def strategyShown: Boolean = win.tabs.indexOfComponent(win.strategypanel) >= 0
  def selectLemma(name: String): Unit = onEDT(win.innerpanel.lemmalist.setSelectedValue(lemmas.find(_.startsWith(name + "  ")).get, false))

  def status: String = GUICommunication.statusMessage.getValue
  /** whether the command loop has finished its commands and the windows show their events */
  def idle: Boolean = GUICommunication.systemState.getValue == Idle

  /** clicks the item set of the submenu group of the strategy tab's Heuristics menu */
  def chooseHeuristics(group: String, set: String): Unit = {
    val bar = components(win.strategypanel).collectFirst { case b: JMenuBar => b }.get
    val heumenu = (0 until bar.getMenuCount).map(bar.getMenu).find(_.getText == "Heuristics").get
    val sets = items(heumenu).collectFirst { case m: JMenu if m.getText == group => m }.get
    onEDT(items(sets).find(_.getText == set).get.doClick())
  }
}
