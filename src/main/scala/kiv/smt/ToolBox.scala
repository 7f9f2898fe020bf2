package kiv.smt

import kiv.expr._
import kiv.lemmabase.{Lemmainfo0, Speclemmabase, SpeclemmabaseList}
import kiv.proof.Seq
import kiv.proof.TreeConstrs.mkseq
import kiv.signature.GlobalSig
import zentelio.util.KIVError

/** Functions shared by the phases of the SMT translation. */
object ToolBox {
  /** brings extract and mapBases to the spec lemma bases of an ExportSpec */
  implicit def smtSpeclemmabaseList(bases: List[Speclemmabase]): SpeclemmabaseList =
    SpeclemmabaseList.toSpeclemmabaseList(bases)

  /** the logical operations: the solver knows them, they are never declared */
  val logicalOps: Set[Op] = Set(GlobalSig.true_rop, GlobalSig.false_rop, GlobalSig.and_rop, GlobalSig.or_rop,
    GlobalSig.equiv_rop, GlobalSig.imp_rop, GlobalSig.not_rop, GlobalSig.ite_rop, GlobalSig.eq_rop)

  /* ---------- first-order checks ---------- */

  /** a type that is a sort: no function type in it */
  def isFOLsort(ty: Type): Boolean = !ty.funtypep && ty.typeargs.forall(isFOLsort)

  /** a sort, or a function type from sorts to a sort */
  def isFOL(ty: Type): Boolean =
    if (ty.funtypep) ty.typelist.forall(isFOLsort) && isFOLsort(ty.typ) else isFOLsort(ty)

  /** a first-order term or formula: operations only applied to all their arguments, no lambdas,
    * variables of sorts only */
  def isFOL(e: Expr): Boolean = e match {
    case x: Xov => isFOLsort(x.typ)
    case InstOp(_, ty) => isFOLsort(ty)
    case Ap(InstOp(_, ty), args) =>
      ty.funtypep && isFOL(ty) && args.length == ty.typelist.length && args.forall(isFOL)
    case All(vl, fma) => vl.forall(x => isFOLsort(x.typ)) && isFOL(fma)
    case Ex(vl, fma) => vl.forall(x => isFOLsort(x.typ)) && isFOL(fma)
    case _ => false
  }

  def isFOL(seq: Seq): Boolean = seqFmas(seq).forall(isFOL)

  /** a formula of higher-order predicate logic: no programs, no temporal operators */
  def isPL(e: Expr): Boolean = e match {
    case _: Xov | _: InstOp => true
    case Ap(f, args) => isPL(f) && args.forall(isPL)
    case Lambda(_, b) => isPL(b)
    case All(_, fma) => isPL(fma)
    case Ex(_, fma) => isPL(fma)
    case _ => false
  }

  def isPL(seq: Seq): Boolean = seqFmas(seq).forall(isPL)

  /** the lemma is a sequent of predicate logic (other lemmas, e.g. induction principles and program
    * formulas, cannot go to a solver) */
  def plLemma(linfo: Lemmainfo0): Boolean =
    try { isPL(linfo.thelemma) } catch { case _: KIVError => false }

  /* ---------- traversal ---------- */

  def seqFmas(seq: Seq): List[Expr] = seq.ant ++ seq.suc

  /**
   * Rebuilds a predicate-logic expression bottom-up and replaces each subexpression where f is
   * defined by f's value (the children are replaced first).
   */
  def replaceHOL(e: Expr, f: PartialFunction[Expr, Expr]): Expr = {
    val e1 = e match {
      case Ap(g, args) =>
        val g1 = replaceHOL(g, f)
        val args1 = args.map(replaceHOL(_, f))
        if ((g1 eq g) && args1.corresponds(args)(_ eq _)) e else Ap(g1, args1)
      case Lambda(vl, b) => val b1 = replaceHOL(b, f); if (b1 eq b) e else Lambda(vl, b1)
      case All(vl, b) => val b1 = replaceHOL(b, f); if (b1 eq b) e else All(vl, b1)
      case Ex(vl, b) => val b1 = replaceHOL(b, f); if (b1 eq b) e else Ex(vl, b1)
      case _ => e
    }
    f.applyOrElse(e1, (x: Expr) => x)
  }

  /** the operations (not numerals) of an expression */
  def opsOf(e: Expr): Set[Op] = e match {
    case InstOp(op: Op, _) => Set(op)
    case Ap(f, args) => args.foldLeft(opsOf(f))(_ ++ opsOf(_))
    case Lambda(_, b) => opsOf(b)
    case All(_, b) => opsOf(b)
    case Ex(_, b) => opsOf(b)
    case _ => Set()
  }

  /** the types of the variables and operation instances of an expression */
  def typesOf(e: Expr): Set[Type] = e match {
    case x: Xov => Set(x.typ)
    case InstOp(_, ty) => Set(ty)
    case Ap(f, args) => args.foldLeft(typesOf(f))(_ ++ typesOf(_))
    case Lambda(vl, b) => typesOf(b) ++ vl.map(_.typ)
    case All(vl, b) => typesOf(b) ++ vl.map(_.typ)
    case Ex(vl, b) => typesOf(b) ++ vl.map(_.typ)
    case _ => Set()
  }

  /** the type constructors (sorts) in a type; bool, function and tuple constructors excluded */
  def sortsOfType(ty: Type): Set[TyCo] = ty match {
    case TyAp(tyco, args) =>
      val own = if (ty.funtypep || ty.tupletypep() || tyco == GlobalSig.bool_sort) Set[TyCo]() else Set(tyco)
      args.foldLeft(own)(_ ++ sortsOfType(_))
    case _ => Set()
  }

  /** applies f to every type in a type, innermost first */
  def mapType(ty: Type, f: Type => Type): Type = ty match {
    case TyAp(tyco, args) =>
      val args1 = args.map(mapType(_, f))
      f(if (args1.corresponds(args)(_ eq _)) ty
        else if (ty.funtypep) Type.mkfuntype(args1.init, args1.last) else Type.mktyap(tyco, args1))
    case _ => f(ty)
  }

  /** the readable name of a type, e.g. nat × nat → bool */
  def typeName(ty: Type): String = ty match {
    case TyOv(sym) => sym.name
    case _ if ty.funtypep =>
      def arg(t: Type) = if (t.funtypep) "(" + typeName(t) + ")" else typeName(t)
      ty.typelist.map(arg).mkString(" × ") + " → " + typeName(ty.typ)
    case _ if ty.tupletypep() => ty.typeargs.map(typeName).mkString("(", " × ", ")")
    case TyAp(tyco, Nil) => tyco.tycosym.name
    case TyAp(tyco, args) => tyco.tycosym.name + args.map(typeName).mkString("(", ", ", ")")
    case _ => ty.toString
  }

  private var freshcounter = 0
  /** a new variable named after base that occurs nowhere else */
  def freshXov(base: String, ty: Type): Xov = synchronized {
    freshcounter += 1
    Xov(Symbol(base + "_" + freshcounter), ty, false)
  }

  def apply_op(op: Op, args: List[Expr], ty: Type): Expr = if (args.isEmpty) InstOp(op, ty) else Ap(InstOp(op, ty), args)

  /* ---------- lemmas and bases ---------- */

  /** a lemma generated by the translation (an SMT lemma; its name has a space) */
  def create_smt_linfo(name: String, seq: Seq): Lemmainfo0 = Lemmainfo0.mk_smt_lemmainfo(name, seq)

  /** a generated lemma with the formula as its sole succedent */
  def create_smt_linfo(name: String, fma: Expr): Lemmainfo0 = create_smt_linfo(name, mkseq(Nil, List(fma)))

  /** applies f to every formula of every lemma of the spec */
  def mapSpecFmas(spec: ExportSpec, f: Expr => Expr): ExportSpec =
    spec.copy(allspecbases = spec.allspecbases.mapBases(_.mapBase(_.applySeqandSMTInfo(f))))

  /** adds generated lemmas to the first instance base of the top specification */
  def addSpecLemmas(spec: ExportSpec, linfos: List[Lemmainfo0]): ExportSpec =
    if (linfos.isEmpty) spec
    else {
      val top = spec.allspecbases.head
      val inst = top.speclbbases.head
      val base = inst.instlbbase
      val newtop = top.copy(speclbbases = inst.copy(instlbbase = base.copy(thelemmas = base.thelemmas ++ linfos)) ::
        top.speclbbases.tail)
      spec.copy(allspecbases = newtop :: spec.allspecbases.tail)
    }

  /** all formulas of all lemmas of the spec */
  def specFmas(spec: ExportSpec): List[Expr] =
    spec.allspecbases.extract((l: Lemmainfo0, _: String, _: String) => seqFmas(l.thelemma)).flatten

  /** applies f to the goal and the goal's axioms */
  def mapGoalFmas(gs: GoalTransformationState, f: Expr => Expr): GoalTransformationState =
    gs.copy(goal = gs.goal.mapFmas(f), axioms = gs.axioms.map(_.applySeqandSMTInfo(f)))

  /** the formulas of the goal and its axioms */
  def goalFmas(gs: GoalTransformationState): List[Expr] = seqFmas(gs.goal) ++ gs.axioms.flatMap(l => seqFmas(l.thelemma))
}
