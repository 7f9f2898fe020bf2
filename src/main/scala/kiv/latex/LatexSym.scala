/*
 * Turns names and printed text into LaTeX text, and draws a proof tree as a LaTeX picture. The
 * overloads for operations, procedures, symbols and pretty-printed objects each take a name or
 * printed string and pass it to the string version, which escapes it one character at a time.
 * latex_lines adds the indentation the pretty printer gives as spaces. The tree picture takes two
 * passes: a recursive layout that updates shared counters for node numbers, leaf columns and
 * open-goal numbers, then one walk that writes the dots, labels and edges.
 */
package kiv.latex

import kiv.expr.NumOp
import kiv.printer.Prettyprint
import kiv.prog.Proc
import kiv.proof.{Goalinfo, Tree}
import zentelio.util.KivFont

/** LaTeX text of names and symbols, and the picture of a proof tree. */
object LatexSym {
  /** the LaTeX math macros of the Unicode symbols of the concrete syntax */
  val unicode_macros: Map[Char, String] = Map(
    '\u2264' -> "\\leq", '\u2265' -> "\\geq", '\u2260' -> "\\neq", '\u2192' -> "\\rightarrow", '\u2194' -> "\\leftrightarrow",
    '\u2190' -> "\\leftarrow", '\u2227' -> "\\wedge", '\u2228' -> "\\vee", '\u00ac' -> "\\neg", '\u2200' -> "\\forall",
    '\u2203' -> "\\exists", '\u00d7' -> "\\times", '\u2208' -> "\\in", '\u2286' -> "\\subseteq", '\u2287' -> "\\supseteq",
    '\u2282' -> "\\subset", '\u2283' -> "\\supset", '\u222a' -> "\\cup", '\u2229' -> "\\cap", '\u2205' -> "\\emptyset",
    '\u25a1' -> "\\Box", '\u25c7' -> "\\Diamond", '\u25cb' -> "\\circ", '\u25cf' -> "\\bullet", '\u27e8' -> "\\langle",
    '\u27e9' -> "\\rangle", '\u2989' -> "\\langle\\!|", '\u298a' -> "|\\!\\rangle", '\u22a6' -> "\\vdash", '\u22a7' -> "\\models",
    '\u21d2' -> "\\Rightarrow", '\u21d0' -> "\\Leftarrow", '\u21d4' -> "\\Leftrightarrow", '\u221e' -> "\\infty",
    '\u2308' -> "\\lceil", '\u2309' -> "\\rceil", '\u230a' -> "\\lfloor", '\u230b' -> "\\rfloor", '\u231c' -> "\\ulcorner",
    '\u231d' -> "\\urcorner", '\u27e6' -> "[\\![", '\u27e7' -> "]\\!]", '\u2261' -> "\\equiv", '\u2295' -> "\\oplus",
    '\u2296' -> "\\ominus", '\u2297' -> "\\otimes", '\u2298' -> "\\oslash", '\u2299' -> "\\odot", '\u2225' -> "\\parallel",
    '\u2291' -> "\\sqsubseteq", '\u2292' -> "\\sqsupseteq", '\u228f' -> "\\sqsubset", '\u2290' -> "\\sqsupset",
    '\u2293' -> "\\sqcap", '\u2294' -> "\\sqcup", '\u226a' -> "\\ll", '\u226b' -> "\\gg", '\u25b3' -> "\\triangle",
    '\u2191' -> "\\uparrow", '\u2193' -> "\\downarrow", '\u220b' -> "\\ni", '\u22a4' -> "\\top", '\u22a5' -> "\\bot",
    '\u222b' -> "\\int", '\u03bb' -> "\\lambda", '\u039b' -> "\\Lambda", '\u0394' -> "\\Delta", '\u03a6' -> "\\Phi",
    '\u0393' -> "\\Gamma", '\u03a9' -> "\\Omega", '\u03a0' -> "\\Pi", '\u03a3' -> "\\Sigma", '\u039e' -> "\\Xi", '\u03a8' -> "\\Psi",
    '\u03b1' -> "\\alpha", '\u03b2' -> "\\beta", '\u03c7' -> "\\chi", '\u03b4' -> "\\delta", '\u03b5' -> "\\epsilon",
    '\u03c6' -> "\\phi", '\u03b3' -> "\\gamma", '\u03b7' -> "\\eta", '\u03b9' -> "\\iota", '\u03ba' -> "\\kappa", '\u03bc' -> "\\mu",
    '\u03bd' -> "\\nu", '\u03c9' -> "\\omega", '\u03c0' -> "\\pi", '\u03b8' -> "\\theta", '\u03c1' -> "\\rho", '\u03c3' -> "\\sigma",
    '\u03c4' -> "\\tau", '\u03be' -> "\\xi", '\u03c8' -> "\\psi", '\u03b6' -> "\\zeta")

  /** a name or text with the characters that LaTeX treats specially escaped and the Unicode
    * symbols as math macros */
  def latex(name: String): String =
    // Each character becomes a string, and flatMap joins the strings, so "a_b" becomes "a\_b".
    name.flatMap {
      case c @ ('_' | '&' | '%' | '$' | '#' | '{' | '}') => "\\" + c
      case '\\' => "\\textbackslash{}"
      case '^' => "\\^{}"
      case '~' => "\\~{}"
      case '<' => "\\ensuremath{<}"
      case '>' => "\\ensuremath{>}"
      case '|' => "\\ensuremath{|}"
      // A non-ASCII character becomes its math macro from the table, or else the KivFont
      // conversion; either way it is wrapped in \ensuremath.
      case c if c >= '\u0080' =>
        unicode_macros.get(c) match {
          case Some(m) => "\\ensuremath{" + m + "}"
          case None => "\\ensuremath{" + KivFont.convertToPureAscii(c) + "}"
        }
      // Every other ASCII character is kept as it is.
      case c => c.toString
    }

  /** the symbol of an operation */
  def latex(op: NumOp): String = latex(op.opsym.name)
  /** the name of a procedure */
  def latex(proc: Proc): String = latex(proc.procsym.name)
  /**
   * This overload takes the name of a Scala Symbol.
   */
  def latex(sym: Symbol): String = latex(sym.name)

  /** text of several lines (as from the pretty printer): each line escaped, the indentation kept, every further line after prefix */
  def latex_lines(text: String, prefix: String): String =
    // The limit -1 keeps trailing empty lines, so the output has exactly as many lines as the
    // text; each leading space is half an em, so four spaces give \hspace*{2.0em}.
    text.split("\n", -1).toList.map { l =>
      val ind = l.takeWhile(_ == ' ').length
      (if (ind > 0) "\\hspace*{" + ind / 2.0 + "em}" else "") + latex(l.drop(ind))
    }.mkString(" \\\\\n" + prefix + " ")

  /** the picture of a proof tree: one node a step, the open goals numbered */
  def latex(tree: Tree, ginfos: List[Goalinfo]): String = latex(tree, ginfos, Nil)

  /** the picture of a proof tree; nodes are numbered in preorder from 1, and nodes gives extra
    * labels (comments) for some of them */
  def latex(tree: Tree, ginfos: List[Goalinfo], nodes: List[(Int, String)]): String = {
    // no is the preorder number, x the column in leaf units, y the depth, goal the open-goal
    // number.
    case class Pos(no: Int, x: Double, y: Int, label: String, goal: Option[Int], kids: List[Pos])
    // layout updates all three counters as it goes, so recursion order fixes the numbering: nodes
    // in preorder, leaves in columns from left to right, open goals from 1.
    var nodeno = 0
    var leafx = 0
    var goalno = 0
    def rulename(t: Tree): String =
      try { if (t.comment.textp) "" else t.comment.comhist.histrulename } catch { case _: Exception => "" }
    def layout(t: Tree, depth: Int): Pos = {
      nodeno += 1
      val no = nodeno
      // A leaf, an open goal or a closed step with no subtrees, takes the next column; only open
      // goals get a number, and their label is left empty.
      if (t.seqp || t.subtr.isEmpty) {
        val x = leafx.toDouble
        leafx += 1
        val goal = if (t.seqp) { goalno += 1; Some(goalno) } else None
        Pos(no, x, depth, if (t.seqp) "" else rulename(t), goal, Nil)
      } else {
        val kids = t.subtr.map(layout(_, depth + 1))
        // An inner node sits midway between its first and last child: children at columns 0 and 2
        // put it at 1.0.
        Pos(no, (kids.head.x + kids.last.x) / 2, depth, rulename(t), None, kids)
      }
    }
    // layout must run first, since the picture's size below reads leafx, which it sets.
    val root = layout(tree, 0)
    def all(p: Pos): List[Pos] = p :: p.kids.flatMap(all)
    val ps = all(root)
    // The depth is flipped so that the root is drawn at the top: py = (maxdepth - depth) * 12 + 5.
    val maxdepth = ps.map(_.y).max
    val (dx, dy) = (10, 12)
    def px(p: Pos) = (p.x * dx).toInt + 5
    def py(p: Pos) = (maxdepth - p.y) * dy + 5
    val sb = new StringBuilder
    sb ++= "\\setlength{\\unitlength}{1mm}\n"
    // The picture is leafx * 10 + 10 mm wide and (maxdepth + 1) * 12 + 10 mm high.
    sb ++= "\\begin{picture}(" + (leafx * dx + 10) + "," + ((maxdepth + 1) * dy + 10) + ")\n"
    for (p <- ps) {
      sb ++= "\\put(" + px(p) + "," + py(p) + "){\\circle*{1.5}}\n"
      p.goal.foreach(g => sb ++= "\\put(" + (px(p) - 1) + "," + (py(p) - 5) + "){\\tiny " + g + "}\n")
      if (p.label != "") sb ++= "\\put(" + (px(p) + 1) + "," + (py(p) + 1) + "){\\tiny " + latex(p.label) + "}\n"
      // Extra labels are matched by preorder number, and each matching entry is printed,
      // duplicates included.
      nodes.filter(_._1 == p.no).foreach { case (_, c) =>
        sb ++= "\\put(" + (px(p) + 1) + "," + (py(p) - 3) + "){\\tiny\\it " + latex(c) + "}\n" }
      for (k <- p.kids) {
        val (x0, y0, x1, y1) = (px(p), py(p), px(k), py(k))
        // A child in the same column is joined by a vertical line; any other child gets a
        // quadratic curve through the midpoint.
        if (x0 == x1) sb ++= "\\put(" + x0 + "," + y1 + "){\\line(0,1){" + (y0 - y1) + "}}\n"
        else sb ++= "\\qbezier(" + x0 + "," + y0 + ")(" + (x0 + x1) / 2 + "," + (y0 + y1) / 2 + ")(" + x1 + "," + y1 + ")\n"
      }
    }
    sb ++= "\\end{picture}\n"
    sb.toString
  }

  /** a pretty-printed object as LaTeX text (Unicode syntax) */
  def latex_pp(x: Any): String = latex(Prettyprint.render(x, zentelio.printer.PrepMode.X, 100000))
}
