package kiv.rule

import kiv.fileio.file
import kiv.kivstate.GuiSession._
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}

/** Rules chosen from the rule list of a proof in the unit window of list-append, given theorems
  * whose first statement is for the rule; each rule shows up when its test says so and gives the
  * new goals its code computes. */
object RuleListTest {
  val startdir: String = file.current_directory
  var loop: Thread = null

  @BeforeClass def start(): Unit = {
    val project = newProject("kivrules")
    edit(specfile(project, "list-append"))(_.replace("end specification",
      "    tl-skip : [: l1 | skip; l1 := l];\n    tl-abort : [: l1 | abort; l1 := l];\n" +
      "    rg-skip : [: l1 | l1' = l1, l1' = l1', l1 = l1, skip; l1 := l] (l1 = l);\n" +
      "    rg-abort : [: l1 | l1' = l1, l1' = l1', l1 = l1, abort] (l1 = l);\n" +
      "    when-dia : \\< when { l1 := l or l1 := nil }; skip \\> (l1 = l);\nend specification"))
    loop = startKIV()
    selectProject()
    openListAppend()
  }

  @AfterClass def stop(): Unit = stopKIV(loop, startdir)

  /** begins the proof of the theorem, checks the rule is offered and applies it; the new goals */
  def apply(theorem: String, rule: String): List[String] = {
    // the lemma list is shown anew after the proof ends, which clears its selection
    if (strategyShown) { click("Proof", "End Proof"); waitFor(!strategyShown && idle) }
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
