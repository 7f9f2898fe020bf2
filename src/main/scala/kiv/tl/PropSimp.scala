/*
 * Turns functions on formulas into rules and rule functions, and builds the propositional layer of
 * temporal-formula rewriting on top of them. ExprRules wraps an Expr => Expr so that it fails
 * unless the formula changes. It also builds strategies that step into one argument of a
 * connective with an adjusted polarity, then rebuild the formula around the sub-result. PropSimp,
 * Normalisation and Atom use the wrapper for bottom-up simplification, step normal forms and
 * conditions decided by the environment. PropBasic combines the argument strategies with lemma
 * rules from OperatorFct to lift quantifiers over connectives. Where a rule has a TF twin, both
 * run the same function, so they succeed and fail on the same input.
 */
package kiv.tl

import kiv.expr._
import kiv.mvmatch._
import kiv.signature.GlobalSig
import kiv.signature.GlobalSig.{and_op, imp_op, not_op, or_op, equiv_op, true_op, false_op, tl_dnf_op, tl_cnf_op}
import kiv.util.Hashval
import kiv.util.Hashval._
import zentelio.util.Basicfuns.{fail, orl}
import zentelio.util.Typeerror
import OperatorFct.{TF, mk_primr, primr_to_fun, primr_to_rule, split_lemma, pat_connective}

/** Rules from functions on formulas. */
object ExprRules {
  /** the rule that rewrites the formula with f; it does not apply where f fails or changes nothing */
  def mk_exprrule(h: Hashval, name: String, f: Expr => Expr): Tlrule[Tlseq, Tlseq] =
    // The rule offers a single option named after the rule, and that option applies the rewrite
    // lazily. Because an unchanged result counts as failure, combinators such as r_opt and
    // r_try_list treat a no-op rewrite as the rule not applying.
    Tlrule(h, name, (st: Tlstate[Tlseq]) => {
      val e = st.st_obj.tlseq_expr
      val e1 = f(e)
      // For example, simp_not on a formula without negations returns an equal formula, so the rule
      // fails instead of offering an empty step.
      if (e1 == e) fail
      List((name, () => st.setSt_obj(Tlseq(st.st_obj.tlseq_env, e1))))
    })
  /**
   * Same test as mk_exprrule, but it returns the new state directly, so a caller sees failure
   * through fail rather than through an empty option list.
   */
  def mk_exprfun(f: Expr => Expr): TF = (st: Tlstate[Tlseq]) => {
    val e = st.st_obj.tlseq_expr
    val e1 = f(e)
    if (e1 == e) fail
    st.setSt_obj(Tlseq(st.st_obj.tlseq_env, e1))
  }

  /** the strategy into argument i of the connective op (with the polarity sign of that argument) */
  def arg_strategy(h: Hashval, op: InstOp, arity: Int, i: Int, sign: Int): Primstrategy[Tlseq, Tlseq] =
    // The test matches only op with exactly arity arguments and focuses on args(i). It multiplies
    // the polarity by sign: -1 under not and in an implication antecedent, 1 elsewhere, 0 where
    // polarity is lost. Under a single not, polarity 1 becomes -1, and under two nots it is 1
    // again. The match is empty because nothing is bound.
    Primstrategy[Tlseq, Tlseq](h,
      (st: Tlstate[Tlseq]) => st.st_obj.tlseq_expr match {
        case Ap(f, args) if f == op && args.length == arity =>
          (st.setSt_obj(Tlseq(st.st_obj.tlseq_env, args(i))).setSt_polarity(st.st_polarity * sign), Mv.newMVMatch)
        case _ => fail
      },
      (st: Tlstate[Tlseq], mt: MVMatch, sub: Tlstate[Tlseq]) => st.st_obj.tlseq_expr match {
        // Only argument i is replaced. The outer polarity and path are restored, so the flipped
        // polarity and deeper path of the sub-state do not leak outward.
        case Ap(f, args) => sub.setSt_obj(Tlseq(st.st_obj.tlseq_env, Ap(f, args.updated(i, sub.st_obj.tlseq_expr))))
                               .setSt_polarity(st.st_polarity).setSt_path(st.st_path)
        case _ => fail
      })

  /**
   * Builds pattern applications, so lemmas can be written as equiv(pap(op, ...), ...).
   */
  def pap(op: InstOp, args: PatExpr*): PatExpr = PatAp(op, args.toList)
  def equiv(l: PatExpr, r: PatExpr): PatExpr = pap(equiv_op, l, r)
  def imp(l: PatExpr, r: PatExpr): PatExpr = pap(imp_op, l, r)
}
import ExprRules._

/** Propositional simplification of temporal formulas and rules from lemmas with preconditions. */
object PropSimp {
  /** a lemma pre -> (lhs <-> rhs): the rule applies where the precondition holds in the environment */
  def prop_primpmlem_pre(name: String, lemma: PatExpr, param: Param.Paramfun): Primtlrule[Tlseq, Tlseq, Param.LTLMT] = {
    // The lemma must be an implication pre -> body, and mk_primr splits body again. For pre -> (a
    // <-> b), the rule rewrites an instance of a to the instance of b only where the instance of
    // pre holds in the environment.
    val (equivp, pre, body) = split_lemma(lemma)
    if (equivp) throw Typeerror("The rule lemma " + name + " has no precondition")
    mk_primr(name, body, param, Some(pre))
  }
  def prop_primmlem_pre(name: String, lemma: PatExpr): Primtlrule[Tlseq, Tlseq, Param.LTLMT] =
    prop_primpmlem_pre(name, lemma, Param.sparam_none)

  /**
   * Only propositional connectives are descended into; f runs on the rebuilt children first, then
   * on the node. Any other formula, temporal or quantified, is a leaf and gets f once, with
   * nothing beneath it simplified.
   */
  private def bottom_up(e: Expr, f: Expr => Expr): Expr = e match {
    case Ap(op, args) if e.negp || e.conp || e.disp || e.impp || e.equivp => f(Ap(op, args.map(bottom_up(_, f))))
    case _ => f(e)
  }
  /** negations: not not φ is φ, not true is false, not false is true */
  def simp_not(e: Expr): Expr = bottom_up(e, x => if (x.negp) FormulaFct.mk_t_f_neg(x.fma) else x)
  /** true and false removed from the connectives */
  def simplify(e: Expr): Expr = bottom_up(e, x =>
    if (x.negp) FormulaFct.mk_t_f_neg(x.fma)
    else if (x.conp) FormulaFct.mk_t_f_con(x.fma1, x.fma2)
    else if (x.disp) FormulaFct.mk_t_f_dis(x.fma1, x.fma2)
    else if (x.impp) FormulaFct.mk_t_f_imp(x.fma1, x.fma2)
    else if (x.equivp && x.fma1 == x.fma2) true_op
    else x)
  /** disjunctions flattened, without false and repeated disjuncts */
  def dis_norm(e: Expr): Expr = {
    // Flattens nested disjunctions left to right and drops false. For (a or false) or (b or a)
    // this gives [a, b, a], then [a, b] after distinct. A non-disjunction is returned unchanged,
    // so the rule fails on it.
    def disjuncts(x: Expr): List[Expr] = if (x.disp) disjuncts(x.fma1) ::: disjuncts(x.fma2) else if (x.falp) Nil else List(x)
    if (!e.disp) e else FormulaFct.mkrawdisjunction(disjuncts(e).distinct)
  }
  /** simplify, then repeated conjuncts and disjuncts removed */
  def simplify_ext(e: Expr): Expr = bottom_up(simplify(e), x =>
    if (x.conp && x.fma1 == x.fma2) x.fma1
    else if (x.disp && x.fma1 == x.fma2) x.fma1
    else if (x.conp && (x.fma1 == FormulaFct.mk_t_f_neg(x.fma2) || x.fma2 == FormulaFct.mk_t_f_neg(x.fma1))) false_op
    else if (x.disp && (x.fma1 == FormulaFct.mk_t_f_neg(x.fma2) || x.fma2 == FormulaFct.mk_t_f_neg(x.fma1))) true_op
    else x)

  /**
   * Each hash value is the one lemma_hashval gives the top operator the rule acts on; the general
   * simplifiers use hashval_none.
   */
  val simpn_not: Tlrule[Tlseq, Tlseq] = mk_exprrule(hashval_not, "simp not", simp_not)
  val simpn_not_fun: TF = mk_exprfun(simp_not)
  val prop_simplify: Tlrule[Tlseq, Tlseq] = mk_exprrule(hashval_none, "prop simplify", simplify)
  val prop_simplify_fun: TF = mk_exprfun(simplify)
  val prop_dis_norm: Tlrule[Tlseq, Tlseq] = mk_exprrule(hashval_dis, "dis norm", dis_norm)
  val prop_dis_norm_fun: TF = mk_exprfun(dis_norm)
  val prop_simplifier_ext: Tlrule[Tlseq, Tlseq] = mk_exprrule(hashval_none, "prop simplifier ext", simplify_ext)
  val prop_simplifier_ext_fun: TF = mk_exprfun(simplify_ext)
  /** the simplifier as a function that always succeeds (no change when nothing simplifies) */
  val prop_simplifier_fun: TF = OperatorFct.rfun_opt(prop_simplifier_ext_fun)

  /**
   * Only a tl-dnf application with exactly three arguments is split, as (τ, blck, next part).
   */
  private def dnfparts(e: Expr): Option[(Expr, Expr, Expr)] = e match {
    case Ap(f, List(t, b, p)) if f == tl_dnf_op => Some((t, b, p))
    case _ => None
  }
  /** conjunctions of step normal forms: tl-dnf(τ1, b1, Last) and tl-dnf(τ2, b2, Last) is
    * tl-dnf(τ1 and τ2, b1 and b2, Last); with \X φ1 and \X φ2 the next states are conjoined;
    * Last and \X exclude each other; true and false are removed */
  private def con_norm(e: Expr): Expr = if (!e.conp) e else (dnfparts(e.fma1), dnfparts(e.fma2)) match {
    // For tl-dnf(τ1, b1, Last) and tl-dnf(τ2, b2, \X φ) the result is false. If a next part is
    // neither Last nor \X, the formula comes back unchanged and the rule fails.
    case (Some((t1, b1, p1)), Some((t2, b2, p2))) =>
      val t = FormulaFct.mk_t_f_con(t1, t2)
      val b = FormulaFct.mk_t_f_con(b1, b2)
      if (p1.lastp && p2.lastp) Ap(tl_dnf_op, List(t, b, Laststep))
      else if (p1.snxp && p2.snxp) Ap(tl_dnf_op, List(t, b, Snx(FormulaFct.mk_t_f_con(p1.fma, p2.fma))))
      else if ((p1.lastp && p2.snxp) || (p1.snxp && p2.lastp)) false_op
      else e
    // Any other conjunction is rebuilt with mk_t_f_con; when that changes nothing, mk_exprrule
    // fails.
    case _ => FormulaFct.mk_t_f_con(e.fma1, e.fma2)
  }
  /**
   * Lists of one element, the shape that the list-taking combinators such as r_try_testexpr and
   * rfun_try_testexpr accept.
   */
  val prop_con_norms: List[Tlrule[Tlseq, Tlseq]] = List(mk_exprrule(hashval_con, "con norm", con_norm))
  val prop_con_norm_funs: List[TF] = List(mk_exprfun(con_norm))
}

/** Strategies into the arguments of the connectives, and the lifting of quantifiers (live parts:
  * ex, safe parts: all) over the connectives. */
object PropBasic {
  /**
   * The strategy keeps the hash value of its primitive strategy.
   */
  private def strategy(p: Primstrategy[Tlseq, Tlseq]): Strategy[Tlseq, Tlseq] = StrategyFct.prims_to_strategy(p.prims_hash, p)

  /**
   * The sign is -1 for the argument of not and the antecedent of an implication, and 1 for
   * conjuncts, disjuncts and the consequent.
   */
  private val not_lem0 = arg_strategy(hashval_not, not_op, 1, 0, -1)
  private val con_lem_10 = arg_strategy(hashval_con, and_op, 2, 0, 1)
  private val con_lem_20 = arg_strategy(hashval_con, and_op, 2, 1, 1)
  private val dis_lem_10 = arg_strategy(hashval_dis, or_op, 2, 0, 1)
  private val dis_lem_20 = arg_strategy(hashval_dis, or_op, 2, 1, 1)
  private val imp_lem_10 = arg_strategy(hashval_imp, imp_op, 2, 0, -1)
  private val imp_lem_20 = arg_strategy(hashval_imp, imp_op, 2, 1, 1)

  val prop_not_lem: Strategy[Tlseq, Tlseq] = strategy(not_lem0)
  val prop_con_lem_1: Strategy[Tlseq, Tlseq] = strategy(con_lem_10)
  val prop_con_lem_2: Strategy[Tlseq, Tlseq] = strategy(con_lem_20)
  val prop_dis_lem_1: Strategy[Tlseq, Tlseq] = strategy(dis_lem_10)
  val prop_dis_lem_2: Strategy[Tlseq, Tlseq] = strategy(dis_lem_20)
  val prop_imp_lem_1: Strategy[Tlseq, Tlseq] = strategy(imp_lem_10)
  val prop_imp_lem_2: Strategy[Tlseq, Tlseq] = strategy(imp_lem_20)
  /**
   * The path prefix is the index of the argument entered: 0 for the first, 1 for the second. not
   * has only index 0.
   */
  val prop_not_ctxtlem: Strategy[Tlseq, Tlseq] = StrategyFct.s_path_prefix(List(0), prop_not_lem)
  val prop_con_ctxtlem_1: Strategy[Tlseq, Tlseq] = StrategyFct.s_path_prefix(List(0), prop_con_lem_1)
  val prop_con_ctxtlem_2: Strategy[Tlseq, Tlseq] = StrategyFct.s_path_prefix(List(1), prop_con_lem_2)
  val prop_dis_ctxtlem_1: Strategy[Tlseq, Tlseq] = StrategyFct.s_path_prefix(List(0), prop_dis_lem_1)
  val prop_dis_ctxtlem_2: Strategy[Tlseq, Tlseq] = StrategyFct.s_path_prefix(List(1), prop_dis_lem_2)
  val prop_imp_ctxtlem_1: Strategy[Tlseq, Tlseq] = StrategyFct.s_path_prefix(List(0), prop_imp_lem_1)
  val prop_imp_ctxtlem_2: Strategy[Tlseq, Tlseq] = StrategyFct.s_path_prefix(List(1), prop_imp_lem_2)
  /**
   * Function form of the step into the first disjunct: ruf runs on that disjunct.
   */
  def prop_dis_lem_1_fun(ruf: TF): TF = StrategyFct.prims_to_fun(dis_lem_10)(ruf)

  /**
   * sparam_quant binds vl0 and phi0 to the renamed variables and body; vl, phi and psi come from
   * matching the left side.
   */
  private val vl = GlobalSig.vlmv
  private val vl0 = GlobalSig.vl0mv
  private val phi = GlobalSig.phimv
  private val phi0 = GlobalSig.phi0mv
  private val psi = GlobalSig.psimv
  /** a quantifier lifted over a connective, its variables renamed apart from the other part */
  private def lift(name: String, h: Hashval, lhs: PatExpr, rhs: PatExpr, body: PatExpr, body0: PatExpr): Tlrule[Tlseq, Tlseq] =
    // Only bound variables that clash with the free variables of psi are renamed. For (ex x. phi)
    // and psi with x free in psi, this gives ex x0. phi[x0/x] and psi, with x0 fresh in psi, phi
    // and the state.
    primr_to_rule(mk_primr(name, equiv(lhs, rhs), Param.sparam_quant(vl, body, psi, vl0, body0), None))

  /**
   * Pushing not through a quantifier needs no renaming, since there is no other part to clash
   * with.
   */
  val prop_not_live: Tlrule[Tlseq, Tlseq] =
    primr_to_rule(OperatorFct.primr_mlem("not live", equiv(pap(not_op, PatAll(vl, phi)), PatEx(vl, pap(not_op, phi)))))
  val prop_not_safe: Tlrule[Tlseq, Tlseq] =
    primr_to_rule(OperatorFct.primr_mlem("not safe", equiv(pap(not_op, PatEx(vl, phi)), PatAll(vl, pap(not_op, phi)))))
  val prop_con_live_1: Tlrule[Tlseq, Tlseq] =
    lift("con live 1", hashval_con, pap(and_op, PatEx(vl, phi), psi), PatEx(vl0, pap(and_op, phi0, psi)), phi, phi0)
  val prop_con_live_2: Tlrule[Tlseq, Tlseq] =
    lift("con live 2", hashval_con, pap(and_op, psi, PatEx(vl, phi)), PatEx(vl0, pap(and_op, psi, phi0)), phi, phi0)
  val prop_con_safe: Tlrule[Tlseq, Tlseq] =
    lift("con safe", hashval_con, pap(and_op, PatAll(vl, phi), psi), PatAll(vl0, pap(and_op, phi0, psi)), phi, phi0)
  val prop_dis_live: Tlrule[Tlseq, Tlseq] =
    lift("dis live", hashval_dis, pap(or_op, PatEx(vl, phi), psi), PatEx(vl0, pap(or_op, phi0, psi)), phi, phi0)
  val prop_dis_safe_1: Tlrule[Tlseq, Tlseq] =
    lift("dis safe 1", hashval_dis, pap(or_op, PatAll(vl, phi), psi), PatAll(vl0, pap(or_op, phi0, psi)), phi, phi0)
  val prop_dis_safe_2: Tlrule[Tlseq, Tlseq] =
    lift("dis safe 2", hashval_dis, pap(or_op, psi, PatAll(vl, phi)), PatAll(vl0, pap(or_op, psi, phi0)), phi, phi0)
  val prop_imp_live: Tlrule[Tlseq, Tlseq] =
    // A quantifier in an implication antecedent flips kind: all in the antecedent becomes ex
    // outside.
    lift("imp live", hashval_imp, pap(imp_op, PatAll(vl, phi), psi), PatEx(vl0, pap(imp_op, phi0, psi)), phi, phi0)
  val prop_imp_safe_1: Tlrule[Tlseq, Tlseq] =
    lift("imp safe 1", hashval_imp, pap(imp_op, PatEx(vl, phi), psi), PatAll(vl0, pap(imp_op, phi0, psi)), phi, phi0)
  val prop_imp_safe_2: Tlrule[Tlseq, Tlseq] =
    lift("imp safe 2", hashval_imp, pap(imp_op, psi, PatAll(vl, phi)), PatAll(vl0, pap(imp_op, psi, phi0)), phi, phi0)

  /**
   * Removes false as a disjunct on either side.
   */
  val prop_dis_false_1: Tlrule[Tlseq, Tlseq] =
    primr_to_rule(OperatorFct.primr_mlem("dis false 1", equiv(pap(or_op, false_op, phi), phi)))
  val prop_dis_false_2: Tlrule[Tlseq, Tlseq] =
    primr_to_rule(OperatorFct.primr_mlem("dis false 2", equiv(pap(or_op, phi, false_op), phi)))
  /** φ becomes true (a weakening) */
  val prop_weaken_true: Tlrule[Tlseq, Tlseq] =
    // An implication lemma φ -> true. At positive polarity mk_primr rewrites any formula to true;
    // at polarity 0 it fails.
    primr_to_rule(Genrule.primr_weakenp(OperatorFct.primr_mlem("weaken true", imp(phi, true_op))))
  /** φ becomes false (a strengthening) */
  val prop_weaken_false: Tlrule[Tlseq, Tlseq] =
    // The lemma is false -> φ. At negative polarity mk_primr reads it right to left, matching any
    // φ and yielding false. It records lemma_hashval of φ as the strengthening hash.
    primr_to_rule(Genrule.primr_strengthenp(OperatorFct.primr_mlem("weaken false", imp(false_op, phi))))
}

/** Normal forms of step formulas: disjunctions of tl-dnf(τ, blck, φ) and conjunctions of
  * tl-cnf(τ, blck, φ). The strategies lead into τ (1), φ (3) and blck (4). */
object Normalisation {
  /**
   * The argument index is 0-based, so strategy 1 enters index 0 (τ), 3 enters index 2 (φ) and 4
   * enters index 1 (blck). Sign 0 makes blck's polarity 0, where implication lemmas fail in
   * mk_primr.
   */
  private def nf_strategy(op: InstOp, i: Int, sign: Int): Primstrategy[Tlseq, Tlseq] = arg_strategy(hashval_none, op, 3, i, sign)
  private def strategy(p: Primstrategy[Tlseq, Tlseq]): Strategy[Tlseq, Tlseq] = StrategyFct.prims_to_strategy(p.prims_hash, p)

  private val dnf_10 = nf_strategy(tl_dnf_op, 0, 1)
  private val dnf_30 = nf_strategy(tl_dnf_op, 2, 1)
  private val dnf_40 = nf_strategy(tl_dnf_op, 1, 0)
  private val cnf_10 = nf_strategy(tl_cnf_op, 0, 1)
  private val cnf_30 = nf_strategy(tl_cnf_op, 2, 1)
  private val cnf_40 = nf_strategy(tl_cnf_op, 1, 0)
  val norm_dnf_lem_1: Strategy[Tlseq, Tlseq] = strategy(dnf_10)
  val norm_dnf_lem_3: Strategy[Tlseq, Tlseq] = strategy(dnf_30)
  val norm_dnf_lem_4: Strategy[Tlseq, Tlseq] = strategy(dnf_40)
  val norm_cnf_lem_1: Strategy[Tlseq, Tlseq] = strategy(cnf_10)
  val norm_cnf_lem_3: Strategy[Tlseq, Tlseq] = strategy(cnf_30)
  val norm_cnf_lem_4: Strategy[Tlseq, Tlseq] = strategy(cnf_40)
  def norm_dnf_lem_1_fun(ruf: TF): TF = StrategyFct.prims_to_fun(dnf_10)(ruf)
  def norm_dnf_lem_3_fun(ruf: TF): TF = StrategyFct.prims_to_fun(dnf_30)(ruf)
  def norm_dnf_lem_4_fun(ruf: TF): TF = StrategyFct.prims_to_fun(dnf_40)(ruf)
  def norm_cnf_lem_1_fun(ruf: TF): TF = StrategyFct.prims_to_fun(cnf_10)(ruf)
  def norm_cnf_lem_3_fun(ruf: TF): TF = StrategyFct.prims_to_fun(cnf_30)(ruf)
  def norm_cnf_lem_4_fun(ruf: TF): TF = StrategyFct.prims_to_fun(cnf_40)(ruf)

  /**
   * True only for op applied to exactly three arguments.
   */
  private def nf_app(op: InstOp, e: Expr): Boolean = e match {
    case Ap(f, List(_, _, _)) => f == op
    case _ => false
  }
  /** a disjunction of tl-dnf forms (or false) */
  def is_dnfexpr(e: Expr): Boolean = nf_app(tl_dnf_op, e) || e.falp || (e.disp && is_dnfexpr(e.fma1) && is_dnfexpr(e.fma2))
  /** a conjunction of tl-cnf forms (or true) */
  def is_cnfexpr(e: Expr): Boolean = nf_app(tl_cnf_op, e) || e.truep || (e.conp && is_cnfexpr(e.fma1) && is_cnfexpr(e.fma2))

  /** disjuncts tl-dnf(false, ...) or tl-dnf(τ, false, ...) dropped, disjunctions flattened */
  private def dnf_normalize(e: Expr): Expr = {
    // Flattens disjunctions and drops false together with any tl-dnf whose τ or blck is false. For
    // tl-dnf(τ, false, φ) or a this gives [a].
    def parts(x: Expr): List[Expr] =
      if (x.disp) parts(x.fma1) ::: parts(x.fma2)
      else if (x.falp) Nil
      else x match {
        case Ap(f, List(t, b, _)) if f == tl_dnf_op && (t.falp || b.falp) => Nil
        case _ => List(x)
      }
    // A formula outside the normal form is left unchanged, so the rule form fails on it.
    if (!is_dnfexpr(e)) e else FormulaFct.mkrawdisjunction(parts(e).distinct)
  }
  /** conjuncts tl-cnf(true, ...) or tl-cnf(τ, true, ...) dropped, conjunctions flattened */
  private def cnf_normalize(e: Expr): Expr = {
    // Dual of dnf_normalize: it flattens conjunctions and drops true together with any tl-cnf
    // whose τ or blck is true.
    def parts(x: Expr): List[Expr] =
      if (x.conp) parts(x.fma1) ::: parts(x.fma2)
      else if (x.truep) Nil
      else x match {
        case Ap(f, List(t, b, _)) if f == tl_cnf_op && (t.truep || b.truep) => Nil
        case _ => List(x)
      }
    if (!is_cnfexpr(e)) e else FormulaFct.mk_t_f_conjunction(parts(e).distinct)
  }
  /**
   * Registered under the hash of the top connective of each normal form: disjunction for dnf,
   * conjunction for cnf.
   */
  val norm_dnf_normalize: Tlrule[Tlseq, Tlseq] = mk_exprrule(hashval_dis, "dnf normalize", dnf_normalize)
  val norm_dnf_normalize_fun: TF = mk_exprfun(dnf_normalize)
  val norm_cnf_normalize: Tlrule[Tlseq, Tlseq] = mk_exprrule(hashval_con, "cnf normalize", cnf_normalize)
  val norm_cnf_normalize_fun: TF = mk_exprfun(cnf_normalize)
}

/** Atoms decided by the environment. */
object Atom {
  /** the conditions of the formula that the environment decides (a conjunct there, or negated
    * there) become true or false */
  private def decide(env: Expr, e: Expr): Expr = {
    // The known facts are the conjuncts of the environment.
    val facts = env.split_conjunction
    def dec(x: Expr): Expr =
      // A condition is checked before it is descended into. With a in the environment, not a
      // becomes false if it is itself a condition; otherwise the descent turns a into true and
      // leaves not true.
      if (x.tl_condp && facts.contains(x)) true_op
      else if (x.tl_condp && (facts.contains(FormulaFct.mk_t_f_neg(x)) || (x.negp && facts.contains(x.fma)))) false_op
      else x match {
        // Only propositional connectives are descended into; other formulas stay as they are.
        case Ap(op, args) if x.negp || x.conp || x.disp || x.impp || x.equivp => Ap(op, args.map(dec))
        case _ => x
      }
    dec(e)
  }
  val atom_tau_condp: Tlrule[Tlseq, Tlseq] =
    Tlrule(hashval_none, "atom tau condp", (st: Tlstate[Tlseq]) => {
      val e1 = decide(st.st_obj.tlseq_env, st.st_obj.tlseq_expr)
      // Fails when the environment decides nothing, so a no-op does not count as a step.
      if (e1 == st.st_obj.tlseq_expr) fail
      List(("atom tau condp", () => st.setSt_obj(Tlseq(st.st_obj.tlseq_env, e1))))
    })
  /**
   * Function form of the same decision, failing on the same input.
   */
  val atom_tau_condp_fun: TF = (st: Tlstate[Tlseq]) => {
    val e1 = decide(st.st_obj.tlseq_env, st.st_obj.tlseq_expr)
    if (e1 == st.st_obj.tlseq_expr) fail
    st.setSt_obj(Tlseq(st.st_obj.tlseq_env, e1))
  }
}
