package kiv.smt

import kiv.expr._
import kiv.expr.FormulaPattern.Eq
import kiv.signature.GlobalSig
import kiv.smt.ToolBox._

/** Phase 1: chooses the lemmas given to the solver. Every exported lemma stays: solvers select
  * relevant axioms themselves, and the unsat core reports those used. */
object RelevanceFilter {
  def apply(spec: ExportSpec, solver: SMTSolver): ExportSpec = spec
}

/**
 * Phase 2: removes function modifications f[x := v] (the operation (;)): each becomes the lambda
 * λ y. (y = x ⊃ v; f(y)), which LambdaLifter then turns into an operation.
 */
object FunctionModificationConverter {
  private def modfunp(op: NumOp): Boolean = op.opsym eq GlobalSig.modfunsym

  private val convert: PartialFunction[Expr, Expr] = {
    case Ap(InstOp(op, ty), f :: rest) if modfunp(op) && rest.nonEmpty && f.typ.funtypep =>
      val xs = rest.init
      val v = rest.last
      val ys = f.typ.typelist.map(freshXov("y", _))
      val cond = FormulaFct.mk_t_f_conjunction(ys.zip(xs).map { case (y, x) => Eq(y, x) })
      Lambda(ys, Exprfuns.mkite(cond, v, Ap(f, ys)))
  }

  def apply(spec: ExportSpec): ExportSpec =
    mapSpecFmas(spec, replaceHOL(_, convert)).copy(uninterpretedOps = spec.uninterpretedOps.filterNot(modfunp))

  def apply(goalState: GoalTransformationState): GoalTransformationState = mapGoalFmas(goalState, replaceHOL(_, convert))
}

/** Phase 4: array instances. No solver here has arrays without constraints, so the instances'
  * sorts and operations become uninterpreted (their axioms are lemmas). */
object ArrayConverter {
  /** the array instances and whether the solver treats them natively */
  case class State(instances: List[ArrayInstance], native: Boolean)

  def apply(spec: ExportSpec, solver: SMTSolver): (ExportSpec, State) = {
    val native = solver.features.contains(SMTSolver.Features.UnconstrainedArrays)
    val spec1 =
      if (native) spec.copy(arrayInstances = Nil, unconstrainedArrayInstances = spec.unconstrainedArrayInstances ++ spec.arrayInstances)
      else spec.copy(arrayInstances = Nil, uninterpretedSorts = spec.uninterpretedSorts ++ spec.arrayInstances.map(_.sort),
                     uninterpretedOps = spec.uninterpretedOps ++ spec.arrayInstances.flatMap(_.getOps))
    (spec1, State(spec.arrayInstances, native))
  }

  /** array operations in the goal are the instances' operations: nothing to change */
  def apply(goalState: GoalTransformationState, state: State): GoalTransformationState = goalState
}

/** Phase 5: list instances become uninterpreted sorts and operations unless the solver has sequences. */
object ListConverter {
  def apply(spec: ExportSpec, solver: SMTSolver): ExportSpec =
    if (solver.features.contains(SMTSolver.Features.Sequences)) spec
    else spec.copy(listInstances = Nil, uninterpretedSorts = spec.uninterpretedSorts ++ spec.listInstances.map(_.sort),
                   uninterpretedOps = spec.uninterpretedOps ++ spec.listInstances.flatMap(_.getOps))

  def apply(goalState: GoalTransformationState): GoalTransformationState = goalState
}

/**
 * Phase 6: set instances become uninterpreted sorts and operations unless the solver has sets. The
 * map returned holds the set operations replaced by a pair of operations; none is replaced here.
 */
object SetConverter {
  def apply(spec: ExportSpec, solver: SMTSolver): (ExportSpec, collection.mutable.Map[Op, (Op, Op)]) = {
    val spec1 =
      if (solver.features.contains(SMTSolver.Features.Sets)) spec
      else spec.copy(setInstances = Nil, uninterpretedSorts = spec.uninterpretedSorts ++ spec.setInstances.map(_.sort),
                     uninterpretedOps = spec.uninterpretedOps ++ spec.setInstances.flatMap(_.getOps))
    (spec1, collection.mutable.Map.empty)
  }

  /** replaces each operation of the map by the first of its pair */
  def apply(goalState: GoalTransformationState, opMap: collection.mutable.Map[Op, (Op, Op)]): GoalTransformationState =
    if (opMap.isEmpty) goalState
    else mapGoalFmas(goalState, replaceHOL(_, {
      case InstOp(op: Op, ty) if opMap.contains(op) => InstOp(opMap(op)._1, ty)
    }))
}

/** Phase 7 (switch smt.expandFunctionEquality): an equation f = g between functions becomes
  * ∀ x. f(x) = g(x). */
object ExtensionalityReplacer {
  private def expand(e: Expr): Expr = e match {
    case Eq(a, b) if a.typ.funtypep =>
      val xs = a.typ.typelist.map(freshXov("x", _))
      All(xs, expand(Eq(Ap(a, xs), Ap(b, xs))))
    case _ => e
  }
  private val convert: PartialFunction[Expr, Expr] = { case e @ Eq(a, _) if a.typ.funtypep => expand(e) }

  def apply(spec: ExportSpec): ExportSpec = mapSpecFmas(spec, replaceHOL(_, convert))
  def apply(goalState: GoalTransformationState): GoalTransformationState = mapGoalFmas(goalState, replaceHOL(_, convert))
}

/**
 * Phase 9: non-free datatypes. The export gives only free datatypes (the others come as lemmas), so
 * nothing is converted and no datatype edge is new. eqOpSymbol names the equality predicate that a
 * conversion to free datatypes introduces.
 */
object NonfreeDatatypeConverter {
  val eqOpSymbol: Symbol = Symbol("≈")
  /** the datatypes converted (none) */
  case class State(converted: List[AnyDatatype])

  def apply(spec: ExportSpec, nonfreeToFree: Boolean, equalityPredicates: Boolean): (ExportSpec, State, List[DatatypeEdge]) =
    (spec, State(Nil), Nil)

  def apply(goalState: GoalTransformationState, state: State): GoalTransformationState = goalState
}

/** Phase 13 (switch smt.equalityPredicateConversion): replaces the equality predicates eqOpSymbol of
  * converted non-free datatypes by equations. */
object EqualityPredicateConverter {
  private val convert: PartialFunction[Expr, Expr] = {
    case Ap(InstOp(op, _), List(a, b)) if op.opsym eq NonfreeDatatypeConverter.eqOpSymbol => Eq(a, b)
  }
  def apply(spec: ExportSpec): ExportSpec =
    mapSpecFmas(spec, replaceHOL(_, convert))
      .copy(uninterpretedOps = spec.uninterpretedOps.filterNot(_.opsym eq NonfreeDatatypeConverter.eqOpSymbol))
  def apply(goalState: GoalTransformationState): GoalTransformationState = mapGoalFmas(goalState, replaceHOL(_, convert))
}

/** Phase 14: trigger patterns for quantifiers. The solvers infer their own patterns, so none are
  * added; the state records that. */
object PatternInference {
  case class State(patterns: Map[String, List[List[Expr]]])

  def apply(spec: ExportSpec): (ExportSpec, State) = (spec, State(Map()))
  def apply(goalState: GoalTransformationState, state: State): GoalTransformationState = goalState
}

/**
 * Phase 12: free datatypes. A solver with native datatypes gets them declared; for the others each
 * becomes an uninterpreted sort with its constructors and selectors and the axioms of a free
 * datatype (distinct and injective constructors, selectors, every element built by a constructor).
 */
object FreeDatatypeConverter {
  def apply(spec: ExportSpec, native: Boolean): ExportSpec =
    if (native) spec
    else {
      val (free, others) = spec.dataTypes.partition(_.isInstanceOf[FreeDatatype])
      val dts = free.map(_.asInstanceOf[FreeDatatype])
      val axioms = dts.flatMap(axiomsOf)
      addSpecLemmas(spec.copy(dataTypes = others, uninterpretedSorts = spec.uninterpretedSorts ++ dts.map(_.sort),
                              uninterpretedOps = spec.uninterpretedOps ++ dts.flatMap(_.getOps)), axioms)
    }

  private def term(op: Op, args: List[Expr]): Expr = apply_op(op, args, op.typ)

  private def axiomsOf(dt: FreeDatatype): List[kiv.lemmabase.Lemmainfo0] = {
    val sortname = dt.sort.tycosym.name
    val ty = Type.mktyap(dt.sort, Nil)
    val cs = dt.constructors.map { c =>
      val argtys = if (c.constructor.typ.funtypep) c.constructor.typ.typelist else Nil
      (c, argtys.map(freshXov("x", _)), argtys.map(freshXov("y", _)))
    }
    val distinct = for (((c1, xs1, _), i) <- cs.zipWithIndex; (c2, _, ys2) <- cs.drop(i + 1)) yield
      create_smt_linfo("datatype " + sortname + " distinct " + c1.constructor.opsym.name + " " + c2.constructor.opsym.name,
        Exprfuns.mkneg(Eq(term(c1.constructor, xs1), term(c2.constructor, ys2))))
    val injective = cs.filter(_._2.nonEmpty).map { case (c, xs, ys) =>
      create_smt_linfo("datatype " + sortname + " injective " + c.constructor.opsym.name,
        Exprfuns.mkimp(Eq(term(c.constructor, xs), term(c.constructor, ys)), Exprfuns.mk_con_equation(xs, ys)))
    }
    val selectors = cs.flatMap { case (c, xs, _) =>
      c.selectors.zip(xs).map { case (sel, x) =>
        create_smt_linfo("datatype " + sortname + " selector " + sel.opsym.name,
          Eq(term(sel, List(term(c.constructor, xs))), x))
      }
    }
    val z = freshXov("z", ty)
    val exhaust = create_smt_linfo("datatype " + sortname + " generated",
      FormulaFct.mkrawdisjunction(cs.map { case (c, xs, _) => FormulaFct.mk_t_f_ex(xs, Eq(z, term(c.constructor, xs))) }))
    distinct ++ injective ++ selectors :+ exhaust
  }
}
