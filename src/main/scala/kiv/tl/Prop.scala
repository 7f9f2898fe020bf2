/*
 * Builds rewrite rules that combine operands already in tl-dnf or tl-cnf form under not, and, or,
 * -> and if-then-else, plus distribution splits, live/safe extractor factories and weakening
 * rules. Each lemma is an equivalence written as a pattern string, parsed once into a primitive
 * rule, then exposed twice: as a Tlrule that offers one named option whose application waits in a
 * thunk, and as a _fun that tests and applies at once. Combining lemmas are chained by r_post2 or
 * rfun_post2 to a normaliser chosen for the shape of their right-hand side, and the two forms of
 * each chain must stay in step. Object vals initialise in textual order, so each normaliser is
 * declared above the rules that use it. Public lists at the end gather the rules, tagging each
 * with the hash value of its pattern's main connective.
 */
package kiv.tl

import kiv.expr.Expr
import kiv.parser.Parse._
import kiv.signature.GlobalSig._
import kiv.util.Hashval._
import zentelio.util.Basicfuns._
import OperatorFct._
import StrategyFct._
import Genrule._
import Param._
import Normalisation._
import PropSimp._
import PropBasic._
import Atom._

/**
 * The vals are evaluated once, in order, when the object is first accessed, so every pattern below
 * is parsed at that point and not on each rule call.
 */
object Prop {

//*******************************************************
//normalisation into (dnf and cnf) having to do with negation

private final val prop_neg_norm_dnf : Tlrule[Tlseq, Tlseq] =
  // Negation normaliser for dnf results: runs simpn_not inside the strategy norm_dnf_lem_3. It is
  // the post-step of the cnf negation lemmas, whose right-hand sides are tl-dnf terms carrying a
  // negated $blck.
  s_apply(norm_dnf_lem_3, simpn_not)
/**
 * Direct-call twin of prop_neg_norm_dnf: norm_dnf_lem_3_fun takes simpn_not_fun and returns the
 * state function. Keep its arguments matched with the Tlrule above so both entry points normalise
 * alike.
 */
private def prop_neg_norm_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  norm_dnf_lem_3_fun(simpn_not_fun)(x0)

private final val prop_neg_norm_cnf : Tlrule[Tlseq, Tlseq] =
  // The cnf counterpart. It follows the dnf negation lemmas and implication tl, whose results are
  // tl-cnf terms with a negated block or guard.
  s_apply(norm_cnf_lem_3, simpn_not)
private def prop_neg_norm_cnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  norm_cnf_lem_3_fun(simpn_not_fun)(x0)

//*************** negation

private final val prop_neg_last_dnf0_pat = parse_patexpr("""    not tl-dnf($tau, true, Last)
           <-> tl-cnf(not $tau, false, not Last)""")
/**
 * Last-case negation: not tl-dnf(t, true, Last) becomes tl-cnf(not t, false, not Last). sparam_lst
 * is given only taumv, since the block and tail are constants in the pattern.
 */
private final val prop_neg_last_dnf0 =
primr_pmlem("negation last dnf", prop_neg_last_dnf0_pat, sparam_lst(taumv))
/**
 * Wraps the primitive lemma as a Tlrule that carries the lemma's own hash and name, so the rule is
 * tagged exactly like the lemma it applies.
 */
private final val prop_neg_last_dnf : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_neg_last_dnf0.primr_hash, prop_neg_last_dnf0.primr_name,
         (state : Tlstate[Tlseq]) => {
           // The test runs as soon as the rule is asked for its options, not when an option is
           // chosen. Its result rulearg is captured by the thunk below.
           val rulearg = prop_neg_last_dnf0.primr_testfunc(state)
           // Exactly one option is offered, named after the lemma. primr_appfunc runs only when
           // the caller forces the thunk, so listing options does not rewrite the state.
           List((prop_neg_last_dnf0.primr_name, () => prop_neg_last_dnf0.primr_appfunc(state, rulearg)))
         })
/**
 * Eager form of the same lemma: test and application run back to back on the given state, and the
 * rewritten state is returned with no option list or deferral. Unlike the step cases, the last
 * case has no post-normaliser, as its result block is the constant false rather than a negated
 * $blck.
 */
def prop_neg_last_dnf_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_neg_last_dnf0.primr_testfunc(state)
  val rulestate = prop_neg_last_dnf0.primr_appfunc(state, rulearg)
  rulestate
}

/**
 * Step negation swaps the normal form and the next operator: not tl-dnf(t, b, \X P) becomes
 * tl-cnf(not t, not b, \W not P). For t = a and b = c the result is tl-cnf(not a, not c, \W not
 * P), which prop_neg_norm_cnf then handles.
 */
private final val prop_neg_step_dnf_h0_pat = parse_patexpr("""    not tl-dnf($tau, $blck, \X $Phi)
               <-> tl-cnf(not $tau, not $blck, \W not $Phi)""")
private final val prop_neg_step_dnf_h0 =
// sparam_stp receives both the guard and block variables, because the step pattern leaves both
// $tau and $blck open.
primr_pmlem("negation step dnf", prop_neg_step_dnf_h0_pat, sparam_stp(taumv,blckmv))
private final val prop_neg_step_dnf_h : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_neg_step_dnf_h0.primr_hash, prop_neg_step_dnf_h0.primr_name,
         (state : Tlstate[Tlseq]) => {
           val rulearg = prop_neg_step_dnf_h0.primr_testfunc(state)
           List((prop_neg_step_dnf_h0.primr_name, () => prop_neg_step_dnf_h0.primr_appfunc(state, rulearg)))
         })
/**
 * Private eager form; in this object it serves only to build prop_neg_step_dnf_fun below.
 */
private def prop_neg_step_dnf_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_neg_step_dnf_h0.primr_testfunc(state)
  val rulestate = prop_neg_step_dnf_h0.primr_appfunc(state, rulearg)
  rulestate
}
/**
 * r_post2 chains the raw lemma with prop_neg_norm_cnf, declared at the top so it is already
 * initialised here. This chained rule is the one prop_complex_simps exports.
 */
private final val prop_neg_step_dnf : Tlrule[Tlseq, Tlseq] = r_post2(prop_neg_step_dnf_h, prop_neg_norm_cnf)
/**
 * Public eager chain mirroring prop_neg_step_dnf: rfun_post2 pairs the lemma's eager form with
 * prop_neg_norm_cnf_fun as its post-step.
 */
def prop_neg_step_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  rfun_post2(prop_neg_step_dnf_h_fun, prop_neg_norm_cnf_fun)(x0)

/**
 * Weak-step negation mirrors the step case with \W turned into \X: not tl-dnf(t, b, \W P) gives
 * tl-cnf(not t, not b, \X not P). The cnf negation normaliser follows again.
 */
private final val prop_neg_wstep_dnf_h0_pat = parse_patexpr("""    not tl-dnf($tau, $blck, \W $Phi)
               <-> tl-cnf(not $tau, not $blck, \X not $Phi)""")
private final val prop_neg_wstep_dnf_h0 =
primr_pmlem("negation wstep dnf", prop_neg_wstep_dnf_h0_pat, sparam_stp(taumv, blckmv))
private final val prop_neg_wstep_dnf_h : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_neg_wstep_dnf_h0.primr_hash, prop_neg_wstep_dnf_h0.primr_name,
         (state : Tlstate[Tlseq]) => {
           val rulearg = prop_neg_wstep_dnf_h0.primr_testfunc(state)
           List((prop_neg_wstep_dnf_h0.primr_name, () => prop_neg_wstep_dnf_h0.primr_appfunc(state, rulearg)))
         })
private def prop_neg_wstep_dnf_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_neg_wstep_dnf_h0.primr_testfunc(state)
  val rulestate = prop_neg_wstep_dnf_h0.primr_appfunc(state, rulearg)
  rulestate
}
private final val prop_neg_wstep_dnf : Tlrule[Tlseq, Tlseq] = r_post2(prop_neg_wstep_dnf_h, prop_neg_norm_cnf)
def prop_neg_wstep_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  rfun_post2(prop_neg_wstep_dnf_h_fun, prop_neg_norm_cnf_fun)(x0)

/**
 * Inverse of the dnf last case: not tl-cnf(t, false, not Last) gives tl-dnf(not t, true, Last).
 * Applying the two last-case lemmas in turn to not not tl-dnf(t, true, Last) returns the constants
 * true and Last with t negated twice.
 */
private final val prop_neg_last_cnf0_pat = parse_patexpr("""    not tl-cnf($tau, false,  not Last)
           <-> tl-dnf(not $tau, true, Last)""")
private final val prop_neg_last_cnf0 =
primr_pmlem("negation last cnf", prop_neg_last_cnf0_pat, sparam_lst(taumv))
private final val prop_neg_last_cnf : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_neg_last_cnf0.primr_hash, prop_neg_last_cnf0.primr_name,
         (state : Tlstate[Tlseq]) => {
           val rulearg = prop_neg_last_cnf0.primr_testfunc(state)
           List((prop_neg_last_cnf0.primr_name, () => prop_neg_last_cnf0.primr_appfunc(state, rulearg)))
         })
def prop_neg_last_cnf_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_neg_last_cnf0.primr_testfunc(state)
  val rulestate = prop_neg_last_cnf0.primr_appfunc(state, rulearg)
  rulestate
}

/**
 * Cnf step negation maps the cnf \W step to a dnf \X step: not tl-cnf(t, b, \W P) becomes
 * tl-dnf(not t, not b, \X not P). The dnf result is why prop_neg_norm_dnf is the post-step here.
 */
private final val prop_neg_step_cnf_h0_pat = parse_patexpr("""    not tl-cnf($tau, $blck, \W $Phi)
               <-> tl-dnf(not $tau, not $blck, \X not $Phi)""")
private final val prop_neg_step_cnf_h0 =
primr_pmlem("negation step cnf", prop_neg_step_cnf_h0_pat, sparam_stp(taumv,blckmv))
private final val prop_neg_step_cnf_h : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_neg_step_cnf_h0.primr_hash, prop_neg_step_cnf_h0.primr_name,
         (state : Tlstate[Tlseq]) => {
           val rulearg = prop_neg_step_cnf_h0.primr_testfunc(state)
           List((prop_neg_step_cnf_h0.primr_name, () => prop_neg_step_cnf_h0.primr_appfunc(state, rulearg)))
         })
private def prop_neg_step_cnf_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_neg_step_cnf_h0.primr_testfunc(state)
  val rulestate = prop_neg_step_cnf_h0.primr_appfunc(state, rulearg)
  rulestate
}
/**
 * Chained with the dnf negation normaliser to match the tl-dnf right-hand side, the reverse of the
 * dnf negation chains above.
 */
private final val prop_neg_step_cnf : Tlrule[Tlseq, Tlseq] = r_post2(prop_neg_step_cnf_h, prop_neg_norm_dnf)
def prop_neg_step_cnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  rfun_post2(prop_neg_step_cnf_h_fun, prop_neg_norm_dnf_fun)(x0)

/**
 * Cnf weak case: the \X inside a tl-cnf maps to \W in the tl-dnf result. For example, not
 * tl-cnf(a, c, \X P) becomes tl-dnf(not a, not c, \W not P).
 */
private final val prop_neg_wstep_cnf_h0_pat = parse_patexpr("""    not tl-cnf($tau, $blck, \X $Phi)
               <-> tl-dnf(not $tau, not $blck, \W not $Phi)""")
private final val prop_neg_wstep_cnf_h0 =
primr_pmlem("negation wstep cnf", prop_neg_wstep_cnf_h0_pat, sparam_stp(taumv,blckmv))
private final val prop_neg_wstep_cnf_h : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_neg_wstep_cnf_h0.primr_hash, prop_neg_wstep_cnf_h0.primr_name,
         (state : Tlstate[Tlseq]) => {
           val rulearg = prop_neg_wstep_cnf_h0.primr_testfunc(state)
           List((prop_neg_wstep_cnf_h0.primr_name, () => prop_neg_wstep_cnf_h0.primr_appfunc(state, rulearg)))
         })
private def prop_neg_wstep_cnf_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_neg_wstep_cnf_h0.primr_testfunc(state)
  val rulestate = prop_neg_wstep_cnf_h0.primr_appfunc(state, rulearg)
  rulestate
}
private final val prop_neg_wstep_cnf : Tlrule[Tlseq, Tlseq] = r_post2(prop_neg_wstep_cnf_h, prop_neg_norm_dnf)
def prop_neg_wstep_cnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  rfun_post2(prop_neg_wstep_cnf_h_fun, prop_neg_norm_dnf_fun)(x0)

//*************** negation splitting

private final val prop_not_split_dis0_arg = parse_patexpr("$Phi1 or $Phi2")
/**
 * De Morgan for a negated disjunction: not (A or B) becomes not A and not B. mksparam_tst attaches
 * to the subterm matching $Phi1 or $Phi2 a test that holds only when that subterm is not tl_taup.
 */
private final val prop_not_split_dis0_pat = parse_patexpr("not ($Phi1 or $Phi2) <-> not $Phi1 and not $Phi2")
/**
 * Wrapped with primr_cnfp because the right-hand side is a conjunction. Where a split in this
 * object is wrapped, cnfp goes with an and-shaped result and dnfp with an or-shaped one.
 */
private final val prop_not_split_dis0 =
primr_cnfp(primr_pmlem("not split dis", prop_not_split_dis0_pat,
  mksparam_tst(prop_not_split_dis0_arg, (phi : Expr) => !phi.tl_taup)))
private final val prop_not_split_dis : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_not_split_dis0.primr_hash, prop_not_split_dis0.primr_name,
         (state : Tlstate[Tlseq]) => {
           val rulearg = prop_not_split_dis0.primr_testfunc(state)
           List((prop_not_split_dis0.primr_name, () => prop_not_split_dis0.primr_appfunc(state, rulearg)))
         })

private final val prop_not_split_con0_arg = parse_patexpr("$Phi1 and $Phi2")
/**
 * Dual De Morgan: not (A and B) becomes not A or not B. The or-shaped result is why primr_dnfp
 * wraps this lemma.
 */
private final val prop_not_split_con0_pat = parse_patexpr("not ($Phi1 and $Phi2) <-> not $Phi1 or not $Phi2")
private final val prop_not_split_con0 =
primr_dnfp(primr_pmlem("not split con", prop_not_split_con0_pat,
  mksparam_tst(prop_not_split_con0_arg, (phi : Expr) => !phi.tl_taup)))
private final val prop_not_split_con : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_not_split_con0.primr_hash, prop_not_split_con0.primr_name,
         (state : Tlstate[Tlseq]) => {
           val rulearg = prop_not_split_con0.primr_testfunc(state)
           List((prop_not_split_con0.primr_name, () => prop_not_split_con0.primr_appfunc(state, rulearg)))
         })

//*************** extraction of lives and safes under negation

private def prop_not_extract_live(live_f : Tlrule[Tlseq, Tlseq], safe_f : Tlrule[Tlseq, Tlseq]) : Tlrule[Tlseq, Tlseq] =
  // Under negation the kinds cross: live extraction runs safe_f on the negated operand through
  // prop_not_lem, and prop_not_live completes it.
  r_set_name("not extract live",
             r_seq2(s_apply(prop_not_lem, safe_f), prop_not_live))

private def prop_not_extract_live_ctxt(live_f : Tlrule[Tlseq, Tlseq], safe_f : Tlrule[Tlseq, Tlseq]) : Tlrule[Tlseq, Tlseq] =
  // Same as prop_not_extract_live but reaches the operand through prop_not_ctxtlem instead of
  // prop_not_lem. Every _ctxt extractor below differs from its plain twin in just this way.
  r_set_name("not extract live ctxt",
             r_seq2(s_apply(prop_not_ctxtlem, safe_f), prop_not_live))

private def prop_not_extract_safe(live_f : Tlrule[Tlseq, Tlseq], safe_f : Tlrule[Tlseq, Tlseq]) : Tlrule[Tlseq, Tlseq] =
  // Safe extraction under negation makes the converse crossing: live_f on the operand, then
  // prop_not_safe.
  r_set_name("not extract safe",
             r_seq2(s_apply(prop_not_lem, live_f), prop_not_safe))

private def prop_not_extract_safe_ctxt(live_f : Tlrule[Tlseq, Tlseq], safe_f : Tlrule[Tlseq, Tlseq]) : Tlrule[Tlseq, Tlseq] =
  r_set_name("not extract safe ctxt",
             r_seq2(s_apply(prop_not_ctxtlem, live_f), prop_not_safe))

//************************************************
//normalisation of formulas without implication

private final val prop_con_norm_blck = r_or_testexpr(_.conp, prop_con_norms)
/**
 * Eager twin of prop_con_norm_blck above. Both guard the choice among the conjunction normalisers
 * with the conp test on the expression.
 */
private def prop_con_norm_blck_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  rfun_or_testexpr(_.conp, prop_con_norm_funs)(x0)

private final val prop_con_norm_dnf : Tlrule[Tlseq, Tlseq] =
  // Dnf normaliser for conjunction results. Inside the is_dnfexpr test it tries lemma 1 with
  // prop_simplify, lemma 3 with the conjunction block normaliser and lemma 4 with prop_simplify,
  // and norm_dnf_normalize follows the whole attempt. It sits above the conjunction rules that
  // take it as post-step, so it is initialised before they read it.
  r_post2(r_try_testexpr(is_dnfexpr, List(
                  s_apply(norm_dnf_lem_1, prop_simplify),
                  s_apply(norm_dnf_lem_3, prop_con_norm_blck),
                  s_apply(norm_dnf_lem_4, prop_simplify))),
              norm_dnf_normalize)
/**
 * Eager twin; its three entries must keep the same order and pairing as in prop_con_norm_dnf so
 * both forms normalise identically.
 */
private def prop_con_norm_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  rfun_post2(rfun_try_testexpr(is_dnfexpr, List(
                  norm_dnf_lem_1_fun(prop_simplify_fun),
                  norm_dnf_lem_3_fun(prop_con_norm_blck_fun),
                  norm_dnf_lem_4_fun(prop_simplify_fun))),
              norm_dnf_normalize_fun)(x0)

//************** conjunction, plain and temporal and mixed

private final val prop_conjunction_ll_h0_pat = parse_patexpr("""        tl-dnf($tau1, true, Last)
             and tl-dnf($tau2, true, Last)
         <-> tl-dnf($tau1 and $tau2, true, Last)""")
/**
 * Two Last-ending dnf operands merge into one with conjoined guards: tl-dnf(a, true, Last) and
 * tl-dnf(c, true, Last) becomes tl-dnf(a and c, true, Last). sparam_and combines one parameter
 * spec per side of the and.
 */
private final val prop_conjunction_ll_h0 =
primr_pmlem("conjunction ll", prop_conjunction_ll_h0_pat,
  sparam_and(sparam_lst(tau1mv), sparam_lst(tau2mv)))
private final val prop_conjunction_ll_h : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_conjunction_ll_h0.primr_hash, prop_conjunction_ll_h0.primr_name,
         (state : Tlstate[Tlseq]) => {
           val rulearg = prop_conjunction_ll_h0.primr_testfunc(state)
           List((prop_conjunction_ll_h0.primr_name, () => prop_conjunction_ll_h0.primr_appfunc(state, rulearg)))
         })
private def prop_conjunction_ll_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_conjunction_ll_h0.primr_testfunc(state)
  val rulestate = prop_conjunction_ll_h0.primr_appfunc(state, rulearg)
  rulestate
}
private final val prop_conjunction_ll : Tlrule[Tlseq, Tlseq] =
  // prop_con_norm_dnf then runs on the merged term.
  r_post2(prop_conjunction_ll_h, prop_con_norm_dnf)
private def prop_conjunction_ll_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  rfun_post2(prop_conjunction_ll_h_fun, prop_con_norm_dnf_fun)(x0)

/**
 * Last against an \X step: the lemma equates the conjunction with false. No normaliser follows,
 * and the bare rule is what is exported.
 */
private final val prop_conjunction_ls0_pat = parse_patexpr("""        tl-dnf($tau1, true, Last)
             and tl-dnf($tau2, $blck2, \X $Phi2)
         <-> false""")
private final val prop_conjunction_ls0 =
primr_pmlem("conjunction ls", prop_conjunction_ls0_pat,
  sparam_and(sparam_lst(tau1mv), sparam_stp(tau2mv, blck2mv)))
private final val prop_conjunction_ls : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_conjunction_ls0.primr_hash, prop_conjunction_ls0.primr_name,
         (state : Tlstate[Tlseq]) => {
           val rulearg = prop_conjunction_ls0.primr_testfunc(state)
           List((prop_conjunction_ls0.primr_name, () => prop_conjunction_ls0.primr_appfunc(state, rulearg)))
         })
private def prop_conjunction_ls_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_conjunction_ls0.primr_testfunc(state)
  val rulestate = prop_conjunction_ls0.primr_appfunc(state, rulearg)
  rulestate
}

/**
 * Mirror order of the ls case, with the \X operand first and Last second. Each operand order needs
 * its own pattern.
 */
private final val prop_conjunction_sl0_pat = parse_patexpr("""        tl-dnf($tau1, $blck1, \X $Phi1)
             and tl-dnf($tau2, true, Last)
        <-> false""")
private final val prop_conjunction_sl0 =
primr_pmlem("conjunction sl", prop_conjunction_sl0_pat,
  sparam_and(sparam_stp(tau1mv, blck1mv), sparam_lst(tau2mv)))
private final val prop_conjunction_sl : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_conjunction_sl0.primr_hash, prop_conjunction_sl0.primr_name,
         (state : Tlstate[Tlseq]) => {
           val rulearg = prop_conjunction_sl0.primr_testfunc(state)
           List((prop_conjunction_sl0.primr_name, () => prop_conjunction_sl0.primr_appfunc(state, rulearg)))
         })
private def prop_conjunction_sl_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_conjunction_sl0.primr_testfunc(state)
  val rulestate = prop_conjunction_sl0.primr_appfunc(state, rulearg)
  rulestate
}

/**
 * Equal-block \X case: both operands carry the same $blck2, so the result keeps that block alone.
 * For example, tl-dnf(a, b, \X P) and tl-dnf(c, b, \X Q) gives tl-dnf(a and c, b, \X (P and Q)),
 * with no block added to the guard as the general ss lemma does.
 */
private final val prop_conjunction_ss_equ_h0_pat = parse_patexpr("""        tl-dnf($tau1, $blck2, \X $Phi1)
                   and tl-dnf($tau2, $blck2, \X $Phi2)
               <-> tl-dnf($tau1 and $tau2,
                          $blck2, \X ($Phi1 and $Phi2))""")
/**
 * The equ and rev variants exist only as private eager forms. They are reached through
 * prop_conjunction_dnf_fun, not through the exported Tlrule list.
 */
private final val prop_conjunction_ss_equ_h0 =
primr_pmlem("conjunction ss equ", prop_conjunction_ss_equ_h0_pat,
  sparam_and(sparam_stp(tau1mv, true_op), sparam_stp(tau2mv, blck2mv)))
private def prop_conjunction_ss_equ_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_conjunction_ss_equ_h0.primr_testfunc(state)
  val rulestate = prop_conjunction_ss_equ_h0.primr_appfunc(state, rulearg)
  rulestate
}
private def prop_conjunction_ss_equ_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  rfun_post2(prop_conjunction_ss_equ_h_fun, prop_con_norm_dnf_fun)(x0)

/**
 * True-block variant: the first operand's block is the literal true, and the result again takes
 * only $blck2. For example, tl-dnf(a, true, \X P) and tl-dnf(c, b, \X Q) gives tl-dnf(a and c, b,
 * \X (P and Q)).
 */
private final val prop_conjunction_ss_rev_h0_pat = parse_patexpr("""        tl-dnf($tau1, true, \X $Phi1)
                   and tl-dnf($tau2, $blck2, \X $Phi2)
               <-> tl-dnf($tau1 and $tau2,
                          $blck2, \X ($Phi1 and $Phi2))""")
private final val prop_conjunction_ss_rev_h0 =
primr_pmlem("conjunction ss rev", prop_conjunction_ss_rev_h0_pat,
  sparam_and(sparam_stp(tau1mv, true_op), sparam_stp(tau2mv, blck2mv)))
private def prop_conjunction_ss_rev_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_conjunction_ss_rev_h0.primr_testfunc(state)
  val rulestate = prop_conjunction_ss_rev_h0.primr_appfunc(state, rulearg)
  rulestate
}
private def prop_conjunction_ss_rev_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  rfun_post2(prop_conjunction_ss_rev_h_fun, prop_con_norm_dnf_fun)(x0)

/**
 * General \X and \X case: the second block joins the guard and the first block is kept. tl-dnf(a,
 * b1, \X P) and tl-dnf(c, b2, \X Q) gives tl-dnf(a and c and b2, b1, \X (P and Q)). In these
 * tl-dnf pattern names s marks \X, t marks \W and l marks Last, with the first letter for the left
 * operand.
 */
private final val prop_conjunction_ss_h0_pat = parse_patexpr("""        tl-dnf($tau1, $blck1, \X $Phi1)
                   and tl-dnf($tau2, $blck2, \X $Phi2)
               <-> tl-dnf($tau1 and $tau2 and $blck2,
                          $blck1, \X ($Phi1 and $Phi2))""")
private final val prop_conjunction_ss_h0 =
primr_pmlem("conjunction ss", prop_conjunction_ss_h0_pat,
  sparam_and(sparam_stp(tau1mv, blck1mv), sparam_stp(tau2mv, blck2mv)))
private final val prop_conjunction_ss_h : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_conjunction_ss_h0.primr_hash, prop_conjunction_ss_h0.primr_name,
         (state : Tlstate[Tlseq]) => {
           val rulearg = prop_conjunction_ss_h0.primr_testfunc(state)
           List((prop_conjunction_ss_h0.primr_name, () => prop_conjunction_ss_h0.primr_appfunc(state, rulearg)))
         })
private def prop_conjunction_ss_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_conjunction_ss_h0.primr_testfunc(state)
  val rulestate = prop_conjunction_ss_h0.primr_appfunc(state, rulearg)
  rulestate
}
/**
 * Exported chain: the general lemma followed by prop_con_norm_dnf. This is the ss entry that
 * prop_complex_simps lists.
 */
private final val prop_conjunction_ss : Tlrule[Tlseq, Tlseq] =
  r_post2(prop_conjunction_ss_h, prop_con_norm_dnf)
private def prop_conjunction_ss_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  rfun_post2(prop_conjunction_ss_h_fun, prop_con_norm_dnf_fun)(x0)

/**
 * \W counterpart of the equal-block case: both blocks are $blck2, and the tails combine under one
 * \W.
 */
private final val prop_conjunction_tt_equ_h0_pat = parse_patexpr("""        tl-dnf($tau1, $blck2, \W $Phi1)
                   and tl-dnf($tau2, $blck2, \W $Phi2)
               <-> tl-dnf($tau1 and $tau2,
                       $blck2, \W ($Phi1 and $Phi2))""")
private final val prop_conjunction_tt_equ_h0 =
primr_pmlem("conjunction tt equ", prop_conjunction_tt_equ_h0_pat,
  sparam_and(sparam_stp(tau1mv, true_op), sparam_stp(tau2mv, blck2mv)))
private def prop_conjunction_tt_equ_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_conjunction_tt_equ_h0.primr_testfunc(state)
  val rulestate = prop_conjunction_tt_equ_h0.primr_appfunc(state, rulearg)
  rulestate
}
private def prop_conjunction_tt_equ_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  rfun_post2(prop_conjunction_tt_equ_h_fun, prop_con_norm_dnf_fun)(x0)

/**
 * \W counterpart of the true-block case, with literal true as the first operand's block.
 */
private final val prop_conjunction_tt_rev_h0_pat = parse_patexpr("""        tl-dnf($tau1, true, \W $Phi1)
                   and tl-dnf($tau2, $blck2, \W $Phi2)
               <-> tl-dnf($tau1 and $tau2,
                       $blck2, \W ($Phi1 and $Phi2))""")
private final val prop_conjunction_tt_rev_h0 =
primr_pmlem("conjunction tt rev", prop_conjunction_tt_rev_h0_pat,
  sparam_and(sparam_stp(tau1mv, true_op), sparam_stp(tau2mv, blck2mv)))
private def prop_conjunction_tt_rev_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_conjunction_tt_rev_h0.primr_testfunc(state)
  val rulestate = prop_conjunction_tt_rev_h0.primr_appfunc(state, rulearg)
  rulestate
}
private def prop_conjunction_tt_rev_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  rfun_post2(prop_conjunction_tt_rev_h_fun, prop_con_norm_dnf_fun)(x0)

/**
 * General \W and \W case, shaped like ss: the guard is a and c and b2, the block is b1 and the
 * tail is \W (P and Q).
 */
private final val prop_conjunction_tt_h0_pat = parse_patexpr("""        tl-dnf($tau1, $blck1, \W $Phi1)
                   and tl-dnf($tau2, $blck2, \W $Phi2)
               <-> tl-dnf($tau1 and $tau2 and $blck2,
                       $blck1, \W ($Phi1 and $Phi2))""")
private final val prop_conjunction_tt_h0 =
primr_pmlem("conjunction tt", prop_conjunction_tt_h0_pat,
  sparam_and(sparam_stp(tau1mv, blck1mv), sparam_stp(tau2mv, blck2mv)))
private final val prop_conjunction_tt_h : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_conjunction_tt_h0.primr_hash, prop_conjunction_tt_h0.primr_name,
         (state : Tlstate[Tlseq]) => {
           val rulearg = prop_conjunction_tt_h0.primr_testfunc(state)
           List((prop_conjunction_tt_h0.primr_name, () => prop_conjunction_tt_h0.primr_appfunc(state, rulearg)))
         })
private def prop_conjunction_tt_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_conjunction_tt_h0.primr_testfunc(state)
  val rulestate = prop_conjunction_tt_h0.primr_appfunc(state, rulearg)
  rulestate
}
private final val prop_conjunction_tt : Tlrule[Tlseq, Tlseq] =
  r_post2(prop_conjunction_tt_h, prop_con_norm_dnf)
private def prop_conjunction_tt_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  rfun_post2(prop_conjunction_tt_h_fun, prop_con_norm_dnf_fun)(x0)

/**
 * \W step against Last: the result ends at Last and keeps the \W operand's block. tl-dnf(a, b1, \W
 * P) and tl-dnf(c, true, Last) gives tl-dnf(a and c, b1, Last), and the tail $Phi1 does not appear
 * in it.
 */
private final val prop_conjunction_tl_h0_pat = parse_patexpr("""        tl-dnf($tau1, $blck1, \W $Phi1)
             and tl-dnf($tau2, true, Last)
         <-> tl-dnf($tau1 and $tau2, $blck1, Last)""")
private final val prop_conjunction_tl_h0 =
primr_pmlem("conjunction tl", prop_conjunction_tl_h0_pat,
  sparam_and(sparam_stp(tau1mv, true_op), sparam_lst(tau2mv)))
private final val prop_conjunction_tl_h : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_conjunction_tl_h0.primr_hash, prop_conjunction_tl_h0.primr_name,
         (state : Tlstate[Tlseq]) => {
           val rulearg = prop_conjunction_tl_h0.primr_testfunc(state)
           List((prop_conjunction_tl_h0.primr_name, () => prop_conjunction_tl_h0.primr_appfunc(state, rulearg)))
         })
private def prop_conjunction_tl_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_conjunction_tl_h0.primr_testfunc(state)
  val rulestate = prop_conjunction_tl_h0.primr_appfunc(state, rulearg)
  rulestate
}
private final val prop_conjunction_tl : Tlrule[Tlseq, Tlseq] =
  // The post-step here is only norm_dnf_normalize, not the full conjunction normaliser used by the
  // step-step cases.
  r_post2(prop_conjunction_tl_h, norm_dnf_normalize)
private def prop_conjunction_tl_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  rfun_post2(prop_conjunction_tl_h_fun, norm_dnf_normalize_fun)(x0)

/**
 * Order-swapped partner of tl: Last first and \W second, with the block taken from the \W operand,
 * $blck2.
 */
private final val prop_conjunction_lt_h0_pat = parse_patexpr("""        tl-dnf($tau1, true, Last)
             and tl-dnf($tau2, $blck2, \W $Phi2)
         <-> tl-dnf($tau1 and $tau2, $blck2, Last)""")
private final val prop_conjunction_lt_h0 =
primr_pmlem("conjunction lt", prop_conjunction_lt_h0_pat,
  sparam_and(sparam_lst(tau1mv), sparam_stp(tau2mv, true_op)))
private final val prop_conjunction_lt_h : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_conjunction_lt_h0.primr_hash, prop_conjunction_lt_h0.primr_name,
         (state : Tlstate[Tlseq]) => {
           val rulearg = prop_conjunction_lt_h0.primr_testfunc(state)
           List((prop_conjunction_lt_h0.primr_name, () => prop_conjunction_lt_h0.primr_appfunc(state, rulearg)))
         })
private def prop_conjunction_lt_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_conjunction_lt_h0.primr_testfunc(state)
  val rulestate = prop_conjunction_lt_h0.primr_appfunc(state, rulearg)
  rulestate
}
private final val prop_conjunction_lt : Tlrule[Tlseq, Tlseq] =
  r_post2(prop_conjunction_lt_h, norm_dnf_normalize)
private def prop_conjunction_lt_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  rfun_post2(prop_conjunction_lt_h_fun, norm_dnf_normalize_fun)(x0)

/**
 * Mixed \W and \X with equal blocks: the result takes the \X operator. tl-dnf(a, b, \W P) and
 * tl-dnf(c, b, \X Q) gives tl-dnf(a and c, b, \X (P and Q)).
 */
private final val prop_conjunction_ts_equ_h0_pat = parse_patexpr("""        tl-dnf($tau1, $blck2, \W $Phi1)
                   and tl-dnf($tau2, $blck2, \X $Phi2)
               <-> tl-dnf($tau1 and $tau2,
                       $blck2, \X ($Phi1 and $Phi2))""")
private final val prop_conjunction_ts_equ_h0 =
primr_pmlem("conjunction ts equ", prop_conjunction_ts_equ_h0_pat,
  sparam_and(sparam_stp(tau1mv, true_op), sparam_stp(tau2mv, blck2mv)))
private def prop_conjunction_ts_equ_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_conjunction_ts_equ_h0.primr_testfunc(state)
  val rulestate = prop_conjunction_ts_equ_h0.primr_appfunc(state, rulearg)
  rulestate
}
private def prop_conjunction_ts_equ_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  rfun_post2(prop_conjunction_ts_equ_h_fun, prop_con_norm_dnf_fun)(x0)

/**
 * True-block form of ts, with the \W operand carrying literal true as its block.
 */
private final val prop_conjunction_ts_rev_h0_pat = parse_patexpr("""        tl-dnf($tau1, true, \W $Phi1)
                   and tl-dnf($tau2, $blck2, \X $Phi2)
               <-> tl-dnf($tau1 and $tau2,
                       $blck2, \X ($Phi1 and $Phi2))""")
private final val prop_conjunction_ts_rev_h0 =
primr_pmlem("conjunction ts rev", prop_conjunction_ts_rev_h0_pat,
  sparam_and(sparam_stp(tau1mv, true_op), sparam_stp(tau2mv, blck2mv)))
private def prop_conjunction_ts_rev_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_conjunction_ts_rev_h0.primr_testfunc(state)
  val rulestate = prop_conjunction_ts_rev_h0.primr_appfunc(state, rulearg)
  rulestate
}
private def prop_conjunction_ts_rev_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  rfun_post2(prop_conjunction_ts_rev_h_fun, prop_con_norm_dnf_fun)(x0)

/**
 * General ts case: the same guard and block arrangement as ss, with \X kept in the result.
 */
private final val prop_conjunction_ts_h0_pat = parse_patexpr("""        tl-dnf($tau1, $blck1, \W $Phi1)
                   and tl-dnf($tau2, $blck2, \X $Phi2)
               <-> tl-dnf($tau1 and $tau2 and $blck2,
                       $blck1, \X ($Phi1 and $Phi2))""")
private final val prop_conjunction_ts_h0 =
primr_pmlem("conjunction ts", prop_conjunction_ts_h0_pat,
  sparam_and(sparam_stp(tau1mv, blck1mv), sparam_stp(tau2mv, blck2mv)))
private final val prop_conjunction_ts_h : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_conjunction_ts_h0.primr_hash, prop_conjunction_ts_h0.primr_name,
         (state : Tlstate[Tlseq]) => {
           val rulearg = prop_conjunction_ts_h0.primr_testfunc(state)
           List((prop_conjunction_ts_h0.primr_name, () => prop_conjunction_ts_h0.primr_appfunc(state, rulearg)))
         })
private def prop_conjunction_ts_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_conjunction_ts_h0.primr_testfunc(state)
  val rulestate = prop_conjunction_ts_h0.primr_appfunc(state, rulearg)
  rulestate
}
private final val prop_conjunction_ts : Tlrule[Tlseq, Tlseq] =
  r_post2(prop_conjunction_ts_h, prop_con_norm_dnf)
private def prop_conjunction_ts_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  rfun_post2(prop_conjunction_ts_h_fun, prop_con_norm_dnf_fun)(x0)

/**
 * st mirrors ts with the \X operand first; the result still uses \X.
 */
private final val prop_conjunction_st_equ_h0_pat = parse_patexpr("""        tl-dnf($tau1, $blck2, \X $Phi1)
                   and tl-dnf($tau2, $blck2, \W $Phi2)
               <-> tl-dnf($tau1 and $tau2,
                          $blck2, \X ($Phi1 and $Phi2))""")
private final val prop_conjunction_st_equ_h0 =
primr_pmlem("conjunction st equ", prop_conjunction_st_equ_h0_pat,
  sparam_and(sparam_stp(tau1mv, true_op), sparam_stp(tau2mv, blck2mv)))
private def prop_conjunction_st_equ_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_conjunction_st_equ_h0.primr_testfunc(state)
  val rulestate = prop_conjunction_st_equ_h0.primr_appfunc(state, rulearg)
  rulestate
}
private def prop_conjunction_st_equ_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  rfun_post2(prop_conjunction_st_equ_h_fun, prop_con_norm_dnf_fun)(x0)

/**
 * True-block st variant. Like every equ and rev lemma here, it passes true_op as the second
 * argument of the first sparam_stp.
 */
private final val prop_conjunction_st_rev_h0_pat = parse_patexpr("""        tl-dnf($tau1, true, \X $Phi1)
                   and tl-dnf($tau2, $blck2, \W $Phi2)
               <-> tl-dnf($tau1 and $tau2,
                          $blck2, \X ($Phi1 and $Phi2))""")
private final val prop_conjunction_st_rev_h0 =
primr_pmlem("conjunction st rev", prop_conjunction_st_rev_h0_pat,
  sparam_and(sparam_stp(tau1mv, true_op), sparam_stp(tau2mv, blck2mv)))
private def prop_conjunction_st_rev_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_conjunction_st_rev_h0.primr_testfunc(state)
  val rulestate = prop_conjunction_st_rev_h0.primr_appfunc(state, rulearg)
  rulestate
}
private def prop_conjunction_st_rev_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  rfun_post2(prop_conjunction_st_rev_h_fun, prop_con_norm_dnf_fun)(x0)

/**
 * General st case; its chain is the exported conjunction st rule.
 */
private final val prop_conjunction_st_h0_pat = parse_patexpr("""        tl-dnf($tau1, $blck1, \X $Phi1)
                   and tl-dnf($tau2, $blck2, \W $Phi2)
               <-> tl-dnf($tau1 and $tau2 and $blck2,
                          $blck1, \X ($Phi1 and $Phi2))""")
private final val prop_conjunction_st_h0 =
primr_pmlem("conjunction st", prop_conjunction_st_h0_pat,
  sparam_and(sparam_stp(tau1mv, blck1mv), sparam_stp(tau2mv, blck2mv)))
private final val prop_conjunction_st_h : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_conjunction_st_h0.primr_hash, prop_conjunction_st_h0.primr_name,
         (state : Tlstate[Tlseq]) => {
           val rulearg = prop_conjunction_st_h0.primr_testfunc(state)
           List((prop_conjunction_st_h0.primr_name, () => prop_conjunction_st_h0.primr_appfunc(state, rulearg)))
         })
private def prop_conjunction_st_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_conjunction_st_h0.primr_testfunc(state)
  val rulestate = prop_conjunction_st_h0.primr_appfunc(state, rulearg)
  rulestate
}
private final val prop_conjunction_st : Tlrule[Tlseq, Tlseq] =
  r_post2(prop_conjunction_st_h, prop_con_norm_dnf)
private def prop_conjunction_st_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  rfun_post2(prop_conjunction_st_h_fun, prop_con_norm_dnf_fun)(x0)

//*********************** con under or

private final val prop_con_split_10_arg = parse_patexpr("$Phi1 or $Phi2")
/**
 * Distributes a conjunction over a left disjunction: (A or B) and C becomes A and C or B and C,
 * with the test that the disjunction is not tl_taup. The or-shaped result is why primr_dnfp wraps
 * it.
 */
private final val prop_con_split_10_pat = parse_patexpr("($Phi1 or $Phi2) and $Psi <-> $Phi1 and $Psi or $Phi2 and $Psi")
private final val prop_con_split_10 =
primr_dnfp(primr_pmlem("con split 1", prop_con_split_10_pat,
                     mksparam_tst(prop_con_split_10_arg, (phi : Expr) => !phi.tl_taup)))
private final val prop_con_split_1 : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_con_split_10.primr_hash, prop_con_split_10.primr_name,
         (state : Tlstate[Tlseq]) => {
           val rulearg = prop_con_split_10.primr_testfunc(state)
           List((prop_con_split_10.primr_name, () => prop_con_split_10.primr_appfunc(state, rulearg)))
         })

private final val prop_con_split_20_arg = parse_patexpr("$Phi1 or $Phi2")
/**
 * Same distribution with the disjunction on the right: C and (A or B) becomes C and A or C and B.
 */
private final val prop_con_split_20_pat = parse_patexpr("$Psi and ($Phi1 or $Phi2) <-> $Psi and $Phi1 or $Psi and $Phi2")
private final val prop_con_split_20 =
primr_dnfp(primr_pmlem("con split 2", prop_con_split_20_pat,
                     mksparam_tst(prop_con_split_20_arg, (phi : Expr) => !phi.tl_taup)))
private final val prop_con_split_2 : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_con_split_20.primr_hash, prop_con_split_20.primr_name,
         (state : Tlstate[Tlseq]) => {
           val rulearg = prop_con_split_20.primr_testfunc(state)
           List((prop_con_split_20.primr_name, () => prop_con_split_20.primr_appfunc(state, rulearg)))
         })

/**
 * Both sides of this lemma are the same conjunction, so the rewrite leaves the formula unchanged
 * and the pattern only matches a conjunction. primr_mlem takes no parameter test, unlike the split
 * lemmas above.
 */
private final val prop_con_split0_pat = parse_patexpr("$Phi1 and $Phi2 <-> $Phi1 and $Phi2")
private final val prop_con_split0 =
primr_cnfp(primr_mlem("con split", prop_con_split0_pat))
private final val prop_con_split : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_con_split0.primr_hash, prop_con_split0.primr_name,
         (state : Tlstate[Tlseq]) => {
           val rulearg = prop_con_split0.primr_testfunc(state)
           List((prop_con_split0.primr_name, () => prop_con_split0.primr_appfunc(state, rulearg)))
         })

/**
 * Public eager conjunction combiner. Under the conp test it lists all seventeen shape lemmas, and
 * each equ and rev variant comes ahead of its general lemma in the list.
 */
def prop_conjunction_dnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  rfun_or_testexpr(
    _.conp,
    List(prop_conjunction_ll_fun,
       prop_conjunction_ls_fun, prop_conjunction_sl_fun,
       prop_conjunction_ss_equ_fun, prop_conjunction_ss_rev_fun, prop_conjunction_ss_fun,
       prop_conjunction_tt_equ_fun, prop_conjunction_tt_rev_fun, prop_conjunction_tt_fun,
       prop_conjunction_tl_fun, prop_conjunction_lt_fun,
       prop_conjunction_ts_equ_fun, prop_conjunction_ts_rev_fun, prop_conjunction_ts_fun,
       prop_conjunction_st_equ_fun, prop_conjunction_st_rev_fun, prop_conjunction_st_fun))(x0)

//*************** extraction of lives and safes under conjunction

private def prop_con_extract_live(live_f : Tlrule[Tlseq, Tlseq], safe_f : Tlrule[Tlseq, Tlseq]) : Tlrule[Tlseq, Tlseq] =
  // r_or2 offers one alternative per conjunct. The first runs live_f on the left conjunct through
  // prop_con_lem_1 and then prop_con_live_1; the second does the same on the right through
  // prop_con_lem_2 and prop_con_live_2.
  r_set_name("con extract live",
             r_or2(r_seq2(s_apply(prop_con_lem_1, live_f), prop_con_live_1),
                   r_seq2(s_apply(prop_con_lem_2, live_f), prop_con_live_2)))

private def prop_con_extract_live_ctxt(live_f : Tlrule[Tlseq, Tlseq], safe_f : Tlrule[Tlseq, Tlseq]) : Tlrule[Tlseq, Tlseq] =
  // Context form with the same two alternatives, reached through prop_con_ctxtlem_1 and
  // prop_con_ctxtlem_2.
  r_set_name("con extract live ctxt",
             r_or2(r_seq2(s_apply(prop_con_ctxtlem_1, live_f), prop_con_live_1),
                   r_seq2(s_apply(prop_con_ctxtlem_2, live_f), prop_con_live_2)))

private def prop_con_extract_safe(live_f : Tlrule[Tlseq, Tlseq], safe_f : Tlrule[Tlseq, Tlseq]) : Tlrule[Tlseq, Tlseq] =
  // Safe extraction under a conjunction runs safe_f on both conjuncts in sequence, left then
  // right, before prop_con_safe. This is the dual of the live case, which needed only one of its
  // two alternatives.
  r_set_name("con extract safe",
             r_seq2(r_seq2(s_apply(prop_con_lem_1, safe_f), s_apply(prop_con_lem_2, safe_f)),
                    prop_con_safe))

private def prop_con_extract_safe_ctxt(live_f : Tlrule[Tlseq, Tlseq], safe_f : Tlrule[Tlseq, Tlseq]) : Tlrule[Tlseq, Tlseq] =
  r_set_name("con extract safe ctxt",
             r_seq2(r_seq2(s_apply(prop_con_ctxtlem_1, safe_f), s_apply(prop_con_ctxtlem_2, safe_f)),
                    prop_con_safe))

//*****************************************************
//normalisation into cnf for disjunctions

private final val prop_dis_norm_cnf : Tlrule[Tlseq, Tlseq] =
  // Cnf normaliser for disjunction results, the dual of prop_con_norm_dnf. Under is_cnfexpr it
  // tries norm_cnf lemmas 1, 3 and 4 with prop_simplify, prop_dis_norm and prop_simplify, and ends
  // with norm_cnf_normalize.
  r_post2(r_try_testexpr(is_cnfexpr, List(
                  s_apply(norm_cnf_lem_1, prop_simplify),
                  s_apply(norm_cnf_lem_3, prop_dis_norm),
                  s_apply(norm_cnf_lem_4, prop_simplify))),
               norm_cnf_normalize)
/**
 * Eager twin; keep its list aligned entry for entry with the rule above.
 */
private def prop_dis_norm_cnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  rfun_post2(rfun_try_testexpr(is_cnfexpr, List(
                  norm_cnf_lem_1_fun(prop_simplify_fun),
                  norm_cnf_lem_3_fun(prop_dis_norm_fun),
                  norm_cnf_lem_4_fun(prop_simplify_fun))),
               norm_cnf_normalize_fun)(x0)

//************** disjunction, plain and temporal and mixed

private final val prop_disjunction_ll_h0_pat = parse_patexpr("""       tl-cnf($tau1, false, not Last)
             or tl-cnf($tau2, false, not Last)
         <-> tl-cnf($tau1 or $tau2, false, not Last)""")
/**
 * Two cnf operands ending in not Last: tl-cnf(a, false, not Last) or tl-cnf(c, false, not Last)
 * gives tl-cnf(a or c, false, not Last). In tl-cnf pattern names the letters swap relative to
 * tl-dnf: s marks \W, t marks \X and l marks not Last.
 */
private final val prop_disjunction_ll_h0 =
primr_pmlem("disjunction ll", prop_disjunction_ll_h0_pat,
     sparam_and(sparam_lst(tau1mv), sparam_lst(tau2mv)))
private final val prop_disjunction_ll_h : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_disjunction_ll_h0.primr_hash, prop_disjunction_ll_h0.primr_name,
         (state : Tlstate[Tlseq]) => {
           val rulearg = prop_disjunction_ll_h0.primr_testfunc(state)
           List((prop_disjunction_ll_h0.primr_name, () => prop_disjunction_ll_h0.primr_appfunc(state, rulearg)))
         })
private def prop_disjunction_ll_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_disjunction_ll_h0.primr_testfunc(state)
  val rulestate = prop_disjunction_ll_h0.primr_appfunc(state, rulearg)
  rulestate
}
private final val prop_disjunction_ll : Tlrule[Tlseq, Tlseq] =
  r_post2(prop_disjunction_ll_h, prop_dis_norm_cnf)
private def prop_disjunction_ll_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  rfun_post2(prop_disjunction_ll_h_fun, prop_dis_norm_cnf_fun)(x0)

/**
 * not Last against a \W step: the lemma equates the disjunction with true, so no normaliser
 * follows.
 */
private final val prop_disjunction_ls0_pat = parse_patexpr("""       tl-cnf($tau1, false, not Last)
             or tl-cnf($tau2, $blck2, \W $Phi2)
         <-> true""")
private final val prop_disjunction_ls0 =
primr_pmlem("disjunction ls", prop_disjunction_ls0_pat,
  sparam_and(sparam_lst(tau1mv), sparam_stp(tau2mv, blck2mv)))
private final val prop_disjunction_ls : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_disjunction_ls0.primr_hash, prop_disjunction_ls0.primr_name,
         (state : Tlstate[Tlseq]) => {
           val rulearg = prop_disjunction_ls0.primr_testfunc(state)
           List((prop_disjunction_ls0.primr_name, () => prop_disjunction_ls0.primr_appfunc(state, rulearg)))
         })
private def prop_disjunction_ls_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_disjunction_ls0.primr_testfunc(state)
  val rulestate = prop_disjunction_ls0.primr_appfunc(state, rulearg)
  rulestate
}

/**
 * Operand order swapped, with the \W operand first and not Last second; the result is again true.
 */
private final val prop_disjunction_sl0_pat = parse_patexpr("""       tl-cnf($tau1, $blck1, \W $Phi1)
             or tl-cnf($tau2, false, not Last)
         <-> true""")
private final val prop_disjunction_sl0 =
primr_pmlem("disjunction sl", prop_disjunction_sl0_pat,
  sparam_and(sparam_stp(tau1mv, blck1mv), sparam_lst(tau2mv)))
private final val prop_disjunction_sl : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_disjunction_sl0.primr_hash, prop_disjunction_sl0.primr_name,
         (state : Tlstate[Tlseq]) => {
           val rulearg = prop_disjunction_sl0.primr_testfunc(state)
           List((prop_disjunction_sl0.primr_name, () => prop_disjunction_sl0.primr_appfunc(state, rulearg)))
         })
private def prop_disjunction_sl_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_disjunction_sl0.primr_testfunc(state)
  val rulestate = prop_disjunction_sl0.primr_appfunc(state, rulearg)
  rulestate
}

/**
 * General \W or \W case: the guards and the second block are disjoined and the first block is
 * kept. tl-cnf(a, b1, \W P) or tl-cnf(c, b2, \W Q) gives tl-cnf(a or c or b2, b1, \W (P or Q)).
 * This object defines no equal-block or true-block variants on the cnf side.
 */
private final val prop_disjunction_ss_h0_pat = parse_patexpr("""       tl-cnf($tau1, $blck1, \W $Phi1)
                   or tl-cnf($tau2, $blck2, \W $Phi2)
               <-> tl-cnf($tau1 or $tau2 or $blck2,
                          $blck1, \W ($Phi1 or $Phi2))""")
private final val prop_disjunction_ss_h0 =
primr_pmlem("disjunction ss", prop_disjunction_ss_h0_pat,
  sparam_and(sparam_stp(tau1mv, blck1mv), sparam_stp(tau2mv, blck2mv)))
private final val prop_disjunction_ss_h : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_disjunction_ss_h0.primr_hash, prop_disjunction_ss_h0.primr_name,
         (state : Tlstate[Tlseq]) => {
           val rulearg = prop_disjunction_ss_h0.primr_testfunc(state)
           List((prop_disjunction_ss_h0.primr_name, () => prop_disjunction_ss_h0.primr_appfunc(state, rulearg)))
         })
private def prop_disjunction_ss_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_disjunction_ss_h0.primr_testfunc(state)
  val rulestate = prop_disjunction_ss_h0.primr_appfunc(state, rulearg)
  rulestate
}
private final val prop_disjunction_ss : Tlrule[Tlseq, Tlseq] =
  r_post2(prop_disjunction_ss_h, prop_dis_norm_cnf)
private def prop_disjunction_ss_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  rfun_post2(prop_disjunction_ss_h_fun, prop_dis_norm_cnf_fun)(x0)

/**
 * \X or \X case, with the same guard and block arrangement and \X kept in the result.
 */
private final val prop_disjunction_tt_h0_pat = parse_patexpr("""       tl-cnf($tau1, $blck1, \X $Phi1)
                   or tl-cnf($tau2, $blck2, \X $Phi2)
               <-> tl-cnf($tau1 or $tau2 or $blck2,
                       $blck1, \X ($Phi1 or $Phi2))""")
private final val prop_disjunction_tt_h0 =
primr_pmlem("disjunction tt", prop_disjunction_tt_h0_pat,
  sparam_and(sparam_stp(tau1mv, blck1mv), sparam_stp(tau2mv, blck2mv)))
private final val prop_disjunction_tt_h : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_disjunction_tt_h0.primr_hash, prop_disjunction_tt_h0.primr_name,
         (state : Tlstate[Tlseq]) => {
           val rulearg = prop_disjunction_tt_h0.primr_testfunc(state)
           List((prop_disjunction_tt_h0.primr_name, () => prop_disjunction_tt_h0.primr_appfunc(state, rulearg)))
         })
private def prop_disjunction_tt_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_disjunction_tt_h0.primr_testfunc(state)
  val rulestate = prop_disjunction_tt_h0.primr_appfunc(state, rulearg)
  rulestate
}
private final val prop_disjunction_tt : Tlrule[Tlseq, Tlseq] =
  r_post2(prop_disjunction_tt_h, prop_dis_norm_cnf)
private def prop_disjunction_tt_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  rfun_post2(prop_disjunction_tt_h_fun, prop_dis_norm_cnf_fun)(x0)

/**
 * \X against not Last: the result ends at not Last with the \X operand's block. tl-cnf(a, b1, \X
 * P) or tl-cnf(c, false, not Last) gives tl-cnf(a or c, b1, not Last). The step spec here gets
 * false_op where the conjunction tl case gets true_op.
 */
private final val prop_disjunction_tl_h0_pat = parse_patexpr("""       tl-cnf($tau1, $blck1, \X $Phi1)
             or tl-cnf($tau2, false, not Last)
         <-> tl-cnf($tau1 or $tau2, $blck1, not Last)""")
private final val prop_disjunction_tl_h0 =
primr_pmlem("disjunction tl", prop_disjunction_tl_h0_pat,
  sparam_and(sparam_stp(tau1mv, false_op), sparam_lst(tau2mv)))
private final val prop_disjunction_tl_h : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_disjunction_tl_h0.primr_hash, prop_disjunction_tl_h0.primr_name,
         (state : Tlstate[Tlseq]) => {
           val rulearg = prop_disjunction_tl_h0.primr_testfunc(state)
           List((prop_disjunction_tl_h0.primr_name, () => prop_disjunction_tl_h0.primr_appfunc(state, rulearg)))
         })
private def prop_disjunction_tl_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_disjunction_tl_h0.primr_testfunc(state)
  val rulestate = prop_disjunction_tl_h0.primr_appfunc(state, rulearg)
  rulestate
}
/**
 * As in the conjunction tl and lt cases, only the plain form normaliser, norm_cnf_normalize,
 * follows.
 */
private final val prop_disjunction_tl : Tlrule[Tlseq, Tlseq] =
  r_post2(prop_disjunction_tl_h, norm_cnf_normalize)
private def prop_disjunction_tl_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  rfun_post2(prop_disjunction_tl_h_fun, norm_cnf_normalize_fun)(x0)

/**
 * not Last first and \X second, with the block taken from the \X operand; the step spec again gets
 * false_op.
 */
private final val prop_disjunction_lt_h0_pat = parse_patexpr("""       tl-cnf($tau1, false, not Last)
             or tl-cnf($tau2, $blck2, \X $Phi2)
         <-> tl-cnf($tau1 or $tau2, $blck2, not Last)""")
private final val prop_disjunction_lt_h0 =
primr_pmlem("disjunction lt", prop_disjunction_lt_h0_pat,
  sparam_and(sparam_lst(tau1mv), sparam_stp(tau2mv, false_op)))
private final val prop_disjunction_lt_h : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_disjunction_lt_h0.primr_hash, prop_disjunction_lt_h0.primr_name,
         (state : Tlstate[Tlseq]) => {
           val rulearg = prop_disjunction_lt_h0.primr_testfunc(state)
           List((prop_disjunction_lt_h0.primr_name, () => prop_disjunction_lt_h0.primr_appfunc(state, rulearg)))
         })
private def prop_disjunction_lt_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_disjunction_lt_h0.primr_testfunc(state)
  val rulestate = prop_disjunction_lt_h0.primr_appfunc(state, rulearg)
  rulestate
}
private final val prop_disjunction_lt : Tlrule[Tlseq, Tlseq] =
  r_post2(prop_disjunction_lt_h, norm_cnf_normalize)
private def prop_disjunction_lt_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  rfun_post2(prop_disjunction_lt_h_fun, norm_cnf_normalize_fun)(x0)

/**
 * Mixed \X or \W: unlike the conjunction mixed cases, the result keeps \W. tl-cnf(a, b1, \X P) or
 * tl-cnf(c, b2, \W Q) gives tl-cnf(a or c or b2, b1, \W (P or Q)).
 */
private final val prop_disjunction_ts_h0_pat = parse_patexpr("""       tl-cnf($tau1, $blck1, \X $Phi1)
                   or tl-cnf($tau2, $blck2, \W $Phi2)
               <-> tl-cnf($tau1 or $tau2 or $blck2,
                       $blck1, \W ($Phi1 or $Phi2))""")
private final val prop_disjunction_ts_h0 =
primr_pmlem("disjunction ts", prop_disjunction_ts_h0_pat,
  sparam_and(sparam_stp(tau1mv, blck1mv), sparam_stp(tau2mv, blck2mv)))
private final val prop_disjunction_ts_h : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_disjunction_ts_h0.primr_hash, prop_disjunction_ts_h0.primr_name,
         (state : Tlstate[Tlseq]) => {
           val rulearg = prop_disjunction_ts_h0.primr_testfunc(state)
           List((prop_disjunction_ts_h0.primr_name, () => prop_disjunction_ts_h0.primr_appfunc(state, rulearg)))
         })
private def prop_disjunction_ts_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_disjunction_ts_h0.primr_testfunc(state)
  val rulestate = prop_disjunction_ts_h0.primr_appfunc(state, rulearg)
  rulestate
}
private final val prop_disjunction_ts : Tlrule[Tlseq, Tlseq] =
  r_post2(prop_disjunction_ts_h, prop_dis_norm_cnf)
private def prop_disjunction_ts_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  rfun_post2(prop_disjunction_ts_h_fun, prop_dis_norm_cnf_fun)(x0)

/**
 * st: the \W operand comes first and \X second, with \W in the result as for ts.
 */
private final val prop_disjunction_st_h0_pat = parse_patexpr("""       tl-cnf($tau1, $blck1, \W $Phi1)
                   or tl-cnf($tau2, $blck2, \X $Phi2)
               <-> tl-cnf($tau1 or $tau2 or $blck2,
                       $blck1, \W ($Phi1 or $Phi2))""")
private final val prop_disjunction_st_h0 =
primr_pmlem("disjunction st", prop_disjunction_st_h0_pat,
  sparam_and(sparam_stp(tau1mv, blck1mv), sparam_stp(tau2mv, blck2mv)))
private final val prop_disjunction_st_h : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_disjunction_st_h0.primr_hash, prop_disjunction_st_h0.primr_name,
         (state : Tlstate[Tlseq]) => {
           val rulearg = prop_disjunction_st_h0.primr_testfunc(state)
           List((prop_disjunction_st_h0.primr_name, () => prop_disjunction_st_h0.primr_appfunc(state, rulearg)))
         })
private def prop_disjunction_st_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_disjunction_st_h0.primr_testfunc(state)
  val rulestate = prop_disjunction_st_h0.primr_appfunc(state, rulearg)
  rulestate
}
private final val prop_disjunction_st : Tlrule[Tlseq, Tlseq] =
  r_post2(prop_disjunction_st_h, prop_dis_norm_cnf)
private def prop_disjunction_st_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  rfun_post2(prop_disjunction_st_h_fun, prop_dis_norm_cnf_fun)(x0)

//*********************** dis under dis

private final val prop_dis_split_10_arg = parse_patexpr("$Phi1 and $Phi2")
/**
 * Distributes a disjunction over a left conjunction: A and B or C parses with or on top and
 * becomes (A or C) and (B or C). The test is that the conjunction is not tl_taup, and the
 * and-shaped result takes primr_cnfp.
 */
private final val prop_dis_split_10_pat = parse_patexpr("$Phi1 and $Phi2 or $Psi <-> ($Phi1 or $Psi) and ($Phi2 or $Psi)")
private final val prop_dis_split_10 =
primr_cnfp(primr_pmlem("dis split 1", prop_dis_split_10_pat,
  mksparam_tst(prop_dis_split_10_arg, (phi : Expr) => !phi.tl_taup)))
private final val prop_dis_split_1 : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_dis_split_10.primr_hash, prop_dis_split_10.primr_name,
         (state : Tlstate[Tlseq]) => {
           val rulearg = prop_dis_split_10.primr_testfunc(state)
           List((prop_dis_split_10.primr_name, () => prop_dis_split_10.primr_appfunc(state, rulearg)))
         })

private final val prop_dis_split_20_arg = parse_patexpr("$Phi1 and $Phi2")
/**
 * Right-hand form: C or A and B becomes (C or A) and (C or B).
 */
private final val prop_dis_split_20_pat = parse_patexpr("$Psi or $Phi1 and $Phi2 <-> ($Psi or $Phi1) and ($Psi or $Phi2)")
private final val prop_dis_split_20 =
primr_cnfp(primr_pmlem("dis split 2", prop_dis_split_20_pat,
  mksparam_tst(prop_dis_split_20_arg, (phi : Expr) => !phi.tl_taup)))
private final val prop_dis_split_2 : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_dis_split_20.primr_hash, prop_dis_split_20.primr_name,
         (state : Tlstate[Tlseq]) => {
           val rulearg = prop_dis_split_20.primr_testfunc(state)
           List((prop_dis_split_20.primr_name, () => prop_dis_split_20.primr_appfunc(state, rulearg)))
         })

/**
 * Identity lemma on a disjunction, the counterpart of con split, wrapped with primr_dnfp for its
 * or shape.
 */
private final val prop_dis_split0_pat = parse_patexpr("$Phi1 or $Phi2 <-> $Phi1 or $Phi2")
private final val prop_dis_split0 =
primr_dnfp(primr_mlem("dis split", prop_dis_split0_pat))
private final val prop_dis_split : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_dis_split0.primr_hash, prop_dis_split0.primr_name,
         (state : Tlstate[Tlseq]) => {
           val rulearg = prop_dis_split0.primr_testfunc(state)
           List((prop_dis_split0.primr_name, () => prop_dis_split0.primr_appfunc(state, rulearg)))
         })

/**
 * Public eager disjunction combiner. Under the disp test it lists the nine cnf shape lemmas, the
 * same set that prop_complex_simps exports as Tlrules under hashval_dis.
 */
def prop_disjunction_cnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  rfun_or_testexpr(_.disp, List(prop_disjunction_ll_fun,
                      prop_disjunction_ls_fun, prop_disjunction_sl_fun,
                      prop_disjunction_ss_fun, prop_disjunction_tt_fun,
                      prop_disjunction_tl_fun, prop_disjunction_lt_fun,
                      prop_disjunction_ts_fun, prop_disjunction_st_fun))(x0)

//*************** extraction of lives and safes under disjunction

private def prop_dis_extract_live[A](live_f : Tlrule[Tlseq, Tlseq], safe_f : A) : Tlrule[Tlseq, Tlseq] =
  // Live extraction under a disjunction runs live_f on both disjuncts, through prop_dis_lem_1 and
  // then prop_dis_lem_2, before prop_dis_live. This is the dual of conjunction, where live
  // extraction offered either side.
  r_set_name("dis extract live",
             r_seq2(r_seq2(s_apply(prop_dis_lem_1, live_f), s_apply(prop_dis_lem_2, live_f)),
                    prop_dis_live))

private def prop_dis_extract_live_ctxt(live_f : Tlrule[Tlseq, Tlseq], safe_f : Tlrule[Tlseq, Tlseq]) : Tlrule[Tlseq, Tlseq] =
  // Context form of the disjunction live extractor, using prop_dis_ctxtlem_1 and
  // prop_dis_ctxtlem_2.
  r_set_name("dis extract live ctxt",
             r_seq2(r_seq2(s_apply(prop_dis_ctxtlem_1, live_f), s_apply(prop_dis_ctxtlem_2, live_f)),
                    prop_dis_live))

private def prop_dis_extract_safe(live_f : Tlrule[Tlseq, Tlseq], safe_f : Tlrule[Tlseq, Tlseq]) : Tlrule[Tlseq, Tlseq] =
  // Safe extraction under a disjunction offers two alternatives: safe_f on the left disjunct
  // followed by prop_dis_safe_1, or safe_f on the right disjunct followed by prop_dis_safe_2.
  r_set_name("dis extract safe",
             r_or2(r_seq2(s_apply(prop_dis_lem_1, safe_f), prop_dis_safe_1),
                   r_seq2(s_apply(prop_dis_lem_2, safe_f), prop_dis_safe_2)))

private def prop_dis_extract_safe_ctxt(live_f : Tlrule[Tlseq, Tlseq], safe_f : Tlrule[Tlseq, Tlseq]) : Tlrule[Tlseq, Tlseq] =
  r_set_name("dis extract safe ctxt",
             r_or2(r_seq2(s_apply(prop_dis_ctxtlem_1, safe_f), prop_dis_safe_1),
                   r_seq2(s_apply(prop_dis_ctxtlem_2, safe_f), prop_dis_safe_2)))

//*********************** imp

private final val prop_imp_norm_blck : Tlrule[Tlseq, Tlseq] =
  // Block normaliser for implication results. r_try2 pairs simpn_not, run through prop_dis_lem_1,
  // with prop_dis_norm.
  r_try2(s_apply(prop_dis_lem_1, simpn_not), prop_dis_norm)
private def prop_imp_norm_blck_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  rfun_try2(prop_dis_lem_1_fun(simpn_not_fun), prop_dis_norm_fun)(x0)

private final val prop_imp_norm_cnf: Tlrule[Tlseq, Tlseq] =
// Cnf normaliser used after the implication lemmas. It matches prop_dis_norm_cnf except that lemma
// 3 runs the implication block normaliser instead of prop_dis_norm.
r_post2(r_try_testexpr(is_cnfexpr, List(
                  s_apply(norm_cnf_lem_1, prop_simplify),
                  s_apply(norm_cnf_lem_3, prop_imp_norm_blck),
                  s_apply(norm_cnf_lem_4, prop_simplify))),
               norm_cnf_normalize)
private def prop_imp_norm_cnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  rfun_post2(rfun_try_testexpr(is_cnfexpr, List(
                  norm_cnf_lem_1_fun(prop_simplify_fun),
                  norm_cnf_lem_3_fun(prop_imp_norm_blck_fun),
                  norm_cnf_lem_4_fun(prop_simplify_fun))),
               norm_cnf_normalize_fun)(x0)

//*************** implication, plain and temporal and mixed

private final val prop_implication_ll_h0_pat = parse_patexpr("""       tl-dnf($tau1, true,  Last)
             -> tl-cnf($tau2, false, not Last)
         <-> tl-cnf($tau1 -> $tau2, false, not Last)""")
/**
 * Implication takes a tl-dnf antecedent and a tl-cnf consequent. With both ending at Last,
 * tl-dnf(a, true, Last) -> tl-cnf(c, false, not Last) gives tl-cnf(a -> c, false, not Last), and
 * prop_imp_norm_cnf follows.
 */
private final val prop_implication_ll_h0 =
primr_pmlem("implication ll", prop_implication_ll_h0_pat,
     sparam_and(sparam_lst(tau1mv), sparam_lst(tau2mv)))
private final val prop_implication_ll_h : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_implication_ll_h0.primr_hash, prop_implication_ll_h0.primr_name,
         (state : Tlstate[Tlseq]) => {
           val rulearg = prop_implication_ll_h0.primr_testfunc(state)
           List((prop_implication_ll_h0.primr_name, () => prop_implication_ll_h0.primr_appfunc(state, rulearg)))
         })
private def prop_implication_ll_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_implication_ll_h0.primr_testfunc(state)
  val rulestate = prop_implication_ll_h0.primr_appfunc(state, rulearg)
  rulestate
}
private final val prop_implication_ll : Tlrule[Tlseq, Tlseq] =
  r_post2(prop_implication_ll_h, prop_imp_norm_cnf)
def prop_implication_ll_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  rfun_post2(prop_implication_ll_h_fun, prop_imp_norm_cnf_fun)(x0)

/**
 * Last antecedent with a \W consequent: the lemma equates the implication with true, so the public
 * eager form needs no post-step.
 */
private final val prop_implication_ls0_pat = parse_patexpr("""       tl-dnf($tau1, true, Last)
             -> tl-cnf($tau2, $blck2, \W $Phi2)
         <-> true""")
private final val prop_implication_ls0 =
primr_pmlem("implication ls", prop_implication_ls0_pat,
  sparam_and(sparam_lst(tau1mv), sparam_stp(tau2mv, blck2mv)))
private final val prop_implication_ls : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_implication_ls0.primr_hash, prop_implication_ls0.primr_name,
         (state : Tlstate[Tlseq]) => {
           val rulearg = prop_implication_ls0.primr_testfunc(state)
           List((prop_implication_ls0.primr_name, () => prop_implication_ls0.primr_appfunc(state, rulearg)))
         })
def prop_implication_ls_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_implication_ls0.primr_testfunc(state)
  val rulestate = prop_implication_ls0.primr_appfunc(state, rulearg)
  rulestate
}

/**
 * \X antecedent with a not Last consequent: the lemma likewise equates the implication with true.
 */
private final val prop_implication_sl0_pat = parse_patexpr("""       tl-dnf($tau1, $blck1, \X $Phi1)
             -> tl-cnf($tau2, false, not Last)
         <-> true""")
private final val prop_implication_sl0 =
primr_pmlem("implication sl", prop_implication_sl0_pat,
  sparam_and(sparam_stp(tau1mv, blck1mv), sparam_lst(tau2mv)))
private final val prop_implication_sl : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_implication_sl0.primr_hash, prop_implication_sl0.primr_name,
         (state : Tlstate[Tlseq]) => {
           val rulearg = prop_implication_sl0.primr_testfunc(state)
           List((prop_implication_sl0.primr_name, () => prop_implication_sl0.primr_appfunc(state, rulearg)))
         })
def prop_implication_sl_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_implication_sl0.primr_testfunc(state)
  val rulestate = prop_implication_sl0.primr_appfunc(state, rulearg)
  rulestate
}

/**
 * \X antecedent, \W consequent: the negated antecedent block becomes a disjunct of the guard, and
 * the consequent's block is kept. tl-dnf(a, b1, \X P) -> tl-cnf(c, b2, \W Q) gives tl-cnf((a -> c)
 * or not b1, b2, \W (P -> Q)).
 */
private final val prop_implication_ss_h0_pat = parse_patexpr("""       tl-dnf($tau1, $blck1, \X $Phi1)
                   -> tl-cnf($tau2, $blck2, \W $Phi2)
               <-> tl-cnf(($tau1 -> $tau2)  or not $blck1, $blck2, \W ($Phi1 -> $Phi2))""")
private final val prop_implication_ss_h0 =
primr_pmlem("implication ss", prop_implication_ss_h0_pat,
  sparam_and(sparam_stp(tau1mv, blck1mv), sparam_stp(tau2mv, blck2mv)))
private final val prop_implication_ss_h : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_implication_ss_h0.primr_hash, prop_implication_ss_h0.primr_name,
         (state : Tlstate[Tlseq]) => {
           val rulearg = prop_implication_ss_h0.primr_testfunc(state)
           List((prop_implication_ss_h0.primr_name, () => prop_implication_ss_h0.primr_appfunc(state, rulearg)))
         })
private def prop_implication_ss_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_implication_ss_h0.primr_testfunc(state)
  val rulestate = prop_implication_ss_h0.primr_appfunc(state, rulearg)
  rulestate
}
private final val prop_implication_ss : Tlrule[Tlseq, Tlseq] =
  r_post2(prop_implication_ss_h, prop_imp_norm_cnf)
def prop_implication_ss_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  rfun_post2(prop_implication_ss_h_fun, prop_imp_norm_cnf_fun)(x0)

/**
 * \W antecedent, \X consequent: the same guard and block, with \X in the result.
 */
private final val prop_implication_tt_h0_pat = parse_patexpr("""       tl-dnf($tau1, $blck1, \W $Phi1)
                   -> tl-cnf($tau2, $blck2, \X $Phi2)
               <-> tl-cnf(($tau1 -> $tau2)  or not $blck1, $blck2, \X ($Phi1 -> $Phi2))""")
private final val prop_implication_tt_h0 =
primr_pmlem("implication tt", prop_implication_tt_h0_pat,
  sparam_and(sparam_stp(tau1mv, blck1mv), sparam_stp(tau2mv, blck2mv)))
private final val prop_implication_tt_h : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_implication_tt_h0.primr_hash, prop_implication_tt_h0.primr_name,
         (state : Tlstate[Tlseq]) => {
           val rulearg = prop_implication_tt_h0.primr_testfunc(state)
           List((prop_implication_tt_h0.primr_name, () => prop_implication_tt_h0.primr_appfunc(state, rulearg)))
         })
private def prop_implication_tt_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_implication_tt_h0.primr_testfunc(state)
  val rulestate = prop_implication_tt_h0.primr_appfunc(state, rulearg)
  rulestate
}
private final val prop_implication_tt : Tlrule[Tlseq, Tlseq] =
  r_post2(prop_implication_tt_h, prop_imp_norm_cnf)
def prop_implication_tt_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  rfun_post2(prop_implication_tt_h_fun, prop_imp_norm_cnf_fun)(x0)

/**
 * \W antecedent against not Last gives tl-cnf(a -> c, not b1, not Last), so the negated antecedent
 * block becomes the new block.
 */
private final val prop_implication_tl_h0_pat = parse_patexpr("""       tl-dnf($tau1, $blck1, \W $Phi1)
               -> tl-cnf($tau2, false, not Last)
           <-> tl-cnf($tau1 -> $tau2, not $blck1, not Last)""")
private final val prop_implication_tl_h0 =
primr_pmlem("implication tl", prop_implication_tl_h0_pat,
  sparam_and(sparam_stp(tau1mv, true_op), sparam_lst(tau2mv)))
private final val prop_implication_tl_h : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_implication_tl_h0.primr_hash, prop_implication_tl_h0.primr_name,
         (state : Tlstate[Tlseq]) => {
           val rulearg = prop_implication_tl_h0.primr_testfunc(state)
           List((prop_implication_tl_h0.primr_name, () => prop_implication_tl_h0.primr_appfunc(state, rulearg)))
         })
private def prop_implication_tl_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_implication_tl_h0.primr_testfunc(state)
  val rulestate = prop_implication_tl_h0.primr_appfunc(state, rulearg)
  rulestate
}
private final val prop_implication_tl : Tlrule[Tlseq, Tlseq] =
  // Chained with prop_neg_norm_cnf, the normaliser also used after the cnf-producing negation
  // lemmas whose results carry a negated block, rather than with prop_imp_norm_cnf.
  r_post2(prop_implication_tl_h, prop_neg_norm_cnf)
def prop_implication_tl_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  rfun_post2(prop_implication_tl_h_fun, prop_neg_norm_cnf_fun)(x0)

/**
 * Last antecedent, \X consequent gives tl-cnf(a -> c, b2, not Last), with the block from the
 * consequent. Only norm_cnf_normalize follows, and the step spec takes false_op.
 */
private final val prop_implication_lt_h0_pat = parse_patexpr("""       tl-dnf($tau1, true, Last)
               -> tl-cnf($tau2, $blck2, \X $Phi2)
           <-> tl-cnf($tau1 -> $tau2, $blck2, not Last)""")
private final val prop_implication_lt_h0 =
primr_pmlem("implication lt", prop_implication_lt_h0_pat,
  sparam_and(sparam_lst(tau1mv), sparam_stp(tau2mv, false_op)))
private final val prop_implication_lt_h : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_implication_lt_h0.primr_hash, prop_implication_lt_h0.primr_name,
         (state : Tlstate[Tlseq]) => {
           val rulearg = prop_implication_lt_h0.primr_testfunc(state)
           List((prop_implication_lt_h0.primr_name, () => prop_implication_lt_h0.primr_appfunc(state, rulearg)))
         })
private def prop_implication_lt_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_implication_lt_h0.primr_testfunc(state)
  val rulestate = prop_implication_lt_h0.primr_appfunc(state, rulearg)
  rulestate
}
private final val prop_implication_lt : Tlrule[Tlseq, Tlseq] =
  r_post2(prop_implication_lt_h, norm_cnf_normalize)
def prop_implication_lt_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  rfun_post2(prop_implication_lt_h_fun, norm_cnf_normalize_fun)(x0)

/**
 * \W -> \W keeps \W: the result is tl-cnf((a -> c) or not b1, b2, \W (P -> Q)).
 */
private final val prop_implication_ts_h0_pat = parse_patexpr("""       tl-dnf($tau1, $blck1, \W $Phi1)
                   -> tl-cnf($tau2, $blck2, \W $Phi2)
               <-> tl-cnf(($tau1 -> $tau2) or not $blck1, $blck2, \W ($Phi1 -> $Phi2))""")
private final val prop_implication_ts_h0 =
primr_pmlem("implication ts", prop_implication_ts_h0_pat,
  sparam_and(sparam_stp(tau1mv, blck1mv), sparam_stp(tau2mv, blck2mv)))
private final val prop_implication_ts_h : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_implication_ts_h0.primr_hash, prop_implication_ts_h0.primr_name,
         (state : Tlstate[Tlseq]) => {
           val rulearg = prop_implication_ts_h0.primr_testfunc(state)
           List((prop_implication_ts_h0.primr_name, () => prop_implication_ts_h0.primr_appfunc(state, rulearg)))
         })
private def prop_implication_ts_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_implication_ts_h0.primr_testfunc(state)
  val rulestate = prop_implication_ts_h0.primr_appfunc(state, rulearg)
  rulestate
}
private final val prop_implication_ts : Tlrule[Tlseq, Tlseq] =
  r_post2(prop_implication_ts_h, prop_imp_norm_cnf)
def prop_implication_ts_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  rfun_post2(prop_implication_ts_h_fun, prop_imp_norm_cnf_fun)(x0)

/**
 * \X -> \X yields a \W result, tl-cnf((a -> c) or not b1, b2, \W (P -> Q)), while \W -> \X in the
 * tt case yields \X.
 */
private final val prop_implication_st_h0_pat = parse_patexpr("""       tl-dnf($tau1, $blck1, \X $Phi1)
                   -> tl-cnf($tau2, $blck2, \X $Phi2)
               <-> tl-cnf(($tau1 -> $tau2) or  not $blck1, $blck2, \W ($Phi1 -> $Phi2))""")
private final val prop_implication_st_h0 =
primr_pmlem("implication st", prop_implication_st_h0_pat,
               sparam_and(sparam_stp(tau1mv, blck1mv), sparam_stp(tau2mv, blck2mv)))
private final val prop_implication_st_h : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_implication_st_h0.primr_hash, prop_implication_st_h0.primr_name,
         (state : Tlstate[Tlseq]) => {
           val rulearg = prop_implication_st_h0.primr_testfunc(state)
           List((prop_implication_st_h0.primr_name, () => prop_implication_st_h0.primr_appfunc(state, rulearg)))
         })
private def prop_implication_st_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_implication_st_h0.primr_testfunc(state)
  val rulestate = prop_implication_st_h0.primr_appfunc(state, rulearg)
  rulestate
}
private final val prop_implication_st : Tlrule[Tlseq, Tlseq] =
  r_post2(prop_implication_st_h, prop_imp_norm_cnf)
def prop_implication_st_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  rfun_post2(prop_implication_st_h_fun, prop_imp_norm_cnf_fun)(x0)

//*********************** splitting under imp

private final val prop_imp_split_10_arg = parse_patexpr("$Phi1 or $Phi2")
/**
 * Splits an implication with a disjunctive antecedent: A or B -> C becomes (A -> C) and (B -> C).
 * The right-hand side shows that -> binds looser than or.
 */
private final val prop_imp_split_10_pat = parse_patexpr("$Phi1 or $Phi2 -> $Psi <-> ($Phi1 -> $Psi) and ($Phi2 -> $Psi)")
private final val prop_imp_split_10 =
primr_cnfp(primr_pmlem("imp split 1", prop_imp_split_10_pat,
                     mksparam_tst(prop_imp_split_10_arg, (phi : Expr) => !phi.tl_taup)))
private final val prop_imp_split_1 : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_imp_split_10.primr_hash, prop_imp_split_10.primr_name,
         (state : Tlstate[Tlseq]) => {
           val rulearg = prop_imp_split_10.primr_testfunc(state)
           List((prop_imp_split_10.primr_name, () => prop_imp_split_10.primr_appfunc(state, rulearg)))
         })

private final val prop_imp_split_20_arg = parse_patexpr("$Psi1 and $Psi2")
/**
 * Splits a conjunctive consequent: A -> B and C becomes (A -> B) and (A -> C). Here the tl_taup
 * test sits on the conjunction $Psi1 and $Psi2.
 */
private final val prop_imp_split_20_pat = parse_patexpr("$Phi -> $Psi1 and $Psi2 <-> ($Phi -> $Psi1) and ($Phi -> $Psi2)")
private final val prop_imp_split_20 =
primr_cnfp(primr_pmlem("imp split 2", prop_imp_split_20_pat,
                     mksparam_tst(prop_imp_split_20_arg, (phi : Expr) => !phi.tl_taup)))
private final val prop_imp_split_2 : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_imp_split_20.primr_hash, prop_imp_split_20.primr_name,
         (state : Tlstate[Tlseq]) => {
           val rulearg = prop_imp_split_20.primr_testfunc(state)
           List((prop_imp_split_20.primr_name, () => prop_imp_split_20.primr_appfunc(state, rulearg)))
         })

private final val prop_imp_split_new0_arg = parse_patexpr("$Phi -> $Psi")
/**
 * Plain implication elimination, A -> B into not A or B, with the tl_taup test on the whole
 * implication. It carries no dnfp wrapper of its own: prop_imp_split wraps it with r_dnfp, while
 * the imp split entry of prop_complex_case uses it bare.
 */
private final val prop_imp_split_new0_pat = parse_patexpr("$Phi -> $Psi <-> not $Phi or $Psi")
private final val prop_imp_split_new0 =
 primr_pmlem("imp dnf", prop_imp_split_new0_pat,
  mksparam_tst(prop_imp_split_new0_arg, (phi : Expr) => !phi.tl_taup))
private final val prop_imp_split_new : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_imp_split_new0.primr_hash, prop_imp_split_new0.primr_name,
         (state : Tlstate[Tlseq]) => {
           val rulearg = prop_imp_split_new0.primr_testfunc(state)
           List((prop_imp_split_new0.primr_name, () => prop_imp_split_new0.primr_appfunc(state, rulearg)))
         })
def prop_imp_split_new_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_imp_split_new0.primr_testfunc(state)
  val rulestate = prop_imp_split_new0.primr_appfunc(state, rulearg)
  rulestate
}

/**
 * Alternative elimination that keeps the antecedent in the second disjunct: A -> B becomes not A
 * or A and B. $Phi must pass sparam_tau and $Psi must fail tl_taup, and the lemma shares the name
 * imp dnf with the plain form.
 */
private final val prop_imp_split_new_20_pat = parse_patexpr("$Phi -> $Psi <-> not $Phi or $Phi and $Psi")
private final val prop_imp_split_new_20 =
primr_pmlem("imp dnf", prop_imp_split_new_20_pat,
  sparam_and(sparam_tau(bigphimv),
                   mksparam_tst(bigpsimv, (phi : Expr) => !phi.tl_taup)))
private final val prop_imp_split_new_2 : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_imp_split_new_20.primr_hash, prop_imp_split_new_20.primr_name,
         (state : Tlstate[Tlseq]) => {
           val rulearg = prop_imp_split_new_20.primr_testfunc(state)
           List((prop_imp_split_new_20.primr_name, () => prop_imp_split_new_20.primr_appfunc(state, rulearg)))
         })
def prop_imp_split_new_2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_imp_split_new_20.primr_testfunc(state)
  val rulestate = prop_imp_split_new_20.primr_appfunc(state, rulearg)
  rulestate
}

private final val prop_imp_split : Tlrule[Tlseq, Tlseq] =
  // Offers the kept-antecedent form before the plain form, both under r_dnfp; prop_complex_case
  // exports this as imp split cases.
  r_dnfp(r_or2(prop_imp_split_new_2, prop_imp_split_new))

//*************** extraction of lives and safes under implication

private def prop_imp_extract_live(live_f : Tlrule[Tlseq, Tlseq], safe_f : Tlrule[Tlseq, Tlseq]) : Tlrule[Tlseq, Tlseq] =
  // Live extraction under an implication chains safe_f through prop_imp_lem_1 and live_f through
  // prop_imp_lem_2, then prop_imp_live. In all four implication extractors, prop_imp_lem_1
  // receives the rule opposite to the kind being extracted and prop_imp_lem_2 the matching one.
  r_set_name("imp extract live",
             r_seq2(r_seq2(s_apply(prop_imp_lem_1, safe_f), s_apply(prop_imp_lem_2, live_f)),
                    prop_imp_live))

private def prop_imp_extract_live_ctxt(live_f : Tlrule[Tlseq, Tlseq], safe_f : Tlrule[Tlseq, Tlseq]) : Tlrule[Tlseq, Tlseq] =
  r_set_name("imp extract live ctxt",
             r_seq2(r_seq2(s_apply(prop_imp_ctxtlem_1, safe_f), s_apply(prop_imp_ctxtlem_2, live_f)),
                    prop_imp_live))

private def prop_imp_extract_safe(live_f : Tlrule[Tlseq, Tlseq], safe_f : Tlrule[Tlseq, Tlseq]) : Tlrule[Tlseq, Tlseq] =
  // Safe extraction offers two alternatives: live_f through prop_imp_lem_1 followed by
  // prop_imp_safe_1, or safe_f through prop_imp_lem_2 followed by prop_imp_safe_2.
  r_set_name("imp extract safe",
             r_or2(r_seq2(s_apply(prop_imp_lem_1, live_f), prop_imp_safe_1),
                   r_seq2(s_apply(prop_imp_lem_2, safe_f), prop_imp_safe_2)))

private def prop_imp_extract_safe_ctxt(live_f : Tlrule[Tlseq, Tlseq], safe_f : Tlrule[Tlseq, Tlseq]) : Tlrule[Tlseq, Tlseq] =
  r_set_name("imp extract safe ctxt",
             r_or2(r_seq2(s_apply(prop_imp_ctxtlem_1, live_f), prop_imp_safe_1),
                   r_seq2(s_apply(prop_imp_ctxtlem_2, safe_f), prop_imp_safe_2)))

//*********************** ite

private final val prop_ite_lem_10_pat = parse_patexpr("($Phi1 <-> $Phi2) -> (($Phi1 :: $Psi1 ; $Psi2) -> ($Phi2 :: $Psi1 ; $Psi2))")
/**
 * Congruence lemma for the condition: given $Phi1 <-> $Phi2, (Phi1 :: Psi1 ; Psi2) implies (Phi2
 * :: Psi1 ; Psi2). Built with prims_lem, it acts through a down function and an up function rather
 * than as a direct rewrite.
 */
private final val prop_ite_lem_10 =
prims_lem("ite lem 1", prop_ite_lem_10_pat)
// applies the given rule below the lemma and lifts every resulting option back up
private final val prop_ite_lem_1 : Strategy[Tlseq, Tlseq] =
  // Tagged with hashval_ite and an empty name through r_make. Each lifted option keeps the inner
  // option's name, opt._1, unchanged.
  Strategy(hashval_ite,
           (rule : Tlrule[Tlseq, Tlseq]) => r_make(""){(state : Tlstate[Tlseq]) =>
             // The down step runs once, eagerly, and all lifted options share its sub-state and
             // the match data mt.
             val (downstate,mt) = prop_ite_lem_10.prims_downfun(state)
             val opts = rule.r_func(downstate);
             // If the inner rule offers no options, the strategy throws fail instead of returning
             // an empty list. Each lifted thunk forces the inner option's thunk and passes that
             // state, with the original state and mt, to prims_upfun, so the up step is deferred
             // just like the inner rewrite.
             if (opts.isEmpty) throw fail
             else opts.map(opt => (opt._1, () => prop_ite_lem_10.prims_upfun(state, mt, opt._2())))}(hashval_ite))
/**
 * Eager form: down, apply the given function, then up. There is no emptiness check because the
 * inner function returns a state directly.
 */
def prop_ite_lem_1_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
  (state : Tlstate[Tlseq]) => {
    val (downstate, mt) = prop_ite_lem_10.prims_downfun(state)
    val rulestate = ruf(downstate)
    val upstate = prop_ite_lem_10.prims_upfun(state, mt, rulestate)
    upstate
  }

/**
 * Then-branch congruence: if Psi1 -> (Phi1 -> Phi2), then (Psi1 :: Phi1 ; Psi) implies (Psi1 ::
 * Phi2 ; Psi). Only the eager form exists.
 */
private final val prop_ite_lem_20_pat = parse_patexpr("($Psi1 -> ($Phi1 -> $Phi2)) -> (($Psi1 :: $Phi1 ; $Psi) -> ($Psi1 :: $Phi2 ; $Psi))")
private final val prop_ite_lem_20 =
prims_lem("ite lem 2", prop_ite_lem_20_pat)
def prop_ite_lem_2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
  (state : Tlstate[Tlseq]) => {
    val (downstate, mt) = prop_ite_lem_20.prims_downfun(state)
    val rulestate = ruf(downstate)
    val upstate = prop_ite_lem_20.prims_upfun(state, mt, rulestate)
    upstate
  }

/**
 * Else-branch counterpart, with the branch side condition placed under not $Psi1.
 */
private final val prop_ite_lem_30_pat = parse_patexpr("(not $Psi1 -> ($Phi1 -> $Phi2)) -> (($Psi1 :: $Psi2 ; $Phi1) -> ($Psi1 :: $Psi2 ; $Phi2))")
private final val prop_ite_lem_30 =
prims_lem("ite lem 3", prop_ite_lem_30_pat)
def prop_ite_lem_3_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
  (state : Tlstate[Tlseq]) => {
    val (downstate, mt) = prop_ite_lem_30.prims_downfun(state)
    val rulestate = ruf(downstate)
    val upstate = prop_ite_lem_30.prims_upfun(state, mt, rulestate)
    upstate
  }

/**
 * Collapses an if-then-else whose condition is literally true to its then-branch. primr_mlem
 * matches it without a parameter test.
 */
private final val prop_ite_true_10_pat = parse_patexpr("(true :: $Psi1; $Psi2) <-> $Psi1")
private final val prop_ite_true_10 =
primr_mlem("ite true 1", prop_ite_true_10_pat)
private final val prop_ite_true_1 : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_ite_true_10.primr_hash, prop_ite_true_10.primr_name,
         (state : Tlstate[Tlseq]) => {
           val rulearg = prop_ite_true_10.primr_testfunc(state)
           List((prop_ite_true_10.primr_name, () => prop_ite_true_10.primr_appfunc(state, rulearg)))
         })
private def prop_ite_true_1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_ite_true_10.primr_testfunc(state)
  val rulestate = prop_ite_true_10.primr_appfunc(state, rulearg)
  rulestate
}

/**
 * An if-then-else whose condition is literally false collapses to its else-branch.
 */
private final val prop_ite_false_10_pat = parse_patexpr("(false :: $Psi1; $Psi2) <-> $Psi2")
private final val prop_ite_false_10 =
primr_mlem("ite false 1", prop_ite_false_10_pat)
private final val prop_ite_false_1 : Tlrule[Tlseq, Tlseq] =
  Tlrule(prop_ite_false_10.primr_hash, prop_ite_false_10.primr_name,
         (state : Tlstate[Tlseq]) => {
           val rulearg = prop_ite_false_10.primr_testfunc(state)
           List((prop_ite_false_10.primr_name, () => prop_ite_false_10.primr_appfunc(state, rulearg)))
         })
private def prop_ite_false_1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_ite_false_10.primr_testfunc(state)
  val rulestate = prop_ite_false_10.primr_appfunc(state, rulearg)
  rulestate
}

/**
 * Expands an if-then-else into a disjunction: (c :: x ; y) becomes c and x or not c and y.
 */
private final val prop_ite_to_dis0_pat = parse_patexpr("($Phi :: $Psi1; $Psi2) <-> $Phi and $Psi1 or not $Phi and $Psi2")
private final val prop_ite_to_dis0 =
primr_mlem("ite to dis", prop_ite_to_dis0_pat)
def prop_ite_to_dis_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_ite_to_dis0.primr_testfunc(state)
  val rulestate = prop_ite_to_dis0.primr_appfunc(state, rulearg)
  rulestate
}

/**
 * Conjunctive expansion: (c :: x ; y) becomes (c -> x) and (not c -> y).
 */
private final val prop_ite_to_con0_pat = parse_patexpr("($Phi :: $Psi1; $Psi2) <-> ($Phi -> $Psi1) and (not $Phi -> $Psi2)")
private final val prop_ite_to_con0 =
primr_mlem("ite to con", prop_ite_to_con0_pat)
def prop_ite_to_con_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = prop_ite_to_con0.primr_testfunc(state)
  val rulestate = prop_ite_to_con0.primr_appfunc(state, rulearg)
  rulestate
}

/**
 * Under prop_ite_lem_1, atom_tau_condp followed by prop_simplifier_ext runs inside the lemma.
 * r_pre2 places that step before the choice between the true and false collapses, and the whole
 * rule is re-tagged with hashval_ite.
 */
final val prop_ite_posneg =
r_set_hash(hashval_ite,
           r_pre2(s_apply(prop_ite_lem_1, r_seq2(atom_tau_condp, prop_simplifier_ext)),
                      r_or2(prop_ite_true_1, prop_ite_false_1)))
/**
 * Eager twin of prop_ite_posneg, built from the _fun forms in the same order.
 */
def prop_ite_posneg_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
  rfun_pre2(prop_ite_lem_1_fun(rfun_seq2(atom_tau_condp_fun, prop_simplifier_ext_fun)),
            rfun_or2(prop_ite_true_1_fun, prop_ite_false_1_fun))(x0)

/**
 * Case-splitting rules, each renamed. con split and dis split are identity matches wrapped by cnfp
 * and dnfp, imp split cases tries the two eliminations, and imp split uses only the not A or B
 * form.
 */
final val prop_complex_case =
 List(r_set_name("con split cases", prop_con_split),
              r_set_name("dis split cases", prop_dis_split),
              r_set_name("imp split cases", prop_imp_split),
              r_set_name("imp split", prop_imp_split_new))

/**
 * Each combining rule is tagged with the hash of its pattern's top connective (hashval_not,
 * hashval_con, hashval_dis or hashval_imp) and named exactly like its lemma. Only the chained
 * general step lemmas appear here, not the equ and rev variants.
 */
final val prop_complex_simps =
 List(r_to_nhr(hashval_not, "negation last dnf", prop_neg_last_dnf),
      r_to_nhr(hashval_not, "negation step dnf", prop_neg_step_dnf),
      r_to_nhr(hashval_not, "negation wstep dnf", prop_neg_wstep_dnf),
      r_to_nhr(hashval_not, "negation last cnf", prop_neg_last_cnf),
      r_to_nhr(hashval_not, "negation step cnf", prop_neg_step_cnf),
      r_to_nhr(hashval_not, "negation wstep cnf", prop_neg_wstep_cnf),
      r_to_nhr(hashval_con, "conjunction ll", prop_conjunction_ll),
      r_to_nhr(hashval_con, "conjunction ls", prop_conjunction_ls),
      r_to_nhr(hashval_con, "conjunction sl", prop_conjunction_sl),
      r_to_nhr(hashval_con, "conjunction ss", prop_conjunction_ss),
      r_to_nhr(hashval_con, "conjunction tt", prop_conjunction_tt),
      r_to_nhr(hashval_con, "conjunction tl", prop_conjunction_tl),
      r_to_nhr(hashval_con, "conjunction lt", prop_conjunction_lt),
      r_to_nhr(hashval_con, "conjunction ts", prop_conjunction_ts),
      r_to_nhr(hashval_con, "conjunction st", prop_conjunction_st),
      r_to_nhr(hashval_dis, "disjunction ll", prop_disjunction_ll),
      r_to_nhr(hashval_dis, "disjunction ls", prop_disjunction_ls),
      r_to_nhr(hashval_dis, "disjunction sl", prop_disjunction_sl),
      r_to_nhr(hashval_dis, "disjunction ss", prop_disjunction_ss),
      r_to_nhr(hashval_dis, "disjunction tt", prop_disjunction_tt),
      r_to_nhr(hashval_dis, "disjunction tl", prop_disjunction_tl),
      r_to_nhr(hashval_dis, "disjunction lt", prop_disjunction_lt),
      r_to_nhr(hashval_dis, "disjunction ts", prop_disjunction_ts),
      r_to_nhr(hashval_dis, "disjunction st", prop_disjunction_st),
      r_to_nhr(hashval_imp, "implication ll", prop_implication_ll),
      r_to_nhr(hashval_imp, "implication ls", prop_implication_ls),
      r_to_nhr(hashval_imp, "implication sl", prop_implication_sl),
      r_to_nhr(hashval_imp, "implication ss", prop_implication_ss),
      r_to_nhr(hashval_imp, "implication tt", prop_implication_tt),
      r_to_nhr(hashval_imp, "implication tl", prop_implication_tl),
      r_to_nhr(hashval_imp, "implication lt", prop_implication_lt),
      r_to_nhr(hashval_imp, "implication ts", prop_implication_ts),
      r_to_nhr(hashval_imp, "implication st", prop_implication_st))

/**
 * Distribution and De Morgan splits, tagged by the connective at the top of each left-hand side.
 * For dis split 1, A and B or C parses with or on top, hence hashval_dis.
 */
final val prop_splits =
 List(r_to_nhr(hashval_not, "not split con", prop_not_split_con),
      r_to_nhr(hashval_not, "not split dis", prop_not_split_dis),
      r_to_nhr(hashval_con, "con split 1", prop_con_split_1),
      r_to_nhr(hashval_con, "con split 2", prop_con_split_2),
      r_to_nhr(hashval_dis, "dis split 1", prop_dis_split_1),
      r_to_nhr(hashval_dis, "dis split 2", prop_dis_split_2),
      r_to_nhr(hashval_imp, "imp split 1", prop_imp_split_1),
      r_to_nhr(hashval_imp, "imp split 2", prop_imp_split_2))

//*********************** extractors, each applied to (live_f, safe_f)

final val prop_extract_lives : List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] =
 // Factories that each take the pair (live_f, safe_f) and return a named rule, listed in the order
 // not, and, or, implication.
 List((live_f, safe_f) => prop_not_extract_live(live_f, safe_f),
      (live_f, safe_f) => prop_con_extract_live(live_f, safe_f),
      (live_f, safe_f) => prop_dis_extract_live(live_f, safe_f),
      (live_f, safe_f) => prop_imp_extract_live(live_f, safe_f))

final val prop_extract_lives_ctxt : List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] =
 // Context versions in the same connective order, so an index selects the same connective in all
 // four extractor lists.
 List((live_f, safe_f) => prop_not_extract_live_ctxt(live_f, safe_f),
      (live_f, safe_f) => prop_con_extract_live_ctxt(live_f, safe_f),
      (live_f, safe_f) => prop_dis_extract_live_ctxt(live_f, safe_f),
      (live_f, safe_f) => prop_imp_extract_live_ctxt(live_f, safe_f))

final val prop_extract_safes : List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] =
 // Safe extractors, again in the order not, and, or, implication, so they line up index for index
 // with the live lists.
 List((live_f, safe_f) => prop_not_extract_safe(live_f, safe_f),
      (live_f, safe_f) => prop_con_extract_safe(live_f, safe_f),
      (live_f, safe_f) => prop_dis_extract_safe(live_f, safe_f),
      (live_f, safe_f) => prop_imp_extract_safe(live_f, safe_f))

final val prop_extract_safes_ctxt : List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] =
 List((live_f, safe_f) => prop_not_extract_safe_ctxt(live_f, safe_f),
      (live_f, safe_f) => prop_con_extract_safe_ctxt(live_f, safe_f),
      (live_f, safe_f) => prop_dis_extract_safe_ctxt(live_f, safe_f),
      (live_f, safe_f) => prop_imp_extract_safe_ctxt(live_f, safe_f))

//*********************** weakening

final val prop_weaken : Tlrule[Tlseq, Tlseq] =
  // Offers prop_weaken_true and prop_weaken_false as two alternatives.
  r_or2(prop_weaken_true, prop_weaken_false)

/**
 * Weakens the first disjunct with prop_weaken through prop_dis_lem_1, then applies
 * prop_dis_false_1, with r_strengthenp around the sequence. prop_weaken is declared just above
 * because object vals initialise in order.
 */
final val prop_weaken_dis_false_1 : Tlrule[Tlseq, Tlseq] =
  r_strengthenp(r_seq2(s_apply(prop_dis_lem_1, prop_weaken), prop_dis_false_1))

/**
 * Same as the first-disjunct rule but on the second disjunct, through prop_dis_lem_2 and
 * prop_dis_false_2.
 */
final val prop_weaken_dis_false_2 : Tlrule[Tlseq, Tlseq] =
  r_strengthenp(r_seq2(s_apply(prop_dis_lem_2, prop_weaken), prop_dis_false_2))

}
