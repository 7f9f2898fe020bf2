package kiv.smt

import jkiv.ProjectMenu
import kiv.fileio.file
import kiv.kivstate.GuiSession._
import org.junit.Assert._
import org.junit.{AfterClass, Assume, BeforeClass, Test}

/** The SMT check as a user runs it from the unit window's SMT menu, on the spec list-append of the
  * test project list-modules2 with two theorems added: one that follows from the axioms of append
  * and one that does not; first on lemmas of the summary, then on the goal of a proof. Skipped when
  * cvc4 (the solver that finds the counter example) is missing. */
object SMTCheckTest {
  val startdir: String = file.current_directory
  var loop: Thread = null

  @BeforeClass def start(): Unit = {
    Assume.assumeTrue("cvc4 is not installed", SolverFactory.available(SMTSolver.SolverType.CVC4))
    val project = newProject()
    edit(specfile(project, "list-append"))(_.replace("theorems", "theorems\n" +
      "    append-one : append(cons(x, nil), l) = cons(x, l);\n    append-comm : append(l, l1) = append(l1, l);"))
    loop = startKIV()
  }

  @AfterClass def stop(): Unit = stopKIV(loop, startdir)
}

class SMTCheckTest {
  import SMTCheckTest.loop

  @Test def smtCheckShowsValidityAndUsedLemmas(): Unit = {
    click("Project", "Select Project")
    answer("codegen-statemodules/list-modules2")
    waitFor(window.isInstanceOf[ProjectMenu])
    openUnit(1)
    waitFor(title == "KIV - spec list-append")
    val lemmas = win.innerpanel.lemmalist
    waitFor(lemmas.getModel.getSize == 5)
    // the lemma selected in the summary is the goal, the other lemmas are the axioms
    onEDT(lemmas.setSelectedValue("append-one  (unproved)", false))
    click("SMT", "SMT Check")
    waitFor(dialogText.contains("append-one is valid."))
    val used = dialogText.linesIterator.find(_.startsWith("Used lemmas: ")).get.stripPrefix("Used lemmas: ")
    assertEquals(Set("append-nil", "append-cons"), used.split(", ").toSet)
    answer("")
    // without a selection the lemma is asked for
    onEDT(lemmas.clearSelection())
    click("SMT", "SMT Check")
    answer("append-comm")
    waitFor(dialogText.contains("append-comm is not valid."))
    assertFalse(dialogText.contains("Used lemmas"))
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
