package kiv.rule

import java.io.File
import java.nio.file.Files

import jkiv.{GlobalProperties, WindowInterpreter}
import kiv.fileio.file
import kiv.kivstate.{ProjectTest, StartKIVTest}
import kiv.kivstate.ProofTest.{click, goals, rules, selectLemma, start_loop, strategyShown, win}
import kiv.util.GlobalOptions
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}

/** Rules chosen from the rule list of a proof in the unit window of list-append, given theorems
  * whose first statement is for the rule; each rule shows up when its test says so and gives the
  * new goals its code computes. */
object RuleListTest {
  import StartKIVTest.{answer, onEDT, waitFor}
  import ProjectTest.{openUnit, title, units, window}

  val projects: File = Files.createTempDirectory("kivrules").toFile
  val project = new File(projects, "codegen-statemodules/list-modules2")
  val startdir: String = file.current_directory
  var loop: Thread = null

  @BeforeClass def start(): Unit = {
    ProjectTest.copy_project(project)
    val spec = new File(project, "specs/list-append/specification.utf8").toPath
    Files.write(spec, new String(Files.readAllBytes(spec), "UTF-8").replace("end specification",
      "    tl-skip : [: l1 | skip; l1 := l];\n    tl-abort : [: l1 | abort; l1 := l];\n" +
      "    rg-skip : [: l1 | l1' = l1, l1' = l1', l1 = l1, skip; l1 := l] (l1 = l);\n" +
      "    rg-abort : [: l1 | l1' = l1, l1' = l1', l1 = l1, abort] (l1 = l);\n" +
      "    when-dia : \\< when { l1 := l or l1 := nil }; skip \\> (l1 = l);\nend specification").getBytes("UTF-8"))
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
    waitFor(title == "KIV - spec list-append" && kiv.kivstate.ProofTest.lemmas.nonEmpty)
  }

  @AfterClass def stop(): Unit = {
    onEDT(WindowInterpreter.close)
    if (loop.isAlive) { jkiv.KIVSystem.sendKIV(new kiv.communication.ExitKIVCommand); loop.join(10000) }
    file.current_directory = startdir
  }

  /** begins the proof of the theorem, checks the rule is offered and applies it; the new goals */
  def apply(theorem: String, rule: String): List[String] = {
    if (strategyShown) { click("Proof", "End Proof"); waitFor(!strategyShown) }
    selectLemma(theorem)
    click("Proof", "Begin Proof")
    waitFor(strategyShown && rules.nonEmpty)
    assertTrue(rules.toString, rules.contains(rule))
    val before = goals
    onEDT(win.proofpanel.rulelist.setSelectedValue(rule, false))
    onEDT(win.proofpanel.applybutton.doClick())
    waitFor(goals != before)
    goals
  }
}

class RuleListTest {
  import RuleListTest._

  @Test def tlSkipAndAbortRight(): Unit = {
    // a variable program steps past skip; abort stutters
    assertEquals(List("1:  |- (not blocked and l1' = l1) and [: l1 | l1 := l]"), apply("tl-skip", "tl skip right"))
    assertFalse(rules.toString, rules.contains("tl abort right") || rules.contains("split right"))
    assertEquals(List("1:  |- (not blocked and l1' = l1) and [: l1 | abort; l1 := l]"), apply("tl-abort", "tl abort right"))
    assertFalse(rules.toString, rules.contains("tl skip right"))
    // a rely-guarantee box: the guarantee for the step, then the rest under the rely
    val rg = "(not blocked and l1' = l1) and not Last"
    val skip = apply("rg-skip", "tl skip right").map(_.replaceAll("\\s+", " "))
    assertEquals(List("1: |- " + rg + " -> l1' = l1'", "2: |- " + rg + " and l1' = l1 and (l1 = l1 -> l1 = l1)" +
                      " -> [: l1 | l1' = l1, l1' = l1', l1 = l1, l1 := l] (l1 = l)"), skip)
    val abort = apply("rg-abort", "tl abort right").map(_.replaceAll("\\s+", " "))
    assertEquals(skip.head, abort.head)
    assertTrue(abort(1), abort(1).endsWith("-> [: l1 | l1' = l1, l1' = l1', l1 = l1, abort] (l1 = l)"))
  }

  @Test def whenRightGivesTheDisjunctionOfItsCases(): Unit = {
    assertEquals(List("1:  |- \\< l1 := l; skip\\> (l1 = l) or \\< l1 := nil; skip\\> (l1 = l)"), apply("when-dia", "when right"))
    assertFalse(rules.contains("when right"))
  }
}
