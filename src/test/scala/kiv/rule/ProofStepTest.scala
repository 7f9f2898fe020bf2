/*
 * Drives a GUI session on the list-append unit through GuiSession helpers. Before any test, a
 * fresh project's specification gets a procedure PUSH, a predicate <, a flexible variable L1,
 * three theorems and PUSH's declaration; then the system is started and the unit opened. The tests
 * run in name order and share one session: b and d continue the call-ann proof begun in a, and c
 * makes current the goal that d works on, while e and f begin new proofs.
 */
package kiv.rule

import java.awt.event.MouseEvent

import kiv.fileio.file
import kiv.kivstate.GuiSession._
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, FixMethodOrder, Test}
import org.junit.runners.MethodSorters

/** Proof steps in the unit window of list-append, given a procedure PUSH with its declaration and
  * three theorems: a loop whose invariant holds a call annotation, an rg box loop with an
  * invariant and an rg diamond loop with an invariant and a bound. */
object ProofStepTest {
  /**
   * Kept so stop can hand it to stopKIV, which needs it to restore the working directory.
   */
  val startdir: String = file.current_directory
  var loop: Thread = null

  @BeforeClass def start(): Unit = {
    val project = newProject("kivsteps")
    // The edits rely on the file containing "  axioms" and "end specification" literally;
    // otherwise replace changes nothing and the lemmas are missing.
    edit(specfile(project, "list-append"))(_
      .replace("  axioms", "  procedures PUSH(elem; list);\n  predicates < : list × list prio 5;\n  variables L1 : list flexible;\n  axioms")
      .replace("end specification",
        "    call-ann : [while l1 = nil do { /*@ invariant [/*@ call @*/ PUSH(x; l1)] (¬ l1 = nil) @*/ ; l1 := cons(x, l1) }] true;\n" +
        "    rg-inv : [: L1 | L1' = L1, true, true, while L1 = nil do { /*@ invariant L1 = nil ∨ L1 = cons(x, nil) @*/ ;" +
        " L1 := cons(x, L1) }] (L1 = cons(x, nil));\n" +
        "    rg-dia : \\<: L1 | L1' = L1, true, true, true, while L1 = nil do { /*@ invariant L1 = nil ∨ L1 = cons(x, nil)" +
        " bound L1 @*/ ; L1 := cons(x, L1) } \\> (L1 = cons(x, nil));\n" +
        "  declarations\n    PUSH(y; l) { l := cons(y, l) }\nend specification"))
    loop = startKIV()
    selectProject()
    openListAppend()
  }

  @AfterClass def stop(): Unit = stopKIV(loop, startdir)
}

/**
 * Name order makes the a_ to f_ prefixes set the order the shared proof state needs.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class ProofStepTest {
  /**
   * Whitespace runs are collapsed, so line breaks chosen by the printer do not affect the
   * comparison.
   */
  private def shown(gs: List[String]) = gs.map(_.replaceAll("\\s+", " "))
  private def begin(lemma: String): Unit = {
    selectLemma(lemma)
    click("Proof", "Begin Proof")
    // Also waits for the panel title to name this lemma, so rules still shown for a previous proof
    // are not mistaken for the new one.
    waitFor(strategyShown && win.proofpanel.title.getText == "Proof of " + lemma && rules.nonEmpty)
  }
  private def apply(rule: String): Unit = {
    val before = goals
    assertTrue(rules.toString, rules.contains(rule))
    onEDT(win.proofpanel.rulelist.setSelectedValue(rule, false))
    onEDT(win.proofpanel.applybutton.doClick())
    // A changed goal list is taken as the sign that the rule has been applied.
    waitFor(goals != before)
  }
  private val inv = "[/*@ call @*/ PUSH(x; l1)] (not l1 = nil)"
  private val body = "[let y = x in l1 := cons(y, l1)] (not l1 = nil)"
  private val i = "L1 = nil or L1 = cons(x, nil)"

  @Test def a_predicateTestClosesThePremiseWithTrue(): Unit = {
    begin("call-ann")
    apply("annotation right")
    // the exit premise inv, not l1 = nil |- true is closed
    assertEquals(List("1: |- " + inv, "2: " + inv + ", l1 = nil |- [l1 := cons(x, l1)] " + inv), shown(goals))
  }

  @Test def b_callRightGivesTheBody(): Unit = {
    apply("annotation right")
    assertEquals("1: |- " + body, shown(goals).head)
  }

  @Test def c_doubleClickMakesTheSecondGoalCurrent(): Unit = {
    val list = win.proofpanel.goallist
    // The second goal is selected first, and the event's click count of 2 makes it a double click
    // on the list.
    onEDT { list.setSelectedIndex(1); list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false)) }
    // the goal and then its rules are shown
    waitFor(win.proofpanel.goaltext.getText == goals(1).substring(3) && rules.contains("annotation left"))
  }

  @Test def d_callLeftGivesTheBody(): Unit = {
    apply("annotation left")
    assertEquals("2: " + body + ", l1 = nil |- [l1 := cons(x, l1)] " + inv, shown(goals)(1))
  }

  @Test def e_rgInvariantGivesItsPremises(): Unit = {
    begin("rg-inv")
    apply("annotation right")
    val rg = "[: L1 | L1' = L1, true, true, skip; "
    assertEquals(List("1: |- " + i, "2: " + i + ", L1 = nil |- " + rg + "L1 := cons(x, L1)] (" + i + ")",
                      "3: " + i + ", not L1 = nil |- " + rg + "skip] (L1 = cons(x, nil))"), shown(goals))
  }

  @Test def f_rgDiamondInvariantWithBoundGivesItsPremises(): Unit = {
    begin("rg-dia")
    apply("annotation right")
    val rg = "\\<: L1 | L1' = L1, true, true, true, skip; "
    // The bound adds a fresh l holding L1's value before the step, and the postcondition must show
    // L1 < l, a decrease.
    assertEquals(List("1: |- " + i, "2: " + i + ", L1 = nil, L1 = l |- " + rg + "L1 := cons(x, L1)\\> ((" + i + ") and L1 < l)",
                      "3: " + i + ", not L1 = nil |- " + rg + "skip\\> (L1 = cons(x, nil))"), shown(goals))
  }
}
