package kiv.tl

import kiv.fileio.file
import kiv.kivstate.GuiSession._
import org.junit.Assert._
import org.junit.Test

/** The interleaving tables in a proof of list-append (given flexible variables and theorems with a
  * parallel program, a star and a prefix): the rule list offers "tl step" for an rg box of two
  * processes, and the TL heuristics step it to its end, for each process that may step first. */
class TlParTest {
  @Test def rgBoxOfParallelProgramSteppedToItsEnd(): Unit = {
    val startdir = file.current_directory
    val project = newProject()
    edit(specfile(project, "list-append"))(_
      .replace("  axioms", "  variables L, L1 : list flexible;\n  axioms")
      .replace("end specification",
        "    rg-par : [: L, L1 | L' = L, L1' = L1, true, L := nil \\|| L1 := L] (L1 = L);\n" +
        "    star-prefix : [: L | { L := nil } star] -> tlprefix(L = nil, \\G L = nil);\nend specification"))
    var loop: Thread = null
    try {
      loop = startKIV()
      selectProject()
      openListAppend()
      assertTrue(lemmas.toString, lemmas.contains("star-prefix  (unproved)"))
      onEDT(win.innerpanel.lemmalist.setSelectedValue("rg-par  (unproved)", false))
      click("Proof", "Begin Proof")
      waitFor(win.proofpanel.title.getText == "Proof of rg-par" && goals.length == 1)
      onEDT(()) // the proof state is shown completely
      assertTrue(rules.toString, rules.contains("tl step"))
      chooseHeuristics("TL", "TL Heuristics")
      waitFor(status.startsWith("Heuristics done"), 60000)
      // both orders of the two assignments, each process stepped in turn: no program is left; the
      // open goal is the conjunction of the post conditions after either order (L1 = L fails when
      // L1 := L comes first)
      val goal = goals.head.replaceAll("\\s+", " ")
      assertEquals((status, 1), ("Heuristics done after 21 steps: 1 open goal.", goals.length))
      assertTrue(goal, !goal.contains("[:") && goal.contains("not false and (L' = nil and L1' = L1) and not blocked") &&
                       goal.contains("not false and (L1' = L and L' = L) and not blocked") && goal.contains("(Last :: L1 = L"))
      var top = goal
      while (top.contains("(")) top = top.replaceAll("\\([^()]*\\)", "")
      assertEquals(goal, "1: |- and", top.replaceAll("\\s+", " ").trim)
    } finally stopKIV(loop, startdir)
  }
}
