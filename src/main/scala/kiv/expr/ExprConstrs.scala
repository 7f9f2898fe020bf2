package kiv.expr

import kiv.prog.Prog
import kiv.signature.GlobalSig

/** Constructors of expressions. */
object ExprConstrs {
  def mkap(op: Expr, args: List[Expr]): Expr = Ap(op, args)
  /** the operation applied to the arguments (the operation itself for none) */
  def mkopaps(op: Op, args: List[Expr]): Expr = OpAp(op, args)
  def mkall(vl: List[Xov], fma: Expr): Expr = if (vl.isEmpty) fma else All(vl, fma)
  def mkex(vl: List[Xov], fma: Expr): Expr = if (vl.isEmpty) fma else Ex(vl, fma)
  def mklambda(vl: List[Xov], body: Expr): Expr = Lambda(vl, body)
  def mkdia(prog: PExpr, fma: Expr): Expr = Diae(prog, fma, Nil)
  def mkdia(prog: PExpr, fma: Expr, exceptions: List[ExceptionSpecification]): Expr = Diae(prog, fma, exceptions)
  def mkbox(prog: Prog, fma: Expr): Expr = Boxe(prog, fma, Nil)
  def mkprime(x: Xov): Expr = Prime(x)
  def mkdprime(x: Xov): Expr = Dprime(x)
  def mkvarprogexpr(vl: List[Xov], p: PExpr): Expr = Varprogexpr(vl, p)
  def mksnx(e: Expr): Expr = Snx(e)
  def mkwnx(e: Expr): Expr = Wnx(e)
  def mkalw(e: Expr): Expr = Alw(e)
  def mkev(e: Expr): Expr = Ev(e)
}

/** The application of an operation to arguments (the operation itself for none). */
object OpAp {
  def apply(op: Op, args: List[Expr]): Expr = if (args.isEmpty) op.toInstOp else Ap(op.toInstOp, args)
  def unapply(e: Expr): Option[(Op, List[Expr])] = e match {
    case Ap(InstOp(op: Op, _), args) => Some((op, args))
    case _ => None
  }
}

/** Formulas built with the predefined connectives. */
object Exprfuns {
  def mkneg(e: Expr): Expr = Ap(GlobalSig.not_op, List(e))
  def mkcon(e1: Expr, e2: Expr): Expr = Ap(GlobalSig.and_op, List(e1, e2))
  def mkdis(e1: Expr, e2: Expr): Expr = Ap(GlobalSig.or_op, List(e1, e2))
  def mkimp(e1: Expr, e2: Expr): Expr = Ap(GlobalSig.imp_op, List(e1, e2))
  def mkequiv(e1: Expr, e2: Expr): Expr = Ap(GlobalSig.equiv_op, List(e1, e2))
  def mkeq(e1: Expr, e2: Expr): Expr = Ap(GlobalSig.eq_op(e1.typ), List(e1, e2))
  def mkite(c: Expr, e1: Expr, e2: Expr): Expr = Ap(GlobalSig.ite_op(e1.typ), List(c, e1, e2))
  /** x1 = t1 and ... and xn = tn (true for none) */
  def mk_con_equation(vl: List[Xov], tl: List[Expr]): Expr =
    FormulaFct.mk_t_f_conjunction(vl.zip(tl).map { case (x, t) => mkeq(x, t) })
}

/** Formulas built with the connectives, simplified where true or false take part. */
object FormulaFct {
  def mk_t_f_neg(e: Expr): Expr =
    if (e.truep) GlobalSig.false_op else if (e.falp) GlobalSig.true_op else if (e.negp) e.fma else Exprfuns.mkneg(e)
  def mk_t_f_con(e1: Expr, e2: Expr): Expr =
    if (e1.falp || e2.falp) GlobalSig.false_op else if (e1.truep) e2 else if (e2.truep) e1 else Exprfuns.mkcon(e1, e2)
  def mk_t_f_dis(e1: Expr, e2: Expr): Expr =
    if (e1.truep || e2.truep) GlobalSig.true_op else if (e1.falp) e2 else if (e2.falp) e1 else Exprfuns.mkdis(e1, e2)
  def mk_t_f_imp(e1: Expr, e2: Expr): Expr =
    if (e1.falp || e2.truep) GlobalSig.true_op else if (e1.truep) e2 else if (e2.falp) mk_t_f_neg(e1) else Exprfuns.mkimp(e1, e2)
  def mk_t_f_conjunction(es: List[Expr]): Expr =
    if (es.isEmpty) GlobalSig.true_op else es.reduceRight(mk_t_f_con)
  def mk_t_f_ex(vl: List[Xov], e: Expr): Expr = {
    val vl1 = vl.filter(e.free.contains)
    if (vl1.isEmpty) e else Ex(vl1, e)
  }
  /** the values of the variables given by equations x = t among the conjuncts of fma (the
    * variables of forbidden may not occur in the values); fails when one has none */
  def get_values_for_vars(vars: List[Xov], fma: Expr, forbidden: List[Xov]): List[Expr] = {
    def conjuncts(e: Expr): List[Expr] = if (e.conp) conjuncts(e.fma1) ::: conjuncts(e.fma2) else List(e)
    val eqs = conjuncts(fma).filter(_.eqp)
    vars.map(x => eqs.collectFirst {
      case e if e.fma1 == x && !e.fma2.free.exists(forbidden.contains) => e.fma2
      case e if e.fma2 == x && !e.fma1.free.exists(forbidden.contains) => e.fma1
    }.getOrElse(zentelio.util.Basicfuns.fail))
  }
  /** e1 or ... or en, built as it is */
  def mkrawdisjunction(es: List[Expr]): Expr =
    if (es.isEmpty) GlobalSig.false_op else es.reduceRight(Exprfuns.mkdis)
}

/** Patterns for the formulas built with the predefined connectives. */
object FormulaPattern {
  private def binary(e: Expr, sym: Symbol): Option[(Expr, Expr)] = e match {
    case Ap(InstOp(op, _), List(a, b)) if op.opsym eq sym => Some((a, b))
    case _ => None
  }
  object Eq { def unapply(e: Expr): Option[(Expr, Expr)] = binary(e, GlobalSig.eqsym)
              def apply(e1: Expr, e2: Expr): Expr = Exprfuns.mkeq(e1, e2) }
  object Equal { def unapply(e: Expr): Option[(Expr, Expr)] = binary(e, GlobalSig.eqsym) }
  object Con { def unapply(e: Expr): Option[(Expr, Expr)] = binary(e, GlobalSig.andsym) }
  object Dis { def unapply(e: Expr): Option[(Expr, Expr)] = binary(e, GlobalSig.orsym) }
  object Imp { def unapply(e: Expr): Option[(Expr, Expr)] = binary(e, GlobalSig.impsym)
               def apply(e1: Expr, e2: Expr): Expr = Exprfuns.mkimp(e1, e2) }
  object Equiv { def unapply(e: Expr): Option[(Expr, Expr)] = binary(e, GlobalSig.equivsym) }
  object Neg { def unapply(e: Expr): Option[Expr] = if (e.negp) Some(e.fma) else None }
  object Ite { def unapply(e: Expr): Option[(Expr, Expr, Expr)] =
    if (e.itep) Some((e.fma1, e.fma2, e.fma3)) else None }
  object True { def unapply(e: Expr): Boolean = e.truep }
  object False { def unapply(e: Expr): Boolean = e.falp }
  /** an atomic formula: predicate and arguments */
  object Pred { def unapply(e: Expr): Option[(Expr, List[Expr])] = e match {
    case Ap(f, args) if e.atfmap => Some((f, args))
    case _ => None
  } }
}
