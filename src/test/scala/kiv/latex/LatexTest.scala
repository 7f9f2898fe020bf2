/*
 * Exercises the LaTeX menu of the list-append unit in a copy of list-modules2 that is given four
 * long-program theorems. KIV starts once, and the tests share its window in name order. Each test
 * clicks menu items and reads the generated .tex files from the unit folder through document,
 * which waits until a file is complete. Test c puts a proof on disk while the unit is closed, and
 * d runs pdflatex on files that a and b wrote. Tests e and f call the proof and formula code
 * directly.
 */
package kiv.latex

import java.io.File
import javax.swing.JOptionPane

import kiv.fileio.{Directory, file}
import kiv.kivstate.GuiSession._
import kiv.lemmabase.FileIOFuns
import kiv.lemmabase.LemmainfoList.toLemmainfoList
import kiv.expr.Xov
import kiv.parser.Parse
import kiv.proof.{Cosicomment, Goalinfo, GoalinfoFct, History, Proofinfo, SeqList, TreeConstrs}
import kiv.signature.GlobalSig.{bool_type, nat_type}
import org.junit.Assert._
import org.junit.runners.MethodSorters
import org.junit.{AfterClass, BeforeClass, FixMethodOrder, Test}

/** The LaTeX menu of the unit window on the unit list-append of the test project list-modules2. */
object LatexTest {
  val startdir: String = file.current_directory
  var unitdir: File = null
  var loop: Thread = null

  @BeforeClass def start(): Unit = {
    // Besides the project name, newProject here also receives a folder name; unitdir is the
    // list-append folder inside the copy.
    unitdir = new File(newProject("kivlatex", "list-modules2"), "specs/list-append")
    // a box, a diamond and an rg box over programs too long for one line, and a short rg diamond
    val prog = "{ L1 := append(L, L1); L := cons(x, L1); L1 := append(L1, L); L := append(L1, L) }"
    // L and L1 are declared flexible so they can appear in the box, diamond and rg programs added
    // as theorems below.
    edit(new File(unitdir, "specification.utf8"))(_
      .replace("  axioms", "  variables L, L1 : list flexible;\n  axioms")
      .replace("end specification", s"    box-long : [$prog] (L = L1);\n    dia-long : \\<$prog\\> (L = L1);\n" +
        s"    rg-long : [: L, L1 | L' = L, L1' = L1, L = nil, $prog] (L1 = L);\n" +
        "    rg-short : \\<: L, L1 | L' = L, L1' = L1, L = nil, true, skip \\> (L1 = L);\nend specification"))
    loop = startKIV()
    selectProject("list-modules2")
    openListAppend()
  }

  @AfterClass def stop(): Unit = stopKIV(loop, startdir)

  /** the text of the document name in the unit's folder, once it is complete */
  def document(name: String): String = {
    val f = new File(unitdir, name)
    // A file that does not exist yet reads as empty, so the wait keeps polling until the file is
    // there and ends with \end{document}.
    def text = if (f.isFile) read(f) else ""
    waitFor(text.contains("\\end{document}"))
    // The file is read again after the wait, so the complete text is returned.
    text
  }
}

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class LatexTest {
  import LatexTest._

  @Test def a_lemmabaseDocumentsListTheSelectedLemmas(): Unit = {
    // Every entry of lemmabase_documents is clicked, using the first element of each tuple as the
    // menu label.
    for ((text, _, _) <- LatexCommands.lemmabase_documents) click("LaTeX", text)
    val all = document("lemmas.tex")
    assertTrue(all, List("append-nil", "append-cons", "append-nil-right", "\\pageref{lemma-append-nil-right}", "no proof exists")
      .forall(all.contains))
    val unproved = document("lemmas-unproved.tex")
    assertTrue(unproved, unproved.contains("append-nil-right") && !unproved.contains("append-cons"))
    val axioms = document("axioms.tex")
    assertTrue(axioms, axioms.contains("append-cons") && !axioms.contains("append-nil-right"))
    assertTrue(document("lemmas-short.tex").contains("append-nil-right: "))
    assertFalse(document("lemmas-unproved-short.tex").contains("append-cons"))
    // With no proved lemmas, the short proved list contains no append lemma at all.
    assertFalse(document("lemmas-proved-short.tex").contains("append"))
    assertTrue(document("lemmas-goals.tex").contains("append-nil-right:"))
    // without a proof there is no proof document
    click("LaTeX", "Proof of a Lemma")
    waitFor(dialogPane.exists(_.getMessageType == JOptionPane.ERROR_MESSAGE))
    answer("")
  }

  @Test def b_specificationDocument(): Unit = {
    click("LaTeX", "Specification")
    val spec = document("specification.tex")
    assertTrue(spec, List("Specification list-append", "appending lists", "{\\bf using}", "list $\\times$ list $\\rightarrow$ list;",
      "\\subsection*{Axioms}", "{\\bf append-cons:}", "\\subsection*{Theorems}", "{\\bf append-nil-right:}").forall(spec.contains))
    // a data specification: its sorts, data type and variables (in the folder of the unit list)
    click("Specification", "Close Unit")
    waitFor(title == "KIV - list-modules2")
    openUnit(0)
    waitFor(title == "KIV - spec list")
    click("LaTeX", "Specification")
    // The path is resolved against unitdir, so it reaches the list unit's folder next to
    // list-append.
    val data = document("../list/specification.tex")
    assertTrue(data, List("{\\bf sorts}", "{\\bf data types}", "hd : elem;", "{\\bf variables}").forall(data.contains))
  }

  @Test def c_proofDocuments(): Unit = {
    // a proof of append-nil-right stored with the lemma base, the unit closed meanwhile
    click("Specification", "Close Unit")
    waitFor(title == "KIV - list-modules2")
    val dir = Directory(unitdir.getPath)
    val base = FileIOFuns.load_lemmas(None, dir, false)
    val linfo = base.thelemmas.get_lemma("append-nil-right")
    // Builds one proof node whose conclusion is the lemma's sequent; its history records rule as
    // interactive, with a premise count equal to prems' length.
    def step(rule: String, prems: List[kiv.proof.Tree]) = TreeConstrs.mkvtree(linfo.thelemma, prems,
      Cosicomment("", History(1, "interactive", rule, kiv.rule.Emptyarg, prems.length, Nil), Goalinfo.default_goalinfo, false, Nil))
    // Induction over one simplifier step makes two nodes, which is where the expected "proofsteps:
    // 2" and "interactions: 2" come from.
    val tree = step("induction", List(step("simplifier", Nil)))
    FileIOFuns.save_tree_til_ok(tree, dir.truename + linfo.prooffilename)
    FileIOFuns.save_proofinfo_til_ok(Proofinfo(Nil, Nil), dir.truename + linfo.infofilename)
    // The base entry is marked as having a proof, with step and interaction counts taken from the
    // tree, so the unit sees the proof once it is reopened.
    base.copy(thelemmas = base.thelemmas.subst_linfo(linfo.lemmaname,
      linfo.copy(proofexistsp = true, proofsteps = tree.nodecount, useractions = tree.interactioncount))).save_lemmabase(dir)
    openUnit(1)
    waitFor(title == "KIV - spec list-append")

    click("LaTeX", "Proof of a Lemma")
    answer("append-nil-right")
    val proof = document("append-nil-right.tex")
    assertTrue(proof, List("\\input{append-nil-right-tree}", "proofsteps: 2", "interactions: 2", "induction", "simplifier")
      .forall(proof.contains))
    assertTrue(new File(unitdir, "append-nil-right-tree.tex").isFile)
    // Deleting the file first makes the wait in document observe the file that All Proofs writes
    // anew.
    new File(unitdir, "append-nil-right.tex").delete()
    click("LaTeX", "All Proofs")
    assertTrue(document("append-nil-right.tex").contains("\\input{append-nil-right-tree}"))
    // append-cons has no proof, so All Proofs writes no document for it.
    assertFalse(new File(unitdir, "append-cons.tex").exists)
    new File(unitdir, "lemmas-proved-short.tex").delete()
    click("LaTeX", "Proved Lemmas (short)")
    assertTrue(document("lemmas-proved-short.tex").contains("append-nil-right"))
  }

  @Test def d_longProgramsCompileWithPdflatex(): Unit = {
    for (doc <- List("lemmas.tex", "lemmas-goals.tex", "specification.tex")) {
      // The Scala literal stands for two backslashes followed by begin; the generated text must
      // not contain that sequence.
      assertFalse(doc, read(new File(unitdir, doc)).contains("\\\\begin"))
      val log = new File(unitdir, doc.replace(".tex", ".log"))
      // The pdflatex output goes to the .log file, and the exit code must be 0; the log serves as
      // the failure message.
      val rc = new ProcessBuilder("pdflatex", "-interaction=nonstopmode", "-halt-on-error", doc)
        .directory(unitdir).redirectOutput(log).start().waitFor()
      assertEquals(read(log), 0, rc)
    }
  }

  /** the open premises of a proof: a first-order main goal, a main goal with a program and a lemma */
  @Test def e_firstOrderVerificationConditionsAreTheFirstOrderMainGoals(): Unit = {
    val pa = Parse.predef_parser()
    pa.add_parser_entry(Xov(Symbol("x"), nat_type, false), false)
    val (fo, prog, lem) = (pa.parse_seq_string("|- x = x"), pa.parse_seq_string("|- [x := x] (x = x)"), pa.parse_seq_string("x = x |- x = x"))
    val infos = List(Goalinfo.default_goalinfo, Goalinfo.default_goalinfo, GoalinfoFct.init_new_lemmainfo(lem, "lem"))
    val prems = SeqList(List(fo, prog, lem))
    // Of the three premises, only the first-order goal without a program or lemma info is
    // returned.
    assertEquals(List(fo), prems.get_preds(infos, Nil))
    val stats = prems.produce_latex_statistics(4, 1, infos)
    assertTrue(stats, List("one lemma was", "remains one first-order verification condition", "remains one other goal").forall(stats.contains))
  }

  /** a too-wide equivalence whose right side is an implication brackets that implication */
  @Test def f_equivalenceBracketsARightImplication(): Unit = {
    val pa = Parse.predef_parser()
    List("b", "c").foreach(n => pa.add_parser_entry(Xov(Symbol(n), bool_type, false), false))
    val text = pa.parse_fma_string("b <-> (b -> c)").pp_latex_fma(0, "", false, 5)
    // The printed form must contain an opening bracket right after \Equiv, which shows the
    // implication on the right side was bracketed.
    assertTrue(text, text.contains("\\Equiv ("))
  }
}
