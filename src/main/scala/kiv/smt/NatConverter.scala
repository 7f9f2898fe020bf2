package kiv.smt

import kiv.expr._
import kiv.expr.FormulaPattern.Eq
import kiv.lemmabase.Lemmainfo0
import kiv.signature.GlobalSig._
import kiv.smt.ToolBox._

import scala.collection.mutable

/**
 * Phase 10: natural numbers become integers. The type nat becomes int where it is the type of a
 * value (inside other sorts, e.g. list(nat), it stays a sort of its own). Addition, multiplication and
 * the comparisons become the integer ones, +1 adds 1, nat→int disappears. The partial operations
 * (-, -1, /, %) and ^ and int→nat become operations of their own, defined by axioms where the
 * original is defined. Every operation with a nat result gets the axiom that its results are ≥ 0.
 * A free variable n of type nat becomes abs(n); a bound one is guarded by n ≥ 0 (NatConverter2
 * uses abs for bound variables too).
 */
object NatConverter {
  /** whether bound variables are guarded, and the operations converted so far */
  class State(val guarded: Boolean, val convops: mutable.Map[Op, Op] = mutable.HashMap()) {
    def copy(): State = new State(guarded, convops.clone())
  }

  private val zero: Expr = Numint(0, int_type).toInstOp
  private val one: Expr = Numint(1, int_type).toInstOp
  private def ge0(e: Expr): Expr = Ap(int_greatereq_op, List(e, zero))
  private def abs(e: Expr): Expr = Ap(int_abs_op, List(e))
  private def int2(op: InstOp, a: Expr, b: Expr): Expr = Ap(op, List(a, b))

  /** nat operations that are integer operations */
  private val direct: Map[Op, InstOp] = Map(nat_add_rop -> int_add_op, nat_mult_rop -> int_mult_op,
    nat_less_rop -> int_less_op, nat_lesseq_rop -> int_lesseq_op, nat_greater_rop -> int_greater_op,
    nat_greatereq_rop -> int_greatereq_op)
  private val succs: Set[Op] = Set(nat_succ_rop, nat_succ_rop_scala)

  /** the partial nat operations: the name of their replacement and its defining axioms */
  private def partialOps: Map[Op, (String, (Op, Type) => List[Expr])] = {
    def x(n: String) = freshXov(n, int_type)
    def ap(op: Op, ty: Type, args: Expr*): Expr = Ap(InstOp(op, ty), args.toList)
    val sub: (Op, Type) => List[Expr] = (op, ty) => { val (n, m) = (x("n"), x("m"))
      List(Exprfuns.mkimp(FormulaFct.mk_t_f_conjunction(List(ge0(m), int2(int_greatereq_op, n, m))),
        Eq(ap(op, ty, n, m), int2(int_sub_op, n, m)))) }
    val pred: (Op, Type) => List[Expr] = (op, ty) => { val n = x("n")
      List(Exprfuns.mkimp(int2(int_greatereq_op, n, one), Eq(ap(op, ty, n), int2(int_sub_op, n, one)))) }
    def divmod(smtop: Op): (Op, Type) => List[Expr] = (op, ty) => { val (n, m) = (x("n"), x("m"))
      List(Exprfuns.mkimp(FormulaFct.mk_t_f_conjunction(List(ge0(n), int2(int_greatereq_op, m, one))),
        Eq(ap(op, ty, n, m), Ap(InstOp(smtop, smtop.typ), List(n, m))))) }
    val pot: (Op, Type) => List[Expr] = (op, ty) => { val (n, m) = (x("n"), x("m"))
      List(Exprfuns.mkimp(ge0(n), Eq(ap(op, ty, n, zero), one)),
        Exprfuns.mkimp(FormulaFct.mk_t_f_conjunction(List(ge0(n), ge0(m))),
          Eq(ap(op, ty, n, int2(int_add_op, m, one)), int2(int_mult_op, n, ap(op, ty, n, m))))) }
    val i2n: (Op, Type) => List[Expr] = (op, ty) => { val i = x("i")
      List(Exprfuns.mkimp(ge0(i), Eq(ap(op, ty, i), i))) }
    Map(nat_psub_rop -> ("nat-", sub), nat_ppred_rop -> ("nat-1", pred), nat_ppred_rop_scala -> ("nat-1", pred),
        nat_pdiv_rop -> ("nat/", divmod(IntConverter.smt_div_rop)), nat_pmod_rop -> ("nat%", divmod(IntConverter.smt_mod_rop)),
        nat_pot_rop -> ("nat^", pot), int2nat_rop -> ("int→nat", i2n))
  }

  /** int for nat where nat is the type of a value */
  def natify(ty: Type): Type =
    if (ty == nat_type) int_type
    else if (ty.funtypep) {
      val args = ty.typelist.map(natify)
      val res = natify(ty.typ)
      if (args.corresponds(ty.typelist)(_ eq _) && (res eq ty.typ)) ty else Type.mkfuntype(args, res)
    } else ty

  private def natresultp(ty: Type): Boolean = (if (ty.funtypep) ty.typ else ty) == nat_type

  /** one conversion: the new operations and axioms it made */
  private class Run(val state: State) {
    var newops: List[Op] = Nil
    var axioms: List[Lemmainfo0] = Nil

    def convOp(op: Op): Op = state.convops.getOrElse(op, {
      val partial = partialOps.get(op)
      val ty1 = natify(op.typ)
      val res =
        if ((ty1 eq op.typ) && partial.isEmpty) op
        else {
          val name = partial.map(_._1).getOrElse(op.opsym.name)
          val op0 = Op(Symbol(name), ty1, op.prio, None)
          // a converted operation must not be taken for a built-in one
          if (IntConverter.builtinOps.contains(op0)) Op(Symbol(name + "ℕ"), ty1, op.prio, None) else op0
        }
      state.convops(op) = res
      if (!(res eq op)) newops = res :: newops
      if (natresultp(op.typ)) {
        val xs = (if (ty1.funtypep) ty1.typelist else Nil).map(freshXov("x", _))
        axioms = create_smt_linfo("nat range " + res.opsym.name, ge0(apply_op(res, xs, ty1))) :: axioms
      }
      partial.foreach { case (_, defs) =>
        axioms = defs(res, ty1).map(create_smt_linfo("nat definition " + res.opsym.name, _)) ++ axioms }
      res
    })

    private def xov(x: Xov): Xov = if (x.typ == nat_type) Xov(x.xovsym, int_type, x.flexiblep) else x

    /** env gives the replacement of nat variables (abs(x) for free ones, x for guarded ones) */
    def tr(e: Expr, env: Map[Xov, Expr]): Expr = e match {
      case x: Xov => env.getOrElse(x, if (x.typ == nat_type) abs(xov(x)) else x)
      case InstOp(Numint(n, ty), _) if ty == nat_type => Numint(n, int_type).toInstOp
      case InstOp(op: Op, _) if op == nat_zero_scala => zero
      case InstOp(op: Op, ty) => InstOp(convOp(op), natify(ty))
      case Ap(InstOp(op: Op, _), args) if direct.contains(op) => Ap(direct(op), args.map(tr(_, env)))
      case Ap(InstOp(op: Op, _), List(a)) if succs.contains(op) => int2(int_add_op, tr(a, env), one)
      case Ap(InstOp(op: Op, _), List(a)) if op == nat2int_rop => tr(a, env)
      case Ap(f, args) => Ap(tr(f, env), args.map(tr(_, env)))
      case All(vl, b) => quant(vl, b, env, true)
      case Ex(vl, b) => quant(vl, b, env, false)
      case Lambda(vl, b) => Lambda(vl.map(xov), tr(b, env ++ vl.filter(_.typ == nat_type).map(x => (x, abs(xov(x))))))
      case _ => e
    }

    private def quant(vl: List[Xov], b: Expr, env: Map[Xov, Expr], all: Boolean): Expr = {
      val nats = vl.filter(_.typ == nat_type)
      val vl1 = vl.map(xov)
      if (nats.isEmpty) { if (all) All(vl, tr(b, env -- vl)) else Ex(vl, tr(b, env -- vl)) }
      else if (state.guarded) {
        val b1 = tr(b, env -- vl ++ nats.map(x => (x, xov(x))))
        val guard = FormulaFct.mk_t_f_conjunction(nats.map(x => ge0(xov(x))))
        if (all) All(vl1, Exprfuns.mkimp(guard, b1)) else Ex(vl1, Exprfuns.mkcon(guard, b1))
      } else {
        val b1 = tr(b, env -- vl ++ nats.map(x => (x, abs(xov(x)))))
        if (all) All(vl1, b1) else Ex(vl1, b1)
      }
    }
  }

  private[smt] def convertSpec(spec: ExportSpec, guarded: Boolean): (ExportSpec, State) = {
    val run = new Run(new State(guarded))
    val spec1 = mapSpecFmas(spec, run.tr(_, Map()))
    val ops = spec.uninterpretedOps.filterNot(op => direct.contains(op) || succs.contains(op) ||
      op == nat2int_rop || op == nat_zero_scala).map(run.convOp)
    val spec2 = spec1.copy(uninterpretedOps = ops, uninterpretedSorts = spec.uninterpretedSorts - nat_sort)
    (addSpecLemmas(spec2, run.axioms.reverse), run.state)
  }

  private[smt] def convertGoal(goalState: GoalTransformationState, state: State): GoalTransformationState = {
    val run = new Run(state.copy())
    val gs = mapGoalFmas(goalState, run.tr(_, Map()))
    val ops = gs.ops.map(run.convOp)
    gs.copy(ops = ops ++ run.newops, axioms = gs.axioms ++ run.axioms.reverse, sorts = gs.sorts - nat_sort)
  }

  def apply(spec: ExportSpec, solver: SMTSolver, edges: List[DatatypeEdge]): (ExportSpec, State, List[DatatypeEdge]) = {
    val (spec1, state) = convertSpec(spec, true)
    (spec1, state, edges)
  }

  def apply(goalState: GoalTransformationState, state: State): GoalTransformationState = convertGoal(goalState, state)
}

/** Phase 10 with the switch smt.useNewNatConverter: as NatConverter, but every nat variable, bound
  * or free, becomes abs(n), so no quantifier gets a guard. */
object NatConverter2 {
  def apply(spec: ExportSpec, solver: SMTSolver, edges: List[DatatypeEdge]): (ExportSpec, NatConverter.State, List[DatatypeEdge]) = {
    val (spec1, state) = NatConverter.convertSpec(spec, false)
    (spec1, state, edges)
  }

  def apply(goalState: GoalTransformationState, state: NatConverter.State): GoalTransformationState =
    NatConverter.convertGoal(goalState, state)
}

/**
 * Phase 11: the integer operations the solvers know (+, -, *, comparisons, abs) become built-in: they
 * are no longer uninterpreted, and +1 and -1 become additions and subtractions of 1.
 */
object IntConverter {
  /** the solver's integer division and modulo (used for nat / and %, where both agree) */
  val smt_div_rop: Op = Op(Symbol("div"), Type.mkfuntype(List(int_type, int_type), int_type), 0, None)
  val smt_mod_rop: Op = Op(Symbol("mod"), Type.mkfuntype(List(int_type, int_type), int_type), 0, None)

  /** the built-in integer operations with their SMT-LIB names */
  val builtinOps: Map[Op, String] = Map(int_add_rop -> "+", int_sub_rop -> "-", int_mult_rop -> "*",
    int_less_rop -> "<", int_lesseq_rop -> "<=", int_greater_rop -> ">", int_greatereq_rop -> ">=",
    int_unary_sub_rop -> "-", int_abs_rop -> "abs", smt_div_rop -> "div", smt_mod_rop -> "mod")

  private val one: Expr = Numint(1, int_type).toInstOp
  private val convert: PartialFunction[Expr, Expr] = {
    case Ap(InstOp(op: Op, _), List(a)) if op == int_succ_rop => Ap(int_add_op, List(a, one))
    case Ap(InstOp(op: Op, _), List(a)) if op == int_pred_rop => Ap(InstOp(int_sub_rop, int_sub_rop.typ), List(a, one))
  }
  private def interpreted(op: Op): Boolean = builtinOps.contains(op) || op == int_succ_rop || op == int_pred_rop

  def apply(spec: ExportSpec, solver: SMTSolver): ExportSpec =
    mapSpecFmas(spec, replaceHOL(_, convert)).copy(uninterpretedOps = spec.uninterpretedOps.filterNot(interpreted),
                                                  uninterpretedSorts = spec.uninterpretedSorts - int_sort)

  def apply(goalState: GoalTransformationState, solver: SMTSolver): GoalTransformationState = {
    val gs = mapGoalFmas(goalState, replaceHOL(_, convert))
    gs.copy(ops = gs.ops.filterNot(interpreted), sorts = gs.sorts - int_sort)
  }
}
