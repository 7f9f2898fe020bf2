/*
 * Runs heuristic sets on a freshly begun proof in a unit opened without windows, and checks the
 * open goals, the status messages and the heuristic state left in the devinfo. Before each test a
 * new copy of the unit is opened, which also installs events as TheEventQueue's queue. prove then
 * builds a one-goal proof, and run or HeuristicRun acts on it. statuses reads what was sent. close
 * uninstalls the queue and restores the working directory for the next test.
 */
package kiv.heuristic

import java.util.concurrent.LinkedBlockingQueue

import kiv.communication.{Event, StatusMessageEvent, TheEventQueue, TransmitHeuristicsState}
import kiv.expr.{Expr, Xov}
import kiv.fileio.file
import kiv.kivstate.{Devinfo, Goalstate, GuiSession}
import kiv.parser.Parse
import kiv.proof.{GoalinfoFct, Seq, Treeinfo}
import kiv.rule.{Emptyarg, Fmapos, Fmaposarg, Rightloc}
import kiv.signature.GlobalSig.{bool_type, nat_type}
import org.junit.Assert._
import org.junit.{After, Before, Test}

/** Heuristic sets chosen from the strategy tab's menus and run by their commands on the goal of a
  * proof in the unit list of the test project list-modules2. */
class HeuristicRunTest {
  /**
   * Receives every event sent while openListUnit has installed it. statuses empties it.
   */
  private val events = new LinkedBlockingQueue[Event]()
  /**
   * openListUnit changes the working directory with file.cd, so close sets it back to this value.
   */
  private val startdir = file.current_directory
  private var devinfo: Devinfo = null
  private val pa = Parse.predef_parser()
  // Registers a, b and c as boolean variables and x as a nat variable, so that the test formulas
  // parse.
  List("a", "b", "c").foreach(x => pa.add_parser_entry(Xov(Symbol(x), bool_type, true), false))
  pa.add_parser_entry(Xov(Symbol("x"), nat_type, true), false)

  @Before def openUnit(): Unit = {
    devinfo = GuiSession.openListUnit("heurproject", events)
  }

  @After def close(): Unit = { TheEventQueue.uninit(); file.current_directory = startdir }

  private def fma(s: String): Expr = pa.parse_fma_string(s)
  /** the proof of ant |- suc begun: it is the only goal, selected */
  private def prove(ant: List[String], suc: String): Devinfo = {
    val seq = Seq(ant.map(fma), List(fma(suc)))
    val gi = GoalinfoFct.init_new_maininfo(seq.ant.length, 1, seq.suc.length)
    // The proof is named goal, with goal 1 current and the system in goal state. The unit's tree
    // info then becomes seq, with gi as its only goal info.
    val d = devinfo.set_devinfosysinfo(devinfo.devinfosysinfo.copy(proofname = "goal", currentgoal = 1, sysstate = Goalstate(false)))
    d.put_unitinfo(d.get_unitinfo.copy(unitinfotreeinfo = Treeinfo(seq, List(gi))))
  }
  private def menuSet(label: String): List[String] =
    // Calls the menu entry's function with five nulls to get the heuristic names of the set; .get
    // fails the test if no entry has this label.
    HeuristicSets.pl_heuristic_menu.find(_._1 == label).get._2(null, null, null, null, null)
  private def run(names: List[String], d: Devinfo): Devinfo = HeuristicCommands.select_and_run(names).execute(d).asInstanceOf[Devinfo]
  private def open(d: Devinfo): Int = d.get_unitinfo.unitinfoctree.premno
  private def statuses(): List[String] = {
    // Drains everything received so far, so each call sees only the messages sent since the
    // previous call.
    val l = new java.util.ArrayList[Event](); events.drainTo(l)
    l.toArray.toList.collect { case StatusMessageEvent(m) => m }
  }
  /**
   * A goal with a box formula, used by the split tests, which expect two open goals afterwards.
   */
  private val box = "[x := 1] (x = 1)"

  @Test def plHeuristicsCloseAPropositionalGoalAndStopAtAnOpenOne(): Unit = {
    val d = run(menuSet("PL Heuristics"), prove(List("a and (b or c)"), "a and b or a and c"))
    assertEquals(0, open(d))
    assertEquals(0, d.devinfosysinfo.currentgoal)
    assertFalse(d.devinfosysinfo.proofunchangedp)
    assertTrue(statuses().contains("Heuristics done after 1 step: 0 open goals."))
    // Sends the status naming the selected set and its heuristics; after the earlier drain it is
    // the only message.
    new TransmitHeuristicsState().execute(d)
    assertEquals(List("Heuristics: PL Heuristics (simplifier, elimination, expand tuples, use patterns, Quantifier closing)"), statuses())
    // a goal none applies to stays as it was
    val d2 = run(menuSet("PL Heuristics"), prove(List("a"), "b"))
    assertEquals(1, open(d2))
    assertTrue(statuses().contains("Heuristics done after 0 steps: 1 open goal."))
  }

  @Test def stopInterruptsARun(): Unit = {
    val d0 = HeuristicRun.select_heuristics(menuSet("PL Heuristics"), prove(List("a"), "a or b"))
    // With the interrupt flag already set, the run stops before its first step, so the test
    // expects 0 steps and 1 open goal.
    Thread.currentThread.interrupt()
    val d = HeuristicCommands.run.execute(d0).asInstanceOf[Devinfo]
    assertEquals(1, open(d))
    assertTrue(statuses().contains("Heuristics stopped after 0 steps: 1 open goal."))
  }

  @Test def proofScriptAppliesItsRulesThenDropsOut(): Unit = {
    val p = prove(Nil, box)
    val script = Proofscriptheuinfo(List(("split right", Fmaposarg(Fmapos(Rightloc, 1)))))
    val d = run(List("proofscript", "simplifier"), p.set_devinfosysinfo(p.devinfosysinfo.set_heuristic_info("proofscript", script)))
    assertEquals(2, open(d))
    // a script's steps count as the user's
    assertEquals(GoalinfoFct.interactive_heu, d.get_unitinfo.unitinfoctree.comment.comhist.histheu)
    // Once its script is used up, proofscript leaves the selected names and its heuristic info is
    // removed.
    assertEquals(List("simplifier"), HeuristicRun.current_heuristic_names(d))
    assertTrue(d.devinfosysinfo.heuristicinfos.isEmpty)
    // the split heuristic applies the same rule by itself; choosing split constructors runs its init
    val d2 = run(List("split constructors", "split"), prove(Nil, box))
    assertEquals(2, open(d2))
    assertTrue(d2.devinfosysinfo.get_heuristic_info("split constructors").splitconstructorsheuinfop)
  }

  @Test def usePatternsAppliesTheRuleOfAMatchingEntryUnlessForbidden(): Unit = {
    def withPattern(forbidden: List[Expr]): Devinfo = {
      val p = prove(List("b"), box)
      // The entry's first list holds b, which matches the antecedent b; its rule is split right,
      // with no argument.
      val entry = Pattern(List(fma("b")), Nil, forbidden, Nil, "split right", Emptyarg, false, false)
      run(List("use patterns"), p.set_devinfosysinfo(p.devinfosysinfo.set_heuristic_info("use patterns", Patternsheuinfo(List(entry)))))
    }
    val d = withPattern(Nil)
    assertEquals(2, open(d))
    assertEquals(("use patterns", "split right"),
      (d.get_unitinfo.unitinfoctree.comment.comhist.histheu, d.get_unitinfo.unitinfoctree.comment.comhist.histrulename))
    // With b also in the forbidden list, the entry does not fire and the single goal stays open.
    assertEquals(1, open(withPattern(List(fma("b")))))
  }
}
