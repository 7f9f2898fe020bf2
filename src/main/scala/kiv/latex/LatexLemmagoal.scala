package kiv.latex

import kiv.lemmabase.{Lemmagoal, Seqgoal}
import kiv.printer.Prettyprint

/** LaTeX text of a lemma's statement: a sequent goal as a sequent, other goals as their printed
  * text. */
trait LatexLemmagoal { self: Lemmagoal =>
  def latex_goal(bigp: Boolean): String = self match {
    case Seqgoal(seq, _) => seq.latex_seq(bigp)
    case g => LatexSym.latex(Prettyprint.pp(g))
  }
  def pp_latex_goal(bigp: Boolean, text_width: Int): String = pp_latex_goal_abbrevs_offset(Nil, 0, "", bigp, text_width)
  def pp_latex_goal_abbrevs_offset(abbrevs: List[?], offset: Int, prefix: String, bigp: Boolean, text_width: Int): String =
    self match {
      case Seqgoal(seq, _) => seq.pp_latex_seq_abbrevs_offset(abbrevs, offset, prefix, bigp, text_width)
      case _ => latex_goal(bigp)
    }
}
