package kiv.tl

import kiv.expr._
import kiv.mvmatch._
import kiv.prog._
import kiv.signature.GlobalSig
import kiv.util.Hashval
import kiv.util.Hashval._
import zentelio.util.Basicfuns.{fail, orl}
import zentelio.util.Typeerror
import Param.{LTLMT, Paramfun}

/** Rules from lemmas and the combinators of rules and of their function forms. A lemma
  * `lhs <-> rhs` rewrites a formula matching lhs into the instance of rhs; a lemma `lhs -> rhs`
  * does so where weakening is sound, and rewrites rhs into lhs where strengthening is sound. */
object OperatorFct {
  type TF = Tlstate[Tlseq] => Tlstate[Tlseq]

  /** the top connective of a pattern and its arguments */
  def pat_connective(p: PatExpr): Option[(Symbol, List[PatExpr])] = p match {
    case PatAp(InstOp(op, _), args) => Some((op.opsym, args))
    case Ap(InstOp(op, _), args) => Some((op.opsym, args))
    case _ => None
  }

  /** (equivalencep, left side, right side) of a lemma */
  def split_lemma(lemma: PatExpr): (Boolean, PatExpr, PatExpr) = pat_connective(lemma) match {
    case Some((sym, List(l, r))) if sym == GlobalSig.equivsym => (true, l, r)
    case Some((sym, List(l, r))) if sym == GlobalSig.impsym => (false, l, r)
    case _ => throw Typeerror("The rule lemma " + lemma + " is neither an equivalence nor an implication")
  }

  private def prog_hashval(p: Any): Hashval = p match {
    case pp: PatProgNode => orl(pp.rw_hash_string_patprog, hashval_none)
    case IntPar(_, _, _, _, fair, prec) =>
      (if (fair) "" else "nf") + "ipar" + (prec match {
        case PrecSame => ""; case PrecLeft => "l"; case PrecRight => "r"
        case PrecLeftBlocked => "lb"; case PrecRightBlocked => "rb" })
    case Comp(_, _) => hashval_comp
    case Exprprog(_) => hashval_exprprog
    case Pstar(_) => hashval_pstar
    case Skip => hashval_skip
    case Abort => hashval_abort
    case _ => hashval_none
  }

  /** the hash value of the formulas a pattern matches: its top operator */
  def lemma_hashval(p: PatExpr): Hashval = p match {
    case PatVarprogexpr(_, prog) => "vl_" + prog_hashval(prog)
    case Varprogexpr(_, prog) => "vl_" + prog_hashval(prog)
    case PatRgbox0(_, _, _, _, prog, _, _) => "rgb_" + prog_hashval(prog)
    case Rgbox0(_, _, _, _, prog, _, _) => "rgb_" + prog_hashval(prog)
    case PatRgdia0(_, _, _, _, _, prog, _, _) => "rgd_" + prog_hashval(prog)
    case Rgdia0(_, _, _, _, _, prog, _, _) => "rgd_" + prog_hashval(prog)
    case PatStar(_) | Star(_) => hashval_star
    case PatTlprefix(_, _) | Tlprefix(_, _) => hashval_tlprefix
    case _ => pat_connective(p) match {
      case Some((sym, _)) if sym == GlobalSig.notsym => hashval_not
      case Some((sym, _)) if sym == GlobalSig.andsym => hashval_con
      case Some((sym, _)) if sym == GlobalSig.orsym => hashval_dis
      case Some((sym, _)) if sym == GlobalSig.impsym => hashval_imp
      case Some((sym, _)) if sym == GlobalSig.itesym => hashval_ite
      case _ => hashval_none
    }
  }

  /** the hash values of implication lemmas used as strengthenings (of their right sides) */
  private val strengthen_hashes = scala.collection.mutable.HashMap[Any, Hashval]()
  def strengthen_hash(p: Primtlrule[?, ?, ?]): Hashval = strengthen_hashes.synchronized {
    strengthen_hashes.getOrElse(p, p.primr_hash)
  }

  /** pre holds in the environment env: it is true or one of its conjuncts is known there */
  def pre_holds(pre: Expr, env: Expr): Boolean = {
    val facts = env.split_conjunction
    pre.split_conjunction.forall(c => facts.contains(c) || (c.negp && c.fma.falp))
  }

  /** the rule from the lemma, its parameter function and an optional precondition that must hold
    * in the environment */
  def mk_primr(name: String, lemma: PatExpr, param: Paramfun, optpre: Option[PatExpr]): Primtlrule[Tlseq, Tlseq, LTLMT] = {
    val (equivp, lhs, rhs) = split_lemma(lemma)
    val test = (st: Tlstate[Tlseq]) => {
      if (!equivp && st.st_polarity == 0) fail
      val (from, to) = if (equivp || st.st_polarity > 0) (lhs, rhs) else (rhs, lhs)
      val mt = from.patmatch(st.st_obj.tlseq_expr, Mv.newMVMatch)
      val ext = param(st, mt)
      optpre.foreach { pre =>
        val preinst = orl(pre.apply_patmatch(mt), pre.apply_patmatch(ext(mt)))
        if (!pre_holds(preinst, st.st_obj.tlseq_env)) fail
      }
      (mt, ext, to)
    }
    val app = (st: Tlstate[Tlseq], aux: LTLMT) =>
      st.setSt_obj(Tlseq(st.st_obj.tlseq_env, aux._3.apply_patmatch(aux._2(aux._1))))
    val rule = Primtlrule[Tlseq, Tlseq, LTLMT](name, test, app, lemma_hashval(lhs))
    if (!equivp) strengthen_hashes.synchronized { strengthen_hashes(rule) = lemma_hashval(rhs) }
    rule
  }

  def primr_mlem(name: String, lemma: PatExpr): Primtlrule[Tlseq, Tlseq, LTLMT] = mk_primr(name, lemma, Param.sparam_none, None)
  def primr_pmlem(name: String, lemma: PatExpr, param: Paramfun): Primtlrule[Tlseq, Tlseq, LTLMT] =
    mk_primr(name, lemma, param, None)

  /** the rule with its result brought into conjunctive normal form where the normaliser applies */
  def primr_cnfp[C](p: Primtlrule[Tlseq, Tlseq, C]): Primtlrule[Tlseq, Tlseq, C] =
    p.copy(primr_appfunc = (st: Tlstate[Tlseq], aux: C) => rfun_opt(Normalisation.norm_cnf_normalize_fun)(p.primr_appfunc(st, aux)))
  /** the rule with its result brought into disjunctive normal form where the normaliser applies */
  def primr_dnfp[C](p: Primtlrule[Tlseq, Tlseq, C]): Primtlrule[Tlseq, Tlseq, C] =
    p.copy(primr_appfunc = (st: Tlstate[Tlseq], aux: C) => rfun_opt(Normalisation.norm_dnf_normalize_fun)(p.primr_appfunc(st, aux)))
  def r_dnfp(r: Tlrule[Tlseq, Tlseq]): Tlrule[Tlseq, Tlseq] = r_post2(r, Normalisation.norm_dnf_normalize)

  /** the rule with one option, from a primitive rule */
  def primr_to_rule[C](p: Primtlrule[Tlseq, Tlseq, C]): Tlrule[Tlseq, Tlseq] =
    Tlrule(p.primr_hash, p.primr_name, (st: Tlstate[Tlseq]) => {
      val aux = p.primr_testfunc(st)
      List((p.primr_name, () => p.primr_appfunc(st, aux)))
    })
  def primr_to_fun[C](p: Primtlrule[Tlseq, Tlseq, C]): TF = (st: Tlstate[Tlseq]) => p.primr_appfunc(st, p.primr_testfunc(st))

  /** the result of the first computation that does not fail */
  def first_of[T](xs: List[() => T]): T = xs match {
    case Nil => fail
    case x :: rest => orl(x(), first_of(rest))
  }

  private def first_state[B](opts: List[(String, () => Tlstate[B])]): Tlstate[B] =
    if (opts.isEmpty) fail else opts.head._2()

  /** r, or no change when r does not apply */
  def r_opt[A](r: Tlrule[A, A]): Tlrule[A, A] =
    Tlrule(r.r_hash, r.r_name, (st: Tlstate[A]) => orl(r.r_fun(st), List((r.r_name, () => st))))
  /** r1, then r2 on each result (r2 must apply) */
  def r_seq2[A, B, C](r1: Tlrule[A, B], r2: Tlrule[B, C]): Tlrule[A, C] =
    Tlrule(r1.r_hash, r1.r_name, (st: Tlstate[A]) => {
      val opts = r1.r_fun(st).flatMap(opt => orl(r2.r_fun(opt._2()).map(opt2 => (opt._1, opt2._2)), Nil))
      if (opts.isEmpty) fail else opts
    })
  /** r1, then r2 on each result where it applies */
  def r_post2[A, B](r1: Tlrule[A, B], r2: Tlrule[B, B]): Tlrule[A, B] =
    Tlrule(r1.r_hash, r1.r_name, (st: Tlstate[A]) =>
      r1.r_fun(st).map(opt => (opt._1, () => { val s1 = opt._2(); orl(first_state(r2.r_fun(s1)), s1) })))
  /** r1 where it applies, then r2 (which must apply) */
  def r_pre2[A](r1: Tlrule[A, A], r2: Tlrule[A, A]): Tlrule[A, A] =
    Tlrule(r2.r_hash, r2.r_name, (st: Tlstate[A]) => r2.r_fun(orl(first_state(r1.r_fun(st)), st)))
  /** the first of r1 and r2 that applies */
  def r_or2[A, B](r1: Tlrule[A, B], r2: Tlrule[A, B]): Tlrule[A, B] =
    Tlrule(r1.r_hash, r1.r_name, (st: Tlstate[A]) => orl(r1.r_fun(st), r2.r_fun(st)))
  /** r1 where it applies, then r2 where it applies; at least one must apply */
  def r_try2[A](r1: Tlrule[A, A], r2: Tlrule[A, A]): Tlrule[A, A] = r_try_list(r1.r_hash, r1.r_name, List(r1, r2))

  private def r_try_list[A](h: Hashval, name: String, rules: List[Tlrule[A, A]]): Tlrule[A, A] =
    Tlrule(h, name, (st: Tlstate[A]) => {
      val (res, appliedp) = rules.foldLeft((st, false)) { (acc, r) =>
        orl((first_state(r.r_fun(acc._1)), true), acc)
      }
      if (appliedp) List((name, () => res)) else fail
    })
  /** on formulas that pass the test: the first of the rules that applies */
  def r_or_testexpr(test: Expr => Boolean, rules: List[Tlrule[Tlseq, Tlseq]]): Tlrule[Tlseq, Tlseq] =
    Tlrule(rules.headOption.map(_.r_hash).getOrElse(hashval_none), rules.headOption.map(_.r_name).getOrElse(""),
           (st: Tlstate[Tlseq]) => if (!test(st.st_obj.tlseq_expr)) fail
                                   else first_of(rules.map(r => () => r.r_fun(st))))
  /** on formulas that pass the test: the rules one after the other where they apply; at least one
    * must apply */
  def r_try_testexpr(test: Expr => Boolean, rules: List[Tlrule[Tlseq, Tlseq]]): Tlrule[Tlseq, Tlseq] = {
    val r = r_try_list(rules.headOption.map(_.r_hash).getOrElse(hashval_none), rules.headOption.map(_.r_name).getOrElse(""), rules)
    Tlrule(r.r_hash, r.r_name, (st: Tlstate[Tlseq]) => if (test(st.st_obj.tlseq_expr)) r.r_fun(st) else fail)
  }

  def rfun_opt[A](f: Tlstate[A] => Tlstate[A]): Tlstate[A] => Tlstate[A] = (st: Tlstate[A]) => orl(f(st), st)
  def rfun_seq2[A, B, C](f: A => B, g: B => C): A => C = (x: A) => g(f(x))
  def rfun_post2[A, B](f: A => B, g: B => B): A => B = (x: A) => { val y = f(x); orl(g(y), y) }
  def rfun_pre2[A, B](f: A => A, g: A => B): A => B = (x: A) => g(orl(f(x), x))
  def rfun_or2[A, B](f: A => B, g: A => B): A => B = (x: A) => orl(f(x), g(x))
  def rfun_try2[A](f: A => A, g: A => A): A => A = rfun_try_list(List(f, g))
  private def rfun_try_list[A](fs: List[A => A]): A => A = (x: A) => {
    val (res, appliedp) = fs.foldLeft((x, false))((acc, f) => orl((f(acc._1), true), acc))
    if (appliedp) res else fail
  }
  def rfun_or_testexpr(test: Expr => Boolean, fs: List[TF]): TF = (st: Tlstate[Tlseq]) =>
    if (!test(st.st_obj.tlseq_expr)) fail else first_of(fs.map(f => () => f(st)))
  def rfun_try_testexpr(test: Expr => Boolean, fs: List[TF]): TF = (st: Tlstate[Tlseq]) =>
    if (!test(st.st_obj.tlseq_expr)) fail else rfun_try_list(fs)(st)
}
