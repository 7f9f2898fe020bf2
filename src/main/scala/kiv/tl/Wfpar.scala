/*
 * Builds the proof rules for the interleaving operators \||, \<||, \||>, \<||b and \||b> of closed
 * temporal-logic programs. Each rule comes from a lemma pattern that Parse.parse_patexpr parses
 * once, when the object is initialised. For every operator there is a congruence lemma that lets
 * another rule work on one component: a Strategy runs the lemma's down step, then the wrapped
 * rule, then the up step for each alternative, and a `_fun` form does the same with a plain state
 * function. Context forms restrict this to a path prefix. The remaining rewrite lemmas are exposed
 * through `_fun` functions, which run primr_testfunc and then primr_appfunc on the same state, or
 * through Tlrule values that offer one alternative.
 */
package kiv.tl

import kiv.parser.Parse
import kiv.util.Hashval._
import kiv.tl.OperatorFct._
import kiv.tl.StrategyFct._
import kiv.tl.Param._
import kiv.tl.Genrule._
import kiv.signature.GlobalSig
import zentelio.util.Basicfuns

/*
  WF-PAR Rules for im- and exhaling closed TL-Programs 
*/

object Wfpar {

  // (s)ilvlb

  //#silvlb-lemma
  private val par_ilvlb_lem0 = prims_dnf(prims_lem ("ilvlb lem",
                Parse.parse_patexpr("""   \F ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
              -> (   [: $vl2 | $tau1 ::- $beta \<||b $tau2 ::- $alpha1]
                  -> [: $vl2 | $tau1 ::- $beta \<||b $tau2 ::- $alpha2] )"""))) 

  /**
   * Turns any Tlrule into a rule that works on the second program of a \<||b goal. It uses a lemma
   * whose premise is \F([: $vl2 | $alpha1] -> [: $vl2 | $alpha2]) and whose conclusion links the
   * \<||b formulas with $alpha1 and with $alpha2, keeping the labels and the first program. The
   * down step runs as soon as the rule function is called, and the up step only when an
   * alternative's thunk is forced. hashval_vl_iparlb is passed in both parameter lists.
   */
  val par_ilvlb_lem = Strategy(hashval_vl_iparlb, 
    (rule: Tlrule[Tlseq, Tlseq]) => r_make ("", 
      (state: Tlstate[Tlseq]) => {
        // mt carries what prims_upfun needs to rebuild the goal. It must come from this same down
        // call, and every alternative returned below shares it.
        val (downstate, mt) = par_ilvlb_lem0.prims_downfun (state)
        val opts = rule.r_func (downstate)

        // A wrapped rule that offers no alternatives makes the whole strategy fail through
        // Basicfuns.fail, instead of yielding an empty list.
        if (opts.isEmpty) throw Basicfuns.fail

        // Each alternative keeps its name. Its thunk first forces the inner rule's thunk and then
        // lifts that result with prims_upfun(state, mt, ...), so nothing beyond the down step is
        // computed until an alternative is chosen. For example, two inner alternatives give two
        // outer ones that close over the same state and mt.
        opts map (opt => 
	  (opt._1, 
	   () => {val rulestate = opt._2 (); val upstate = par_ilvlb_lem0.prims_upfun (state, mt, rulestate); upstate}
	)) })
    (hashval_vl_iparlb))
  //#end-silvlb-lemma

  def par_ilvlb_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      // Same down, rule, up chain as par_ilvlb_lem, but for one deterministic state function. ruf
      // sees only the down state, and its result goes to prims_upfun together with the original
      // state and mt. If ruf throws, the exception propagates and no up step runs.
      val (downstate, mt) = par_ilvlb_lem0.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = par_ilvlb_lem0.prims_upfun(state, mt, rulestate)
      upstate
    }

  /**
   * Context form of par_ilvlb_lem under path prefix List(3). In this file, context variants whose
   * lemma changes the second program use List(3), those that change the first program use List(1),
   * and the two label lemmas use List(0) and List(2).
   */
  val par_ilvlb_ctxtlem = s_path_prefix (List (3), par_ilvlb_lem)

  def par_ilvlb_ctxtlem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // The path-prefixed primitive is built once per call of par_ilvlb_ctxtlem_fun and is reused by
    // every application of the returned function.
    val pstrat = prims_path_prefix(List(3), par_ilvlb_lem0)
    (state: Tlstate[Tlseq]) => {
      // Down, ruf and up all go through pstrat, so the up step matches the prefixed down step
      // rather than the unprefixed one.
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  /**
   * Splits a disjunctive second program. The \<||b formula over [PL $phi1 or $phi2] is equivalent
   * to the disjunction of the two \<||b formulas over [PL $phi1] and [PL $phi2].
   */
  private val par_ilvlb_dis0 = 
  primr_mlem ("ilvlb dis",
    Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \<||b $tau2 ::- [PL $phi1 or $phi2]]
              <->    [: $vl2 | $tau1 ::- $beta \<||b $tau2 ::- [PL $phi1]]
                  or [: $vl2 | $tau1 ::- $beta \<||b $tau2 ::- [PL $phi2]]"""))

  /**
   * Applies ilvlb dis directly. primr_testfunc matches the state and computes rulearg, and
   * primr_appfunc needs that rulearg together with the identical state.
   */
  def par_ilvlb_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = par_ilvlb_dis0.primr_testfunc(state)
    val rulestate = par_ilvlb_dis0.primr_appfunc(state, rulearg)
    rulestate
  }

  // the primitive lemma wrapped as a rule with a single alternative, restricted to a path
  val par_ctxt_ilvlb_dis = {
    // The test runs as soon as the rule function is called. primr_appfunc waits in the single
    // alternative's thunk and reuses the captured rulearg.
    val par_ilvlb_dis = Tlrule(par_ilvlb_dis0.primr_hash, par_ilvlb_dis0.primr_name,
      (state: Tlstate[Tlseq]) => {
        val rulearg = par_ilvlb_dis0.primr_testfunc(state)
        List((par_ilvlb_dis0.primr_name, () => par_ilvlb_dis0.primr_appfunc(state, rulearg)))
      })
    // Passes 3 to r_path_starts_with, the index that the context lemmas above use for the second
    // program.
    r_path_starts_with(par_ilvlb_dis, 3)
  }

  /**
   * Pulls an existential out of the second program: [PL ex $vl. $phi] becomes ex $vl0 over the
   * \<||b formula with [PL $phi0]. $vl0 and $phi0 occur only on the right side, so their bindings
   * come from sparam_quant. That parameter is given the metavariables of both pairs and the whole
   * left-hand \<||b pattern.
   */
  private val par_ilvlb_ex0 = primr_pmlem ("ilvlb ex",
                            Parse.parse_patexpr( 
    """    [: $vl2 | $tau1 ::- $beta \<||b $tau2 ::- [PL ex $vl. $phi]]
               <-> ex $vl0. [: $vl2 | $tau1 ::- $beta \<||b $tau2 ::- [PL $phi0]]"""),
	     sparam_quant(GlobalSig.vlmv, GlobalSig.phimv, Parse.parse_patexpr("""[: $vl2 | $tau1 ::- $beta \<||b $tau2 ::- [PL ex $vl. $phi]]"""), GlobalSig.vl0mv, GlobalSig.phi0mv))

  /**
   * A \<||b whose second program is [PL false] is itself false. This is a plain equivalence lemma
   * with no parameter function.
   */
  private val par_ilvlb_false0 = primr_mlem ("ilvlb false", 
                Parse.parse_patexpr( 
    """    [: $vl2 | $tau1 ::- $beta \<||b $tau2 ::- [PL false]]
              <-> false"""))

  /**
   * A \<||b whose second program is tl-dnf($tau, true, Last) is equivalent to false. The blocking
   * argument must be literally true for this pattern to match.
   */
  private val par_ilvlb_lst_h0 = primr_mlem ("ilvlb lst",
                Parse.parse_patexpr("""
      [: $vl2 | $tau1 ::- $beta \<||b $tau2 ::- [PL tl-dnf($tau, true, Last)]]
  <-> false"""))

  /**
   * Step case for the second program. tl-dnf($tau, $blck, \X $phi) turns the whole \<||b into ex
   * $vl0 over tl-dnf($tau0, $blck, \X ...), whose next-state formula uses the unbiased \|| with
   * second program [PL $phi0 and $phi]. par_ilv_stp_sparam binds $vl0, $tau0 and $phi0 from $blck,
   * $tau, $phi and a \|| context pattern.
   */
  private val par_ilvlb_stp_h0 = primr_pmlem ("ilvlb stp",
                Parse.parse_patexpr("""
      [: $vl2 | $tau1 ::- $beta \<||b $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)]]
  <-> ex $vl0. tl-dnf($tau0, $blck,
                       \X [: $vl2 |     $tau1 ::- $beta
                                    \|| $tau2 ::- [PL $phi0 and $phi]] )"""),
	ParprogsFct.par_ilv_stp_sparam(GlobalSig.blckmv, GlobalSig.taumv, GlobalSig.phimv,
	 Parse.parse_patexpr("""[: $vl2 |    $tau1 ::- $beta
                                   \|| $tau2 ::- [PL tl-dnf($tau,$blck, \X $phi)] ]"""),
	 GlobalSig.vl0mv, GlobalSig.tau0mv, GlobalSig.phi0mv) 
  )

  /**
   * Weak-step counterpart of ilvlb stp. The left side matches \W $phi instead of \X $phi, while
   * the right side and the parameter call are identical to those of ilvlb stp.
   */
  private val par_ilvlb_wstp_h0 = primr_pmlem ("ilvlb wstp",
                Parse.parse_patexpr("""
      [: $vl2 | $tau1 ::- $beta \<||b $tau2 ::- [PL tl-dnf($tau, $blck, \W $phi)]]
  <-> ex $vl0. tl-dnf($tau0, $blck,
                     \X [: $vl2 |     $tau1 ::- $beta
                                  \|| $tau2 ::- [PL $phi0 and $phi]] )"""),
	ParprogsFct.par_ilv_stp_sparam(GlobalSig.blckmv, GlobalSig.taumv, GlobalSig.phimv,
	 Parse.parse_patexpr("""[: $vl2 |    $tau1 ::- $beta
                                   \|| $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)] ]"""),
	 GlobalSig.vl0mv, GlobalSig.tau0mv, GlobalSig.phi0mv) 
  )

  /**
   * Applies ilvlb ex to the state, in the same test-then-apply order as par_ilvlb_dis_fun.
   */
  def par_ilvlb_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = par_ilvlb_ex0.primr_testfunc(state)
    val rulestate = par_ilvlb_ex0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Reduces a \<||b over [PL false] to false, using test then apply.
   */
  def par_ilvlb_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = par_ilvlb_false0.primr_testfunc(state)
    val rulestate = par_ilvlb_false0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Applies ilvlb lst, which replaces a \<||b whose second program can only take the Last case
   * with false.
   */
  def par_ilvlb_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = par_ilvlb_lst_h0.primr_testfunc(state)
    val rulestate = par_ilvlb_lst_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Applies ilvlb stp, which turns the \<||b goal into an existential next-step formula over \||.
   */
  def par_ilvlb_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = par_ilvlb_stp_h0.primr_testfunc(state)
    val rulestate = par_ilvlb_stp_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Applies ilvlb wstp; for a \W second program this yields the same shape as par_ilvlb_stp_h_fun.
   */
  def par_ilvlb_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = par_ilvlb_wstp_h0.primr_testfunc(state)
    val rulestate = par_ilvlb_wstp_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  // (s)ilvrb

  //#silvrb-lemma
  private val par_ilvrb_lem0 = prims_dnf (prims_lem ("ilvrb lem",
			 Parse.parse_patexpr("""   (\F ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2]))
              -> (   [: $vl2 | $tau1 ::- $alpha1 \||b> $tau2 ::- $beta]
                  -> [: $vl2 | $tau1 ::- $alpha2 \||b> $tau2 ::- $beta] )""")))
    
  /**
   * Mirror of par_ilvlb_lem for \||b> and its first program. Its lemma relates [: $vl2 | $tau1 ::-
   * $alpha1 \||b> ...] to the same formula with $alpha2 under the \F implication premise. The
   * strategy carries hashval_vl_iparrb.
   */
  val par_ilvrb_lem = Strategy[Tlseq, Tlseq](hashval_vl_iparrb, 
  (rule: Tlrule[Tlseq, Tlseq]) => r_make("", 
    (state: Tlstate[Tlseq]) => {
      // The down step happens here, before the wrapped rule sees downstate. Its mt is reused by
      // every alternative's up step.
      val (downstate,mt) = par_ilvrb_lem0.prims_downfun(state)
      val opts = rule.r_func(downstate)

      // An empty alternative list becomes a failure, as in every lemma strategy in this file.
      if (opts.isEmpty) throw Basicfuns.fail

      // The up step is delayed inside each alternative's thunk, with the state and mt captured
      // from this call.
      opts.map (opt => (opt._1, 
	              () => {val rulestate = opt._2()
                             val upstate = par_ilvrb_lem0.prims_upfun(state, mt, rulestate)
                             upstate 
                            }))}
  )(hashval_vl_iparrb))
  //#end-silvrb-lemma

  def par_ilvrb_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      // Function form of par_ilvrb_lem: down, ruf and up run in that order on one state.
      val (downstate, mt) = par_ilvrb_lem0.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = par_ilvrb_lem0.prims_upfun(state, mt, rulestate)
      upstate
    }

  /**
   * Context variant for the first program of \||b>, with prefix List(1).
   */
  val par_ilvrb_ctxtlem = s_path_prefix (List(1), par_ilvrb_lem)

  def par_ilvrb_ctxtlem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // pstrat is created once per outer call and shared by each state passed to the returned
    // function.
    val pstrat = prims_path_prefix(List(1), par_ilvrb_lem0)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  /**
   * A disjunction in the first program of \||b> splits into the disjunction of two \||b> formulas,
   * one for each disjunct.
   */
  private val par_ilvrb_dis0 = 
  primr_mlem ("ilvrb dis",
    Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- [PL $phi1 or $phi2] \||b> $tau2 ::- $beta]
              <->    [: $vl2 | $tau1 ::- [PL $phi1] \||b> $tau2 ::- $beta]
                  or [: $vl2 | $tau1 ::- [PL $phi2] \||b> $tau2 ::- $beta]"""))

  /**
   * Applies ilvrb dis by test then apply on the same state.
   */
  def par_ilvrb_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = par_ilvrb_dis0.primr_testfunc(state)
    val rulestate = par_ilvrb_dis0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Single-alternative rule for ilvrb dis, limited through r_path_starts_with to paths that start
   * with 1, the first-program index.
   */
  val par_ctxt_ilvrb_dis = {
    val par_ilvrb_dis = Tlrule(par_ilvrb_dis0.primr_hash, par_ilvrb_dis0.primr_name,
      (state: Tlstate[Tlseq]) => {
        val rulearg = par_ilvrb_dis0.primr_testfunc(state)
        List((par_ilvrb_dis0.primr_name, () => par_ilvrb_dis0.primr_appfunc(state, rulearg)))
      })
    r_path_starts_with(par_ilvrb_dis, 1)
  }

  /**
   * Pulls the existential out of the first program into ex $vl0. sparam_quant receives the whole
   * left-hand \||b> pattern as context for computing $vl0 and $phi0.
   */
  private val par_ilvrb_ex0 = primr_pmlem ("ilvrb ex",
                            Parse.parse_patexpr( """    [: $vl2 | $tau1 ::- [PL ex $vl. $phi] \||b> $tau2 ::- $beta]
               <-> ex $vl0. [: $vl2 | $tau1 ::- [PL $phi0] \||b> $tau2 ::- $beta]"""),
	sparam_quant(GlobalSig.vlmv, GlobalSig.phimv, Parse.parse_patexpr("""[: $vl2 | $tau1 ::- [PL ex $vl. $phi] \||b> $tau2 ::- $beta]"""), GlobalSig.vl0mv, GlobalSig.phi0mv))

  /**
   * A \||b> whose first program is [PL false] is equivalent to false.
   */
  private val par_ilvrb_false0 = primr_mlem ("ilvrb false", 
        Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- [PL false] \||b> $tau2 ::- $beta]
              <-> false"""))

  /**
   * A \||b> whose first program is tl-dnf($tau, true, Last) is equivalent to false. The
   * metavariable names the first label $tau2 here, but it is still the first component.
   */
  private val par_ilvrb_lst_h0 = primr_mlem ("ilvrb lst",
    Parse.parse_patexpr("""    [: $vl2 | $tau2 ::- [PL tl-dnf($tau, true, Last)] \||b> $tau1 ::- $beta]
              <-> false"""))

  /**
   * Step case for the first program of \||b>. The result is ex $vl0 over tl-dnf($tau0, $blck, \X
   * ...), where the next formula uses \|| and the first program becomes [PL $phi0 and $phi].
   */
  private val par_ilvrb_stp_h0 = primr_pmlem ("ilvrb stp", 
                Parse.parse_patexpr("""
      [: $vl2 | $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)] \||b> $tau1 ::- $beta]
  <-> ex $vl0. tl-dnf($tau0, $blck,
             \X [: $vl2 | $tau2 ::- [PL $phi0 and $phi] \|| $tau1 ::- $beta] )"""),
	ParprogsFct.par_ilv_stp_sparam(GlobalSig.blckmv, GlobalSig.taumv, GlobalSig.phimv,
	 Parse.parse_patexpr("""[: $vl2 |    $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)]
                                   \|| $tau1 ::- $beta ]"""),
	 GlobalSig.vl0mv, GlobalSig.tau0mv, GlobalSig.phi0mv) 
  )

  /**
   * Weak-step form with \W $phi on the left side. The right side and the parameter function are
   * those of ilvrb stp.
   */
  private val par_ilvrb_wstp_h0 = primr_pmlem ("ilvrb wstp",
                Parse.parse_patexpr("""
      [: $vl2 | $tau2 ::- [PL tl-dnf($tau, $blck, \W $phi)] \||b> $tau1 ::- $beta]
  <-> ex $vl0. tl-dnf($tau0, $blck,
                   \X [: $vl2 | $tau2 ::- [PL $phi0 and $phi] \|| $tau1 ::- $beta] )"""),
	ParprogsFct.par_ilv_stp_sparam(GlobalSig.blckmv, GlobalSig.taumv, GlobalSig.phimv,
	 Parse.parse_patexpr("""[: $vl2 |    $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)]
                                   \|| $tau1 ::- $beta ]"""),
	 GlobalSig.vl0mv, GlobalSig.tau0mv, GlobalSig.phi0mv) 
  )

  /**
   * Applies ilvrb ex; rulearg from the test is handed unchanged to the apply step.
   */
  def par_ilvrb_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = par_ilvrb_ex0.primr_testfunc(state)
    val rulestate = par_ilvrb_ex0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Applies ilvrb false to the state.
   */
  def par_ilvrb_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = par_ilvrb_false0.primr_testfunc(state)
    val rulestate = par_ilvrb_false0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Applies ilvrb lst to the state.
   */
  def par_ilvrb_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = par_ilvrb_lst_h0.primr_testfunc(state)
    val rulestate = par_ilvrb_lst_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Applies ilvrb stp, producing the existential next-step formula over \||.
   */
  def par_ilvrb_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = par_ilvrb_stp_h0.primr_testfunc(state)
    val rulestate = par_ilvrb_stp_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Applies ilvrb wstp to a \W first program.
   */
  def par_ilvrb_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = par_ilvrb_wstp_h0.primr_testfunc(state)
    val rulestate = par_ilvrb_wstp_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  // (s)ilvl

  //#silvl-lemma
  private val par_ilvl_lem0 = prims_dnf (prims_lem ("ilvl lem",
                Parse.parse_patexpr("""   (\F ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2]))
              -> (   [: $vl2 | $tau1 ::- $alpha1 \<|| $tau2 ::- $beta]
                  -> [: $vl2 | $tau1 ::- $alpha2 \<|| $tau2 ::- $beta] )""")))

  /**
   * Congruence strategy for the first program of \<||, with hash hashval_vl_iparl. It has the same
   * down, rule and per-alternative up structure as par_ilvlb_lem.
   */
  val par_ilvl_lem = Strategy[Tlseq, Tlseq](hashval_vl_iparl, 
  (rule: Tlrule[Tlseq, Tlseq]) => r_make("", 
    (state: Tlstate[Tlseq]) => {
      // The down state is what the wrapped rule must be able to handle.
      val (downstate, mt) = par_ilvl_lem0.prims_downfun(state)
      val opts = rule.r_func(downstate) 
      
      // Failing here keeps an inapplicable inner rule from producing a strategy with zero
      // alternatives.
      if (opts.isEmpty) throw Basicfuns.fail

      // Names pass through unchanged, and each thunk lifts its own inner result.
      opts.map(opt => 
	(opt._1, 
	 () => {val rulestate = opt._2() 
                val upstate = par_ilvl_lem0.prims_upfun(state, mt, rulestate)
                upstate
          }))}
  )(hashval_vl_iparl))
  //#end-silvl-lemma

  def par_ilvl_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      // Function form of par_ilvl_lem.
      val (downstate, mt) = par_ilvl_lem0.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = par_ilvl_lem0.prims_upfun(state, mt, rulestate)
      upstate
    }

  /**
   * Context variant for the first program of \<||, with prefix List(1).
   */
  val par_ilvl_ctxtlem = s_path_prefix (List(1), par_ilvl_lem)

  def par_ilvl_ctxtlem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // pstrat is built once per call and shared across states.
    val pstrat = prims_path_prefix(List(1), par_ilvl_lem0)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }
 
  /**
   * Second congruence lemma for \<||. It changes the second program from $alpha1 to $alpha2 under
   * the same \F premise and is also wrapped by prims_dnf.
   */
  private val par_ilvl_lem_20 = prims_dnf (prims_lem ("ilvl lem 2",
                Parse.parse_patexpr("""   (\F ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2]))
              -> (   [: $vl2 | $tau2 ::- $beta \<|| $tau1 ::- $alpha1]
                  -> [: $vl2 | $tau2 ::- $beta \<|| $tau1 ::- $alpha2] )""")))

  /**
   * Strategy over par_ilvl_lem_20. It shares hashval_vl_iparl with par_ilvl_lem.
   */
  val par_ilvl_lem_2 = Strategy[Tlseq, Tlseq](hashval_vl_iparl, 
  (rule: Tlrule[Tlseq, Tlseq]) => r_make("", 
    (state: Tlstate[Tlseq]) => {
      // The down step and mt come from par_ilvl_lem_20, not from par_ilvl_lem.
      val (downstate, mt) = par_ilvl_lem_20.prims_downfun(state)
      val opts = rule.r_func(downstate)
      
      // With no alternatives, the strategy fails.
      if (opts.isEmpty) throw Basicfuns.fail

      // The up step uses par_ilvl_lem_20 so that it matches the down step above.
      opts.map(opt => (opt._1, 
	     () => {val rulestate = opt._2() 
		    val upstate = par_ilvl_lem_20.prims_upfun(state, mt, rulestate)
		    upstate}))}
  )(hashval_vl_iparl))

  /**
   * Function form of par_ilvl_lem_2: down, ruf, up.
   */
  def par_ilvl_lem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = par_ilvl_lem_20.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = par_ilvl_lem_20.prims_upfun(state, mt, rulestate)
      upstate
    }

  /**
   * Context variant for the second program of \<||, with prefix List(3).
   */
  val par_ilvl_ctxtlem_2 = s_path_prefix (List(3), par_ilvl_lem_2)

  def par_ilvl_ctxtlem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // pstrat is built once, outside the returned function.
    val pstrat = prims_path_prefix(List(3), par_ilvl_lem_20)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  /**
   * A disjunction in the first program of \<|| splits into two \<|| formulas.
   */
  private val par_ilvl_dis0 = primr_mlem ("ilvl dis",
    Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- [PL $phi1 or $phi2] \<|| $tau2 ::- $beta]
              <->    [: $vl2 | $tau1 ::- [PL $phi1] \<|| $tau2 ::- $beta]
                  or [: $vl2 | $tau1 ::- [PL $phi2] \<|| $tau2 ::- $beta]"""))

  /**
   * Applies ilvl dis by test then apply.
   */
  def par_ilvl_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = par_ilvl_dis0.primr_testfunc(state)
    val rulestate = par_ilvl_dis0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Single-alternative rule for ilvl dis, restricted with r_path_starts_with to index 1.
   */
  val par_ctxt_ildis = {
    val par_ilvl_dis = Tlrule(par_ilvl_dis0.primr_hash, par_ilvl_dis0.primr_name,
      (state: Tlstate[Tlseq]) => {
        val rulearg = par_ilvl_dis0.primr_testfunc(state)
        List((par_ilvl_dis0.primr_name, () => par_ilvl_dis0.primr_appfunc(state, rulearg)))
      })
    r_path_starts_with (par_ilvl_dis, 1)
  }

  /**
   * Pulls the existential out of the first program of \<||. sparam_quant receives the full \<||
   * pattern as context.
   */
  private val par_ilvl_ex0 = primr_pmlem ("ilvl ex",
    Parse.parse_patexpr( 
    """    [: $vl2 | $tau1 ::- [PL ex $vl. $phi] \<|| $tau2 ::- $beta]
               <-> ex $vl0. [: $vl2 | $tau1 ::- [PL $phi0] \<|| $tau2 ::- $beta] """),
        sparam_quant(GlobalSig.vlmv, GlobalSig.phimv, Parse.parse_patexpr("""[: $vl2 | $tau1 ::- [PL ex $vl. $phi] \<|| $tau2 ::- $beta]"""),
         GlobalSig.vl0mv, GlobalSig.phi0mv))
	
  /**
   * A \<|| whose first program is [PL false] is false.
   */
  private val par_ilvl_false0 = primr_mlem ("ilvl false",
    Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- [PL false] \<|| $tau2 ::- $beta]
              <-> false"""))

  /**
   * Last case of \<||. When the first program matches tl-dnf($tau, $blck, Last), the result is
   * tl-dnf($tau0 and true and $blck0, true, \W true) conjoined with [: $vl2 | $beta], the second
   * program on its own. sparam_and combines sparam_stp on $tau and $blck with sparam_last, which
   * is given $tau0 and $blck0, the metavariables that occur only on the right.
   */
  private val par_ilvl_lst_h0 = primr_pmlem ("ilvl lst",
                Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- [PL tl-dnf($tau, $blck, Last)] \<|| $tau2 ::- $beta]
               <-> tl-dnf($tau0 and true and $blck0, true, \W true) and [: $vl2 | $beta]"""),
	sparam_and(sparam_stp(GlobalSig.taumv,GlobalSig.blckmv),
         sparam_last(GlobalSig.taumv, GlobalSig.blckmv, GlobalSig.tau0mv, GlobalSig.blck0mv)))

  /**
   * Splits a \W first program into its Last case and its \X case. Both results have shapes that
   * ilvl lst and the \X rules below match.
   */
  private val par_ilvl_wstp_h0 = primr_mlem ("ilvl wstp",
        Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- [PL tl-dnf($tau, $blck, \W $phi)] \<|| $tau2 ::- $beta]
              <->    [: $vl2 | $tau1 ::- [PL tl-dnf($tau, $blck, Last)] \<|| $tau2 ::- $beta]
                  or [: $vl2 | $tau1 ::- [PL tl-dnf($tau, $blck, \X $phi)] \<|| $tau2 ::- $beta] """))

  /**
   * Case split on a blocking argument of true. tl-dnf($tau, true, \X $phi) becomes the disjunction
   * of its `not blocked` and `blocked` versions; ilvl stp matches only the first of these.
   */
  private val par_ilvl_blck_h0 = primr_mlem ("ilvl blck",
     Parse.parse_patexpr("""
      [: $vl2 | $tau1 ::- [PL tl-dnf($tau, true, \X $phi)] \<|| $tau2 ::- $beta]
              <->    [: $vl2 | $tau1 ::- [PL tl-dnf($tau, not blocked, \X $phi)] \<|| $tau2 ::- $beta]
                  or [: $vl2 | $tau1 ::- [PL tl-dnf($tau, blocked, \X $phi)] \<|| $tau2 ::- $beta] """))

  /**
   * Unblocked step of the first program. The result is ex $vl0 over tl-dnf(not $tau2 and $tau0,
   * not blocked, \X ...), with \|| in the next state. par_ilv_stp_sparam gets false_op in the
   * blocking slot and the context $tau1 and ($tau2 -> [: $vl2 | $beta]).
   */
  private val par_ilvl_stp_h0 = primr_pmlem ("ilvl stp",
                Parse.parse_patexpr("""
      [: $vl2 | $tau1 ::- [PL tl-dnf($tau, not blocked, \X $phi)] \<|| $tau2 ::- $beta]
  <-> ex $vl0. tl-dnf(not $tau2 and $tau0, not blocked,
                 \X [: $vl2 | $tau1 ::- [PL $phi0 and $phi] \|| $tau2 ::- $beta] )"""),
	ParprogsFct.par_ilv_stp_sparam(GlobalSig.false_op, GlobalSig.taumv, GlobalSig.phimv,
	 Parse.parse_patexpr("""$tau1 and ($tau2 -> [: $vl2 | $beta])"""),
	 GlobalSig.vl0mv, GlobalSig.tau0mv, GlobalSig.phi0mv) 
  )

  /**
   * Blocked step of the first program. The parameter first checks $blck with par_sparam_blockedp.
   * In sequence, sparam_stutter then binds $tau3 from $tau, and par_ilv_stp_sparam with true_op
   * uses $tau3 to bind $vl0, $tau0 and $phi0. The result is $tau0 conjoined with a \<||b formula.
   */
  private val par_ilvl_bstp_h0 = primr_pmlem ("ilvl bstp",
                Parse.parse_patexpr("""
      [: $vl2 | $tau1 ::- [PL tl-dnf($tau, $blck, \X $phi)] \<|| $tau2 ::- $beta]
  <-> ex $vl0. $tau0 and [: $vl2 |       $tau1 ::- [PL $phi0 and $phi]
                                   \<||b $tau2 ::- $beta] """),
	sparam_and(ParprogsFct.par_sparam_blockedp(GlobalSig.blckmv),
			 sparam_seq (
			   sparam_stutter(GlobalSig.taumv, GlobalSig.true_op, GlobalSig.tau3mv, GlobalSig.true_op),
			   ParprogsFct.par_ilv_stp_sparam(GlobalSig.true_op, GlobalSig.tau3mv, GlobalSig.phimv,
				   Parse.parse_patexpr("""$tau1 and ($tau2 -> [: $vl2 | $beta])"""),
				   GlobalSig.vl0mv, GlobalSig.tau0mv, GlobalSig.phi0mv)))
  )

  /**
   * Applies ilvl ex to the state.
   */
  def par_ilvl_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = par_ilvl_ex0.primr_testfunc(state)
    val rulestate = par_ilvl_ex0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Applies ilvl false to the state.
   */
  def par_ilvl_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = par_ilvl_false0.primr_testfunc(state)
    val rulestate = par_ilvl_false0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Applies ilvl lst. The parameter check in its lemma runs as part of this call.
   */
  def par_ilvl_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = par_ilvl_lst_h0.primr_testfunc(state)
    val rulestate = par_ilvl_lst_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Applies ilvl wstp, producing the Last-or-\X disjunction.
   */
  def par_ilvl_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = par_ilvl_wstp_h0.primr_testfunc(state)
    val rulestate = par_ilvl_wstp_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Applies ilvl blck, splitting a true blocking argument.
   */
  def par_ilvl_blck_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = par_ilvl_blck_h0.primr_testfunc(state)
    val rulestate = par_ilvl_blck_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Applies ilvl stp; it matches only a `not blocked` step.
   */
  def par_ilvl_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = par_ilvl_stp_h0.primr_testfunc(state)
    val rulestate = par_ilvl_stp_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Applies ilvl bstp, whose parameter requires $blck to pass par_sparam_blockedp.
   */
  def par_ilvl_bstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = par_ilvl_bstp_h0.primr_testfunc(state)
    val rulestate = par_ilvl_bstp_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  // (s)ilvr

  //#silvr-lemma
  private val par_ilvr_lem0 = prims_dnf (prims_lem ("ilvr lem",
    Parse.parse_patexpr("""   (\F ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2]))
              -> (   [: $vl2 | $tau1 ::- $beta \||> $tau2 ::- $alpha1]
                  -> [: $vl2 | $tau1 ::- $beta \||> $tau2 ::- $alpha2] )""")))

  /**
   * Congruence strategy for the second program of \||>, with hash hashval_vl_iparr.
   */
  val par_ilvr_lem = Strategy[Tlseq, Tlseq](hashval_vl_iparr, 
  (rule: Tlrule[Tlseq, Tlseq]) => r_make("", 
    (state: Tlstate[Tlseq]) => {
      // The down step comes from par_ilvr_lem0, and its mt is reused by every alternative.
      val (downstate, mt) = par_ilvr_lem0.prims_downfun(state)
      val opts = rule.r_func(downstate) 
      
      // An empty alternative list becomes Basicfuns.fail.
      if (opts.isEmpty) throw Basicfuns.fail

      // Each alternative is lifted back through prims_upfun only when forced.
      opts.map(opt => 
	(opt._1, 
	 () => {val rulestate = opt._2() 
                val upstate = par_ilvr_lem0.prims_upfun(state, mt, rulestate)
                upstate}))}
  )(hashval_vl_iparr))
  //#end-silvr-lemma

  def par_ilvr_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      // Function form of par_ilvr_lem.
      val (downstate, mt) = par_ilvr_lem0.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = par_ilvr_lem0.prims_upfun(state, mt, rulestate)
      upstate
    }

  /**
   * Context variant for the second program of \||>, with prefix List(3).
   */
  val par_ilvr_ctxtlem = s_path_prefix (List(3), par_ilvr_lem)

  def par_ilvr_ctxtlem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // The prefixed primitive is built once per call.
    val pstrat = prims_path_prefix(List(3), par_ilvr_lem0)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  /**
   * Second congruence lemma for \||>, which changes the first program under the \F premise.
   */
  private val par_ilvr_lem_20 = prims_dnf (prims_lem ("ilvr lem 2",
                Parse.parse_patexpr("""   (\F ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2]))
              -> (   [: $vl2 | $tau1 ::- $alpha1 \||> $tau2 ::- $beta]
                  -> [: $vl2 | $tau1 ::- $alpha2 \||> $tau2 ::- $beta] )""") ))
                  
  /**
   * Strategy over par_ilvr_lem_20. It shares hashval_vl_iparr with par_ilvr_lem.
   */
  val par_ilvr_lem_2 = Strategy[Tlseq, Tlseq](hashval_vl_iparr, 
  (rule: Tlrule[Tlseq, Tlseq]) => r_make("", 
    (state: Tlstate[Tlseq]) => {
      // The down step and mt come from par_ilvr_lem_20.
      val (downstate, mt) = par_ilvr_lem_20.prims_downfun(state)
      val opts = rule.r_func(downstate) 
      
      // With no alternatives, the strategy fails.
      if (opts.isEmpty) throw Basicfuns.fail

      // The up step uses the same primitive as the down step.
      opts.map(opt => 
	(opt._1, 
	 () => {val rulestate = opt._2() 
		val upstate = par_ilvr_lem_20.prims_upfun(state, mt, rulestate)
		upstate}))}
  )(hashval_vl_iparr))

  /**
   * Function form of par_ilvr_lem_2.
   */
  def par_ilvr_lem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = par_ilvr_lem_20.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = par_ilvr_lem_20.prims_upfun(state, mt, rulestate)
      upstate
    }

  /**
   * Context variant for the first program of \||>, with prefix List(1).
   */
  val par_ilvr_ctxtlem_2 = s_path_prefix (List(1), par_ilvr_lem_2)

  def par_ilvr_ctxtlem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // pstrat is built once per call.
    val pstrat = prims_path_prefix(List(1), par_ilvr_lem_20)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  /**
   * A disjunction in the second program of \||> splits into two \||> formulas.
   */
  private val par_ilvr_dis0 = primr_mlem ("ilvr dis",
    Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \||> $tau2 ::- [PL $phi1 or $phi2]]
              <->    [: $vl2 | $tau1 ::- $beta \||> $tau2 ::- [PL $phi1]]
                  or [: $vl2 | $tau1 ::- $beta \||> $tau2 ::- [PL $phi2]]"""))

  /**
   * Applies ilvr dis by test then apply.
   */
  def par_ilvr_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = par_ilvr_dis0.primr_testfunc(state)
    val rulestate = par_ilvr_dis0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Single-alternative rule for ilvr dis, restricted with r_path_starts_with to index 3.
   */
  val par_ctxt_ilvr_dis = {
    val par_ilvr_dis = Tlrule(par_ilvr_dis0.primr_hash, par_ilvr_dis0.primr_name,
      (state: Tlstate[Tlseq]) => {
        val rulearg = par_ilvr_dis0.primr_testfunc(state)
        List((par_ilvr_dis0.primr_name, () => par_ilvr_dis0.primr_appfunc(state, rulearg)))
      })
    r_path_starts_with (par_ilvr_dis, 3)
  }

  /**
   * Pulls the existential out of the second program of \||>. Here sparam_quant's context is ($tau1
   * -> [: $vl2 | $beta]) and $tau2, not the whole parallel formula.
   */
  private val par_ilvr_ex0 = primr_pmlem ("ilvr ex",
    Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \||> $tau2 ::- [PL ex $vl. $phi]]
               <-> ex $vl0. [: $vl2 | $tau1 ::- $beta \||> $tau2 ::- [PL $phi0]]"""),
	sparam_quant(GlobalSig.vlmv, GlobalSig.phimv, Parse.parse_patexpr("""($tau1 -> [: $vl2 | $beta]) and $tau2"""), GlobalSig.vl0mv, GlobalSig.phi0mv))

  /**
   * A \||> whose second program is [PL false] is false.
   */
  private val par_ilvr_false0 = primr_mlem ("ilvr false",
    Parse.parse_patexpr("""[: $vl2 | $tau1 ::- $beta \||> $tau2 ::- [PL false]] <-> false"""))

  /**
   * Last case of \||>. The result is tl-dnf($tau0 and $blck0, true, \W true) conjoined with [:
   * $vl2 | $beta], the first program on its own. $tau0 and $blck0 come from sparam_last after
   * sparam_stp.
   */
  private val par_ilvr_lst_h0 = primr_pmlem ("ilvr lst",
    Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \||> $tau2 ::- [PL tl-dnf($tau, $blck, Last)]]
               <-> tl-dnf($tau0 and $blck0, true, \W true) and [: $vl2 | $beta]"""),
	sparam_and(sparam_stp(GlobalSig.taumv,GlobalSig.blckmv),
         sparam_last(GlobalSig.taumv, GlobalSig.blckmv, GlobalSig.tau0mv, GlobalSig.blck0mv)))

  /**
   * Splits a \W second program of \||> into its Last case and its \X case.
   */
  private val par_ilvr_wstp_h0 = primr_mlem ("ilvr wstp",
    Parse.parse_patexpr("""
      [: $vl2 | $tau1 ::- $beta \||> $tau2 ::- [PL tl-dnf($tau, $blck, \W $phi)]]
  <->    [: $vl2 | $tau1 ::- $beta \||> $tau2 ::- [PL tl-dnf($tau, $blck, Last)]]
      or [: $vl2 | $tau1 ::- $beta \||> $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)]] """))

  /**
   * Splits a true blocking argument of the second program into its `not blocked` and `blocked`
   * versions.
   */
  private val par_ilvr_blck_h_10 = primr_mlem ("ilvr blck 1",
     Parse.parse_patexpr("""
      [: $vl2 | $tau1 ::- $beta \||> $tau2 ::- [PL tl-dnf($tau, true, \X $phi)]]
              <->    [: $vl2 | $tau1 ::- $beta \||> $tau2 ::- [PL tl-dnf($tau, not blocked, \X $phi)]]
                  or [: $vl2 | $tau1 ::- $beta \||> $tau2 ::- [PL tl-dnf($tau, blocked, \X $phi)]] """))

  /**
   * Unblocked step of the second program. The result is ex $vl0 over tl-dnf(not $tau1 and $tau0,
   * not blocked, \X ...), with \|| and second program [PL $phi0 and $phi].
   */
  private val par_ilvr_stp_h0 = primr_pmlem ("ilvr stp",
    Parse.parse_patexpr("""
      [: $vl2 | $tau1 ::- $beta \||> $tau2 ::- [PL tl-dnf($tau, not blocked, \X $phi)]]
  <-> ex $vl0. tl-dnf(not $tau1 and $tau0, not blocked,
                 \X [: $vl2 | $tau1 ::- $beta \|| $tau2 ::- [PL $phi0 and $phi]] )"""),
	ParprogsFct.par_ilv_stp_sparam(GlobalSig.false_op, GlobalSig.taumv, GlobalSig.phimv,
	 Parse.parse_patexpr("""($tau1 -> [: $vl2 | $beta]) and $tau2"""),
	 GlobalSig.vl0mv, GlobalSig.tau0mv, GlobalSig.phi0mv) 
  )

  /**
   * Blocked step of the second program. It uses the same blockedp, stutter and step parameter
   * chain as ilvl bstp, and the result uses \||b>.
   */
  private val par_ilvr_bstp_h0 = primr_pmlem ("ilvr bstp",
                Parse.parse_patexpr("""
      [: $vl2 | $tau1 ::- $beta \||> $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)]]
  <-> ex $vl0. $tau0 and [: $vl2 | $tau1 ::- $beta \||b> $tau2 ::- [PL $phi0 and $phi]]"""),
	sparam_and(ParprogsFct.par_sparam_blockedp(GlobalSig.blckmv),
			 sparam_seq (
			   sparam_stutter(GlobalSig.taumv, GlobalSig.true_op, GlobalSig.tau3mv, GlobalSig.true_op),
			   ParprogsFct.par_ilv_stp_sparam(GlobalSig.true_op, GlobalSig.tau3mv, GlobalSig.phimv,
				   Parse.parse_patexpr("""($tau1 -> [: $vl2 | $beta]) and $tau2"""),
				   GlobalSig.vl0mv, GlobalSig.tau0mv, GlobalSig.phi0mv)))
  )

  /**
   * Applies ilvr ex.
   */
  def par_ilvr_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = par_ilvr_ex0.primr_testfunc(state)
    val rulestate = par_ilvr_ex0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Applies ilvr false.
   */
  def par_ilvr_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = par_ilvr_false0.primr_testfunc(state)
    val rulestate = par_ilvr_false0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Applies ilvr lst.
   */
  def par_ilvr_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = par_ilvr_lst_h0.primr_testfunc(state)
    val rulestate = par_ilvr_lst_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Applies ilvr wstp.
   */
  def par_ilvr_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = par_ilvr_wstp_h0.primr_testfunc(state)
    val rulestate = par_ilvr_wstp_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Applies ilvr blck 1.
   */
  def par_ilvr_blck_h_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = par_ilvr_blck_h_10.primr_testfunc(state)
    val rulestate = par_ilvr_blck_h_10.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Applies ilvr stp.
   */
  def par_ilvr_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = par_ilvr_stp_h0.primr_testfunc(state)
    val rulestate = par_ilvr_stp_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Applies ilvr bstp.
   */
  def par_ilvr_bstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = par_ilvr_bstp_h0.primr_testfunc(state)
    val rulestate = par_ilvr_bstp_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  // (s)ilv

  //#silv-lemma-1
  private val par_ilv_lem_10 = prims_lem ("ilv lem 1",
    Parse.parse_patexpr("""   (\F ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2]))
             -> ([: $vl2 | $tau1 ::- $alpha1 \|| $tau2 ::- $beta] -> [: $vl2 | $tau1 ::- $alpha2 \|| $tau2 ::- $beta])"""))

  /**
   * Congruence strategy for the first program of \||, with hash hashval_vl_ipar. Its lemma is
   * built directly with prims_lem, without the prims_dnf wrapper that the biased operators use.
   */
  val par_ilv_lem_1 = Strategy[Tlseq, Tlseq](hashval_vl_ipar, 
  (rule: Tlrule[Tlseq, Tlseq]) => r_make("", 
    (state: Tlstate[Tlseq]) => {
      // The down step happens here, through par_ilv_lem_10.
      val (downstate, mt) = par_ilv_lem_10.prims_downfun(state)
      val opts = rule.r_func(downstate) 
      
      // With no alternatives, the strategy fails.
      if (opts.isEmpty) throw Basicfuns.fail

      // Each thunk lifts through par_ilv_lem_10.
      opts.map(opt => 
	(opt._1, 
	 () => {val rulestate = opt._2() 
		val upstate = par_ilv_lem_10.prims_upfun(state, mt, rulestate)
		upstate}))}
  )(hashval_vl_ipar))
  //#end-silv-lemma-1

  def par_ilv_lem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      // Function form of par_ilv_lem_1.
      val (downstate, mt) = par_ilv_lem_10.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = par_ilv_lem_10.prims_upfun(state, mt, rulestate)
      upstate
    }

  /**
   * Context variant for the first program of \||, with prefix List(1). par_ilv_extract_live_ctxt
   * uses it.
   */
  val par_ilv_ctxtlem_1 = s_path_prefix (List(1), par_ilv_lem_1)

  def par_ilv_ctxtlem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // pstrat is built once per call.
    val pstrat = prims_path_prefix(List(1), par_ilv_lem_10)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  //#silv-lemma-2
  private val par_ilv_lem_20 = prims_lem ("ilv lem 2",
    Parse.parse_patexpr("""   \F ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
             -> ([: $vl2 | $tau1 ::- $beta \|| $tau2 ::- $alpha1] -> [: $vl2 | $tau1 ::- $beta \|| $tau2 ::- $alpha2])"""))

  /**
   * Congruence strategy for the second program of \||.
   */
  val par_ilv_lem_2 = Strategy[Tlseq, Tlseq](hashval_vl_ipar, 
  (rule: Tlrule[Tlseq, Tlseq]) => r_make("", 
    (state: Tlstate[Tlseq]) => {
      // The down step happens through par_ilv_lem_20.
      val (downstate, mt) = par_ilv_lem_20.prims_downfun(state)
      val opts = rule.r_func(downstate) 
      
      // With no alternatives, the strategy fails.
      if (opts.isEmpty) throw Basicfuns.fail

      // Each thunk lifts through par_ilv_lem_20.
      opts.map(opt => 
	(opt._1, 
	 () => {val rulestate = opt._2() 
		val upstate = par_ilv_lem_20.prims_upfun(state, mt, rulestate)
		upstate}))}
  )(hashval_vl_ipar))
  //#end-silv-lemma-2

  def par_ilv_lem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      // Function form of par_ilv_lem_2.
      val (downstate, mt) = par_ilv_lem_20.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = par_ilv_lem_20.prims_upfun(state, mt, rulestate)
      upstate
    }

  /**
   * Context variant for the second program of \||, with prefix List(3).
   */
  val par_ilv_ctxtlem_2 = s_path_prefix (List(3), par_ilv_lem_2)

  def par_ilv_ctxtlem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // pstrat is built once per call.
    val pstrat = prims_path_prefix(List(3), par_ilv_lem_20)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  //#_ilv_lbl-lemma-1
  private val par_ilv_lem_lbl10 = prims_lem ("ilv lem lbl1",
    Parse.parse_patexpr("""   \G ($Phi2 -> $Phi1)
             -> ([: $vl2 | $Phi1 ::- $alpha \|| $tau2 ::- $beta] -> [: $vl2 | $Phi2 ::- $alpha \|| $tau2 ::- $beta])"""))

  /**
   * Label strategy for the first label of \||. Under \G($Phi2 -> $Phi1), the formula with first
   * label $Phi1 implies the one with $Phi2, and both programs and the second label stay fixed.
   */
  val par_ilv_lem_lbl1 = Strategy[Tlseq, Tlseq](hashval_vl_ipar, 
  (rule: Tlrule[Tlseq, Tlseq]) => r_make("", 
    (state: Tlstate[Tlseq]) => {
      // The down step happens through the label lemma.
      val (downstate, mt) = par_ilv_lem_lbl10.prims_downfun(state)
      val opts = rule.r_func(downstate) 
      
      // With no alternatives, the strategy fails.
      if (opts.isEmpty) throw Basicfuns.fail

      // Each thunk lifts through par_ilv_lem_lbl10.
      opts.map(opt => 
      (opt._1, 
       () => {val rulestate = opt._2() 
             val upstate = par_ilv_lem_lbl10.prims_upfun(state, mt, rulestate)
             upstate}))}
  )(hashval_vl_ipar))
  //#end-_ilv_lbl-lemma-1

  def par_ilv_lem_lbl1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      // Function form of par_ilv_lem_lbl1.
      val (downstate, mt) = par_ilv_lem_lbl10.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = par_ilv_lem_lbl10.prims_upfun(state, mt, rulestate)
      upstate
    }

  /**
   * Context variant for the first label, with prefix List(0).
   */
  val par_ilv_ctxtlem_lbl1 = s_path_prefix (List(0), par_ilv_lem_lbl1)

  def par_ilv_ctxtlem_lbl1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // pstrat is built once per call.
    val pstrat = prims_path_prefix(List(0), par_ilv_lem_lbl10)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  //#_ilv_lbl-lemma-2
  private val par_ilv_lem_lbl20 = prims_lem ("ilv lem lbl2",
    Parse.parse_patexpr("""   \G ($Phi2 -> $Phi1)
             -> ([: $vl2 | $tau1 ::- $alpha \|| $Phi1 ::- $beta] -> [: $vl2 | $tau1 ::- $alpha \|| $Phi2 ::- $beta])"""))

  /**
   * Label strategy for the second label of \||, with the same \G premise.
   */
  val par_ilv_lem_lbl2 = Strategy[Tlseq, Tlseq](hashval_vl_ipar, 
  (rule: Tlrule[Tlseq, Tlseq]) => r_make("", 
    (state: Tlstate[Tlseq]) => {
      // The down step happens through par_ilv_lem_lbl20.
      val (downstate, mt) = par_ilv_lem_lbl20.prims_downfun(state)
      val opts = rule.r_func(downstate) 
      
      // With no alternatives, the strategy fails.
      if (opts.isEmpty) throw Basicfuns.fail

      // Each thunk lifts through par_ilv_lem_lbl20.
      opts.map(opt => 
      (opt._1, 
       () => {val rulestate = opt._2() 
             val upstate = par_ilv_lem_lbl20.prims_upfun(state, mt, rulestate)
             upstate}))}
  )(hashval_vl_ipar))
  //#end-_ilv_lbl-lemma-2

  def par_ilv_lem_lbl2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      // Function form of par_ilv_lem_lbl2.
      val (downstate, mt) = par_ilv_lem_lbl20.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = par_ilv_lem_lbl20.prims_upfun(state, mt, rulestate)
      upstate
    }

  /**
   * Context variant for the second label, with prefix List(2).
   */
  val par_ilv_ctxtlem_lbl2 = s_path_prefix (List(2), par_ilv_lem_lbl2)

  def par_ilv_ctxtlem_lbl2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // pstrat is built once per call.
    val pstrat = prims_path_prefix(List(2), par_ilv_lem_lbl20)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  //#silv-rule

  private val par_ilv0 = primr_mlem ("ilv",
    Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- $alpha \|| $tau2 ::- $beta]
              <->    [: $vl2 | $tau1 ::- $alpha \<|| $tau2 ::- $beta]
                  or [: $vl2 | $tau1 ::- $alpha \||> $tau2 ::- $beta]"""))

  //#end-silv-rule

  def par_ilv_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Applies ilv, which rewrites \|| into the disjunction of its left-biased \<|| and
    // right-biased \||> forms.
    val rulearg = par_ilv0.primr_testfunc(state)
    val rulestate = par_ilv0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Introduces a liveness marker on the first label. The \|| formula is equivalent to ex $vl. \F
   * $tau and the same formula with first label $tau ∨ $tau1. Given the \|| pattern, sparam_marker
   * binds the new $vl and $tau.
   */
  private val par_ilv_live_10 = primr_pmlem("ilv live 1",
    Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- $alpha \|| $tau2 ::- $beta]
               <-> ex $vl. \F $tau and [: $vl2 | $tau ∨ $tau1 ::- $alpha \|| $tau2 ::- $beta]"""),
    Param.sparam_marker(Parse.parse_patexpr("""[: $vl2 | $tau1 ::- $alpha \|| $tau2 ::- $beta]"""), GlobalSig.vlmv, GlobalSig.taumv)
  )
  /**
   * Private single-alternative rule for ilv live 1. Only the extract-live combinators use it.
   */
  private val par_ilv_live_1 = Tlrule(par_ilv_live_10.primr_hash, par_ilv_live_10.primr_name,
    (state: Tlstate[Tlseq]) => {
      val rulearg = par_ilv_live_10.primr_testfunc(state)
      List((par_ilv_live_10.primr_name, () => par_ilv_live_10.primr_appfunc(state, rulearg)))
    })

  /**
   * Same marker introduction as ilv live 1, but on the second label: $tau ∨ $tau2.
   */
  private val par_ilv_live_20 = primr_pmlem("ilv live 2",
    Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- $alpha \|| $tau2 ::- $beta]
               <-> ex $vl. \F $tau and [: $vl2 |  $tau1 ::- $alpha \|| $tau ∨ $tau2 ::- $beta]"""),
    Param.sparam_marker(Parse.parse_patexpr("""[: $vl2 | $tau1 ::- $alpha \|| $tau2 ::- $beta]"""), GlobalSig.vlmv, GlobalSig.taumv)
  )
  /**
   * Private single-alternative rule for ilv live 2.
   */
  private val par_ilv_live_2 = Tlrule(par_ilv_live_20.primr_hash, par_ilv_live_20.primr_name,
    (state: Tlstate[Tlseq]) => {
      val rulearg = par_ilv_live_20.primr_testfunc(state)
      List((par_ilv_live_20.primr_name, () => par_ilv_live_20.primr_appfunc(state, rulearg)))
    })

  /**
   * An implication wrapped by primr_weakenp, not an equivalence. It lifts ex $vl. \F $tau and $phi
   * out of the first program into ex $vl0 with \F $tau0, extending the first label to $tau0 ∨
   * $tau1. sparam_and combines sparam_markerp with sparam_quant, which is given (\F $tau) and
   * $phi, the context $tau1 and ($tau2 -> [: $vl2 | $beta]), and the targets $vl0 and (\F $tau0)
   * and $phi0.
   */
  private val par_ilv_lift_live_10 = primr_weakenp(primr_pmlem("ilv lift live 1",
    Parse.parse_patexpr("""   [: $vl2 | $tau1 ::- [PL ex $vl. \F $tau and $phi] \|| $tau2 ::- $beta]
                -> ex $vl0.     \F $tau0
                            and [: $vl2 | $tau0 ∨ $tau1 ::- [PL $phi0] \|| $tau2 ::- $beta]"""),
      Param.sparam_and(Param.sparam_markerp(GlobalSig.vlmv,GlobalSig.taumv), 
			   Param.sparam_quant(GlobalSig.vlmv, 
					 Parse.parse_patexpr("""(\F $tau) and $phi"""),
					 Parse.parse_patexpr("""$tau1 and ($tau2 -> [: $vl2 | $beta])"""),
					 GlobalSig.vl0mv, Parse.parse_patexpr("""(\F $tau0) and $phi0"""))))
  )

  /**
   * Single-alternative rule for ilv lift live 1. The test runs eagerly and the apply step is
   * deferred.
   */
  private val par_ilv_lift_live_1 = Tlrule(par_ilv_lift_live_10.primr_hash, par_ilv_lift_live_10.primr_name,
    (state: Tlstate[Tlseq]) => {
      val rulearg = par_ilv_lift_live_10.primr_testfunc(state)
      List((par_ilv_lift_live_10.primr_name, () => par_ilv_lift_live_10.primr_appfunc(state, rulearg)))
    })

  /**
   * Mirror of ilv lift live 1 for the second program. It extends the second label, and its
   * quantifier context is ($tau2 -> [: $vl2 | $beta]) and $tau1.
   */
  private val par_ilv_lift_live_20 = primr_weakenp(primr_pmlem("ilv lift live 2",
    Parse.parse_patexpr("""   [: $vl2 | $tau2 ::- $beta \|| $tau1 ::- [PL ex $vl. \F $tau and $phi]]
                -> ex $vl0.     \F $tau0
                            and [: $vl2 | $tau2 ::- $beta \|| $tau0 ∨ $tau1 ::- [PL $phi0]]"""),
      Param.sparam_and(Param.sparam_markerp(GlobalSig.vlmv,GlobalSig.taumv), 
			   Param.sparam_quant(GlobalSig.vlmv, 
					 Parse.parse_patexpr("""(\F $tau) and $phi"""),
					 Parse.parse_patexpr("""($tau2 -> [: $vl2 | $beta]) and $tau1"""),
					 GlobalSig.vl0mv, Parse.parse_patexpr("""(\F $tau0) and $phi0"""))))
  )

  /**
   * Single-alternative rule for ilv lift live 2.
   */
  private val par_ilv_lift_live_2 = Tlrule(par_ilv_lift_live_20.primr_hash, par_ilv_lift_live_20.primr_name,
    (state: Tlstate[Tlseq]) => {
      val rulearg = par_ilv_lift_live_20.primr_testfunc(state)
      List((par_ilv_lift_live_20.primr_name, () => par_ilv_lift_live_20.primr_appfunc(state, rulearg)))
    })

  /**
   * A disjunction in the first program of \|| splits into two \|| formulas.
   */
  private val par_ilv_dis_10 = primr_mlem ("ilv dis 1",
    Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- [PL $Phi1 or $Phi2] \|| $tau2 ::- $beta]
              <->    [: $vl2 | $tau1 ::- [PL $Phi1] \|| $tau2 ::- $beta]
                  or [: $vl2 | $tau1 ::- [PL $Phi2] \|| $tau2 ::- $beta] """))

  /**
   * ilv dis 1 is restricted to paths that start with 1.
   */
  val par_ctxt_ilv_dis_1 = {
    val par_ilv_dis_1 = Tlrule(par_ilv_dis_10.primr_hash, par_ilv_dis_10.primr_name,
      (state: Tlstate[Tlseq]) => {
        val rulearg = par_ilv_dis_10.primr_testfunc(state)
        List((par_ilv_dis_10.primr_name, () => par_ilv_dis_10.primr_appfunc(state, rulearg)))
      })
    r_path_starts_with (par_ilv_dis_1, 1)
  }

 /**
  * A disjunction in the second program of \|| splits into two \|| formulas.
  */
 private val par_ilv_dis_20 = primr_mlem ("ilv dis 2",
    Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \|| $tau2 ::- [PL $Phi1 or $Phi2]]
              <->    [: $vl2 | $tau1 ::- $beta \|| $tau2 ::- [PL $Phi1]]
                  or [: $vl2 | $tau1 ::- $beta \|| $tau2 ::- [PL $Phi2]] """))

  // ilv dis 2 is restricted to paths that start with 3.
  val par_ctxt_ilv_dis_2 = {
    val par_ilv_dis_2 = Tlrule(par_ilv_dis_20.primr_hash, par_ilv_dis_20.primr_name,
      (state: Tlstate[Tlseq]) => {
        val rulearg = par_ilv_dis_20.primr_testfunc(state)
        List((par_ilv_dis_20.primr_name, () => par_ilv_dis_20.primr_appfunc(state, rulearg)))
      })
    r_path_starts_with (par_ilv_dis_2, 3)
  }

  // Built with PropSimp.prop_primmlem_pre. Under the antecedent not $phi, a \|| whose first
  // program begins with await $phi equals the right-biased \||> form.
  private val par_ilv_blck_10 = PropSimp.prop_primmlem_pre("ilv blck 1",
    Parse.parse_patexpr("""not $phi -> (    [: $vl2 | { await $phi; $alpha } \|| $beta]
                                  <-> [: $vl2 | { await $phi; $alpha } \||> $beta] )"""))

  // Mirror of ilv blck 1. When the second program begins with await $phi and not $phi holds, \||
  // equals \<||.
  private val par_ilv_blck_20 = PropSimp.prop_primmlem_pre("ilv blck 2",
    Parse.parse_patexpr("""not $phi -> (    [: $vl2 | $beta \|| { await $phi; $alpha }]
                                  <-> [: $vl2 | $beta \<|| { await $phi; $alpha }] )"""))

  // Applies ilv blck 1 by test then apply.
  def par_ilv_blck_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = par_ilv_blck_10.primr_testfunc(state)
    val rulestate = par_ilv_blck_10.primr_appfunc(state, rulearg)
    rulestate
  }

  // Applies ilv blck 2 by test then apply.
  def par_ilv_blck_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = par_ilv_blck_20.primr_testfunc(state)
    val rulestate = par_ilv_blck_20.primr_appfunc(state, rulearg)
    rulestate
  }

  // Commutativity: swaps the two components of \||, each of which includes its label.
  private val par_ilv_com0 = primr_mlem("ilv com",
    Parse.parse_patexpr("""    [: $vl2 | $alpha1 \|| $alpha2]
              <-> [: $vl2 | $alpha2 \|| $alpha1]"""))

  // Public single-alternative rule for ilv com. The test runs when the rule is queried and the
  // swap happens when the alternative is forced.
  val par_ilv_com = Tlrule(par_ilv_com0.primr_hash, par_ilv_com0.primr_name,
    (state: Tlstate[Tlseq]) => {
      val rulearg = par_ilv_com0.primr_testfunc(state)
      List((par_ilv_com0.primr_name, () => par_ilv_com0.primr_appfunc(state, rulearg)))
    })

  // Combines the liveness rules with r_or2. The first two branches use r_seq2 to run live_f inside
  // the first or second program through the \|| congruence strategy, then lift the result with ilv
  // lift live 1 or 2. Those lift rules match only a program of the form [PL ex $vl. \F $tau and
  // $phi]. The last branch offers ilv live 1 or ilv live 2 directly. The result is named "ilv
  // extract live".
  def par_ilv_extract_live(live_f : Tlrule[Tlseq,Tlseq], safe_f : Tlrule[Tlseq,Tlseq]) : Tlrule[Tlseq,Tlseq] =
    r_set_name ("ilv extract live",  
    r_or2 (r_or2(r_seq2(s_apply(par_ilv_lem_1,live_f),par_ilv_lift_live_1),
                 r_seq2(s_apply(par_ilv_lem_2,live_f), par_ilv_lift_live_2)),
           r_or2(par_ilv_live_1, par_ilv_live_2)))

  // Context version of par_ilv_extract_live. It uses the path-prefixed congruence strategies, and
  // r_path_equal fixes ilv live 1 to path List(1) and ilv live 2 to List(3).
  def par_ilv_extract_live_ctxt(live_f : Tlrule[Tlseq,Tlseq], safe_f : Tlrule[Tlseq,Tlseq]) : Tlrule[Tlseq,Tlseq] = 
    r_set_name ("ilv extract live ctxt",
    r_or2 (r_or2(r_seq2(s_apply(par_ilv_ctxtlem_1,live_f),par_ilv_lift_live_1),
                 r_seq2(s_apply(par_ilv_ctxtlem_2,live_f), par_ilv_lift_live_2)),
           r_or2(r_path_equal(List(1),par_ilv_live_1), r_path_equal(List(3),par_ilv_live_2))))
}
