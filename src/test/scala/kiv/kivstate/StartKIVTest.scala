/*
 * Starts KIV with the projects directory set to a fresh temporary folder and checks the main
 * window in name order. Test a creates project demo, b tries a blank name, and c closes the window
 * and expects the command loop to end.
 */
package kiv.kivstate

import java.io.File
import java.nio.file.Files
import javax.swing.JOptionPane

import kiv.kivstate.GuiSession._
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
    loop = startKIV()
  }
}

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class StartKIVTest {
  import StartKIVTest._

  @Test def a_createProjectAddsFolderAndListEntry(): Unit = {
    menuItem(0, 1)
    answer("demo")
    // The project list file must hold exactly the one entry demo.
    waitFor(Cosi.read_projects(new File(projects, "projectlist").getPath) == List(kiv.fileio.Project("demo")))
    assertTrue(new File(projects, "demo").isDirectory)
  }

  @Test def b_emptyProjectNameIsRefused(): Unit = {
    menuItem(0, 1)
    answer("  ")
    waitFor(dialogPane.exists(_.getMessageType == JOptionPane.ERROR_MESSAGE))
    answer("")
    // A blank name must add neither a folder nor a list entry, so only demo and projectlist
    // remain.
    assertEquals(List("demo", "projectlist"), projects.list.toList.sorted)
  }

  @Test def c_closingMainWindowEndsCommandLoop(): Unit = {
    closeWindow()
    loop.join(10000)
    assertFalse(loop.isAlive)
  }
}
