package kiv.latex

import kiv.expr.{NumOp, Type, Xov}
import kiv.prog.Proc
import kiv.rule.Rulearg
import kiv.spec.{Mapping, Selectordef, Symren}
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
