package kiv.smt

import kiv.expr._
import kiv.expr.FormulaPattern.Eq
import kiv.lemmabase.Lemmainfo0
import kiv.smt.ToolBox._

import scala.collection.mutable

/**
 * Phase 8: higher-order to first-order logic. Every function type used as a value becomes a sort of
 * its own; applying a function value f(x) becomes apply(f, x) with an apply operation per function
 * type; an operation used as a value (not applied) becomes a constant of the function sort, defined
 * by apply(f', x) = f(x). Each function sort gets the extensionality axiom.
 */
object FOLTransformer {
  /** the function sorts, apply operations and operation constants made so far (spec first, then goals) */
  class State(val funsorts: mutable.Map[Type, TyCo] = mutable.LinkedHashMap(),
              val applyops: mutable.Map[Type, Op] = mutable.LinkedHashMap(),
              val constops: mutable.Map[(NumOp, Type), Op] = mutable.LinkedHashMap(),
              val convops: mutable.Map[Op, Op] = mutable.HashMap()) {
    def copy(): State = new State(funsorts.clone(), applyops.clone(), constops.clone(), convops.clone())
  }

  /** collects the new sorts, operations and axioms of one transformation */
  private class Run(val state: State) {
    var newsorts: List[TyCo] = Nil
    var newops: List[Op] = Nil
    var axioms: List[Lemmainfo0] = Nil

    /** a type with every function type in it replaced by its sort */
    def sortOf(ty: Type): Type =
      if (isFOLsort(ty)) ty
      else if (ty.funtypep) Type.mktyap(funsort(ty), Nil)
      else mapType(ty, t => if (t.funtypep) Type.mktyap(funsort(t), Nil) else t)

    /** the type of an operation: a function type from sorts to a sort, or a sort */
    def opType(ty: Type): Type =
      if (isFOL(ty)) ty
      else if (ty.funtypep) Type.mkfuntype(ty.typelist.map(sortOf), sortOf(ty.typ)) else sortOf(ty)

    private def funsort(funty: Type): TyCo = state.funsorts.getOrElse(funty, {
      val tyco = TyCo(Symbol("(" + typeName(funty) + ")"), 0)
      state.funsorts(funty) = tyco
      newsorts = tyco :: newsorts
      // extensionality: functions equal at every argument are equal
      val sty = Type.mktyap(tyco, Nil)
      val (f, g) = (freshXov("f", sty), freshXov("g", sty))
      val xs = funty.typelist.map(t => freshXov("x", sortOf(t)))
      val ext = Exprfuns.mkimp(All(xs, Eq(applyTo(f, funty, xs), applyTo(g, funty, xs))), Eq(f, g))
      axioms = create_smt_linfo("fol extensionality " + tyco.tycosym.name, ext) :: axioms
      tyco
    })

    private def applyOp(funty: Type): Op = state.applyops.getOrElse(funty, {
      val op = Op(Symbol("apply"), Type.mkfuntype(sortOf(funty) :: funty.typelist.map(sortOf), sortOf(funty.typ)), 0, None)
      state.applyops(funty) = op
      newops = op :: newops
      op
    })

    private def applyTo(f: Expr, funty: Type, args: List[Expr]): Expr = {
      val op = applyOp(funty)
      Ap(InstOp(op, op.typ), f :: args)
    }

    def convOp(op: Op): Op =
      if (isFOL(op.typ)) op
      else state.convops.getOrElse(op, {
        val op1 = Op(op.opsym, opType(op.typ), op.prio, None)
        state.convops(op) = op1
        op1
      })

    /** the constant standing for the operation op (of function type ty) used as a value */
    private def constOp(op: NumOp, ty: Type): Op = state.constops.getOrElse((op, ty), {
      val sty = sortOf(ty)
      val c = Op(Symbol(op.opsym.name + "'"), sty, 0, None)
      state.constops((op, ty)) = c
      newops = c :: newops
      val xs = ty.typelist.map(t => freshXov("x", sortOf(t)))
      val inst = InstOp(op match { case o: Op => convOp(o); case _ => op }, opType(ty))
      axioms = create_smt_linfo("fol constant " + op.opsym.name, Eq(applyTo(InstOp(c, sty), ty, xs), Ap(inst, xs))) :: axioms
      c
    })

    private def xov(x: Xov): Xov = if (isFOLsort(x.typ)) x else Xov(x.xovsym, sortOf(x.typ), x.flexiblep)

    def tr(e: Expr): Expr = e match {
      case x: Xov => xov(x)
      case InstOp(op, ty) if ty.funtypep => InstOp(constOp(op, ty), sortOf(ty))
      case InstOp(op: Op, ty) => InstOp(convOp(op), sortOf(ty))
      case Ap(InstOp(op, ty), args) if ty.funtypep && args.length == ty.typelist.length =>
        val op1 = op match { case o: Op => convOp(o); case _ => op }
        Ap(InstOp(op1, opType(ty)), args.map(tr))
      case Ap(f, args) => applyTo(tr(f), f.typ, args.map(tr))
      case All(vl, b) => All(vl.map(xov), tr(b))
      case Ex(vl, b) => Ex(vl.map(xov), tr(b))
      case _ => e
    }
  }

  def apply(spec: ExportSpec): (ExportSpec, State) = {
    val run = new Run(new State())
    val spec1 = mapSpecFmas(spec, run.tr)
    val ops = spec.uninterpretedOps.map(run.convOp)
    val spec2 = spec1.copy(uninterpretedSorts = spec.uninterpretedSorts ++ run.newsorts, uninterpretedOps = ops ++ run.newops)
    (addSpecLemmas(spec2, run.axioms.reverse), run.state)
  }

  /** the goal; function sorts, apply operations and constants new for it are the goal's own */
  def apply(goalState: GoalTransformationState, state: State): GoalTransformationState = {
    val run = new Run(state.copy())
    val gs = mapGoalFmas(goalState, run.tr)
    val ops = gs.ops.map(run.convOp)
    gs.copy(ops = ops ++ run.newops,
            sorts = gs.sorts ++ run.newsorts, axioms = gs.axioms ++ run.axioms.reverse)
  }
}
