package kiv.latex

import kiv.expr.{Expr, PExpr, Xov}
import kiv.printer.Prettyprint
import kiv.prog.Procdecl
import zentelio.printer.PrepMode

/** Measures and small pieces of the LaTeX output. */
object LatexBasic {
  /** the width of a line of LaTeX output, in characters of the concrete syntax */
  var param_latex_short_text: Int = 80

  /** the length of an object printed on one line (a string is taken as it is) */
  def oneline_length(x: Any): Int = x match {
    case s: String => s.length
    case _ => Prettyprint.render(x, PrepMode.X, 100000).length
  }

  /** x printed on one line fits into the rest of the line after offset */
  def fits_line(offset: Int, x: Any, text_width: Int): Boolean = offset + oneline_length(x) <= text_width

  /** the printed length of a variable list (at least 1) */
  def latex_length(vl: List[Xov]): Int = math.max(1, vl.map(_.xovsym.name.length).sum + 2 * math.max(0, vl.length - 1))

  def latex_vlist(vl: List[Xov]): String = vl.map(x => LatexSym.latex(x.xovsym.name)).mkString(", ")

  def latex_termlist(tl: List[Expr]): String = tl.map(_.latex_term).mkString(", ")

  /** a statement that fits into a third of a line */
  def is_short_stm(p: PExpr): Boolean = fits_line(0, p, param_latex_short_text / 3)

  /** a formula that fits into a fifth of a line */
  def is_very_short_fma(e: Expr): Boolean = fits_line(0, e, param_latex_short_text / 5)

  def is_short_procdecl(pd: Procdecl): Boolean = fits_line(0, pd, param_latex_short_text)

  /** n names: the given ones, filled up with the default name */
  def gobble_names(default: String, n: Int, names: List[String]): List[String] =
    (names ::: List.fill(n)(default)).take(n)
}
