/*
 * Sets up a copy of list-modules2 in which list-append gains a box theorem, and adds three specs
 * to the development graph: nat, natlist renaming list-append, and nat-append actualizing it with
 * nat. KIV is started once for the whole class, so every test runs in the same session, and each
 * one closes its unit to get back to the project window. Tests run in name order, so bb runs
 * between b and c. The partial proof that bb saves is expected by c to survive a reload of list.
 * Test d calls the lemma code directly, without the GUI.
 */
package kiv.kivstate

import java.io.File

import kiv.fileio.file
import kiv.kivstate.GuiSession._
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, FixMethodOrder, Test}
import org.junit.runners.MethodSorters

/** Specs made by a morphism, opened from the project window: list-modules2 (list-append given a
  * theorem with a box formula) with a spec nat, a spec natlist renaming list-append and a spec
  * nat-append actualizing it with nat. */
object MorphismSpecTest {
  /**
   * Captured before newProject and startKIV run, so that stop can hand the original directory back
   * to stopKIV.
   */
  val startdir: String = file.current_directory
  var project: File = null
  var loop: Thread = null

  @BeforeClass def start(): Unit = {
    project = newProject()
    // The theorem goes just before "end specification", so it becomes a theorem of list-append
    // and, through the renaming, of natlist too.
    edit(specfile(project, "list-append"))(_.replace("end specification", "    split-box : [l1 := l] (l1 = l);\nend specification"))
    write(specfile(project, "nat"),
      "data specification\n  data nat = zero | succ(pred : nat);\n  variables k : nat;\nend data specification\n")
    write(specfile(project, "natlist"),
      "rename list-append by morphism (sort elem -> item, op append -> app, var x -> a)\n")
    write(specfile(project, "nat-append"),
      "actualize list-append with nat by morphism (sort elem -> nat, var x -> m)\n")
    // Each appended line names a unit and then the units it is over: nat has none, natlist is over
    // list-append, and nat-append is over list-append and nat.
    edit(new File(project, "devgraph"))(_ + "spec nat\nspec natlist list-append\nspec nat-append list-append nat\n")
    loop = startKIV()
    // Five units: the two from the copied project plus nat, natlist and nat-append.
    selectProject(units = 5)
  }

  @AfterClass def stop(): Unit = stopKIV(loop, startdir)
}

/**
 * NAME_ASCENDING orders a, b, bb, c, d, so bb's saved proof exists before c reloads list.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class MorphismSpecTest {
  import MorphismSpecTest.project

  def open(name: String): Unit = {
    // Unit entries with imports carry "  (over ...)". The prefix test with two spaces lets
    // open("list") match "spec list" but not "spec list-append  (over list)".
    openUnit(units.indexWhere(u => u == "spec " + name || u.startsWith("spec " + name + "  ")))
    // The trailing space after the name keeps "list" from also accepting a summary that starts
    // "specification list-append".
    waitFor(title == "KIV - spec " + name && summary.startsWith("specification " + name + " ") && lemmas.nonEmpty)
  }
  def close(): Unit = { menuItem(0, 1); waitFor(title == "KIV - list-modules2") }

  @Test def a_renamedSpecHasLemmasOfItsBaseRenamed(): Unit = {
    open("natlist")
    assertTrue(summary, summary.contains("app : list * list -> list") && summary.contains("cons : item * list -> list"))
    assertTrue(summary, summary.contains("append-cons :  |- app(cons(a, l), l1) = cons(a, app(l, l1))"))
    assertTrue(summary, summary.contains("append-nil-right :  |- app(l, nil) = l"))
    // split-box appears as unproved here because it was inherited from the edited list-append.
    assertEquals(List("append-nil  (axiom)", "append-cons  (axiom)", "append-nil-right  (unproved)", "split-box  (unproved)"), lemmas)
    close()
  }

  @Test def b_actualizedSpecHasLemmasOverTheActualSpec(): Unit = {
    open("nat-append")
    assertTrue(summary, summary.contains("cons : nat * list -> list") && summary.contains("succ : nat -> nat"))
    assertTrue(summary, summary.contains("append-cons :  |- append(cons(m, l), l1) = cons(m, append(l, l1))"))
    // Actualizing replaced every elem by nat, so the name must not occur anywhere in the summary.
    assertFalse(summary, summary.contains("elem"))
    close()
  }

  @Test def bb_aProofInTheRenamedSpecSurvivesReopening(): Unit = {
    def begin(): Unit = { selectLemma("split-box"); click("Proof", "Begin Proof"); waitFor(strategyShown && goals.nonEmpty) }
    open("natlist")
    begin()
    onEDT(win.proofpanel.rulelist.setSelectedValue("split right", false))
    onEDT(win.proofpanel.applybutton.doClick())
    // In this goal, "split right" leaves exactly two open goals.
    waitFor(goals.length == 2)
    val saved = goals
    close()
    open("natlist")
    assertTrue(lemmas.toString, lemmas.contains("split-box  (partial proof)"))
    begin()
    // The reopened proof must show the same goal texts as before it was closed.
    assertEquals(saved, goals)
    close()
  }

  @Test def c_reloadingLowerSpecUpdatesRenamedSpec(): Unit = {
    edit(specfile(project, "list"))(_.replace("variables", "functions len : list → elem;\n  variables"))
    open("list")
    // As in the reload tests of ProjectTest, this item reloads the open spec, and the wait ends
    // once the new function shows.
    menuItem(0, 0)
    waitFor(summary.contains("len : list -> elem"))
    close()
    open("natlist")
    // The len added to list reaches natlist through list-append with elem renamed, so its result
    // sort reads item.
    assertTrue(summary, summary.contains("len : list -> item") && summary.contains("append-nil-right :  |- app(l, nil) = l"))
    assertTrue(lemmas.toString, lemmas.contains("split-box  (partial proof)"))
    close()
  }

  @Test def d_aMappedLemmaKeepsTheRewriteFeaturesItStillFits(): Unit = {
    val pa = kiv.parser.Parse.predef_parser()
    pa.add_parser_entry(kiv.expr.Xov(Symbol("x"), kiv.signature.GlobalSig.nat_type, true), false)
    def features(seq: String): List[String] =
      // A lemma info starts with both ss and ls; set_lemma_remfeatures_if_necessary then drops
      // whatever no longer fits the sequent.
      kiv.lemmabase.Lemmainfo0.mk_lemmainfo("l", kiv.lemmabase.Seqgoal(pa.parse_seq_string(seq)), kiv.lemmabase.Theoremlemma, "")
        .setSimpfeatures(List("ss", "ls")).set_lemma_remfeatures_if_necessary(pa.parse_seq_string(seq)).simpfeatures
    // x + 0 = x rewrites a larger left side to a variable, so both features stay.
    assertEquals(List("ss", "ls"), features("|- x + 0 = x"))
    // a variable on the left side is no rewrite rule
    assertEquals(List("ls"), features("|- x = x + 0"))
  }
}
