package kiv.expr

import kiv.prog.{Call, PrecalltocallPExpr, Proc, rmghostPExpr}
import kiv.signature.Currentsig
import kiv.util.KivType
import zentelio.util.Typeerror

/** Expressions and programs: an Expr, a Prog or a PAp (a procedure application used as a term). */
abstract class PExpr extends KivType
  with PrecalltocallPExpr
  with rmghostPExpr
  with kiv.spec.ApplyMorphismPExpr
  with kiv.tl.TLFctPExpr
  with kiv.printer.PrepPExpr
  with kiv.latex.LatexSequentPExpr
  with kiv.spec.ApplyMappingPExpr
{
  def typ: Type
  /** the type of the values a program returns (None when it has no return) */
  def optreturntype: Option[Type]
  def exprp: Boolean = false
  def progp: Boolean = false
  def papp: Boolean = false
  /** the operation of an InstOp */
  def rawop: NumOp = throw Typeerror(List(simpleClassName + ".rawop undefined"))
  def cursig(sht: Currentsig): Currentsig
  def currentsig: Currentsig
  def calls: List[Call]
  /** the procedures called */
  def get_procnames: List[Proc]
  def precalled_procsyms: List[Symbol]
  def removeLabelsAndAssertions(proc: Proc): PExpr

  /** the expressions and programs directly inside this one (also inside parameter lists,
    * assignments, declarations and handlers), with the variables each binds */
  def subpexprs_bound: List[(PExpr, List[Xov])] = PExpr.children(this)
  def subpexprs_all: List[PExpr] = subpexprs_bound.map(_._1)
  /** the free variables */
  def free: List[Xov] = this match {
    case x: Xov => List(x)
    case _ => subpexprs_bound.flatMap { case (e, bound) => e.free.filterNot(bound.contains) }.distinct
  }
  def vars: List[Xov] = free
  /** all variables, free or bound */
  def allvars: List[Xov] = this match {
    case x: Xov => List(x)
    case _ => (subpexprs_bound.flatMap(_._2) ::: subpexprs_all.flatMap(_.allvars)).distinct
  }
  /** e occurs in this expression */
  def subtermp(e: PExpr): Boolean = this == e || subpexprs_all.exists(_.subtermp(e))
  def leglp: Boolean = true
}

object PExpr {
  /** the expressions and programs in the fields of x, with the variables bound for them */
  def children(x: Product): List[(PExpr, List[Xov])] = {
    val bound: List[Xov] = x match {
      case All(vl, _) => vl
      case Ex(vl, _) => vl
      case Lambda(vl, _) => vl
      case c: kiv.prog.AnyChoose => c.choosevl
      case f: kiv.prog.Forall => f.forallvl
      case l: kiv.prog.AnyLet => l.vdl.map(_.vari)
      case _ => Nil
    }
    def inside(field: Any): List[(PExpr, List[Xov])] = field match {
      case _: Xov if bound.nonEmpty => Nil
      case e: PExpr => List((e, bound))
      case Some(f) => inside(f)
      case l: List[?] => l.flatMap(inside)
      case vd: kiv.prog.Vdecl => if (vd.vardeclp) List((vd.term, Nil)) else Nil
      case _: Type | _: NumOp | _: kiv.prog.Proc => Nil
      case p: Product => children(p).map { case (e, b) => (e, b ::: bound) }
      case _ => Nil
    }
    x.productIterator.toList.flatMap(inside)
  }
}
