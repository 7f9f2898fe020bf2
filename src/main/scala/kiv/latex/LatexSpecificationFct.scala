package kiv.latex

import kiv.expr.{NumOp, Type, Xov}
import kiv.prog.Proc
import kiv.rule.Rulearg
import kiv.fileio.file
import kiv.signature.GlobalSig
import kiv.spec.{Mapping, Selectordef, Spec, Symren, Theorem}
import LatexSym.latex

/** LaTeX of the parts of a signature: sorts of operations, renamings, procedures, variables. */
object LatexSpecification {
  private def latex_sorts(op: NumOp): (String, String) =
    (op.argtypes.map(_.latex_basictype).mkString(" $\\times$ "), op.restype.latex_basictype)

  /** : s1 × s2 → s (: s for a constant) */
  def latex_fctdef_sorts(op: NumOp): String = {
    val (args, res) = latex_sorts(op)
    if (args.isEmpty) " : " + res else " : " + args + " $\\rightarrow$ " + res
  }
  /** the same with tabbing alignment marks */
  def latex_fctdef_sorts_tab(op: NumOp): String = {
    val (args, res) = latex_sorts(op)
    if (args.isEmpty) "& : & " + res else "& : & " + args + " $\\rightarrow$ " + res
  }

  /** a renaming a line */
  def latex_symrens(symrens: List[Symren]): String = symrens.map(LatexSym.latex_pp).mkString(";\\\\\n")

  def latex_procdefs(procs: List[Proc]): String =
    if (procs.isEmpty) ""
    else "{\\bf procedures}\\\\\n" + procs.map(p => "\\hspace*{1em}" + latex(p) + " " + p.proctype.latex_procdef_proctype + ";").mkString("\\\\\n")

  /** the specification as a LaTeX document: its name and comment, the specifications it uses, its
    * own sorts, data types, operations, predicates, procedures and variables, then its axioms and
    * theorems */
  def latex_specification(spec: Spec, filename: String): Unit = {
    val sig = spec.signature
    val dataops = spec.datasortdeflist.flatMap(_.ops)
    val ops = sig.oplist.filterNot(dataops.contains)
    val (prds, fcts) = ops.partition(_.restype == GlobalSig.bool_type)
    def part(title: String, lines: List[String]): String =
      if (lines.isEmpty) "" else "{\\bf " + title + "}\\\\\n" + lines.map("\\hspace*{1em}" + _).mkString("\\\\\n") + "\n\n\\medskip\n\n"
    def thms(title: String, ts: List[Theorem]): String =
      if (ts.isEmpty) ""
      else "\\subsection*{" + title + "}\n\n" + ts.map(t => "{\\bf " + latex(t.theoremname) + ":}\\\\\n" +
        t.theoremseq.pp_latex_seq(true, LatexBasic.param_latex_short_text)).mkString("\n\n\\medskip\n\n") + "\n\n"
    val text =
      LatexPrint.latex_default_header + "\\section*{Specification " + latex(spec.specname) + "}\n\n" +
      (if (spec.speccomment.isEmpty) "" else "\\emph{" + latex(spec.speccomment) + "}\n\n") +
      part("using", spec.speclist.map(s => latex(s.specname))) +
      part("sorts", sig.sortlist.map(s => latex(s.tycosym.name) + ";")) +
      part("data types", spec.datasortdeflist.map(d => d.datasort.latex_basictype + " = " +
        d.constructordeflist.map(_.latex_constructordef).mkString(" $|$ ") + ";")) +
      part("functions", fcts.map(_.latex_fctdef)) +
      part("predicates", prds.map(_.latex_prddef)) +
      (if (sig.proclist.isEmpty) "" else latex_procdefs(sig.proclist) + "\n\n\\medskip\n\n") +
      (if (sig.varlist.isEmpty) "" else latex_vardefs(sig.varlist) + "\n\n\\medskip\n\n") +
      thms("Axioms", spec.axiomlist ::: spec.genaxiomlist) + thms("Theorems", spec.theoremlist) +
      LatexPrint.latex_default_trailor
    file.overwrite_til_ok(text, filename)
  }

  def latex_vardefs(vars: List[Xov]): String =
    if (vars.isEmpty) ""
    else "{\\bf variables}\\\\\n" +
         vars.groupBy(_.typ).toList.map { case (ty, xs) =>
           "\\hspace*{1em}" + xs.map(x => latex(x.xovsym.name)).mkString(", ") + " : " + ty.latex_basictype + ";" }.mkString("\\\\\n")
}

/** The argument sorts, result sort and priority of an operation, as its LaTeX definition needs them. */
trait LatexSpecificationNumOpFct { self: NumOp =>
  def argtypes: List[Type] = if (typ.funtypep) typ.typelist else Nil
  def restype: Type = if (typ.funtypep) typ.typ else typ
  def prioint: Int = prio
}

/** LaTeX of a selector: its symbol with its comment, and its definition */
trait LatexSpecificationSelectordef { self: Selectordef =>
  def sel_symcomment: (String, String) = (latex(selectorop), latex(selectorcomment))
  def latex_selectordef: String = latex(selectorop) + " : " + selectorop.restype.latex_basictype + ";"
}

/** LaTeX of a mapping: its renamings and mapped symbols */
trait LatexSpecificationMapping { self: Mapping =>
  def latex_mapping_intern: String =
    (symmaplist.map(LatexSym.latex_pp) ::: List(LatexSpecification.latex_symrens(symrenlist)).filter(_.nonEmpty)).mkString(";\\\\\n")
}

/** LaTeX of a rule argument */
trait LatexRulearg { self: Rulearg =>
  def latex_rulearg: String = LatexSym.latex_pp(this)
}
