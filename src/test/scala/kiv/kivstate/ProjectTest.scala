/*
 * Drives KIV's project window on a fresh copy of list-modules2, with the tests depending on each
 * other in name order. Test a selects the project, and b opens list-append and checks the unit
 * files it writes. Tests c, cc and cd then change list and list-append on disk and reload them.
 * Test d renames the project to lists2, f closes the window and checks that the command loop ends,
 * and g restarts in the project folder, expecting that name. The loop thread is shared state: g
 * replaces it and then reuses f's check.
 */
package kiv.kivstate

import java.io.File
import java.nio.file.Files
import javax.swing.JOptionPane

import kiv.fileio.file
import kiv.kivstate.GuiSession._
import kiv.lemmabase.Lemmabase
import kiv.printer.Prettyprint
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, FixMethodOrder, Test}
import org.junit.runners.MethodSorters

/** A project as a user works with it: selected from the main window, its units opened from the
  * graph, a spec reloaded, the project commands; the project is the test project list-modules2
  * (spec list-append over spec list) copied to a new projects folder. */
object ProjectTest {
  val startdir: String = file.current_directory
  var project: File = null
  var loop: Thread = null

  /**
   * No project is selected here; test a does that through the main window.
   */
  @BeforeClass def start(): Unit = {
    project = newProject()
    loop = startKIV()
  }

  @AfterClass def stop(): Unit = stopKIV(loop, startdir)
}

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class ProjectTest {
  import ProjectTest._

  def listSpec: File = specfile(project, "list")

  @Test def a_selectProjectShowsItsGraph(): Unit = {
    selectProject()
    assertEquals(List("spec list", "spec list-append  (over list)"), units)
  }

  @Test def aa_allProvedListsTheoremsOfUnopenedSpecs(): Unit = {
    // Run before any unit is opened, to show that lemmas of unopened specs are listed too.
    menuItem(0, 3)
    waitFor(dialogText.contains("Unproved lemmas"))
    assertTrue(dialogText, dialogText.contains("spec list-append: append-nil-right"))
    // The empty answer closes the message dialog.
    answer("")
  }

  @Test def b_openUnitShowsSummaryAndInstallsSpecs(): Unit = {
    openUnit(1)
    waitFor(title == "KIV - spec list-append")
    waitFor(lemmas.nonEmpty)
    assertTrue(summary, summary.contains("append : list * list -> list") && summary.contains("hd : list -> elem"))
    assertEquals(List("append-nil  (axiom)", "append-cons  (axiom)", "append-nil-right  (unproved)"), lemmas)
    // Opening list-append leaves a built unit file for both it and list, and a theorem base for
    // list-append.
    for (f <- List("specs/list/unit", "specs/list-append/unit", "specs/list-append/theorembase"))
      assertTrue(f, new File(project, f).isFile)
    menuItem(0, 1)
    waitFor(title == "KIV - list-modules2")
  }

  @Test def c_reloadingChangedSpecRebuildsSpecAbove(): Unit = {
    edit(listSpec)(_.replace("variables", "functions len : list → elem;\n  variables"))
    openUnit(0)
    waitFor(title == "KIV - spec list")
    menuItem(0, 0)
    waitFor(summary.contains("len : list -> elem"))
    menuItem(0, 1)
    waitFor(title == "KIV - list-modules2")
    openUnit(1)
    waitFor(title == "KIV - spec list-append")
    // list-append was not reloaded itself, yet its summary shows the len it imports from the
    // reloaded list.
    waitFor(summary.contains("len : list -> elem"))
    menuItem(0, 1)
    waitFor(title == "KIV - list-modules2")
  }

  @Test def cc_reloadingBrokenSpecShowsParserErrorKeepsSpec(): Unit = {
    val text = read(listSpec)
    // Dropping the result sort makes the declaration unparsable, so the reload must end in an
    // error dialog.
    write(listSpec, text.replace("len : list → elem", "len : list →"))
    openUnit(0)
    waitFor(title == "KIV - spec list")
    menuItem(0, 0)
    waitFor(dialogPane.exists(_.getMessageType == JOptionPane.ERROR_MESSAGE))
    answer("")
    // The good text goes back on disk, and the summary still showing len from test c proves the
    // failed reload kept the old spec.
    write(listSpec, text)
    assertTrue(summary.contains("len : list -> elem"))
    menuItem(0, 1)
    waitFor(title == "KIV - list-modules2")
  }

  @Test def cd_reloadBringsLemmaBaseInLine(): Unit = {
    // append-nil's statement is flipped to append(l, nil) = l, and a new theorem append-nil-left
    // takes over the old statement.
    edit(specfile(project, "list-append"))(_.replace("append(nil, l) = l", "append(l, nil) = l")
      .replace("end specification", "    append-nil-left : append(nil, l) = l;\nend specification"))
    openListAppend()
    menuItem(0, 0)
    waitFor(lemmas.contains("append-nil-left  (unproved)"))
    menuItem(0, 1)
    waitFor(title == "KIV - list-modules2")
    // After closing, the stored base must hold append-nil with its changed statement.
    val base = file.load_obj(None, new File(project, "specs/list-append/theorembase").getPath).asInstanceOf[Lemmabase]
    assertEquals("|- append(l, nil) = l", Prettyprint.pp(base.thelemmas.find(_.lemmaname == "append-nil").get.thelemma).trim)
  }

  @Test def d_renameRefusedWhileGraphModifiedAllowedAfterSave(): Unit = {
    // In the project window this item renames the project; the first attempt must be refused with
    // the exact message below.
    menuItem(0, 1)
    waitFor(dialogPane.exists(_.getMessageType == JOptionPane.ERROR_MESSAGE))
    assertEquals("The development graph is modified! Exit and restart.", dialogText)
    answer("")
    val graph = new File(project, "devgraph")
    // Setting the time to zero lets the wait recognise the save by menuItem(0, 0) as any later
    // modification time.
    graph.setLastModified(0)
    menuItem(0, 0)
    waitFor(graph.lastModified > 0)
    menuItem(0, 1)
    answer("lists2")
    waitFor(title == "KIV - lists2")
    // After the rename, the graph file's first line names the new project.
    assertEquals("project lists2", read(new File(project, "devgraph")).linesIterator.next())
  }

  @Test def e_unlockHelpAndAllProved(): Unit = {
    val lock = new File(project, "lock")
    // The unlock command (menuItem(0, 2)) must delete this lock file.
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
    closeWindow()
    // The join waits at most ten seconds, so a loop that hangs fails the assertion instead of
    // blocking the run.
    loop.join(10000)
    assertFalse(loop.isAlive)
  }

  @Test def g_startInProjectFolderOpensProjectWindow(): Unit = {
    // The restart finds the project from the current folder, and the title lists2 shows that test
    // d's rename persisted.
    file.cd(project.getPath)
    loop = startLoop()
    waitFor(title == "KIV - lists2" && units.length == 2)
    f_closingProjectWindowEndsLoop()
  }
}
