package kiv.kivstate

import java.io.File
import java.nio.file.Files

import jkiv.{GlobalProperties, WindowInterpreter}
import kiv.fileio.file
import kiv.util.GlobalOptions
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, FixMethodOrder, Test}
import org.junit.runners.MethodSorters

/** Specs made by a morphism, opened from the project window: list-modules2 with a spec nat, a
  * spec natlist renaming list-append and a spec nat-append actualizing it with nat. */
object MorphismSpecTest {
  import StartKIVTest.{answer, onEDT, waitFor}
  import ProjectTest.{title, units, window}

  val projects: File = Files.createTempDirectory("kivprojects").toFile
  val project = new File(projects, "codegen-statemodules/list-modules2")
  val startdir: String = file.current_directory
  var loop: Thread = null

  def write(f: File, text: String): Unit = { f.getParentFile.mkdirs(); Files.write(f.toPath, text.getBytes("UTF-8")) }

  @BeforeClass def start(): Unit = {
    ProjectTest.copy_project(project)
    write(new File(project, "specs/nat/specification.utf8"),
      "data specification\n  data nat = zero | succ(pred : nat);\n  variables k : nat;\nend data specification\n")
    write(new File(project, "specs/natlist/specification.utf8"),
      "rename list-append by morphism (sort elem -> item, op append -> app, var x -> a)\n")
    write(new File(project, "specs/nat-append/specification.utf8"),
      "actualize list-append with nat by morphism (sort elem -> nat, var x -> m)\n")
    val dvg = new File(project, "devgraph")
    write(dvg, new String(Files.readAllBytes(dvg.toPath), "UTF-8") +
      "spec nat\nspec natlist list-append\nspec nat-append list-append nat\n")
    Files.write(new File(projects, "projectlist").toPath, "codegen-statemodules/list-modules2\n".getBytes)
    GlobalOptions.set_kiv_projects_directory(projects.getPath)
    onEDT(WindowInterpreter.close)
    GlobalProperties.initStatic(true)
    loop = ProofTest.start_loop()
    waitFor(WindowInterpreter.get.isInstanceOf[jkiv.MainMenu])
    onEDT(window.getJMenuBar.getMenu(0).getItem(0).doClick())
    answer("codegen-statemodules/list-modules2")
    waitFor(title == "KIV - list-modules2" && units.length == 5)
  }

  @AfterClass def stop(): Unit = {
    onEDT(WindowInterpreter.close)
    if (loop.isAlive) { jkiv.KIVSystem.sendKIV(new kiv.communication.ExitKIVCommand); loop.join(10000) }
    file.current_directory = startdir
  }
}

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class MorphismSpecTest {
  import MorphismSpecTest.project
  import ProjectTest.{lemmas, menuItem, openUnit, summary, title, units}
  import StartKIVTest.waitFor

  def open(name: String): Unit = {
    openUnit(units.indexWhere(u => u == "spec " + name || u.startsWith("spec " + name + "  ")))
    waitFor(title == "KIV - spec " + name && summary.startsWith("specification " + name + " ") && lemmas.nonEmpty)
  }
  def specfile(name: String) = new File(project, "specs/" + name + "/specification.utf8")
  def close(): Unit = { menuItem(0, 1); waitFor(title == "KIV - list-modules2") }

  @Test def a_renamedSpecHasLemmasOfItsBaseRenamed(): Unit = {
    open("natlist")
    assertTrue(summary, summary.contains("app : list * list -> list") && summary.contains("cons : item * list -> list"))
    assertTrue(summary, summary.contains("append-cons :  |- app(cons(a, l), l1) = cons(a, app(l, l1))"))
    assertTrue(summary, summary.contains("append-nil-right :  |- app(l, nil) = l"))
    assertEquals(List("append-nil  (axiom)", "append-cons  (axiom)", "append-nil-right  (unproved)"), lemmas)
    close()
  }

  @Test def b_actualizedSpecHasLemmasOverTheActualSpec(): Unit = {
    open("nat-append")
    assertTrue(summary, summary.contains("cons : nat * list -> list") && summary.contains("succ : nat -> nat"))
    assertTrue(summary, summary.contains("append-cons :  |- append(cons(m, l), l1) = cons(m, append(l, l1))"))
    assertFalse(summary, summary.contains("elem"))
    close()
  }

  @Test def c_reloadingLowerSpecUpdatesRenamedSpec(): Unit = {
    val text = new String(Files.readAllBytes(specfile("list").toPath), "UTF-8")
    Files.write(specfile("list").toPath, text.replace("variables", "functions len : list → elem;\n  variables").getBytes("UTF-8"))
    open("list")
    menuItem(0, 0)
    waitFor(summary.contains("len : list -> elem"))
    close()
    open("natlist")
    assertTrue(summary, summary.contains("len : list -> item") && summary.contains("append-nil-right :  |- app(l, nil) = l"))
    close()
  }
}
