package kiv.tl

import kiv.expr._
import kiv.prog._
import kiv.signature.GlobalSig
import zentelio.util.Basicfuns.{fail, orl}

/** Temporal-logic functions on expressions and programs. */
trait TLFctPExpr { self: PExpr =>
  /** the procedure declarations unfolded when checking that the program is tl-safe on the local
    * variables vlvars; None when it is not */
  def tl_safep_prg_h(vlvars: List[Xov], decls: List[Anydeclaration], infnondetallowedp: Boolean): Option[List[Anydeclaration]]
  /** a program [PL φ] */
  def exprprogp: Boolean
  /** the formula of a [PL φ] program, negation, quantifier or unary temporal operator */
  def fma: Expr
}

/** Temporal-logic functions on procedure applications used as terms. */
trait TLFctPAp { self: PAp =>
  def exprprogp: Boolean = false
  def fma: Expr = throw zentelio.util.Typeerror("PAp.fma undefined")
}

/** Temporal-logic functions on variable declarations (none needed so far). */
trait TLFctVdecl { self: Vdecl => }

/** Temporal-logic functions on formulas. */
trait TLFctExpr { self: Expr =>
  def exprprogp: Boolean = false
  /** a step formula: built from variables (also primed and double primed), operations,
    * connectives and quantifiers; no temporal operator, program, Last or blocked */
  def tl_taup: Boolean = self match {
    case _: Xov | _: InstOp | _: Prime | _: Dprime | _: OldXov => true
    case Ap(f, args) => f.tl_taup && args.forall(_.tl_taup)
    case All(_, f) => f.tl_taup
    case Ex(_, f) => f.tl_taup
    case Lambda(_, b) => b.tl_taup
    case _ => false
  }
  /** a condition of a tl-safe program: a step formula about the current state only */
  def tl_condp: Boolean = tl_taup && !TLFct.contains_primes(self)
  /** the condition under which the formula allows a further step: Last becomes false */
  def fma_steps_antp: Expr = self match {
    case Laststep => GlobalSig.false_op
    case Ap(_, List(a)) if negp && a.lastp => GlobalSig.true_op
    case Ap(_, List(a, b)) if conp => FormulaFct.mk_t_f_con(a.fma_steps_antp, b.fma_steps_antp)
    case Ap(_, List(a, b)) if disp => FormulaFct.mk_t_f_dis(a.fma_steps_antp, b.fma_steps_antp)
    case Ex(vl, f) => FormulaFct.mk_t_f_ex(vl, f.fma_steps_antp)
    case _ => GlobalSig.true_op
  }
  /** the predicate-logic formula with its flexible variables primed */
  def prime_plfma: Expr = TLFct.map_vars(self, x => if (x.flexiblep) Prime(x) else x)
  /** the predicate-logic formula with its flexible variables double primed */
  def dprime_plfma: Expr = TLFct.map_vars(self, x => if (x.flexiblep) Dprime(x) else x)
  /** the conjuncts of the formula (none for true) */
  def split_conjunction: List[Expr] =
    if (conp) fma1.split_conjunction ::: fma2.split_conjunction
    else if (truep) Nil
    else List(self)
  /** the guarantee with the invariant kept: Guar and (INV -> INV') */
  def fullguar: Expr = Exprfuns.mkcon(guar, Exprfuns.mkimp(inv, inv.prime_plfma))
  /** the rely with the invariant kept: Rely and (INV' -> INV'') */
  def fullrely: Expr = Exprfuns.mkcon(rely, Exprfuns.mkimp(inv.prime_plfma, inv.dprime_plfma))
  /** the first statement of the program of [: vl | α], a rely-guarantee box or diamond */
  def leading_stm_tlphi: Prog = self match {
    case Varprogexpr(_, p: Prog) => TLFct.leading_stm(p)
    case Rgbox0(_, _, _, _, p: Prog, _, _) => TLFct.leading_stm(p)
    case Rgdia0(_, _, _, _, _, p: Prog, _, _) => TLFct.leading_stm(p)
    case _ => fail
  }
}

/** Temporal-logic functions on programs. */
trait TLFctProg { self: Prog =>
  /** the variables the program may assign: the one meaning of kiv.rule's asgvars on programs and
    * expressions (for [PL φ]: its free flexible variables) */
  def asgvars: List[Xov] = kiv.rule.asgvars(self)
  /** no statement of the program can block (await, pblocked, blocking if*, let*, choose*, or
    * calls of procedures that can), procedures unfolded through decls once */
  def nonblockingp(decls: List[Procdecl], visited: List[?]): Boolean = TLFct.nonblocking(self, decls, visited)
}

/** Helpers of the temporal-logic functions. */
object TLFct {
  def contains_primes(e: Any): Boolean = e match {
    case _: Prime | _: Dprime => true
    case p: Product => p.productIterator.exists(contains_primes)
    case _ => false
  }

  /** the expression with every free variable x replaced by f(x); primed variables only follow a
    * renaming (f giving a variable) */
  def map_vars(e: Expr, f: Xov => Expr): Expr = map_any(e, f, Nil).asInstanceOf[Expr]

  private def map_any(x: Any, f: Xov => Expr, bound: List[Xov]): Any = x match {
    case v: Xov => if (bound.contains(v)) v else f(v)
    case Prime(v) => if (bound.contains(v)) x else f(v) match { case w: Xov => Prime(w); case _ => x }
    case Dprime(v) => if (bound.contains(v)) x else f(v) match { case w: Xov => Dprime(w); case _ => x }
    case All(vl, b) => All(vl, map_any(b, f, vl ::: bound).asInstanceOf[Expr])
    case Ex(vl, b) => Ex(vl, map_any(b, f, vl ::: bound).asInstanceOf[Expr])
    case Lambda(vl, b) => Lambda(vl, map_any(b, f, vl ::: bound).asInstanceOf[Expr])
    case _: Type | _: NumOp | _: Proc => x
    case l: List[?] => l.map(map_any(_, f, bound))
    case Some(y) => Some(map_any(y, f, bound))
    case p: Product if p.productArity > 0 && (p.isInstanceOf[PExpr] || p.isInstanceOf[Vdecl] || p.isInstanceOf[Assign]) =>
      val fields = p.productIterator.toList
      val newfields = fields.map(map_any(_, f, bound))
      if (fields.zip(newfields).forall(fs => fs._1.asInstanceOf[AnyRef] eq fs._2.asInstanceOf[AnyRef])) p
      else try p.getClass.getConstructors.head.newInstance(newfields.map(_.asInstanceOf[AnyRef]): _*) catch { case _: Exception => p }
    case _ => x
  }

  /** the expression with every part for which pf is defined replaced (outermost first) */
  def map_expr(e: Expr, pf: PartialFunction[Expr, Expr]): Expr = map_pexpr(e, pf).asInstanceOf[Expr]

  private def map_pexpr(x: Any, pf: PartialFunction[Expr, Expr]): Any = x match {
    case e: Expr if pf.isDefinedAt(e) => pf(e)
    case _: Xov | _: Type | _: NumOp | _: Proc => x
    case l: List[?] => l.map(map_pexpr(_, pf))
    case Some(y) => Some(map_pexpr(y, pf))
    case p: Product if p.productArity > 0 && (p.isInstanceOf[PExpr] || p.isInstanceOf[Vdecl] || p.isInstanceOf[Assign]) =>
      val fields = p.productIterator.toList
      val newfields = fields.map(map_pexpr(_, pf))
      if (fields.zip(newfields).forall(fs => fs._1.asInstanceOf[AnyRef] eq fs._2.asInstanceOf[AnyRef])) p
      else try p.getClass.getConstructors.head.newInstance(newfields.map(_.asInstanceOf[AnyRef]): _*) catch { case _: Exception => p }
    case _ => x
  }

  /** the variables that occur primed or double primed */
  def primed_vars(e: Any): List[Xov] = (e match {
    case Prime(x) => List(x)
    case Dprime(x) => List(x)
    case p: Product => p.productIterator.toList.flatMap(primed_vars)
    case _ => Nil
  }).distinct

  def dprimed_vars(e: Any): List[Xov] = (e match {
    case Dprime(x) => List(x)
    case p: Product => p.productIterator.toList.flatMap(dprimed_vars)
    case _ => Nil
  }).distinct

  def leading_stm(p: Prog): Prog = p match {
    case Comp(p1: Prog, _) => leading_stm(p1)
    case _ => p
  }

  def nonblocking(p: PExpr, decls: List[Procdecl], visited: List[?]): Boolean = p match {
    case Await(_) | Pblocked => false
    case Itlif0(_, _, _, _, _, true) | Itllet(_, _, _, _, true) => false
    case _: Itlchoose => false
    case c: Call =>
      if (visited.contains(c.proc)) true
      else decls.find(_.proc == c.proc) match {
        case Some(pd) => nonblocking(pd.prog, decls, c.proc :: visited)
        case None => c.proc.determp
      }
    case _: Expr => true
    case pr: Prog => pr.subpexprs.forall(nonblocking(_, decls, visited))
    case _ => true
  }
}
