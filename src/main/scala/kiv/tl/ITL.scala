/*
 * Builds interval-temporal-logic rewrite rules and lemma strategies for composition ([: vl |
 * alpha; beta]), tlprefix, program expressions and star/pstar iteration. Each rule starts from a
 * pattern equivalence or implication, parsed once when the object is initialised. An operator rule
 * has a test function that computes an argument from a Tlstate and an apply function that uses
 * that argument. A lemma strategy instead moves down into a subformula, runs an inner rule there
 * and rebuilds the outer formula on the way up. Public *_fun methods apply one rule directly to a
 * state. The Tlrule and Strategy values feed the exported lists at the end, where each entry is
 * paired with the Hashval it is filed under.
 */
package kiv.tl

import kiv.expr._
import kiv.mvmatch._
import kiv.parser._
import kiv.prog._
import kiv.tl.Param.{sparam_marker, sparam_quant}
import kiv.signature.GlobalSig
import kiv.util._
import zentelio.util.{Basicfuns, Primitive}

/*
 *  ITL rules and strategies
 */
object ITL {

  // special purpose rules
  final private val itl_lst_dnf_new0_pat = Parse.parse_patexpr("Last <-> tl-dnf(true, true, Last)" )
  /**
   * Builds the operator rule "last dnf" from the pattern, which rewrites Last into a tl-dnf form
   * with true conditions and Last as the remaining part.
   */
  final private val itl_lst_dnf_new0 = OperatorFct.primr_mlem ("last dnf", itl_lst_dnf_new0_pat)
  /**
   * The argument from primr_testfunc is the only input primr_appfunc gets besides the state, so
   * the test must run first. Nothing here catches what the test raises, so a failed test reaches
   * the caller and the apply step never runs.
   */
  def itl_lst_dnf_new_fun (state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = itl_lst_dnf_new0.primr_testfunc(state)
							     val rulestate = itl_lst_dnf_new0.primr_appfunc(state, rulearg)
							     rulestate }
  /**
   * The conjunctive counterpart of "last dnf", with false conditions and \W false as the step
   * part. The backslash is doubled because this is an ordinary string literal, not a triple-quoted
   * one.
   */
  final private val itl_lst_cnf_new0_pat = Parse.parse_patexpr("Last <-> tl-cnf(false, false, \\W false)" )
  final private val itl_lst_cnf_new0 = OperatorFct.primr_mlem ("last cnf", itl_lst_cnf_new0_pat)
  /**
   * Same test-then-apply sequence as itl_lst_dnf_new_fun, driven by the "last cnf" rule.
   */
  def itl_lst_cnf_new_fun (state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = itl_lst_cnf_new0.primr_testfunc(state)
                                                             val rulestate = itl_lst_cnf_new0.primr_appfunc(state, rulearg)
                                                             rulestate }
  
  // general rules and strategies	
  final private val itl_comp_lem0_pat = Parse.parse_patexpr ("""    (all Boolvar. [: | [PL ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])]; [PL Boolvar]])
             -> ([: $vl2 | $alpha1; $beta] -> [: $vl2 | $alpha2; $beta])""")
  /**
   * Lemma saying that if alpha1 implies alpha2 (stated for every Boolvar continuation) then
   * alpha1; beta implies alpha2; beta with beta fixed. prims_lem turns it into a down/up
   * primitive, and prims_dnf wraps that primitive.
   */
  final private val itl_comp_lem0 = StrategyFct.prims_dnf (StrategyFct.prims_lem("comp lem", itl_comp_lem0_pat))
  /**
   * Given an inner rule, builds a rule that takes the state down through the lemma, runs the inner
   * rule on the down state and maps each option back up. It raises Basicfuns.fail when the inner
   * rule offers nothing, so it never returns an empty option list. The up step is inside each
   * option's thunk, so it runs only when that option is forced. It then uses the outer state and
   * the match mt captured on the way down.
   */
  final val itl_comp_lem : Strategy[Tlseq, Tlseq] = Strategy (Hashval.hashval_vl_comp,
    (rule) => (Genrule.r_make ("", (state) => { val (downstate, mt) = itl_comp_lem0.prims_downfun() (state)
						val opts = (rule.r_func () (downstate))
						if (opts.isEmpty) throw Basicfuns.fail
						for(opt <- (opts)) yield (opt._1, () => { itl_comp_lem0.prims_upfun () (state, mt, opt._2()) }) }, Hashval.hashval_vl_comp)))
  /**
   * Single-result form of the same lemma: down, apply ruf, then up with the original state and
   * match. Unlike the Strategy above, it has no option list and no empty check, so any failure
   * from the down step or ruf propagates directly.
   */
  def itl_comp_lem_fun (ruf : ((Tlstate[Tlseq]) => (Tlstate[Tlseq]))) = (state : Tlstate[Tlseq]) => { val (downstate, mt) = itl_comp_lem0.prims_downfun() (state)
        val rulestate = ruf(downstate)
        itl_comp_lem0.prims_upfun () (state, mt, rulestate ) }

  /**
   * Context variant under path prefix List(0). The second-component lemma below uses List(1),
   * matching which side of the semicolon each lemma changes.
   */
  final private val itl_comp_ctxtlem_1 = StrategyFct.s_path_prefix (List(0), itl_comp_lem)
  /**
   * The path-prefixed primitive is built once per call of this method, and the returned function
   * uses it for both the down and the up step.
   */
  private def itl_comp_ctxtlem_1_fun (ruf : ((Tlstate[Tlseq]) => (Tlstate[Tlseq]))) = { val pstrat = StrategyFct.prims_path_prefix(List(0), itl_comp_lem0)
                                                                             (state : Tlstate[Tlseq]) => { val (downstate, mt) = pstrat.prims_downfun() (state)
                                                                                                  val rulestate = ruf(downstate)
                                                                                                  pstrat.prims_upfun () (state, mt, rulestate ) } }

  /**
   * Mirror of comp lem: beta stays as the prefix and the program after it changes. The premise is
   * \G (alpha1 -> alpha2) with no Boolvar quantification.
   */
  final private val itl_comp_lem_20_pat = Parse.parse_patexpr ("""    \G ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
             -> ([: $vl2 | $beta; $alpha1] -> [: $vl2 | $beta; $alpha2])""")
  /**
   * Like comp lem, the primitive is wrapped in prims_dnf.
   */
  final private val itl_comp_lem_20 = StrategyFct.prims_dnf (StrategyFct.prims_lem("comp lem 2", itl_comp_lem_20_pat))
  /**
   * Same down/run/up shape as itl_comp_lem, including the fail on no options, but built on the
   * second-component primitive.
   */
  final private val itl_comp_lem_2 : Strategy[Tlseq, Tlseq] = Strategy (Hashval.hashval_vl_comp,
  (rule) => (Genrule.r_make ("", (state) => { val (downstate, mt) = itl_comp_lem_20.prims_downfun() (state)
						     val opts = (rule.r_func () (downstate))
						     if (opts.isEmpty) throw Basicfuns.fail
						     for(opt <- (opts)) yield (opt._1, () =>  { itl_comp_lem_20.prims_upfun () (state, mt, opt._2()) }) }, Hashval.hashval_vl_comp)))
  /**
   * Direct form of comp lem 2; it is exported only through itl_lem_funs.
   */
  private def itl_comp_lem_2_fun (ruf : ((Tlstate[Tlseq]) => (Tlstate[Tlseq]))) = (state : Tlstate[Tlseq]) => { val (downstate, mt) = itl_comp_lem_20.prims_downfun() (state)
        val rulestate = ruf(downstate)
        itl_comp_lem_20.prims_upfun () (state, mt, rulestate ) }

  /**
   * Context variant with path prefix List(1), the second component of the composition.
   */
  final private val itl_comp_ctxtlem_2 = StrategyFct.s_path_prefix (List(1), itl_comp_lem_2)
  /**
   * Same construction as itl_comp_ctxtlem_1_fun but with prefix List(1) over the second-component
   * primitive.
   */
  private def itl_comp_ctxtlem_2_fun (ruf : ((Tlstate[Tlseq]) => (Tlstate[Tlseq]))) = { val pstrat = StrategyFct.prims_path_prefix(List(1), itl_comp_lem_20)
                                                                             (state : Tlstate[Tlseq]) => { val (downstate, mt) = pstrat.prims_downfun() (state)
                                                                                                  val rulestate = ruf(downstate)
                                                                                                  pstrat.prims_upfun () (state, mt, rulestate ) } }

  /**
   * Equivalence that splits a disjunction in the first part of a composition into a disjunction of
   * two compositions that share $vl2 and $beta.
   */
  final private val itl_comp_dis0_pat = Parse.parse_patexpr("[: $vl2 | [PL $Phi1 or $Phi2]; $beta] <-> [: $vl2 | [PL $Phi1]; $beta] or [: $vl2 | [PL $Phi2]; $beta]" )
  final private val itl_comp_dis0 = OperatorFct.primr_mlem ("comp dis", itl_comp_dis0_pat)
  /**
   * Wraps the operator as a Tlrule with exactly one named option. The test runs eagerly when the
   * rule is asked for options, while the rewrite waits inside the thunk until the option is taken.
   */
  final private val itl_comp_dis : Tlrule[Tlseq, Tlseq] = Tlrule (itl_comp_dis0.primr_hash, itl_comp_dis0.primr_name,
						(state : Tlstate[Tlseq]) => { val rulearg = itl_comp_dis0.primr_testfunc(state)
								      val rules = List((itl_comp_dis0.primr_name,() =>  { itl_comp_dis0.primr_appfunc(state, rulearg) }))
								      rules} )
  /**
   * Direct form of comp dis, with the test and apply run back to back.
   */
  def itl_comp_dis_fun (state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = itl_comp_dis0.primr_testfunc(state)
							    val rulestate = itl_comp_dis0.primr_appfunc(state, rulearg)
							    rulestate}

  /**
   * Context form of comp dis, tied by r_path_starts_with to index 0, the same index the
   * first-component context lemma uses as its path prefix.
   */
  final private val itl_ctxt_comp_dis = Genrule.r_path_starts_with(itl_comp_dis,0)

  /**
   * Mirror of comp dis for a disjunction in the second part of the composition, after $alpha.
   */
  final private val itl_comp_dis_20_pat = Parse.parse_patexpr("[: $vl2 | $alpha; [PL $Phi1 or $Phi2]] <-> [: $vl2 | $alpha; [PL $Phi1]] or [: $vl2 | $alpha; [PL $Phi2]]" )
  final private val itl_comp_dis_20 = OperatorFct.primr_mlem ("comp dis 2", itl_comp_dis_20_pat)
  /**
   * One-option Tlrule around comp dis 2, built the same way as itl_comp_dis.
   */
  final private val itl_comp_dis_2 : Tlrule[Tlseq, Tlseq] = Tlrule (itl_comp_dis_20.primr_hash, itl_comp_dis_20.primr_name,
						(state : Tlstate[Tlseq]) => { val rulearg = itl_comp_dis_20.primr_testfunc(state)
								      val rules = List((itl_comp_dis_20.primr_name,() =>  { itl_comp_dis_20.primr_appfunc(state, rulearg) }))
								      rules} )
  /**
   * Context form of comp dis 2 on index 1, matching the second-component prefix.
   */
  final private val itl_ctxt_comp_dis_2 = Genrule.r_path_starts_with(itl_comp_dis_2,1)

  final private val itl_comp_ex0_arg = Parse.parse_patexpr("[: $vl2 | $beta]" )
  /**
   * Pulls an existential out of the first part of a composition. $vl0 and $Phi0 occur only on the
   * right, so the parameter has to supply them instead of matching them.
   */
  final private val itl_comp_ex0_pat = Parse.parse_patexpr("[: $vl2 | [PL ex $vl. $Phi]; $beta] <-> ex $vl0. [: $vl2 | [PL $Phi0]; $beta]")
  /**
   * sparam_quant gets the bound list $vl, the body $Phi, the surrounding pattern [: $vl2 | $beta]
   * as context, and the metavariables $vl0 and $Phi0 it must fill.
   */
  final private val itl_comp_ex0 = OperatorFct.primr_pmlem ("comp ex", itl_comp_ex0_pat,
	     Param.sparam_quant(GlobalSig.vlmv, GlobalSig.bigphimv, itl_comp_ex0_arg, GlobalSig.vl0mv, GlobalSig.bigphi0mv))
  /**
   * Direct form of comp ex; fails wherever the test function fails.
   */
  def itl_comp_ex_fun (state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = itl_comp_ex0.primr_testfunc(state)
							  val rulestate = itl_comp_ex0.primr_appfunc(state, rulearg)
							  rulestate }

  /**
   * Result shape for the quantifier parameter below: the body after instantiation, written with
   * $tau0 and $phi0.
   */
  final private val itl_comp_live0_arg3 = Parse.parse_patexpr("""(\F $tau0) and $phi0""")
  /**
   * Context the quantifier parameter gets: the rest of the composition.
   */
  final private val itl_comp_live0_arg2 = Parse.parse_patexpr("""[: $vl2 | $beta]""")
  /**
   * Body shape the quantifier parameter reads: the matched formula under the existential.
   */
  final private val itl_comp_live0_arg1 = Parse.parse_patexpr("""(\F $tau) and $phi""")
  /**
   * Only an implication, not an equivalence: a liveness conjunct \F $tau inside the first part is
   * moved out in front of the composition.
   */
  final private val itl_comp_live0_pat = Parse.parse_patexpr("""   [: $vl2 | [PL ex $vl. \F $tau and $phi]; $beta]
             -> ex $vl0. \F $tau0 and [: $vl2 | [PL $phi0]; $beta]""")
  /**
   * primr_weakenp wraps the implication lemma. The parameter is the sparam_and of a marker check
   * on $vl and $tau with a quantifier step that turns the arg1 body into the arg3 shape in the
   * context of arg2.
   */
  final private val itl_comp_live0 = Genrule.primr_weakenp ( 
   OperatorFct.primr_pmlem ("comp live", itl_comp_live0_pat,
     Param.sparam_and(Param.sparam_markerp(GlobalSig.vlmv, GlobalSig.taumv),
       sparam_quant(GlobalSig.vlmv, itl_comp_live0_arg1, itl_comp_live0_arg2,
		    GlobalSig.vl0mv, itl_comp_live0_arg3))))
  /**
   * One-option Tlrule around comp live, used as the second step of the extract-live rules.
   */
  final private val itl_comp_live : Tlrule[Tlseq, Tlseq] = Tlrule (itl_comp_live0.primr_hash, itl_comp_live0.primr_name,
						(state : Tlstate[Tlseq]) => { val rulearg = itl_comp_live0.primr_testfunc(state)
								      val rules = List((itl_comp_live0.primr_name,() =>  { itl_comp_live0.primr_appfunc(state, rulearg) }))
								      rules} )

  /**
   * Result shape for the safety quantifier parameter, with $tau0 and $phi0.
   */
  final private val itl_comp_safe0_arg3 = Parse.parse_patexpr("""(\F \G $tau0) -> $phi0""")
  final private val itl_comp_safe0_arg2 = Parse.parse_patexpr("""[: $vl2 | $beta]""")
  /**
   * Body shape read from the universally quantified safety formula.
   */
  final private val itl_comp_safe0_arg1 = Parse.parse_patexpr("""(\F \G $tau) -> $phi""")
  /**
   * Here the composition with the universal safety formula is the conclusion. The premise asks
   * that after $phi0 the rest satisfies $tau0 or the remaining program $beta.
   */
  final private val itl_comp_safe0_pat = Parse.parse_patexpr("""   (all $vl0. \F \G $tau0 -> [: $vl2 | [PL $phi0]; [PL $tau0 or [: $vl2 | $beta]]])
          -> [: $vl2 | [PL all $vl. \F $tau -> $phi]; $beta]""")
  /**
   * primr_strengthenp wraps this lemma, matching that the rewritten formula is on the right of the
   * implication. The parameter pairs the same marker check and quantifier step as comp live.
   */
  final private val itl_comp_safe0 = Genrule.primr_strengthenp ( 
   OperatorFct.primr_pmlem ("comp safe", itl_comp_safe0_pat,
     Param.sparam_and(Param.sparam_markerp(GlobalSig.vlmv, GlobalSig.taumv),
       sparam_quant(GlobalSig.vlmv, itl_comp_safe0_arg1, itl_comp_safe0_arg2,
                    GlobalSig.vl0mv, itl_comp_safe0_arg3)))
)
  /**
   * One-option Tlrule around comp safe, used as the second step of the extract-safe rules.
   */
  final private val itl_comp_safe : Tlrule[Tlseq, Tlseq] = Tlrule (itl_comp_safe0.primr_hash, itl_comp_safe0.primr_name,
						(state : Tlstate[Tlseq]) => { val rulearg = itl_comp_safe0.primr_testfunc(state)
								      val rules = List((itl_comp_safe0.primr_name,() =>  { itl_comp_safe0.primr_appfunc(state, rulearg) }))
								      rules} )


  /**
   * A composition whose first part is false is false.
   */
  final private val itl_comp_false0_pat = Parse.parse_patexpr("[: $vl2 | [PL false]; $beta] <-> false" )
  final private val itl_comp_false0 = OperatorFct.primr_mlem ("comp false", itl_comp_false0_pat)
  /**
   * Direct form of comp false.
   */
  def itl_comp_false_fun (state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = itl_comp_false0.primr_testfunc(state)
							       val rulestate = itl_comp_false0.primr_appfunc(state, rulearg)
							       rulestate }
  
  /**
   * Conditional rewrite: under Last, the composition is the conjunction of its two parts.
   * prop_primmlem_pre builds the rule with Last as its precondition.
   */
  final private val lst_comp0_pat = Parse.parse_patexpr("Last -> ([: $vl2 | $alpha; $beta] <-> [: $vl2 | $alpha] and [: $vl2 | $beta])" )
  final private val lst_comp0 = PropSimp.prop_primmlem_pre ("lst comp", lst_comp0_pat)
  /**
   * Direct form of lst comp; same test-then-apply sequence.
   */
  def lst_comp_fun (state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = lst_comp0.primr_testfunc(state)
							 val rulestate = lst_comp0.primr_appfunc(state, rulearg)
							 rulestate }

  final private val itl_comp_term0_arg = Parse.parse_patexpr("""[: $vl2 | $alpha; $beta]""")
  /**
   * Case split on whether the first part ends. Either alpha runs forever (\G not Last), or some
   * marker $tau becomes true exactly when alpha ends and beta continues from there.
   */
  final private val itl_comp_term0_pat = Parse.parse_patexpr("""    [: $vl2 | $alpha; $beta]
             <->    [: $vl2 | $alpha] and \G not Last
                 or ex $vl. \F $tau and [: $vl2 | [PL [: $vl2 | $alpha] and \G ($tau <-> Last)]; $beta]""")
  /**
   * $vl and $tau appear on the right under an existential but not on the left, so sparam_marker
   * supplies them from the matched composition passed as its context.
   */
  final private val itl_comp_term0 = OperatorFct.primr_pmlem ("comp term", itl_comp_term0_pat,
     sparam_marker(itl_comp_term0_arg, GlobalSig.vlmv, GlobalSig.taumv))
  /**
   * Public one-option Tlrule for comp term.
   */
  final val itl_comp_term : Tlrule[Tlseq, Tlseq] = Tlrule (itl_comp_term0.primr_hash, itl_comp_term0.primr_name,
						(state : Tlstate[Tlseq]) => { val rulearg = itl_comp_term0.primr_testfunc(state)
								      val rules = List((itl_comp_term0.primr_name,() =>  { itl_comp_term0.primr_appfunc(state, rulearg) }))
								      rules} )

  /**
   * When the first part is a tl-dnf whose remainder is Last, the composition collapses to the
   * conditions holding now plus beta starting at the same state.
   */
  final private val itl_comp_last_h0_pat = Parse.parse_patexpr("""    [: $vl2 | [PL tl-dnf($tau, $blck, Last)]; $beta]
                         <-> tl-dnf($tau0 and $blck0, true, \W true) and [: $vl2 | $beta]""")
  /**
   * sparam_stp checks $tau and $blck, and sparam_last computes $tau0 and $blck0, which occur only
   * on the right.
   */
  final private val itl_comp_last_h0 = OperatorFct.primr_pmlem ("comp last", itl_comp_last_h0_pat,
     Param.sparam_and(Param.sparam_stp(GlobalSig.taumv, GlobalSig.blckmv),
		      Param.sparam_last(GlobalSig.taumv, GlobalSig.blckmv, GlobalSig.tau0mv, GlobalSig.blck0mv)))
  /**
   * Direct form of comp last.
   */
  def itl_comp_last_h_fun (state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = itl_comp_last_h0.primr_testfunc(state)
							      val rulestate = itl_comp_last_h0.primr_appfunc(state, rulearg)
							      rulestate }

  /**
   * Moves the composition under \X: after one step of the first part, the rest of it followed by
   * beta continues.
   */
  final private val itl_comp_step_h0_pat = Parse.parse_patexpr("""    [: $vl2 | [PL tl-dnf($tau, $blck, \X $Phi)]; $beta]
                        <-> tl-dnf($tau, $blck, \X [: $vl2 | [PL $Phi]; $beta])""")
  final private val itl_comp_step_h0 = OperatorFct.primr_mlem ("comp step", itl_comp_step_h0_pat)
  /**
   * Direct form of comp step.
   */
  def itl_comp_step_h_fun (state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = itl_comp_step_h0.primr_testfunc(state)
							      val rulestate = itl_comp_step_h0.primr_appfunc(state, rulearg)
							      rulestate }

  /**
   * Special case of comp step where the first part ends after the step, so only beta remains under
   * \X.
   */
  final private val itl_comp_step_last_h0_pat = Parse.parse_patexpr("""    [: $vl2 | [PL tl-dnf($tau, $blck, \X Last)]; $beta]
                        <-> tl-dnf($tau, $blck, \X [: $vl2 | $beta])""")
  final private val itl_comp_step_last_h0 = OperatorFct.primr_mlem ("comp step last", itl_comp_step_last_h0_pat)
  /**
   * Direct form of comp step last.
   */
  def itl_comp_step_last_h_fun (state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = itl_comp_step_last_h0.primr_testfunc(state)
							      val rulestate = itl_comp_step_last_h0.primr_appfunc(state, rulearg)
							      rulestate }

  /**
   * A weak step is the disjunction of the ending case, built as in comp last, and the strong step
   * case.
   */
  final private val itl_comp_wstep_h0_pat = Parse.parse_patexpr("""    [: $vl2 | [PL tl-dnf($tau, $blck, \W $Phi)]; $beta]
             <->    tl-dnf($tau0 and $blck0, true, \W true) and [: $vl2 | $beta]
                 or tl-dnf($tau, $blck, \X [: $vl2 | [PL $Phi]; $beta])""")
  /**
   * Uses the same parameter pair as comp last to fill $tau0 and $blck0 for the ending disjunct.
   */
  final private val itl_comp_wstep_h0 = OperatorFct.primr_pmlem ("comp wstep", itl_comp_wstep_h0_pat,
     Param.sparam_and(Param.sparam_stp(GlobalSig.taumv, GlobalSig.blckmv),
		      Param.sparam_last(GlobalSig.taumv, GlobalSig.blckmv, GlobalSig.tau0mv, GlobalSig.blck0mv)))
  /**
   * Direct form of comp wstep.
   */
  def itl_comp_wstep_h_fun (state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = itl_comp_wstep_h0.primr_testfunc(state)
							      val rulestate = itl_comp_wstep_h0.primr_appfunc(state, rulearg)
							      rulestate }

  
  /**
   * Two rules in sequence, named "comp extract live": first comp lem runs with live_f as its inner
   * rule, then comp live rewrites the result.
   */
  private def itl_comp_extract_live (live_f : Tlrule[Tlseq, Tlseq], safe_f : Tlrule[Tlseq, Tlseq]) =
    Genrule.r_set_name("comp extract live",
      OperatorFct.r_seq2(StrategyFct.s_apply (itl_comp_lem,live_f), itl_comp_live))

  /**
   * Same sequence as comp extract live, but reaches the composition through the List(0) context
   * lemma.
   */
  private def itl_comp_extract_live_ctxt (live_f : Tlrule[Tlseq, Tlseq], safe_f : Tlrule[Tlseq, Tlseq]) =
    Genrule.r_set_name("comp extract live ctxt",
      OperatorFct.r_seq2(StrategyFct.s_apply (itl_comp_ctxtlem_1,live_f), itl_comp_live))

  /**
   * Two rules in sequence, named "comp extract safe": comp lem with safe_f as its inner rule, then
   * comp safe.
   */
  private def itl_comp_extract_safe (live_f : Tlrule[Tlseq, Tlseq], safe_f : Tlrule[Tlseq, Tlseq]) =
    Genrule.r_set_name("comp extract safe",
      OperatorFct.r_seq2(StrategyFct.s_apply (itl_comp_lem,safe_f), itl_comp_safe))

  /**
   * Context form of comp extract safe, through the List(0) context lemma.
   */
  private def itl_comp_extract_safe_ctxt (live_f : Tlrule[Tlseq, Tlseq], safe_f : Tlrule[Tlseq, Tlseq]) =
    Genrule.r_set_name("comp extract safe ctxt",
      OperatorFct.r_seq2(StrategyFct.s_apply (itl_comp_ctxtlem_1,safe_f), itl_comp_safe))

  /**
   * Each of these four lists holds one builder that takes the pair (live_f, safe_f). All four
   * share that element type.
   */
  final val itl_extract_lives = List[((Tlrule[Tlseq, Tlseq],Tlrule[Tlseq, Tlseq])=>Tlrule[Tlseq, Tlseq])] (itl_comp_extract_live)
  final val itl_extract_lives_ctxt = List[((Tlrule[Tlseq, Tlseq],Tlrule[Tlseq, Tlseq])=>Tlrule[Tlseq, Tlseq])] (itl_comp_extract_live_ctxt)
  final val itl_extract_safes =  List[((Tlrule[Tlseq, Tlseq],Tlrule[Tlseq, Tlseq])=>Tlrule[Tlseq, Tlseq])] (itl_comp_extract_safe)
  final val itl_extract_safes_ctxt = List[((Tlrule[Tlseq, Tlseq],Tlrule[Tlseq, Tlseq])=>Tlrule[Tlseq, Tlseq])] (itl_comp_extract_safe_ctxt)

  /**
   * Monotonicity of star: if $Phi1 implies $Phi2 globally (for every Boolvar continuation), then
   * $Phi1 star implies $Phi2 star.
   */
  final private val prg_star_lem0_pat = Parse.parse_patexpr ("""  (all Boolvar. [: | [PL \G ($Phi1 -> $Phi2)]; [PL Boolvar]])
       -> ($Phi1 star -> $Phi2 star)""")
  /**
   * Unlike comp lem and prfx lem, this primitive has no prims_dnf wrapper.
   */
  final private val prg_star_lem0 = StrategyFct.prims_lem("star lem", prg_star_lem0_pat)
  /**
   * Same down/run/up Strategy shape as itl_comp_lem, filed under hashval_star.
   */
  final private val prg_star_lem : Strategy[Tlseq, Tlseq] = Strategy (Hashval.hashval_star,
    (rule) => (Genrule.r_make ("", (state) => { val (downstate, mt) = prg_star_lem0.prims_downfun() (state)
						val opts = (rule.r_func () (downstate))
						if (opts.isEmpty) throw Basicfuns.fail
						for(opt <- (opts)) yield (opt._1, () => { prg_star_lem0.prims_upfun () (state, mt, opt._2()) }) }, Hashval.hashval_star)))
  /**
   * Context variant of the star lemma under path prefix List(0).
   */
  final private val prg_star_ctxtlem = StrategyFct.s_path_prefix (List(0), prg_star_lem)
  /**
   * Path-prefixed single-result form, built once per call like the comp context functions.
   */
  private def prg_star_ctxtlem_fun (ruf : ((Tlstate[Tlseq]) => (Tlstate[Tlseq]))) = { val pstrat = StrategyFct.prims_path_prefix(List(0), prg_star_lem0)
                                                                              (state : Tlstate[Tlseq]) => { val (downstate, mt) = pstrat.prims_downfun() (state)
                                                                                                   val rulestate = ruf(downstate)
                                                                                                   pstrat.prims_upfun () (state, mt, rulestate ) } }

  /**
   * Single-result form of the star lemma, exported in itl_lem_funs.
   */
  private def prg_star_lem_fun (ruf : ((Tlstate[Tlseq]) => (Tlstate[Tlseq]))) = (state : Tlstate[Tlseq]) => { val (downstate, mt) = prg_star_lem0.prims_downfun() (state)
        val rulestate = ruf(downstate)
        prg_star_lem0.prims_upfun () (state, mt, rulestate ) }
  /**
   * Unwinds star into either Last or one iteration that satisfies not Last followed by star again.
   */
  final private val prg_star0_pat = Parse.parse_patexpr ("""$Phi star  <-> [: | [PL $Phi and not Last]; [PL $Phi star]] or Last""")
  final private val prg_star0 = OperatorFct.primr_mlem( "unwind star", prg_star0_pat)
   // Direct form of unwind star.
   def prg_star_fun (state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = prg_star0.primr_testfunc(state)
							 val rulestate = prg_star0.primr_appfunc(state, rulearg)
							 rulestate }
  /**
   * Under Last, star is true.
   */
  final private val prg_last_star0_pat = Parse.parse_patexpr("Last -> ($Phi star <-> true)" )
  final private val prg_last_star0 = PropSimp.prop_primmlem_pre ("last star", prg_last_star0_pat)
  /**
   * Direct form of last star.
   */
  def prg_last_star_fun (state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = prg_last_star0.primr_testfunc(state)
							    val rulestate = prg_last_star0.primr_appfunc(state, rulearg)
							    rulestate }
  /**
   * Under not Last only the unrolled disjunct of unwind star remains.
   */
  final private val prg_nlast_star0_pat = Parse.parse_patexpr("not Last -> ($Phi star  <-> [: | [PL $Phi and not Last]; [PL $Phi star]])" )
  final private val prg_nlast_star0 = PropSimp.prop_primmlem_pre ("notlast star", prg_nlast_star0_pat)
  /**
   * Direct form of notlast star.
   */
  def prg_nlast_star_fun (state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = prg_nlast_star0.primr_testfunc(state)
							       val rulestate = prg_nlast_star0.primr_appfunc(state, rulearg)
							       rulestate }
  /**
   * Program-star version of notlast star: one step of the program expression that is not Last,
   * then {$alpha} star again.
   */
  final private val prg_nlast_pstar0_pat = Parse.parse_patexpr("not Last -> ([: $vl2 | {$alpha} star] <-> [: $vl2 | [PL [: $vl2 | $alpha] and not Last]; {$alpha} star])" )
  final private val prg_nlast_pstar0 = PropSimp.prop_primmlem_pre ("notlast pstar", prg_nlast_pstar0_pat)
  /**
   * Direct form of notlast pstar.
   */
  def prg_nlast_pstar_fun (state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = prg_nlast_pstar0.primr_testfunc(state)
							       val rulestate = prg_nlast_pstar0.primr_appfunc(state, rulearg)
							       rulestate }
  /**
   * Unwinds star, then passes the result to the follow-up given to rfun_post2. The follow-up
   * reaches a disjunct through prop_dis_lem_1_fun, enters the composition through
   * itl_comp_lem_fun, and runs the propositional simplifier there.
   */
  def prg_star_dnf_new_fun (x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = OperatorFct.rfun_post2( prg_star_fun, PropBasic.prop_dis_lem_1_fun (itl_comp_lem_fun (PropSimp.prop_simplifier_fun))) (x0)

  /**
   * Monotonicity of program star, stated on program expressions under a shared $vl2.
   */
  final private val prg_pstar_lem0_pat = Parse.parse_patexpr ("""  (all Boolvar. [: | [PL \G ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])]; [PL Boolvar]])
       -> ([: $vl2 | {$alpha1} star] -> [: $vl2 | {$alpha2} star])""")
  final private val prg_pstar_lem0 = StrategyFct.prims_lem("pstar lem", prg_pstar_lem0_pat)
  /**
   * Same down/run/up Strategy shape, filed under hashval_vl_pstar.
   */
  final private val prg_pstar_lem : Strategy[Tlseq, Tlseq] = Strategy (Hashval.hashval_vl_pstar,
    (rule) => (Genrule.r_make ("", (state) => { val (downstate, mt) = prg_pstar_lem0.prims_downfun() (state)
						val opts = (rule.r_func () (downstate))
						if (opts.isEmpty) throw Basicfuns.fail
						for(opt <- (opts)) yield (opt._1, () => { prg_pstar_lem0.prims_upfun () (state, mt, opt._2()) }) }, Hashval.hashval_vl_pstar)))
  /**
   * Context variant of pstar lem under path prefix List(0).
   */
  final private val prg_pstar_ctxtlem = StrategyFct.s_path_prefix (List(0), prg_pstar_lem)
  /**
   * Path-prefixed single-result form of the pstar lemma.
   */
  private def prg_pstar_ctxtlem_fun (ruf : ((Tlstate[Tlseq]) => (Tlstate[Tlseq]))) = { val pstrat = StrategyFct.prims_path_prefix(List(0), prg_pstar_lem0)
                                                                              (state : Tlstate[Tlseq]) => { val (downstate, mt) = pstrat.prims_downfun() (state)
                                                                                                   val rulestate = ruf(downstate)
                                                                                                   pstrat.prims_upfun () (state, mt, rulestate ) } }
  /**
   * Single-result form of the pstar lemma.
   */
  private def prg_pstar_lem_fun (ruf : ((Tlstate[Tlseq]) => (Tlstate[Tlseq]))) = (state : Tlstate[Tlseq]) => { val (downstate, mt) = prg_pstar_lem0.prims_downfun() (state)
        val rulestate = ruf(downstate)
        prg_pstar_lem0.prims_upfun () (state, mt, rulestate ) }
  /**
   * Unwinds program star the same way as star: Last, or one non-Last iteration followed by the
   * star again.
   */
  final private val prg_pstar0_pat = Parse.parse_patexpr ("""[: $vl2 | {$alpha} star] <-> [: $vl2 | [PL [: $vl2 | $alpha] and not Last]; {$alpha} star] or Last""")
  final private val prg_pstar0 = OperatorFct.primr_mlem( "unwind pstar", prg_pstar0_pat)
  /**
   * Direct form of unwind pstar.
   */
  def prg_pstar_fun (state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = prg_pstar0.primr_testfunc(state)
							 val rulestate = prg_pstar0.primr_appfunc(state, rulearg)
							 rulestate }
  /**
   * Under Last, a program star is true.
   */
  final private val prg_last_pstar0_pat = Parse.parse_patexpr("Last -> ([: $vl2 | {$alpha} star] <-> true)" )
  final private val prg_last_pstar0 = PropSimp.prop_primmlem_pre ("last pstar", prg_last_pstar0_pat)
  /**
   * Direct form of last pstar.
   */
  def prg_last_pstar_fun (state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = prg_last_pstar0.primr_testfunc(state)
                                                            val rulestate = prg_last_pstar0.primr_appfunc(state, rulearg)
                                                            rulestate }
  /**
   * Unlike prg_star_dnf_new_fun, there is no simplification afterwards; only the unwinding runs.
   */
  def prg_pstar_dnf_new_fun (x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = prg_pstar_fun(x0)
 
  /**
   * Monotonicity of tlprefix in its first argument, with the premise stated under \A.
   */
  final private val itl_prfx_lem0_pat = Parse.parse_patexpr ("""(\A ($Phi1 -> $Phi2)) -> (tlprefix($Phi1, $Psi) -> tlprefix($Phi2, $Psi))""")
  final private val itl_prfx_lem0 = StrategyFct.prims_dnf (StrategyFct.prims_lem("prfx lem", itl_prfx_lem0_pat))
  /**
   * Down/run/up Strategy for prfx lem, filed under hashval_tlprefix; it fails when the inner rule
   * gives no options.
   */
  final private val itl_prfx_lem : Strategy[Tlseq, Tlseq] = Strategy (Hashval.hashval_tlprefix,
    (rule) => (Genrule.r_make ("", (state) => { val (downstate, mt) = itl_prfx_lem0.prims_downfun() (state)
						val opts = (rule.r_func () (downstate))
						if (opts.isEmpty) throw Basicfuns.fail
						for(opt <- (opts)) yield (opt._1, () => { itl_prfx_lem0.prims_upfun () (state, mt, opt._2()) }) }, Hashval.hashval_tlprefix)))

  /**
   * Context variant of prfx lem under path prefix List(0).
   */
  final private val itl_prfx_ctxtlem_1 = StrategyFct.s_path_prefix (List(0), itl_prfx_lem)
  /**
   * Path-prefixed single-result form of prfx lem.
   */
  private def itl_prfx_ctxtlem_1_fun (ruf : ((Tlstate[Tlseq]) => (Tlstate[Tlseq]))) = { val pstrat = StrategyFct.prims_path_prefix(List(0), itl_prfx_lem0)
                                                                             (state : Tlstate[Tlseq]) => { val (downstate, mt) = pstrat.prims_downfun() (state)
                                                                                                  val rulestate = ruf(downstate)
                                                                                                  pstrat.prims_upfun () (state, mt, rulestate ) } }
  /**
   * Public single-result form of prfx lem, also listed in itl_first_lem_funs.
   */
  def itl_prfx_lem_fun (ruf : ((Tlstate[Tlseq]) => (Tlstate[Tlseq]))) = (state : Tlstate[Tlseq]) => { val (downstate, mt) = itl_prfx_lem0.prims_downfun() (state)
        val rulestate = ruf(downstate)
        itl_prfx_lem0.prims_upfun () (state, mt, rulestate )  }

  /**
   * Monotonicity of tlprefix in its second argument, with the premise under \G. This primitive is
   * not wrapped in prims_dnf.
   */
  final private val itl_prfx_lem_20_pat = Parse.parse_patexpr ("""\G ($Phi1 -> $Phi2) -> (tlprefix($Psi, $Phi1) -> tlprefix($Psi, $Phi2))""")
  final private val itl_prfx_lem_20 = StrategyFct.prims_lem("prfx lem 2", itl_prfx_lem_20_pat)
  /**
   * Down/run/up Strategy for prfx lem 2, filed under the same tlprefix hashval.
   */
  final private val itl_prfx_lem_2 : Strategy[Tlseq, Tlseq] = Strategy (Hashval.hashval_tlprefix,
    (rule) => (Genrule.r_make ("", (state) => { val (downstate, mt) = itl_prfx_lem_20.prims_downfun() (state)
						val opts = (rule.r_func () (downstate))
						if (opts.isEmpty) throw Basicfuns.fail
						for(opt <- (opts)) yield (opt._1, () => { itl_prfx_lem_20.prims_upfun () (state, mt, opt._2()) }) }, Hashval.hashval_tlprefix)))
  /**
   * Single-result form of prfx lem 2.
   */
  private def itl_prfx_lem_2_fun (ruf : ((Tlstate[Tlseq]) => (Tlstate[Tlseq]))) = (state : Tlstate[Tlseq]) => { val (downstate, mt) = itl_prfx_lem_20.prims_downfun() (state)
        val rulestate = ruf(downstate)
        itl_prfx_lem_20.prims_upfun () (state, mt, rulestate )  }

  /**
   * Context variant of prfx lem 2 under path prefix List(1).
   */
  final private val itl_prfx_ctxtlem_2 = StrategyFct.s_path_prefix (List(1), itl_prfx_lem_2)
  /**
   * Path-prefixed single-result form of prfx lem 2.
   */
  private def itl_prfx_ctxtlem_2_fun (ruf : ((Tlstate[Tlseq]) => (Tlstate[Tlseq]))) = { val pstrat = StrategyFct.prims_path_prefix(List(1), itl_prfx_lem_20)
                                                                             (state : Tlstate[Tlseq]) => { val (downstate, mt) = pstrat.prims_downfun() (state)
                                                                                                  val rulestate = ruf(downstate)
                                                                                                  pstrat.prims_upfun () (state, mt, rulestate ) } }

  /**
   * Splits a disjunction in the first argument of tlprefix.
   */
  final private val itl_prfx_dis0_pat = Parse.parse_patexpr("tlprefix($Phi1 or $Phi2, $Psi) <-> tlprefix($Phi1, $Psi) or tlprefix($Phi2, $Psi)" )
  final private val itl_prfx_dis0 = OperatorFct.primr_mlem ("prfx dis", itl_prfx_dis0_pat)
  /**
   * One-option Tlrule around prfx dis.
   */
  final private val itl_prfx_dis : Tlrule[Tlseq, Tlseq] = Tlrule (itl_prfx_dis0.primr_hash, itl_prfx_dis0.primr_name,
						(state : Tlstate[Tlseq]) => { val rulearg = itl_prfx_dis0.primr_testfunc(state)
								      val rules = List((itl_prfx_dis0.primr_name,() =>  { itl_prfx_dis0.primr_appfunc(state, rulearg) }))
								      rules} )
  /**
   * Direct form of prfx dis.
   */
  def itl_prfx_dis_fun (state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = itl_prfx_dis0.primr_testfunc(state)
							    val rulestate = itl_prfx_dis0.primr_appfunc(state, rulearg)
							    rulestate}
  /**
   * Context form of prfx dis on index 0, matching the prefix of the first-argument lemma.
   */
  final private val itl_ctxt_prfx_dis = Genrule.r_path_starts_with(itl_prfx_dis, 0)

  /**
   * Splits a disjunction in the second argument of tlprefix.
   */
  final private val itl_prfx_dis_20_pat = Parse.parse_patexpr("tlprefix($Psi, $Phi1 or $Phi2) <-> tlprefix($Psi, $Phi1) or tlprefix($Psi, $Phi2)" )
  final private val itl_prfx_dis_20 = OperatorFct.primr_mlem ("prfx dis 2", itl_prfx_dis_20_pat)
  /**
   * One-option Tlrule around prfx dis 2.
   */
  final private val itl_prfx_dis_2 : Tlrule[Tlseq, Tlseq] = Tlrule (itl_prfx_dis_20.primr_hash, itl_prfx_dis_20.primr_name,
						(state : Tlstate[Tlseq]) => { val rulearg = itl_prfx_dis_20.primr_testfunc(state)
								      val rules = List((itl_prfx_dis_20.primr_name,() =>  { itl_prfx_dis_20.primr_appfunc(state, rulearg) }))
								      rules} )
  /**
   * Context form of prfx dis 2 on index 1.
   */
  final private val itl_ctxt_prfx_dis_2 = Genrule.r_path_starts_with(itl_prfx_dis_2, 1)


  /**
   * Pulls an existential out of the first argument of tlprefix, with $vl0 and $Phi0 filled by the
   * parameter.
   */
  final private val itl_prfx_ex0_pat = Parse.parse_patexpr("tlprefix(ex $vl. $Phi, $Psi) <-> ex $vl0. tlprefix($Phi0, $Psi)")
  /**
   * Here the context given to sparam_quant is the bare metavariable $Psi, not a pattern as in comp
   * ex.
   */
  final private val itl_prfx_ex0 = OperatorFct.primr_pmlem ("prfx ex", itl_prfx_ex0_pat,
	     Param.sparam_quant(GlobalSig.vlmv, GlobalSig.bigphimv,GlobalSig.bigpsimv, GlobalSig.vl0mv, GlobalSig.bigphi0mv))
  /**
   * Direct form of prfx ex.
   */
  def itl_prfx_ex_fun (state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = itl_prfx_ex0.primr_testfunc(state)
							  val rulestate = itl_prfx_ex0.primr_appfunc(state, rulearg)
							  rulestate }

  /**
   * tlprefix with a false first argument is false.
   */
  final private val itl_prfx_false0_pat = Parse.parse_patexpr("tlprefix(false, $Psi) <-> false" )
  final private val itl_prfx_false0 = OperatorFct.primr_mlem ("prfx false", itl_prfx_false0_pat)
  /**
   * Direct form of prfx false.
   */
  def itl_prfx_false_fun (state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = itl_prfx_false0.primr_testfunc(state)
							       val rulestate = itl_prfx_false0.primr_appfunc(state, rulearg)
							       rulestate }

  /**
   * A tl-dnf ending in Last inside tlprefix becomes ($psi or Last) conjoined with the computed
   * conditions.
   */
  final private val itl_prfx_last_h0_pat = Parse.parse_patexpr("""    tlprefix(tl-dnf($tau, $blck, Last), $psi)
                         <-> ($psi or Last) and tl-dnf($tau0 and $blck0, true, Last)""")
  /**
   * Same sparam_stp and sparam_last pair as comp last, filling $tau0 and $blck0.
   */
  final private val itl_prfx_last_h0 = OperatorFct.primr_pmlem ("prfx last", itl_prfx_last_h0_pat,
     Param.sparam_and(Param.sparam_stp(GlobalSig.taumv, GlobalSig.blckmv),
		      Param.sparam_last(GlobalSig.taumv, GlobalSig.blckmv, GlobalSig.tau0mv, GlobalSig.blck0mv)))
  /**
   * Direct form of prfx last.
   */
  def itl_prfx_last_h_fun (state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = itl_prfx_last_h0.primr_testfunc(state)
							       val rulestate = itl_prfx_last_h0.primr_appfunc(state, rulearg)
							       rulestate }

  /**
   * Two cases on $Psi: if it does not hold, the step continues inside tlprefix. If it holds and
   * this is not the last state, only the step's existence is required.
   */
  final private val itl_prfx_step_h0_pat = Parse.parse_patexpr("""    tlprefix(tl-dnf($tau, $blck, \X $Phi), $Psi)
          <->     not $Psi and tl-dnf($tau,$blck, \X tlprefix($Phi,$Psi))
               or $Psi and not Last and (\E ($tau and $blck and \X $Phi)) """)
  final private val itl_prfx_step_h0 = OperatorFct.primr_mlem ("prfx step", itl_prfx_step_h0_pat)
   // Direct form of prfx step.
   def itl_prfx_step_h_fun (state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = itl_prfx_step_h0.primr_testfunc(state)
							       val rulestate = itl_prfx_step_h0.primr_appfunc(state, rulearg)
							       rulestate }

  /**
   * Splits a weak step into the Last case and the strong \X case, whose shapes match the prfx last
   * and prfx step patterns.
   */
  final private val itl_prfx_wstep_h0_pat = Parse.parse_patexpr("""    tlprefix(tl-dnf($tau, $blck, \W $Phi), $Psi)
         <->    tlprefix(tl-dnf($tau, $blck, Last), $Psi)
             or tlprefix(tl-dnf($tau, $blck, \X $Phi), $Psi)""")
  final private val itl_prfx_wstep_h0 = OperatorFct.primr_mlem ("prfx wstep", itl_prfx_wstep_h0_pat)
   // Direct form of prfx wstep.
   def itl_prfx_wstep_h_fun (state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = itl_prfx_wstep_h0.primr_testfunc(state)
							       val rulestate = itl_prfx_wstep_h0.primr_appfunc(state, rulearg)
							       rulestate }


  /**
   * Under Last, tlprefix equals its first argument.
   */
  final private val itl_tlprefix_lst0_pat = Parse.parse_patexpr("Last -> (tlprefix($Phi, $Psi) <-> $Phi)" )
  final private val itl_tlprefix_lst0 = PropSimp.prop_primmlem_pre ("tlprefix lst", itl_tlprefix_lst0_pat)
  /**
   * Direct form of tlprefix lst.
   */
  def itl_tlprefix_lst_fun (state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = itl_tlprefix_lst0.primr_testfunc(state)
							      val rulestate = itl_tlprefix_lst0.primr_appfunc(state, rulearg)
							      rulestate }

  /**
   * Rewrites tlprefix into the :: form with \E $phi and the tlprefix itself. The backslash is
   * doubled because this is an ordinary string literal.
   */
  final private val itl_prfx_to_ite0_pat = Parse.parse_patexpr("tlprefix($phi, $psi) <-> ($psi :: \\E $phi ; tlprefix($phi, $psi))" )
  final private val itl_prfx_to_ite0 = OperatorFct.primr_mlem ("prfx to ite", itl_prfx_to_ite0_pat)
  /**
   * Direct form of prfx to ite.
   */
  def itl_prfx_to_ite_fun (state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = itl_prfx_to_ite0.primr_testfunc(state)
							       val rulestate = itl_prfx_to_ite0.primr_appfunc(state, rulearg)
							       rulestate }

  /**
   * Conditional form of prfx last under not $psi: the $psi disjunct drops and Last must hold.
   */
  final private val itl_prfx_last_h_notpsi0_pat = Parse.parse_patexpr("""not $psi -> (     tlprefix(tl-dnf($tau, $blck, Last), $psi)
                       <->  Last and tl-dnf($tau0 and $blck0, true, true))""")
  /**
   * Built with prop_primpmlem_pre so that it takes the same stp/last parameter as prfx last,
   * together with the precondition.
   */
  final private val itl_prfx_last_h_notpsi0 = PropSimp.prop_primpmlem_pre("prfx last not psi", itl_prfx_last_h_notpsi0_pat,
     Param.sparam_and(Param.sparam_stp(GlobalSig.taumv, GlobalSig.blckmv),
		      Param.sparam_last(GlobalSig.taumv, GlobalSig.blckmv, GlobalSig.tau0mv, GlobalSig.blck0mv)))

  /**
   * Conditional form of prfx step under not $Psi: only the first disjunct of prfx step remains.
   */
  final private val itl_prfx_step_h_notpsi0_pat = Parse.parse_patexpr(""" not $Psi -> (    tlprefix(tl-dnf($tau, $blck, \X $Phi), $Psi)
                          <-> tl-dnf($tau, $blck, \X tlprefix($Phi,$Psi)))""")
  final private val itl_prfx_step_h_notpsi0 = PropSimp.prop_primmlem_pre("prfx step not psi", itl_prfx_step_h_notpsi0_pat)

  /**
   * Under not $Psi the weak step passes through tlprefix unchanged and stays a weak step.
   */
  final private val itl_prfx_wstep_h_notpsi0_pat = Parse.parse_patexpr("""not $Psi -> (tlprefix(tl-dnf($tau, $blck, \W $Phi), $Psi)
            <->    tl-dnf($tau, $blck, \W tlprefix($Phi, $Psi)))""")
  final private val itl_prfx_wstep_h_notpsi0 = PropSimp.prop_primmlem_pre("prfx wstep not psi", itl_prfx_wstep_h_notpsi0_pat)
  /**
   * Under not $psi and not Last, the Last case of tlprefix cannot hold, so it rewrites to false.
   */
  final private val itl_prfx_last_h_notpsinotlast0_pat = Parse.parse_patexpr("""not $psi and not Last -> (    tlprefix(tl-dnf($tau, $blck, Last), $psi)
                                   <->  false)""")
  /**
   * Uses the same stp/last parameter as the other last-case rules, although the right side has no
   * $tau0 or $blck0.
   */
  final private val itl_prfx_last_h_notpsinotlast0 = PropSimp.prop_primpmlem_pre("prfx last", itl_prfx_last_h_notpsinotlast0_pat,
     Param.sparam_and(Param.sparam_stp(GlobalSig.taumv, GlobalSig.blckmv),
		      Param.sparam_last(GlobalSig.taumv, GlobalSig.blckmv, GlobalSig.tau0mv, GlobalSig.blck0mv)))

  /**
   * Under not $Psi and not Last the ending case of the weak step is impossible, leaving only the strong step.
   */
  final private val itl_prfx_wstep_h_notpsinotlast0_pat = Parse.parse_patexpr("""not $Psi and not Last -> (    tlprefix(tl-dnf($tau, $blck, \W $Phi), $Psi)
                      <-> tl-dnf($tau, $blck, \X tlprefix($Phi, $Psi)))""")
  final private val itl_prfx_wstep_h_notpsinotlast0 = PropSimp.prop_primmlem_pre("prfx wstep not last", itl_prfx_wstep_h_notpsinotlast0_pat)

  /**
   * This and the four functions after it run the precondition rules above with the same
   * test-then-apply sequence.
   */
  def itl_prfx_last_h_notpsi_fun (state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = itl_prfx_last_h_notpsi0.primr_testfunc(state)
							       val rulestate = itl_prfx_last_h_notpsi0.primr_appfunc(state, rulearg)
							       rulestate }
  def itl_prfx_step_h_notpsi_fun (state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = itl_prfx_step_h_notpsi0.primr_testfunc(state)
							       val rulestate = itl_prfx_step_h_notpsi0.primr_appfunc(state, rulearg)
							       rulestate }
  def itl_prfx_wstep_h_notpsi_fun (state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = itl_prfx_wstep_h_notpsi0.primr_testfunc(state)
							       val rulestate = itl_prfx_wstep_h_notpsi0.primr_appfunc(state, rulearg)
							       rulestate }
  def itl_prfx_last_h_notpsinotlast_fun (state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = itl_prfx_last_h_notpsinotlast0.primr_testfunc(state)
							       val rulestate = itl_prfx_last_h_notpsinotlast0.primr_appfunc(state, rulearg)
							       rulestate }
  def itl_prfx_wstep_h_notpsinotlast_fun (state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = itl_prfx_wstep_h_notpsinotlast0.primr_testfunc(state)
							       val rulestate = itl_prfx_wstep_h_notpsinotlast0.primr_appfunc(state, rulearg)
							       rulestate }

  /**
   * Lemma lifting an implication between formulas to their [PL ...] program expressions under the
   * same $vl2.
   */
  final private val itl_progexpr_lem0_pat = Parse.parse_patexpr ("""($Phi1 -> $Phi2) -> ([: $vl2 | [PL $Phi1]] -> [: $vl2 | [PL $Phi2]])""")
  final private val itl_progexpr_lem0 = StrategyFct.prims_lem("progexpr lem", itl_progexpr_lem0_pat)
  /**
   * Down/run/up Strategy for progexpr lem, filed under hashval_vl_exprprog.
   */
  final private val itl_progexpr_lem : Strategy[Tlseq, Tlseq] = Strategy (Hashval.hashval_vl_exprprog,
    (rule) => (Genrule.r_make ("", (state) => { val (downstate, mt) = itl_progexpr_lem0.prims_downfun() (state)
						val opts = (rule.r_func () (downstate))
						if (opts.isEmpty) throw Basicfuns.fail
						for(opt <- (opts)) yield (opt._1, () => { itl_progexpr_lem0.prims_upfun () (state, mt, opt._2()) }) }, Hashval.hashval_vl_exprprog)))
  /**
   * Uses the unprefixed primitive. This function is also listed among the context functions in
   * itl_ctxtlem_funs.
   */
  private def itl_progexpr_lem_fun (ruf : ((Tlstate[Tlseq]) => (Tlstate[Tlseq]))) = { val pstrat = itl_progexpr_lem0
                                                                      (state : Tlstate[Tlseq]) => { val (downstate, mt) = pstrat.prims_downfun() (state)
                                                                                           val rulestate = ruf(downstate)
                                                                                           pstrat.prims_upfun () (state, mt, rulestate ) } }
  /**
   * A program expression that only wraps a formula is equivalent to the formula.
   */
  final private val itl_progexpr_dual0_pat = Parse.parse_patexpr("[: $vl2 | [PL $Phi]] <-> $Phi" )
  final private val itl_progexpr_dual0 = OperatorFct.primr_mlem ("progexpr dual", itl_progexpr_dual0_pat)
  /**
   * One-option Tlrule around progexpr dual.
   */
  final private val itl_progexpr_dual : Tlrule[Tlseq, Tlseq] = Tlrule (itl_progexpr_dual0.primr_hash, itl_progexpr_dual0.primr_name,
						(state : Tlstate[Tlseq]) => { val rulearg = itl_progexpr_dual0.primr_testfunc(state)
								      val rules = List((itl_progexpr_dual0.primr_name,() =>  { itl_progexpr_dual0.primr_appfunc(state, rulearg) }))
								      rules} )
  /**
   * Direct form of progexpr dual.
   */
  def itl_progexpr_dual_fun (state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = itl_progexpr_dual0.primr_testfunc(state)
							    val rulestate = itl_progexpr_dual0.primr_appfunc(state, rulearg)
							    rulestate}

  // goes down from [: vl | [PL [: vl0 | alpha]]] to the inner progexpr and wraps the result again on the way up
  final private val itl_exprproglem0 = Primstrategy[Tlseq, Tlseq](Hashval.hashval_vl_exprprog,
   (state) => { val conc = state.st_obj
                // The conclusion's expression must be a program expression whose program wraps a
                // formula.
                val concprog = conc.tlseq_expr.prog
                // Both checks must pass before the down step: the inner formula must itself be a
                // var-list program expression, or there is nothing to descend into.
                if (!(concprog.exprprogp) || !(concprog.fma.varprogexprp)) throw Basicfuns.fail
                (state.setSt_obj(Tlseq(conc.tlseq_env, concprog.fma)), Mv.newMVMatch)},
  (concstate,_,subprmstate) =>
  { val concexpr = concstate.st_obj.tlseq_expr
    // Up step: the inner rule's result is wrapped back into the two program-expression layers. For
    // example, [: v | [PL [: w | alpha]]] goes down to [: w | alpha]. If the inner rule returns
    // phi, the up step builds [: v | [PL [: w | [PL phi]]]].
    val subprm = subprmstate.st_obj
    val subprme0 = subprm.tlseq_expr
    val subprme =
    // A result that is still a var-list program expression is used as is. Anything else is
    // rewrapped with the inner list w taken from the original conclusion, not from the result.
    if (subprme0.varprogexprp) subprme0
      else ExprConstrs.mkvarprogexpr(concexpr.prog.fma.vl,ProgConstrs.mkexprprog(subprme0))
    // The rebuilt expression keeps the environment of the result state, not that of the original
    // state.
    subprmstate.setSt_obj(Tlseq(subprm.tlseq_env, ExprConstrs.mkvarprogexpr(concexpr.vl, ProgConstrs.mkexprprog(subprme))))
  })

  /**
   * Strategy around the custom primitive with the same down/run/up and fail-on-empty shape as the
   * lemma strategies.
   */
  final private val itl_exprproglem : Strategy[Tlseq, Tlseq] = Strategy (Hashval.hashval_vl_exprprog,
    (rule) => (Genrule.r_make ("", (state) => { val (downstate, mt) = itl_exprproglem0.prims_downfun() (state)
						val opts = (rule.r_func () (downstate))
						if (opts.isEmpty) throw Basicfuns.fail
						for(opt <- (opts)) yield (opt._1, () => { itl_exprproglem0.prims_upfun () (state, mt, opt._2()) }) }, Hashval.hashval_vl_exprprog)))
  /**
   * Single-result form of the custom primitive.
   */
  private def itl_exprproglem_fun (ruf : ((Tlstate[Tlseq]) => (Tlstate[Tlseq]))) = (state : Tlstate[Tlseq]) => { val (downstate, mt) = itl_exprproglem0.prims_downfun() (state)
                                                                                                val rulestate = ruf(downstate)
                                                                                                itl_exprproglem0.prims_upfun () (state, mt, rulestate )  }


  /**
   * Flattens a program expression directly nested in another with the same var list.
   */
  final private val itl_exprprog_dual0_pat = Parse.parse_patexpr("[: $vl2 | [PL [: $vl2 | $alpha]]] <-> [: $vl2 | $alpha]" )
  final private val itl_exprprog_dual0 = OperatorFct.primr_mlem ("exprprog dual", itl_exprprog_dual0_pat)
  /**
   * One-option Tlrule around exprprog dual.
   */
  final private val itl_exprprog_dual : Tlrule[Tlseq, Tlseq] = Tlrule (itl_exprprog_dual0.primr_hash, itl_exprprog_dual0.primr_name,
						(state : Tlstate[Tlseq]) => { val rulearg = itl_exprprog_dual0.primr_testfunc(state)
								      val rules = List((itl_exprprog_dual0.primr_name,() =>  { itl_exprprog_dual0.primr_appfunc(state, rulearg) }))
								      rules} )
  /**
   * Direct form of exprprog dual.
   */
  def itl_exprprog_dual_fun (state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = itl_exprprog_dual0.primr_testfunc(state)
							    val rulestate = itl_exprprog_dual0.primr_appfunc(state, rulearg)
							    rulestate}

  // extracting var(list) from single progexprs

  private def itl_varprogexpr_extractvars_app[A] (vars : List[Xov], alwvars : List[Xov]) : (List[Xov], Expr) = { val phi = Param.mkprimedeqs(alwvars)
                                                                                                   val redvars = Primitive.detdifference_eq(vars, alwvars)
                                                                                                   (redvars, phi) }

  // fails if every variable of the list is assigned by the program
  private def itl_varprogexpr_extractvars_tst (in : (List[Xov], Prog)) : () => (List[Xov], Expr) = { val vars = in._1
                                                            val alpha = in._2
                                                            val varsalpha = alpha.asgvars
                                                            val alwvars =  Primitive.detdifference_eq(vars, varsalpha)
                                                            if (alwvars.isEmpty) throw Basicfuns.fail
                                                            () => itl_varprogexpr_extractvars_app(vars, alwvars) }

  /**
   * Shrinks the program's var list from $vl2 to $vl0 and states the dropped, unassigned variables
   * separately under \G $phi. The backslash is doubled because this is an ordinary string literal.
   */
  final private val itl_varprogexpr_extractvars0_pat = Parse.parse_patexpr("[: $vl2 | $alpha] <-> [: $vl0 | $alpha] and \\G $phi")
  /**
   * mksparam reads $vl2 and $alpha, and the test function fills $vl0 and $phi.
   */
  final private val itl_varprogexpr_extractvars0 = OperatorFct.primr_pmlem ("extract vars", itl_varprogexpr_extractvars0_pat,
	     Param.mksparam((GlobalSig.vl2mv, GlobalSig.alphamv), (GlobalSig.vl0mv, GlobalSig.phimv),itl_varprogexpr_extractvars_tst _ ))
  /**
   * Public one-option Tlrule for extract vars.
   */
  final val itl_varprogexpr_extractvars : Tlrule[Tlseq, Tlseq] = Tlrule (itl_varprogexpr_extractvars0.primr_hash, itl_varprogexpr_extractvars0.primr_name,
						(state : Tlstate[Tlseq]) => { val rulearg = itl_varprogexpr_extractvars0.primr_testfunc(state)
								      val rules = List((itl_varprogexpr_extractvars0.primr_name,() =>  { itl_varprogexpr_extractvars0.primr_appfunc(state, rulearg) }))
								      rules} )


  // gets a list of expressions. Returns a list of variables: every variable of the input is kept at its position,
  // for every other expression a new variable of its type is generated, different from the forbidden list
  // and from the variables generated before.
  def new_vars_for_exprs (es : List[Expr], forbs : List[Xov], spvars : List[Xov], flexp : Boolean, mk_current : Boolean) : List[Xov] =
    // Recursion over es. Existing variables are kept but not added to forbs; only each generated
    // variable is added, so the generated ones are distinct from each other. For example, [x,
    // f(y), z] gives [x, n, z], where n is new for the type of f(y).
    if (es.isEmpty) Nil
    else if (es.head.xovp) es.head.asInstanceOf[Xov] :: new_vars_for_exprs(es.tail, forbs, spvars, flexp, mk_current)
    else { val newv = Variables.get_new_vars_for_types(List(es.head.typ),List(flexp), spvars, forbs, mk_current).head
           newv :: new_vars_for_exprs(es.tail, newv::forbs, spvars, flexp, mk_current) }

  /**
   * Each strategy is tagged with its Hashval by s_to_hs. The eight entries follow the same order
   * and hashvals as itl_lem_funs.
   */
  final val itl_lems = List[Strategy[Tlseq, Tlseq]](
    StrategyFct.s_to_hs(Hashval.hashval_vl_comp, itl_comp_lem),
    StrategyFct.s_to_hs(Hashval.hashval_vl_comp, itl_comp_lem_2),
    StrategyFct.s_to_hs(Hashval.hashval_tlprefix, itl_prfx_lem),
    StrategyFct.s_to_hs(Hashval.hashval_tlprefix, itl_prfx_lem_2),
    StrategyFct.s_to_hs(Hashval.hashval_vl_exprprog, itl_progexpr_lem),
    StrategyFct.s_to_hs(Hashval.hashval_vl_exprprog, itl_exprproglem),
    StrategyFct.s_to_hs(Hashval.hashval_star,prg_star_lem),
    StrategyFct.s_to_hs(Hashval.hashval_vl_pstar,prg_pstar_lem))

  /**
   * Single-result counterparts of itl_lems, each paired with the same Hashval.
   */
  final val itl_lem_funs = List[(Hashval,(((Tlstate[Tlseq]) => (Tlstate[Tlseq]))=>((Tlstate[Tlseq]) => (Tlstate[Tlseq]))))](
    (Hashval.hashval_vl_comp, itl_comp_lem_fun _ ),
    (Hashval.hashval_vl_comp, itl_comp_lem_2_fun _ ),
    (Hashval.hashval_tlprefix, itl_prfx_lem_fun _ ),
    (Hashval.hashval_tlprefix, itl_prfx_lem_2_fun _ ),
    (Hashval.hashval_vl_exprprog, itl_progexpr_lem_fun _ ),
    (Hashval.hashval_vl_exprprog, itl_exprproglem_fun _ ),
    (Hashval.hashval_star, prg_star_lem_fun _ ),
    (Hashval.hashval_vl_pstar, prg_pstar_lem_fun _ ))

  /**
   * Only the composition and tlprefix first-argument lemmas, both built on prims_dnf primitives.
   */
  final val itl_first_lems = List[Strategy[Tlseq, Tlseq]](
    itl_comp_lem,
    itl_prfx_lem)

  /**
   * Single-result counterparts of itl_first_lems, with their hashvals.
   */
  final val itl_first_lem_funs = List[(Hashval,(((Tlstate[Tlseq]) => (Tlstate[Tlseq]))=>((Tlstate[Tlseq]) => (Tlstate[Tlseq]))))](
    (Hashval.hashval_vl_comp, itl_comp_lem_fun _ ),
    (Hashval.hashval_tlprefix, itl_prfx_lem_fun _ ))

  /**
   * Path-prefixed variants where they exist. The two program-expression strategies appear
   * unprefixed because no prefixed form is built for them.
   */
  final val itl_ctxtlems = List[Strategy[Tlseq, Tlseq]](
    itl_comp_ctxtlem_1,
    itl_comp_ctxtlem_2,
    itl_prfx_ctxtlem_1,
    itl_prfx_ctxtlem_2,
    itl_progexpr_lem,
    itl_exprproglem,
    prg_star_ctxtlem,
    prg_pstar_ctxtlem)
  
  /**
   * Single-result counterparts of itl_ctxtlems in the same order and with the same hashvals.
   */
  final val itl_ctxtlem_funs = List[(Hashval,(((Tlstate[Tlseq]) => (Tlstate[Tlseq]))=>((Tlstate[Tlseq]) => (Tlstate[Tlseq]))))](
    (Hashval.hashval_vl_comp, itl_comp_ctxtlem_1_fun _ ),
    (Hashval.hashval_vl_comp, itl_comp_ctxtlem_2_fun _ ),
    (Hashval.hashval_tlprefix, itl_prfx_ctxtlem_1_fun _ ),
    (Hashval.hashval_tlprefix, itl_prfx_ctxtlem_2_fun _ ),
    (Hashval.hashval_vl_exprprog, itl_progexpr_lem_fun _ ),
    (Hashval.hashval_vl_exprprog, itl_exprproglem_fun _ ),
    (Hashval.hashval_star, prg_star_ctxtlem_fun _ ),
    (Hashval.hashval_vl_pstar, prg_pstar_ctxtlem_fun _ ))

  /**
   * Context counterparts of itl_first_lems, both with prefix List(0).
   */
  final val itl_first_ctxtlems = List[Strategy[Tlseq, Tlseq]](
    itl_comp_ctxtlem_1,
    itl_prfx_ctxtlem_1)

  /**
   * r_to_nhr gives each rule a Hashval and a name. The dis rules are path-restricted forms, while
   * the two dual rules are used as defined.
   */
  final val itl_context_splits = List[Tlrule[Tlseq, Tlseq]](
    Genrule.r_to_nhr(Hashval.hashval_vl_comp, "comp dis",itl_ctxt_comp_dis),
    Genrule.r_to_nhr(Hashval.hashval_vl_comp, "comp dis 2",itl_ctxt_comp_dis_2),
    Genrule.r_to_nhr(Hashval.hashval_tlprefix, "prfx dis", itl_ctxt_prfx_dis),
    Genrule.r_to_nhr(Hashval.hashval_tlprefix, "prfx dis 2", itl_ctxt_prfx_dis_2),
    Genrule.r_to_nhr(Hashval.hashval_vl_exprprog, "progexpr dual", itl_progexpr_dual),
    Genrule.r_to_nhr(Hashval.hashval_vl_exprprog, "exprprog dual", itl_exprprog_dual))

  }
