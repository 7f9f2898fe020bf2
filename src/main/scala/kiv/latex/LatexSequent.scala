package kiv.latex

import kiv.expr._
import kiv.expr.FormulaPattern._
import kiv.printer.Prettyprint
import kiv.prog._
import kiv.proof.Seq
import kiv.signature.GlobalSig
import zentelio.printer.PrepMode
import LatexBasic._

/** LaTeX of sequents, declarations and substitutions. */
object LatexSequent {
  /** sequents one after the other, separated by a small gap */
  def pp_latex_seqlist(seqs: List[Seq], bigp: Boolean, text_width: Int): String =
    seqs.map(_.pp_latex_seq(bigp, text_width)).mkString("\n\n\\medskip\n\n")

  def pp_latex_declarations(asmp: Boolean, decls: List[Anydeclaration], text_width: Int): String =
    decls.map(_.pp_latex_declaration(asmp, text_width)).mkString("\n\n")

  /** a substitution given as x1, t1, x2, t2, ...: x1 \leftarrow t1, ... */
  def latex_substlist(li: List[Expr]): String =
    li.grouped(2).toList.map {
      case List(x, t) => x.latex_term + " $\\leftarrow$ " + t.latex_term
      case other => other.map(_.latex_term).mkString
    }.mkString(", ")

  /** the program variable and term of an assignment: an update of a function variable f(a; v)
    * assigns v to f(a) */
  def get_real_var_term_h(vari: Expr, term: PExpr): (Expr, Option[PExpr]) = term match {
    case Ap(InstOp(op, _), List(f, a, v)) if (op.opsym eq GlobalSig.modfunsym) && f == vari =>
      get_real_var_term_h(Ap(vari, List(a)), v)
    case _ => (vari, Some(term))
  }

  /** a statement as LaTeX lines: the printed program with its keywords in bold */
  def latex_prog_text(p: PExpr, width: Int, prefix: String): String = {
    val text = Prettyprint.render(p, PrepMode.X, math.max(20, width))
    val lines = LatexSym.latex_lines(text, prefix)
    keywords.foldLeft(lines)((s, k) => s.replaceAll("(?<![A-Za-z0-9_\\\\])" + k + "(?![A-Za-z0-9_])", "{\\\\bf " + k + "}"))
  }
  val keywords: List[String] = List("if", "then", "else", "while", "do", "let", "in", "choose", "with", "ifnone", "forall",
                                    "skip", "abort", "loop", "times", "await", "atomic", "return", "throw", "try", "catch", "match", "case")
}

/** The LaTeX members every expression and program has. */
trait LatexSequentPExpr { self: PExpr =>
  def latex_stm(asmp: Boolean, begin_endp: Boolean): String
  def pp_latex_stm(asmp: Boolean, offset: Int, prefix: String, fitp: Boolean,
                   dont_indentp: Boolean, begin_endp: Boolean, text_width: Int): (Int, String, String)
  /** the program: a program itself, an expression as the program that returns its value */
  def toProg: Prog = this match {
    case p: Prog => p
    case _ => ReturnProg0(None, Some(this), typ)
  }
}

/** LaTeX of statements. */
trait LatexSequentProg { self: Prog =>
  /** the statement in one line (begin_endp: on a line of its own in the surrounding tabbing environment) */
  def latex_stm(asmp: Boolean, begin_endp: Boolean): String = {
    val text = LatexSequent.latex_prog_text(this, 100000, "")
    if (begin_endp) "\\\\\n" + text + "\\\\\n" else text
  }
  /** the statement broken into lines of text_width from column offset; every further line begins
    * with prefix. Gives the column after the statement, the prefix for what follows and the text. */
  def pp_latex_stm(asmp: Boolean, offset: Int, prefix: String, fitp: Boolean,
                   dont_indentp: Boolean, begin_endp: Boolean, text_width: Int): (Int, String, String) = {
    val text = Prettyprint.render(this, PrepMode.X, math.max(20, text_width - offset))
    val lastlen = text.split("\n", -1).last.length
    val lines = text.count(_ == '\n')
    (if (lines == 0) offset + lastlen else lastlen, prefix, LatexSequent.latex_prog_text(this, math.max(20, text_width - offset), prefix))
  }
  def latex_dia: String = "\\Do " + latex_stm(true, false) + "\\Dc "
  def latex_sdia: String = "\\DDo " + latex_stm(true, false) + "\\DDc "
  def latex_box: String = "\\Bo " + latex_stm(true, false) + "\\Bc "
  /** the statement, cut after its first third of a line */
  def latex_short_stm(asmp: Boolean): String = {
    val text = Prettyprint.render(this, PrepMode.X, 100000)
    val max = math.max(10, param_latex_short_text / 3)
    if (text.length <= max) LatexSym.latex(text) else LatexSym.latex(text.take(max)) + "\\ldots"
  }
}

/** A procedure application prints as its call. */
trait LatexSequentPAp { self: PAp =>
  def latex_stm(asmp: Boolean, begin_endp: Boolean): String = LatexSym.latex_pp(this)
  def pp_latex_stm(asmp: Boolean, offset: Int, prefix: String, fitp: Boolean,
                   dont_indentp: Boolean, begin_endp: Boolean, text_width: Int): (Int, String, String) = {
    val text = LatexSym.latex_pp(this)
    (offset + Prettyprint.render(this, PrepMode.X, 100000).length, prefix, text)
  }
}

/** LaTeX of terms and atomic formulas, and the classification of formulas it needs. */
trait LatexSequentExprFct { self: Expr =>
  /** the term in the Unicode syntax as LaTeX text */
  def latex_term: String = LatexSym.latex_pp(this)
  /** an atomic formula, negated if negp */
  def latex_pred(negp: Boolean): String = (if (negp) "\\Not " else "") + latex_term
  /** not a formula */
  def termp: Boolean = typ != GlobalSig.bool_type
  /** an atomic formula that is not an equation */
  def predp: Boolean = app && atfmap && !eqp
  /** a first-order formula: no programs, no temporal operators */
  def plfmap: Boolean = this match {
    case _: Xov | _: InstOp => true
    case Ap(f, args) => f.plfmap && args.forall(_.plfmap)
    case All(_, b) => b.plfmap
    case Ex(_, b) => b.plfmap
    case Lambda(_, b) => b.plfmap
    case _ => false
  }
  /** an induction hypothesis: a universally closed implication that is not first-order */
  def is_ind_hyp: Boolean = this match {
    case All(_, Imp(_, b)) => !plfmap && !b.plfmap
    case _ => false
  }
  def split_disjunction: List[Expr] = this match {
    case Dis(a, b) => a.split_disjunction ::: b.split_disjunction
    case _ => List(this)
  }
}

/** LaTeX of types. */
trait LatexSequentType { self: Type =>
  def latex_basictype: String = LatexSym.latex_pp(this)
}

/** LaTeX of a variable declaration of a let: x = t */
trait LatexSequentVdecl { self: Vdecl =>
  def latex_vdecl: String = LatexSym.latex_pp(this)
}

/** LaTeX of sequents. */
trait LatexSequentSeq { self: Seq =>
  /** the formulas one after the other */
  def latex_seq(bigp: Boolean): String = {
    val lant = ant.map(_.latex_fma(false, "")).mkString(", ")
    val lsuc = suc.map(_.latex_fma(false, "")).mkString(", ")
    lant + (if (lant.isEmpty) "" else " ") + "\\Follows " + lsuc
  }
  /** the sequent broken into lines of text_width: one formula a line */
  def pp_latex_seq(bigp: Boolean, text_width: Int): String = pp_latex_seq_abbrevs_offset(Nil, 0, "", bigp, text_width)

  /** the sequent from column offset, every further line beginning with prefix (abbrevs are
    * formulas printed by their abbreviation: pairs (formula, name)) */
  def pp_latex_seq_abbrevs_offset(abbrevs: List[?], offset: Int, prefix: String, bigp: Boolean, text_width: Int): String = {
    def fma(e: Expr): String = abbrevs.collectFirst { case (a, n) if a == e => LatexSym.latex(n.toString) }
      .getOrElse(e.pp_latex_fma(offset, prefix, false, text_width))
    val lant = ant.map(fma).mkString(", \\\\\n" + prefix)
    val lsuc = suc.map(fma).mkString(", \\\\\n" + prefix)
    (if (ant.isEmpty) "" else lant + " \\\\\n" + prefix) + "\\Follows " + lsuc
  }

  /** the beginning of a proof document: the header, the goal, statistics, the used lemmas and
    * simplifier rules and the open goals */
  def latex_start(thymod: String, lname: String, lstats: String, llems: String, lsimps: String,
                  lpreds: String, lothers: String): String =
    LatexPrint.latex_default_header_plus("", "") +
    "\\section*{Proof of " + LatexSym.latex(lname) + " in " + LatexSym.latex(thymod) + "}\n\n" +
    "Goal:\n\n" + pp_latex_seq(true, param_latex_short_text) + "\n\n" +
    lstats + "\n\n" + llems + "\n\n" + lsimps + "\n\n" + lpreds + "\n\n" + lothers + "\n\n\\section*{The proof}\n\n"
}
