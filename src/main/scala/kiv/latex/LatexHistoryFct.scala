package kiv.latex

import kiv.fileio.file
import kiv.proof.{Goalinfo, Seq, Tree}

/** The proof history of a tree as LaTeX, step by step, appended to a file. */
object LatexHistory {
  /** the rule of a proof step and its argument ("" for an open goal or a text comment) */
  def rule_of(t: Tree): (String, String) =
    try {
      if (t.seqp || t.comment.textp) ("", "")
      else {
        val h = t.comment.comhist
        val arg = try { h.histrulearg.latex_rulearg } catch { case _: Exception => "" }
        (h.histrulename, arg)
      }
    } catch { case _: Exception => ("", "") }

  private def step_head(lev: Int, t: Tree): String = {
    val (rule, arg) = rule_of(t)
    "\\paragraph{Step " + lev + ": " + LatexSym.latex(rule) + "}" + (if (arg.isEmpty) "" else " " + arg) + "\n\n"
  }

  /** The history of the trees st (depth first): each step with its rule and its goal, each open
    * goal numbered from qmark + 1. In short mode ("short") a goal already shown is not repeated.
    * Closes the document at the end. */
  def produce_latex_history_h(short: String, lev: Int, st: List[Tree], saved_latex_seq: List[?], qmark: Int,
                              file_name: String): Unit = {
    var todo = st
    var no = lev
    var saved: List[Any] = saved_latex_seq
    var goals = qmark
    while (todo.nonEmpty) {
      val t = todo.head
      todo = todo.tail
      val seq = t.concl
      if (t.seqp) {
        goals += 1
        file.write_til_ok("\\paragraph{Open goal " + goals + "}\n\n" + seq.pp_latex_seq(true, LatexBasic.param_latex_short_text) + "\n\n", file_name)
      } else {
        val lseq =
          if (short == "short" && saved.contains(seq)) "(the goal as above)"
          else seq.pp_latex_seq(true, LatexBasic.param_latex_short_text)
        file.write_til_ok(step_head(no, t) + lseq + "\n\n", file_name)
        saved = seq :: saved
        no += 1
        todo = t.subtr ::: todo
      }
    }
    file.write_til_ok(LatexPrint.latex_default_trailor, file_name)
  }

  /** The goals of the trees todo (with their depths), indented by depth. pmode "long": every goal
    * with its rule; "short" (or short set): a goal already shown only by its rule; "very short":
    * the rules only and the open goals. printheus adds the rule arguments. Ends with endstr. */
  def produce_short_latex_history_h(pmode: String, short: Boolean, lev: Int, todo: List[(Tree, Int)], infos: List[Goalinfo],
                                    acc: List[?], printheus: Boolean, endstr: String, file_name: String): Unit = {
    var rest = todo
    var no = lev
    var shown: List[Any] = acc
    var goals = 0
    val width = LatexBasic.param_latex_short_text
    while (rest.nonEmpty) {
      val (t, depth) = rest.head
      rest = rest.tail
      val ind = if (depth > 0) "\\hspace*{" + depth + "em}" else ""
      val seq: Seq = t.concl
      if (t.seqp) {
        goals += 1
        file.write_til_ok(ind + "{\\bf open goal " + goals + "}\\\\\n" + seq.pp_latex_seq(true, width) + "\n\n", file_name)
      } else {
        val (rule, arg) = rule_of(t)
        val head = ind + "{\\bf " + no + ". " + LatexSym.latex(rule) + "}" + (if (printheus && arg.nonEmpty) " " + arg else "")
        val body =
          if (pmode == "very short" || ((short || pmode == "short") && shown.contains(seq))) ""
          else "\\\\\n" + seq.pp_latex_seq(true, width)
        file.write_til_ok(head + body + "\n\n", file_name)
        shown = seq :: shown
        no += 1
        rest = t.subtr.map(s => (s, depth + 1)) ::: rest
      }
    }
    file.write_til_ok(endstr, file_name)
  }
}
