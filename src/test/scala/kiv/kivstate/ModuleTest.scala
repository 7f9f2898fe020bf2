package kiv.kivstate

import java.io.File

import kiv.fileio.file
import kiv.kivstate.GuiSession._
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, FixMethodOrder, Test}
import org.junit.runners.MethodSorters

/** A module from its text, opened from the project window: list-modules2 with a module
  * append-impl implementing list-append's append by a procedure over list. */
object ModuleTest {
  val startdir: String = file.current_directory
  var project: File = null
  var loop: Thread = null

  @BeforeClass def start(): Unit = {
    project = newProject()
    write(new File(project, "modules/append-impl/module.utf8"),
      """module "appending by a procedure"
        |  procedures APPEND(list, list; ; list);
        |  mapping append implemented by APPEND;
        |  declarations
        |    APPEND(l, l1; ; l2) {
        |      if l = nil then l2 := l1
        |      else { APPEND(tl(l), l1; ; l2); l2 := cons(hd(l), l2) }
        |    }
        |end module
        |""".stripMargin)
    edit(new File(project, "devgraph"))(_ + "module append-impl list-append list\n")
    loop = startKIV()
    selectProject(units = 3)
  }

  @AfterClass def stop(): Unit = stopKIV(loop, startdir)
}

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class ModuleTest {
  import ModuleTest.project

  /** opens the unit; returns once its summary shows the text shows */
  def open(index: Int, name: String, shows: String): Unit = {
    openUnit(index)
    waitFor(title == "KIV - " + name && summary.contains(shows) && lemmas.nonEmpty)
  }
  def close(menu: String): Unit = { click(menu, "Close Unit"); waitFor(title == "KIV - list-modules2") }

  @Test def a_openModuleShowsItsSummary(): Unit = {
    assertEquals("module append-impl  (over list-append, list)", units(2))
    open(2, "module append-impl", "APPEND")
    // each call of the procedure for append gets its own result variable
    assertTrue(summary, summary.contains("append-cons :  |- \\< APPEND(cons(x, l), l1; ; l0); APPEND(l, l1; ; l2)\\> (l0 = cons(x, l2))"))
    // the lemma list is filled after the summary: wait for it, then compare
    val expected = List("append-nil  (axiom)", "append-cons  (axiom)", "append-nil-right  (unproved)")
    scala.util.Try(waitFor(lemmas == expected))
    assertEquals(expected, lemmas)
    assertTrue(new File(project, "modules/append-impl/unit").isFile)
    close("Module")
  }

  @Test def b_reloadingImportSpecRebuildsModule(): Unit = {
    edit(specfile(project, "list"))(_.replace("variables", "functions len : list → elem;\n  variables"))
    open(0, "spec list", "specification list ")
    menuItem(0, 0)
    waitFor(summary.contains("len : list -> elem"))
    close("Specification")
    open(2, "module append-impl", "APPEND")
    assertTrue(summary, summary.contains("len : list -> elem"))
    close("Module")
  }
}
