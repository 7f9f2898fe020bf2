package kiv.smt

import jkiv.ProjectMenu
import kiv.fileio.file
import kiv.kivstate.GuiSession._
import org.junit.Assert._
import org.junit.{AfterClass, Assume, BeforeClass, FixMethodOrder, Test}
import org.junit.runners.MethodSorters

/** The SMT check as a user runs it from the unit window's SMT menu, on the spec list-append of the
  * test project list-modules2 with theorems added: one that follows from the axioms of append and
  * one that does not; first on lemmas of the summary, then on the goal of a proof. The spec list
  * below gets the data types stack (with the constructor push, a reserved word of SMT-LIB) and natl,
  * with a theorem on each. Skipped when cvc4 is missing. */
object SMTCheckTest {
  val startdir: String = file.current_directory
  var loop: Thread = null

  @BeforeClass def start(): Unit = {
    Assume.assumeTrue("cvc4 is not installed", SolverFactory.available(SMTSolver.SolverType.CVC4))
    val project = newProject()
    edit(specfile(project, "list-append"))(_.replace("theorems", "theorems\n" +
      "    append-one : append(cons(x, nil), l) = cons(x, l);\n    append-comm : append(l, l1) = append(l1, l);\n" +
      "    next-nil : not next(n) = nil0;\n    push-top : top(push(x, s)) = x;"))
    edit(specfile(project, "list"))(_.replace("tl : list);", "tl : list);\n  stack = empty | push(top : elem, rest : stack);\n" +
      "  natl = nil0 | next(prev : natl);").replace("l2 : list;", "l2 : list; s : stack; n : natl;"))
    loop = startKIV()
  }

  @AfterClass def stop(): Unit = stopKIV(loop, startdir)
}

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class SMTCheckTest {
  import SMTCheckTest.loop

  /** checks the lemma from the SMT menu; the answer shown */
  private def check(lemma: String): String = {
    selectLemma(lemma)
    click("SMT", "SMT Check")
    waitFor(dialogText.nonEmpty)
    val text = dialogText
    answer("")
    text
  }

  @Test def a_distinctConstructorsMakeGoalValid(): Unit = {
    selectProject()
    openListAppend()
    assertTrue(check("next-nil").startsWith("The goal next-nil is valid."))
  }

  @Test def b_reservedWordPushIsDecidedByCvc4(): Unit =
    assertTrue(check("push-top").matches("(?s)The goal push-top is valid\\..*\\(cvc4\\)"))

  @Test def c_smtCheckShowsValidityAndUsedLemmas(): Unit = {
    val lemmas = win.innerpanel.lemmalist
    // the lemma selected in the summary is the goal, the other lemmas (append-comm too) are the axioms
    onEDT(lemmas.setSelectedValue("append-one  (unproved)", false))
    click("SMT", "SMT Check")
    waitFor(dialogText.contains("append-one is valid."))
    val used = dialogText.linesIterator.find(_.startsWith("Used lemmas: ")).get.stripPrefix("Used lemmas: ")
    assertEquals(Set("append-nil", "append-cons", "append-comm"), used.split(", ").toSet)
    answer("")
    // without a selection the lemma is asked for; over the data type list neither solver finds a
    // counter example: cvc4 gives up, then z3 runs out of time
    onEDT(lemmas.clearSelection())
    click("SMT", "SMT Check")
    answer("append-comm")
    waitFor(dialogText.endsWith("(z3)"), 30000)
    assertEquals("The goal append-comm could not be decided in 10 seconds.\n(z3)", dialogText)
    answer("")
    // in a proof its current goal is checked, whatever is selected
    onEDT(lemmas.setSelectedValue("append-one  (unproved)", false))
    click("Proof", "Begin Proof")
    waitFor(win.tabs.getTabCount == 2)
    onEDT(lemmas.setSelectedValue("append-comm  (unproved)", false))
    click("SMT", "SMT Check")
    waitFor(dialogText.contains("append-one is valid."))
    answer("")
    // closing the unit, then the project window ends the command loop
    closeWindow()
    waitFor(window.isInstanceOf[ProjectMenu])
    closeWindow()
    loop.join(10000)
    assertFalse(loop.isAlive)
  }
}
