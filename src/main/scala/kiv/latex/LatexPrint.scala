package kiv.latex

import kiv.heuristic.PatternEntry
import kiv.project.ProjectUnitname
import kiv.simplifier.Csimprule

/** The frame of the LaTeX documents: header with the macros the formulas use, trailer, index. */
object LatexPrint {
  /** the macros of the formula and statement layout (connectives, modalities and the phantom
    * indentations \tab... that align continued lines) */
  val latex_macros: String =
    """\newcommand{\All}{\ensuremath{\forall}}
\newcommand{\Ex}{\ensuremath{\exists}}
\newcommand{\And}{\ensuremath{\wedge}}
\newcommand{\Or}{\ensuremath{\vee}}
\newcommand{\Imp}{\ensuremath{\rightarrow}}
\newcommand{\Equiv}{\ensuremath{\leftrightarrow}}
\newcommand{\Not}{\ensuremath{\neg}}
\newcommand{\Follows}{\ensuremath{\vdash}}
\newcommand{\Bo}{\ensuremath{[}}
\newcommand{\Bc}{\ensuremath{]}}
\newcommand{\Do}{\ensuremath{\langle}}
\newcommand{\Dc}{\ensuremath{\rangle}}
\newcommand{\DDo}{\ensuremath{\langle\!|}}
\newcommand{\DDc}{\ensuremath{|\!\rangle}}
\newcommand{\Boxe}{\Box}
\newcommand{\Lsem}{[\![}
\newcommand{\Rsem}{]\!]}
\newcommand{\tab}[1]{\phantom{#1}}
\newcommand{\taba}{\tab{\And\ }}
\newcommand{\tabo}{\tab{\Or\ }}
\newcommand{\tabi}{\tab{\Imp\ }}
\newcommand{\tabe}{\tab{\Equiv\ }}
\newcommand{\tabn}{\tab{\Not\ }}
\newcommand{\tabeq}{\tab{=\ }}
\newcommand{\taball}{\tab{\All\ }}
\newcommand{\tabex}{\tab{\Ex\ }}
\newcommand{\tabbo}{\tab{(}}
\newcommand{\tabudo}{\tab{\Do}}
\newcommand{\tabudc}{\tab{\Dc}}
\newcommand{\tabubo}{\tab{\Bo}}
\newcommand{\tabubc}{\tab{\Bc}}
"""

  /** the header with extra options of the document class and extra preamble text */
  def latex_default_header_plus(options: String, extra: String): String =
    "\\documentclass[a4paper" + options.replace(",multicol", "") + "]{article}\n" +
    "\\usepackage[utf8]{inputenc}\n\\usepackage{amssymb}\n" +
    (if (options.contains("multicol")) "\\usepackage{multicol}\n" else "") +
    "\\setlength{\\parindent}{0pt}\n" + latex_macros + extra + "\n\\begin{document}\n\n"

  def latex_default_header: String = latex_default_header_plus("", "")

  val latex_default_trailor: String = "\n\n\\end{document}\n"

  /** an index of the lemmas, each a reference to its entry */
  def latex_lemmaindex(names: List[String]): String =
    if (names.isEmpty) ""
    else "\\section*{Lemmas}\n\\begin{multicols}{2}\n" +
         names.map(n => LatexSym.latex(n) + " \\dotfill\\ \\pageref{lemma-" + n + "}").mkString("\\\\\n") +
         "\n\\end{multicols}\n\\newpage\n\n"

  /** project / unit */
  def latex_projectunitname(pun: ProjectUnitname): String = pun.toExtUnitnames.map(_.latex_unitname).mkString(" / ")
}

/** LaTeX of a simplifier rule: its name and sequent */
trait LatexPrintCsimprule { self: Csimprule =>
  def latex_csimprule: String = {
    val named = csimpnamedseqp || csimpnamedforwardp || csimpnamedseqwithfeaturep
    val lname = if (named) "{\\bf " + LatexSym.latex(thecsimpname) + "} (" + LatexSym.latex(thecsimpspec) + "): " else ""
    val body = if (hascsimpseqp && !csimpdeclp && !csimpgenp && !csimplesspredp) thecsimpseq.latex_seq(true) else LatexSym.latex_pp(this)
    "\n\n" + lname + body
  }
}

/** LaTeX of an entry of the use patterns */
trait LatexPrintPatternEntry { self: PatternEntry =>
  def latex_patternentry: String = LatexSym.latex(pp_modspec)
}
