/*
 * Writes LaTeX reports for a single lemma and is mixed into Lemmainfo0. latex_one_lemma builds a
 * full entry: the name with a label, the goal, and an itemized list of type, simplifier flags,
 * proof state, used and using lemmas and proof statistics. latex_validstate supplies a nested list
 * of reasons when a proof is not valid, and latex_one_lemma_short writes a compact entry. Both
 * methods work out which lemmas use this one from all_lems and pass the finished text to
 * write_til_ok with the given filename.
 */
package kiv.latex

import kiv.gui.file.write_til_ok
import kiv.lemmabase.LemmainfoList
import kiv.lemmabase.Lemmainfo0
import kiv.lemmabase.Validstate
import kiv.printer.Prettyprint._
import kiv.project.ProvedStateLock
import zentelio.util.Primitive.find
import zentelio.util.Basicfuns.orl

trait LatexPrintLemmainfo {
  self: Lemmainfo0 =>

  /**
   * Returns "" when there are no validity records, otherwise a nested itemize with up to four
   * reasons. Each reason is wrapped in orl with "" as the alternative, and find picks the first
   * Validstate with that flag set. The declaration and used-lemma items also list what that record
   * says has changed.
   */
  def latex_validstate: String =
    if (validity.isEmpty) ""
    else
      "\n\n\\begin{itemize}\n" +
        pp(orl({
          val elem: Validstate = find((x: Validstate) => x.seqchangedp, validity)
          "   \\item the goal has changed\n"
        }, "")) +
        pp(orl({
          val elem: Validstate = find((x: Validstate) => x.declchangedp, validity)
          "   \\item the declarations " + pp(elem.thedeclchanged) +
          " have changed\n"
        }, "")) +
        pp(orl({
          val elem: Validstate = find((x: Validstate) => x.usedchangedp, validity)
          "   \\item the used lemmas " +
          (for (x <- elem.theusedchanged) yield LatexSym.latex(x)).mkString(", ") +
          " have changed\n"
        }, "")) +
        pp(orl({
          val elem: Validstate = find((x: Validstate) => x.simpchangedp, validity)
          "   \\item the simplifier rules have changed\n"
        }, "")) +
        "\\end{itemize}\n\n"

  def latex_one_lemma(all_lems: List[Lemmainfo0],
                      locks: List[ProvedStateLock],
                      is_spec: Boolean,
                      filename: String): Unit = {
    val lem_name = lemmaname
    var str: String =
      "{\\LARGE\\bf " + LatexSym.latex(lem_name) + "}\\label{lemma-" + lem_name +
      "}" +
      "\n\n\\medskip\n\n" +
        lemmagoal.pp_latex_goal(false, LatexBasic.param_latex_short_text) +
      "\n\n" + "\\begin{itemize}\n"
    // Lemmas in all_lems that directly use this one; they are listed later under the used-by item.
    val used_by = LemmainfoList
      .toLemmainfoList(all_lems)
      .directly_usedby_lemmas(List(lemmaname))
    str += "\n\\item Type: " + pp(lemmatype) + "\n"
    if (is_localsimprule)
      str += "\n\\item is local simplifierrule : " +
      pp(is_localsimprule)
    if (is_simprule)
      str += "\n\\item is simplifierrule : " + pp(is_simprule)
    // For specifications, the first lock that names this lemma gives the project units in proved
    // state that depend on it; if no lock names it, the list is empty.
    if (is_spec) {
      val uby =
        locks.find(l => l.lemmaname == lem_name)
          .map(l => l.projectunitnames).getOrElse(Nil)
      if (!uby.isEmpty) {
        str += "\n\\item used by units in proved state:\n\n"
        str += (for (pun <- uby)
                yield LatexPrint.latex_projectunitname(pun)).map(x => pp(x)).mkString(" \\\\\n")
      } else {
        str += "\n\\item not used by any units in proved state."

      }
    }
    if (mustbeprovedp) str += "\n\\item       must be proved"
    // Proof status: without a proof only "no proof exists" is added. A proof that is not strongly
    // valid gets " an invalid proof exists" when it is weakly valid, and otherwise the nested
    // reasons from latex_validstate.
    if (!proofexistsp) str += "\n\\item       no proof exists"
    else if (!strongvalidp) {
      str += "\n\\item       " +
      (if (weakvalidp) " an invalid proof exists"
       else latex_validstate)
    }
    if (proofexistsp) {
      if (provedp) str += "\n\\item       a complete proof exists"
      else str += "\n\\item       a partial proof exists"
    }
    if (proofexistsp) {
      if (usedlemmas.isEmpty) str += "\n\\item       no used lemmas."
      else
        str += "\n\\item       used lemmas  : " +
        (for (x <- usedlemmas) yield LatexSym.latex(x)).mkString(", ")
    }
    if (!used_by.isEmpty)
      str += "\n\\item       used by      : " +
      (for (x <- used_by) yield LatexSym.latex(x)).mkString(", ")
    if (proofexistsp) str += "\n\\item       interactions : " + useractions
    if (proofexistsp) str += "\n\\item       proof steps  : " + proofsteps
    // Open goal count with a plural suffix: 1 gives "1 goal remain open" and 3 gives "3 goals
    // remain open". Nothing is added when no goals remain.
    if (proofexistsp)
      if (!maingoals.isEmpty)
        str += "\n\\item  " + maingoals.length + " goal" +
        (if (maingoals.length != 1) "s" else "") + " remain open"
    str += "\n\\end{itemize}\n\n" +
    "\\medskip\n\n"
    write_til_ok(str, filename)
  }

  /**
   * Compact entry: the name and goal, optional uses and used-by lines each ended by a LaTeX line
   * break, then proof steps and interactions. Returns true once write_til_ok has returned.
   */
  def latex_one_lemma_short(all_lems: List[Lemmainfo0],
                            filename: String): Boolean = {
    val used_by = LemmainfoList
      .toLemmainfoList(all_lems)
      .directly_usedby_lemmas(List(lemmaname))
    val used_tex =
      if (used_by.isEmpty) ""
      else "used by: " + pp(for (x <- used_by) yield LatexSym.latex(x)) + "\\\\\n"
    val uses_tex =
      if (usedlemmas.isEmpty) ""
      else "uses: " + pp(for (x <- usedlemmas) yield LatexSym.latex(x)) + "\\\\\n"
    val str: String =
      LatexSym.latex(lemmaname) + ": " + lemmagoal.latex_goal(true) + "\n" +
      uses_tex + used_tex + "Proof steps: " + proofsteps +
      ", interactions: " + useractions + "\n\n" +
      "\\medskip\n\n"
    write_til_ok(str, filename)
    true
  }
}
