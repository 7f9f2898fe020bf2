package kiv.tl

import kiv.fileio.file
import kiv.kivstate.GuiSession._
import org.junit.Assert._
import org.junit.Test

/** The temporal-logic tables in proofs of list-append (given flexible variables and three tl
  * theorems): the rule "tl extract vars" chosen from the rule list, the TL heuristics (whose symbolic
  * execution steps an rg box by the table's lemma), and a tl goal no table lemma matches. */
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

  @Test def tlTablesRewriteTheGoalByTheirLemmas(): Unit = {
    val startdir = file.current_directory
    val project = newProject()
    edit(specfile(project, "list-append"))(_
      .replace("  axioms", "  variables L, L1 : list flexible;\n  axioms")
      .replace("end specification",
        "    tl-extract : [: L, L1 | L1 := L];\n" +
        "    rg-assign : [: L, L1 | L' = L, L1' = L1, L = nil, L1 := L] (L1 = L);\n" +
        "    tl-none : [: L | L := nil];\nend specification"))
    var loop: Thread = null
    try {
      loop = startKIV()
      selectProject()
      openListAppend()

      // the unassigned L leaves the variable list and is kept unchanged
      begin("tl-extract")
      assertTrue(rules.toString, rules.contains("tl extract vars") && !rules.contains("tl step"))
      onEDT(win.proofpanel.rulelist.setSelectedValue("tl extract vars", false))
      onEDT(win.proofpanel.applybutton.doClick())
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
    } finally stopKIV(loop, startdir)
  }
}
