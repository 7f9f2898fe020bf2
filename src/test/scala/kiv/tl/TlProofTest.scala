package kiv.tl

import kiv.fileio.file
import kiv.kivstate.GuiSession._
import org.junit.Assert._
import org.junit.Test

/** The temporal-logic tables in proofs of list-append (given flexible variables and tl theorems):
  * the rules "tl extract vars", "tl step", "tl unwind" and "tl nosplit" chosen from the rule list, the TL
  * heuristics (whose symbolic execution steps an rg box by the table's lemmas and stops at a loop), and a
  * tl goal no table lemma matches. */
class TlProofTest {
  private def begin(lemma: String): Unit = {
    onEDT(win.innerpanel.lemmalist.setSelectedValue(lemma + "  (unproved)", false))
    click("Proof", "Begin Proof")
    waitFor(win.proofpanel.title.getText == "Proof of " + lemma && goals.length == 1)
    onEDT(()) // the proof state is shown completely
  }
  private def tlHeuristics(): Unit = {
    chooseHeuristics("TL", "TL Heuristics")
    waitFor(status.startsWith("Heuristics done"))
  }

  private def applyRule(rule: String): Unit = {
    onEDT(win.proofpanel.rulelist.setSelectedValue(rule, false))
    onEDT(win.proofpanel.applybutton.doClick())
  }
  /** list-append with the flexible variables L, L1 and the theorems, opened in the unit window */
  private def withTheorems(theorems: String)(proofs: => Unit): Unit = {
    val startdir = file.current_directory
    val project = newProject()
    edit(specfile(project, "list-append"))(_
      .replace("  axioms", "  variables L, L1 : list flexible;\n  axioms")
      .replace("end specification", theorems + "end specification"))
    var loop: Thread = null
    try {
      loop = startKIV()
      selectProject()
      openListAppend()
      proofs
    } finally stopKIV(loop, startdir)
  }

  @Test def tlTablesRewriteTheGoalByTheirLemmas(): Unit = withTheorems(
    "    tl-extract : [: L, L1 | L1 := L];\n" +
    "    rg-assign : [: L, L1 | L' = L, L1' = L1, L = nil, L1 := L] (L1 = L);\n" +
    "    tl-none : [: L | L := nil];\n") {
    // the unassigned L leaves the variable list and is kept unchanged
    begin("tl-extract")
    assertTrue(rules.toString, rules.contains("tl extract vars") && !rules.contains("tl step"))
    applyRule("tl extract vars")
    waitFor(goals.head.contains("\\G"))
    assertTrue(goals.toString, goals.length == 1 && goals.head.matches("1: +\\|- \\[: L1 \\| L1 := L\\] and \\\\G L' = L"))

    // the TL heuristics execute the assignment of the rg box
    begin("rg-assign")
    assertTrue(rules.toString, rules.contains("tl step") && !rules.contains("tl extract vars"))
    tlHeuristics()
    // L1 := L is the last statement: the step ends in the last state, where L1 = L must hold
    assertEquals((status, 1), ("Heuristics done after 1 step: 1 open goal.", goals.length))
    assertTrue(goals.head, goals.head.replaceAll("\\s+", " ")
      .matches("1: \\|- \\(L1' = L and L' = L\\) and not blocked and \\\\X Last -> .* -> \\\\X L1 = L\\)"))

    // nothing to extract, no rg box: the rules are not offered and the heuristics leave the goal
    begin("tl-none")
    val before = goals
    assertTrue(rules.toString, !rules.contains("tl extract vars") && !rules.contains("tl step"))
    tlHeuristics()
    assertEquals(("Heuristics done after 0 steps: 1 open goal.", before), (status, goals))
  }

  @Test def rgBoxOfTwoStatementsSteppedToItsEnd(): Unit = withTheorems(
    "    rg-comp : [: L, L1 | L' = L, L1' = L1, L = L, L1 := cons(x, L); L1 := tl(L1)] (L1 = L);\n") {
    begin("rg-comp")
    assertTrue(rules.toString, rules.contains("tl step"))
    tlHeuristics()
    // the first statement, then below \X the second: no program is left
    val goal = goals.head.replaceAll("\\s+", " ").replace("( ", "(").replace(" )", ")")
    assertEquals((status, 1), ("Heuristics done after 2 steps: 1 open goal.", goals.length))
    assertTrue(goal, goal.startsWith("1: |- ((L1' = cons(x, L) and L' = L) and not blocked and not Last ->") &&
                     !goal.contains("[:") && goal.endsWith("-> \\X L1 = L)))"))
  }

  @Test def symbolicExecutionStopsAtALoop(): Unit = withTheorems(
    "    rg-loop : [: L, L1 | L' = L, L1' = L1, true, while L1 = nil do L1 := cons(x, L1)] (L1 = L);\n") {
    begin("rg-loop")
    assertTrue(rules.toString, rules.contains("tl unwind") && !rules.contains("tl step"))
    tlHeuristics()
    assertEquals("Heuristics done after 0 steps: 1 open goal.", status)
    applyRule("tl unwind")
    waitFor(goals.head.contains("skip; L1 := cons(x, L1)"))
  }

  @Test def itlCompositionStep(): Unit = withTheorems("    itl-comp : [: L1 | L1 := L; L1 := nil];\n") {
    begin("itl-comp")
    applyRule("tl step")
    waitFor(goals.head.contains("tl-dnf"))
    assertEquals(List("1:  |- tl-dnf(L1' = L, not blocked, \\X [: L1 | L1 := nil])"), goals)
  }

  @Test def propNegationNormalForm(): Unit = withTheorems("    prop-not : not tl-dnf(L' = L, true, Last);\n") {
    begin("prop-not")
    applyRule("tl nosplit")
    waitFor(goals.head.contains("tl-cnf"))
    assertEquals(List("1:  |- tl-cnf(not L' = L, false, not Last)"), goals)
  }
}
