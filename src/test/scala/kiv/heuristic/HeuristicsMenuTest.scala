package kiv.heuristic

import kiv.fileio.file
import kiv.kivstate.GuiSession._
import org.junit.Assert._
import org.junit.Test

/** The heuristics menu of the strategy tab as a user runs it: a propositional theorem of list-append
  * (added to its spec) proved by choosing the PL set "PL Heuristics". */
class HeuristicsMenuTest {
  @Test def plHeuristicsFromTheStrategyMenuProveAPropositionalTheorem(): Unit = {
    val startdir = file.current_directory
    val project = newProject()
    edit(specfile(project, "list-append"))(_.replace("end specification", "    prop : l = l1 and l1 = l2 -> l1 = l2;\nend specification"))
    var loop: Thread = null
    try {
      loop = startKIV()
      selectProject()
      openListAppend()
      onEDT(win.innerpanel.lemmalist.setSelectedValue("prop  (unproved)", false))
      click("Proof", "Begin Proof")
      // the strategy tab opens with the heuristics state
      waitFor(goals.length == 1 && status == "Heuristics: No heuristics")
      chooseHeuristics("PL", "PL Heuristics")
      try waitFor(goals.isEmpty && status.startsWith("Heuristics done"))
      finally assertEquals((Nil, "Heuristics done after 1 step: 0 open goals."), (goals, status))
    } finally stopKIV(loop, startdir)
  }
}
