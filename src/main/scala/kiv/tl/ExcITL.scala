/*
 * Builds rewrite rules and lemma strategies over Tlseq states for formulas of the form [: $vl2 |
 * $alpha; $beta] (the comp rules), star and pstar loops, tlprefix, and programs used as formulas.
 * Each rule comes from a pattern equivalence or implication parsed once when the object is
 * initialized. Each public *_fun method runs a rule's primr_testfunc and passes the result to
 * primr_appfunc on the same state. Lemma strategies instead call prims_downfun to get a smaller
 * state and a match mt, run an inner rule or function there, then call prims_upfun with the
 * original state and that same mt. The lists near the end gather these pieces under Hashval keys,
 * and because object vals initialize top to bottom, every val a list names must stay above it.
 */
package kiv.tl

import kiv.parser.Parse
import kiv.expr.{Xov, Expr}
import kiv.mvmatch.{Mv, PatExpr, PatPair}
import kiv.signature.GlobalSig

import kiv.tl.Param.{sparam_and, sparam_stp, sparam_last, sparam_marker, sparam_quant}
import kiv.tl.Param.{mksparam_tst, sparam_markerp, Paramfun}
import kiv.tl.OperatorFct._
import kiv.tl.PropSimp.{prop_primpmlem_pre, prop_primmlem_pre}
import kiv.tl.StrategyFct._
import kiv.tl.Genrule._
import kiv.util.Hashval
import zentelio.util.Primitive
 

object ExcITL {
   
  /***************************************************************************
   *
   *  new lasttl 
   *
   *****************************************************************************/
  
  /**
   * last new 
   **/
  
  
  private val excitl_lst_dnf_new0_pat = Parse.parse_patexpr("Last <-> tl-dnf(true, true, Last)")
  /**
   * The pattern binds no metavariables, so primr_mlem needs no parameter function, and the test
   * result only carries the match into the apply step.
   */
  private val excitl_lst_dnf_new0 = primr_mlem("last dnf", excitl_lst_dnf_new0_pat)
  /**
   * Every *_fun in this object has this shape: the test either fails or returns an argument, and
   * the apply step must get that same state and argument, so the two calls can't be split across
   * different states.
   */
  def excitl_lst_dnf_new_fun(state:Tlstate[Tlseq]) :Tlstate[Tlseq]  = {
         val rulearg = excitl_lst_dnf_new0.primr_testfunc(state)
         val rulestate = excitl_lst_dnf_new0.primr_appfunc(state, rulearg)
  rulestate }
  
  /**
   * Plain Last on the left becomes a tl-cnf triple whose last entry is \W false.
   */
  private val excitl_lst_cnf_new0_pat = Parse.parse_patexpr("Last <-> tl-cnf(false, false, \\W false)")
  private val excitl_lst_cnf_new0 = primr_mlem("last cnf", excitl_lst_cnf_new0_pat)
  def excitl_lst_cnf_new_fun(state:Tlstate[Tlseq]) : Tlstate[Tlseq]  = {
         val rulearg = excitl_lst_cnf_new0.primr_testfunc(state)
         val rulestate = excitl_lst_cnf_new0.primr_appfunc(state, rulearg)
   rulestate }
  
    
    
  /**
   * last with lastexc
   **/
 
  private def sparam_lastexc_tst(mphi : PatExpr)  : Paramfun = 
    // The test holds only for an expression that satisfies lastexcp. It is the check that lets the
    // $LastExc rules below fire.
    mksparam_tst(mphi, (e:Expr) => e.lastexcp)
  
  /**
   * Both $LastExc rules use primr_pmlem with sparam_lastexc_tst(GlobalSig.LastExcmv), so they
   * apply only when the term bound to $LastExc passes lastexcp; any other term makes the test
   * fail.
   */
  private val excitl_lastexc_dnf_new0_pat = Parse.parse_patexpr("$LastExc <-> tl-dnf(true, true, $LastExc)")
  private val excitl_lastexc_dnf_new0 = primr_pmlem("lastexc dnf",
    excitl_lastexc_dnf_new0_pat, 
    sparam_lastexc_tst(GlobalSig.LastExcmv))
  def excitl_lastexc_dnf_new_fun(state:Tlstate[Tlseq]) : Tlstate[Tlseq]  = {
         val rulearg = excitl_lastexc_dnf_new0.primr_testfunc(state)
         val rulestate = excitl_lastexc_dnf_new0.primr_appfunc(state, rulearg)
   rulestate }  

  /**
   * The cnf form repeats $LastExc twice on the right, once alone in the first slot and once
   * conjoined with \W false, so both copies take the same matched term.
   */
  private val excitl_lastexc_cnf_new0_pat = Parse.parse_patexpr("$LastExc <-> tl-cnf($LastExc, false, $LastExc and \\W false)")
  private val excitl_lastexc_cnf_new0 = primr_pmlem("lastexc cnf",
    excitl_lastexc_cnf_new0_pat, 
    sparam_lastexc_tst(GlobalSig.LastExcmv))
  def excitl_lastexc_cnf_new_fun(state:Tlstate[Tlseq]) : Tlstate[Tlseq]  = {
         val rulearg = excitl_lastexc_cnf_new0.primr_testfunc(state)
         val rulestate = excitl_lastexc_cnf_new0.primr_appfunc(state, rulearg)
   rulestate }  
          
  
    
  /*************************************************************************************
   * 
   * comp
   * 
   * ***********************************************************************************/

  private val excitl_comp_lem0_pat = Parse.parse_patexpr("""    (all Boolvar. [: | [PL ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])]; [PL Boolvar]])
             -> ([: $vl2 | $alpha1; $beta] -> [: $vl2 | $alpha2; $beta])""")
  /**
   * The lemma is an implication whose premise is universally closed over Boolvar. prims_dnf wraps
   * the lemma strategy before it is used as a down/up pair.
   */
  private val excitl_comp_lem0 = 
        prims_dnf(prims_lem("comp lem", excitl_comp_lem0_pat)) 
       
  /**
   * Given an inner rule, this returns a rule that first moves down through the comp lemma and then
   * asks the inner rule for its options on the smaller state. The Hashval key is passed both to
   * Strategy and to r_make.
   */
  private val excitl_comp_lem = Strategy[Tlseq, Tlseq](Hashval.hashval_vl_comp, 
     (rule) => r_make("", (state) => { val (downstate, mt) = excitl_comp_lem0.prims_downfun(state);
	   // An inner rule with no options makes the whole strategy fail here rather than return an
	   // empty list. Callers therefore see failure, not "no choice".
	   val opts = rule.r_func(downstate);    if (opts.isEmpty) throw zentelio.util.Basicfuns.fail;
		// Each option keeps its name, but its thunk is wrapped. The inner step runs first, and
		// only then does prims_upfun lift the result back with the outer state and mt. Nothing is
		// lifted until a caller forces the thunk.
		opts.map((opt) => { val (s,f) = opt; 
			(s, (() => { val rulestate = f(); excitl_comp_lem0.prims_upfun(state, mt, rulestate) } )) } ) }, Hashval.hashval_vl_comp));
			
  /**
   * Index 0 lines up with the part the comp lemma rewrites, $alpha1 in front of the ';'. The
   * second lemma below uses index 1 for the part after it.
   */
  private val excitl_comp_ctxtlem_1 = s_path_prefix(List(0), excitl_comp_lem)

 
  /**
   * Function form of excitl_comp_lem for callers that hold a plain state transformer rather than a
   * Tlrule. ruf sees only the down state, and its result is lifted with the original state and mt.
   * A failure in ruf or in either lemma step propagates.
   */
  def excitl_comp_lem_fun(ruf:Tlstate[Tlseq] => Tlstate[Tlseq]) = (state: Tlstate[Tlseq]) => {    
    val (downstate, mt) = excitl_comp_lem0.prims_downfun(state)
    val rulestate = ruf(downstate)
    excitl_comp_lem0.prims_upfun(state, mt, rulestate)  }
  
  /**
   * prims_path_prefix is built once per call of this method, not per state. The returned closure
   * reuses it for every state it is given.
   */
  private def excitl_comp_ctxtlem_1_fun(ruf:Tlstate[Tlseq] => Tlstate[Tlseq])  = { val pstrat =
    prims_path_prefix(List(0), excitl_comp_lem0)
  (state: Tlstate[Tlseq]) =>       {	  val (downstate, mt) = pstrat.prims_downfun(state)
	   val rulestate = ruf(downstate)
				  pstrat.prims_upfun(state, mt, rulestate)    }      }

  /**
   * Mirror of the first comp lemma for the part after the ';'. Its premise uses \G, not the
   * Boolvar closure, and $beta now stands in front.
   */
  private val excitl_comp_lem_20_pat = Parse.parse_patexpr("""    \G ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
             -> ([: $vl2 | $beta; $alpha1] -> [: $vl2 | $beta; $alpha2])""")
  private val excitl_comp_lem_20 = prims_dnf(prims_lem("comp lem 2",
      excitl_comp_lem_20_pat))     
      
  /**
   * Same option wrapping as excitl_comp_lem, built on excitl_comp_lem_20; an empty option list
   * fails the same way.
   */
  private val excitl_comp_lem_2 = Strategy[Tlseq, Tlseq](Hashval.hashval_vl_comp,  
      (rule) => r_make("", (state) => { val (downstate, mt) = excitl_comp_lem_20.prims_downfun(state);
      val opts = rule.r_func(downstate);    if (opts.isEmpty) throw zentelio.util.Basicfuns.fail;
      opts.map((opt) => { val (s, f) = opt; (s, (() => { val rulestate = f();
      excitl_comp_lem_20.prims_upfun(state, mt, rulestate) } )) } ) }, Hashval.hashval_vl_comp));      
      
  /**
   * Index 1 lines up with $alpha1 standing after $beta; in the lemma's pattern.
   */
  private val excitl_comp_ctxtlem_2 = s_path_prefix(List(1), excitl_comp_lem_2)
  
  /**
   * Plain-function counterpart of excitl_comp_lem_2, same down, run, up order.
   */
  private def excitl_comp_lem_2_fun(ruf:Tlstate[Tlseq] => Tlstate[Tlseq])  = (state: Tlstate[Tlseq]) => {    
    val (downstate, mt) = excitl_comp_lem_20.prims_downfun(state)
    val rulestate =  ruf(downstate)
    excitl_comp_lem_20.prims_upfun(state, mt, rulestate)  }
	
  /**
   * Path-prefixed counterpart at index 1; the prefix strategy is built when the method is called
   * and shared by every state given to the closure.
   */
  private def excitl_comp_ctxtlem_2_fun(ruf:Tlstate[Tlseq] => Tlstate[Tlseq])  = {
	 val pstrat = prims_path_prefix(List(1), excitl_comp_lem_20)

	 (state: Tlstate[Tlseq]) => {	  val (downstate, mt) = pstrat.prims_downfun(state)
	   val rulestate = ruf(downstate)
				  pstrat.prims_upfun(state, mt, rulestate)    }      }

 
  /**
   * Splits a disjunction inside the [PL ...] first part into two comp formulas that share $vl2 and
   * $beta.
   */
  private val excitl_comp_dis0_pat = Parse.parse_patexpr("""[: $vl2 | [PL $Phi1 or $Phi2]; $beta] <-> [: $vl2 | [PL $Phi1]; $beta] or [: $vl2 | [PL $Phi2]; $beta]""")
  private val excitl_comp_dis0 = primr_mlem("comp dis", excitl_comp_dis0_pat)
      
  /**
   * A Tlrule with exactly one option. The test runs as soon as the rule is called, so a
   * non-matching state fails right away, while the apply step waits until the option's thunk is
   * forced.
   */
  private val excitl_comp_dis = Tlrule(excitl_comp_dis0.primr_hash, excitl_comp_dis0.primr_name,
      (state: Tlstate[Tlseq]) => { val rulearg = excitl_comp_dis0.primr_testfunc(state)
      List((excitl_comp_dis0.primr_name, (() => excitl_comp_dis0.primr_appfunc(state, rulearg)))) })      

  def excitl_comp_dis_fun(state:Tlstate[Tlseq]) :Tlstate[Tlseq]  = {
         val rulearg = excitl_comp_dis0.primr_testfunc(state)
         val rulestate = excitl_comp_dis0.primr_appfunc(state, rulearg)
   rulestate }
      
  /**
   * Restricts the split to paths beginning with 0, matching the first part of the ';'.
   */
  private val excitl_ctxt_comp_dis = r_path_starts_with(excitl_comp_dis, 0)
  
  /**
   * Same split for a disjunction in the part after the ';'.
   */
  private val excitl_comp_dis_20_pat = Parse.parse_patexpr("""[: $vl2 | $alpha; [PL $Phi1 or $Phi2]] <-> [: $vl2 | $alpha; [PL $Phi1]] or [: $vl2 | $alpha; [PL $Phi2]]""")
  private val excitl_comp_dis_20 = primr_mlem("comp dis 2", excitl_comp_dis_20_pat)
      
  private val excitl_comp_dis_2 = Tlrule(excitl_comp_dis_20.primr_hash, excitl_comp_dis_20.primr_name,
      (state: Tlstate[Tlseq]) => { val rulearg = excitl_comp_dis_20.primr_testfunc(state)
       List((excitl_comp_dis_20.primr_name, (() => excitl_comp_dis_20.primr_appfunc(state, rulearg)))) })            
  
  /**
   * Index 1 matches the part after the ';' in excitl_comp_dis_20_pat.
   */
  private val excitl_ctxt_comp_dis_2 = r_path_starts_with(excitl_comp_dis_2, 1)
  
  /**
   * Extra pattern handed to sparam_quant as the context the quantifier is moved past. It is the
   * same [: $vl2 | $beta] that appears on the rule's right side.
   */
  private val excitl_comp_ex0_arg = Parse.parse_patexpr("[: $vl2 | $beta]")
  private val excitl_comp_ex0_pat = Parse.parse_patexpr("[: $vl2 | [PL ex $vl. $Phi]; $beta] <-> ex $vl0. [: $vl2 | [PL $Phi0]; $beta]")
  /**
   * $vl0 and $Phi0 occur only on the right side, so sparam_quant must supply them. It gets the
   * bound list and body ($vl, $Phi), the context above, and the metavariables to fill ($vl0,
   * $Phi0).
   */
  private val excitl_comp_ex0 =  primr_pmlem("comp ex", 
      excitl_comp_ex0_pat,
      sparam_quant(GlobalSig.vlmv, GlobalSig.bigphimv, excitl_comp_ex0_arg,
                   GlobalSig.vl0mv, GlobalSig.bigphi0mv ))               

  def excitl_comp_ex_fun(state:Tlstate[Tlseq]) :Tlstate[Tlseq]  = {
         val rulearg = excitl_comp_ex0.primr_testfunc(state)
         val rulestate = excitl_comp_ex0.primr_appfunc(state, rulearg)
   rulestate }
  
   
  /**
   * The three arg patterns feed sparam_quant: arg1 is the quantified body, arg2 the surrounding [:
   * $vl2 | $beta], arg3 the renamed body that the right side uses through $tau0 and $phi0.
   */
  private val excitl_comp_live0_arg3 = Parse.parse_patexpr("(\\F $tau0) and $phi0")
  private val excitl_comp_live0_arg2 = Parse.parse_patexpr("[: $vl2 | $beta]")
  private val excitl_comp_live0_arg1 = Parse.parse_patexpr("(\\F $tau) and $phi")
  private val excitl_comp_live0_pat = Parse.parse_patexpr("""   [: $vl2 | [PL ex $vl. \F $tau and $phi]; $beta]
             -> ex $vl0. \F $tau0 and [: $vl2 | [PL $phi0]; $beta]""")
  /**
   * The pattern is a one-way implication, so the pmlem is wrapped in primr_weakenp. The parameters
   * join two checks with sparam_and: sparam_markerp on $vl and $tau, and the quantifier parameter
   * that binds $vl0, $tau0 and $phi0.
   */
  private val excitl_comp_live0 =  Genrule.primr_weakenp(primr_pmlem("comp live", 
      excitl_comp_live0_pat,
      sparam_and(sparam_markerp(GlobalSig.vlmv, GlobalSig.taumv),
                 sparam_quant(GlobalSig.vlmv, excitl_comp_live0_arg1, 
                              excitl_comp_live0_arg2,
                              GlobalSig.vl0mv, excitl_comp_live0_arg3))))
                              
  /**
   * Single-option rule around excitl_comp_live0. It is used only as the second step of the comp
   * extract live rules below.
   */
  private val excitl_comp_live = Tlrule(excitl_comp_live0.primr_hash, excitl_comp_live0.primr_name, 
       (state: Tlstate[Tlseq]) => {  val rulearg = excitl_comp_live0.primr_testfunc(state)
	 List((excitl_comp_live0.primr_name, (() => excitl_comp_live0.primr_appfunc(state, rulearg)) ) ) })
		

  /**
   * arg1 and arg3 are the safety counterparts of the live ones, built from \F \G $tau -> $phi
   * instead of \F $tau and $phi.
   */
  private val excitl_comp_safe0_arg3 = Parse.parse_patexpr("(\\F \\G $tau0) -> $phi0")
  private val excitl_comp_safe0_arg2 = Parse.parse_patexpr("[: $vl2 | $beta]")
  private val excitl_comp_safe0_arg1 = Parse.parse_patexpr("(\\F \\G $tau) -> $phi")
  private val excitl_comp_safe0_pat = Parse.parse_patexpr("""   (all $vl0. \F \G $tau0 -> [: $vl2 | [PL $phi0]; [PL $tau0 or [: $vl2 | $beta]]])
          -> [: $vl2 | [PL all $vl. \F $tau -> $phi]; $beta]""")
  /**
   * Here the implication points into the comp formula, so primr_strengthenp is used where comp
   * live uses primr_weakenp. The parameters are built the same way as for comp live.
   */
  private val excitl_comp_safe0 =  Genrule.primr_strengthenp(primr_pmlem("comp safe", 
      excitl_comp_safe0_pat,
      sparam_and(sparam_markerp(GlobalSig.vlmv, GlobalSig.taumv),
                 sparam_quant(GlobalSig.vlmv, excitl_comp_safe0_arg1, 
                              excitl_comp_safe0_arg2,
                              GlobalSig.vl0mv, excitl_comp_safe0_arg3))))     

  /**
   * Single-option rule around excitl_comp_safe0, used as the second step of the comp extract safe
   * rules.
   */
  private val excitl_comp_safe = Tlrule(excitl_comp_safe0.primr_hash, excitl_comp_safe0.primr_name, 
       (state: Tlstate[Tlseq]) => {  val rulearg = excitl_comp_safe0.primr_testfunc(state)
	 List((excitl_comp_safe0.primr_name, (() => excitl_comp_safe0.primr_appfunc(state, rulearg)) ) ) })
		
	 
  /**
   * A false first part makes the whole comp formula false, whatever $beta is.
   */
  private val excitl_comp_false0_pat = Parse.parse_patexpr("[: $vl2 | [PL false]; $beta] <-> false")
  private val excitl_comp_false0 = primr_mlem("comp false", excitl_comp_false0_pat)		

  def excitl_comp_false_fun(state:Tlstate[Tlseq]) :Tlstate[Tlseq]  = {
         val rulearg = excitl_comp_false0.primr_testfunc(state)
         val rulestate = excitl_comp_false0.primr_appfunc(state, rulearg)
   rulestate }

    
  /**
   * Argument for sparam_marker: the full left side, from which the marker's variable list and
   * formula are chosen.
   */
  private val excitl_comp_term0_arg = Parse.parse_patexpr("[: $vl2 | $alpha; $beta]")
  private val excitl_comp_term0_pat = Parse.parse_patexpr("""    [: $vl2 | $alpha; $beta]
          <->    [: $vl2 | $alpha] and ((\G not Last) or \F (Last and Lastexc()))
              or (ex $vl. \F $tau and [: $vl2 | [PL [: $vl2 | $alpha] and \G ($tau <-> Last and not Lastexc())]; $beta])""")
  /**
   * $vl and $tau occur only on the right side, so sparam_marker supplies them from the matched
   * left side. The right side splits three ways: $alpha never reaches Last, $alpha ends with
   * Lastexc() (so $beta is dropped), or $tau marks where $alpha ends without Lastexc() and $beta
   * follows.
   */
  private val excitl_comp_term0 =  primr_pmlem("comp term", 
      excitl_comp_term0_pat,
      sparam_marker(excitl_comp_term0_arg, 
                    GlobalSig.vlmv, GlobalSig.taumv))                              
                              
                              
  /**
   * Public and final, unlike most rules here, so it can be used outside this object; it offers one
   * option named after the lemma.
   */
  final val excitl_comp_term = Tlrule(excitl_comp_term0.primr_hash, excitl_comp_term0.primr_name, 
       (state: Tlstate[Tlseq]) => {  val rulearg = excitl_comp_term0.primr_testfunc(state)
	 List((excitl_comp_term0.primr_name, (() => excitl_comp_term0.primr_appfunc(state, rulearg)) ) ) })
		
		
  /**
   * For a first part that ends now, there are two cases. Without Lastexc(), $beta starts from the
   * same state (the \W true triple conjoined with it). With Lastexc(), everything ends and $beta
   * is dropped.
   */
  private val excitl_comp_last_h0_pat = Parse.parse_patexpr("""     [: $vl2 | [PL tl-dnf($tau, $blck, Last)]; $beta]
         <->     tl-dnf($tau0 and $blck0 and not Lastexc(), true, \W true) and [: $vl2 | $beta]
              or tl-dnf($tau0 and $blck0 and Lastexc(), true, Last)""")
  /**
   * $tau0 and $blck0 occur only on the right side. sparam_last fills them from $tau and $blck, and
   * sparam_stp adds a test on $tau and $blck; sparam_and joins the two checks.
   */
  private val excitl_comp_last_h0 = primr_pmlem("comp last",
      excitl_comp_last_h0_pat,
      sparam_and(sparam_stp(GlobalSig.taumv, GlobalSig.blckmv), 
                 sparam_last(GlobalSig.taumv, GlobalSig.blckmv, GlobalSig.tau0mv, GlobalSig.blck0mv)))

  def excitl_comp_last_h_fun(state:Tlstate[Tlseq]) :Tlstate[Tlseq]  = {
         val rulearg = excitl_comp_last_h0.primr_testfunc(state)
         val rulestate = excitl_comp_last_h0.primr_appfunc(state, rulearg)
   rulestate }

  /**
   * When the next step continues a program $alpha, the ';' with $beta moves under \X and stays a
   * program sequence, without a [PL ...] wrapper.
   */
  private val excitl_comp_stepprog_h0_pat = Parse.parse_patexpr("""    [: $vl2 | [PL tl-dnf($tau, $blck, \X [: $vl2 | $alpha])]; $beta]
                        <-> tl-dnf($tau, $blck, \X [: $vl2 | $alpha; $beta])""")
  private val excitl_comp_stepprog_h0 = primr_mlem("comp stepprog", excitl_comp_stepprog_h0_pat)  

  def excitl_comp_stepprog_h_fun(state:Tlstate[Tlseq]) :Tlstate[Tlseq]  = {
         val rulearg = excitl_comp_stepprog_h0.primr_testfunc(state)
         val rulestate = excitl_comp_stepprog_h0.primr_appfunc(state, rulearg)
   rulestate }
      
  /**
   * General next-step case: $Phi stays wrapped in [PL ...] under \X with $beta appended.
   */
  private val excitl_comp_step_h0_pat = Parse.parse_patexpr("""    [: $vl2 | [PL tl-dnf($tau, $blck, \X $Phi)]; $beta]
                        <-> tl-dnf($tau, $blck, \X [: $vl2 | [PL $Phi]; $beta])""")
  private val excitl_comp_step_h0 = primr_mlem("comp step", excitl_comp_step_h0_pat)   

  def excitl_comp_step_h_fun(state:Tlstate[Tlseq]) :Tlstate[Tlseq]  = {
         val rulearg = excitl_comp_step_h0.primr_testfunc(state)
         val rulestate = excitl_comp_step_h0.primr_appfunc(state, rulearg)
   rulestate }
      
  /**
   * A first part that ends in the next step without Lastexc() leaves only $beta under \X.
   */
  private val excitl_comp_step_no_lastexc_h0_pat = Parse.parse_patexpr("""     [: $vl2 | [PL tl-dnf($tau, $blck, \X (Last and not Lastexc()))]; $beta]
          <-> tl-dnf($tau, $blck, \X [: $vl2 | $beta])""")
  private val excitl_comp_step_no_lastexc_h0 = primr_mlem("comp step no lastexc", excitl_comp_step_no_lastexc_h0_pat)  

  def excitl_comp_step_no_lastexc_h_fun(state:Tlstate[Tlseq]) :Tlstate[Tlseq]  = {
         val rulearg = excitl_comp_step_no_lastexc_h0.primr_testfunc(state)
         val rulestate = excitl_comp_step_no_lastexc_h0.primr_appfunc(state, rulearg)
   rulestate }
      
  /**
   * A first part that ends in the next step with Lastexc() drops $beta entirely; the triple is
   * kept unchanged.
   */
  private val excitl_comp_step_any_lastexc_h0_pat = Parse.parse_patexpr("""     [: $vl2 | [PL tl-dnf($tau, $blck, \X (Last and Lastexc()))]; $beta]
          <->  tl-dnf($tau, $blck, \X (Last and Lastexc()))""")
  private val excitl_comp_step_any_lastexc_h0 = primr_mlem("comp step any lastexc", excitl_comp_step_any_lastexc_h0_pat)              

  def excitl_comp_step_any_lastexc_h_fun(state:Tlstate[Tlseq]) :Tlstate[Tlseq]  = {
         val rulearg = excitl_comp_step_any_lastexc_h0.primr_testfunc(state)
         val rulestate = excitl_comp_step_any_lastexc_h0.primr_appfunc(state, rulearg)
   rulestate }
         
  /**
   * Same as the previous rule, but for Lastexc with an operation argument $op, which is kept
   * unchanged.
   */
  private val excitl_comp_step_op_lastexc_h0_pat = Parse.parse_patexpr("""     [: $vl2 | [PL tl-dnf($tau, $blck, \X (Last and Lastexc($op)))]; $beta]
          <-> tl-dnf($tau, $blck, \X (Last and Lastexc($op)))""")
  private val excitl_comp_step_op_lastexc_h0 = primr_mlem("comp step op lastexc", excitl_comp_step_op_lastexc_h0_pat)     

  def excitl_comp_step_op_lastexc_h_fun(state:Tlstate[Tlseq]) :Tlstate[Tlseq]  = {
         val rulearg = excitl_comp_step_op_lastexc_h0.primr_testfunc(state)
         val rulestate = excitl_comp_step_op_lastexc_h0.primr_appfunc(state, rulearg)
   rulestate }
  
      
  /**
   * A plain \X Last does not fix the exception case, so it splits into the two cases handled by
   * the no-lastexc and any-lastexc rules.
   */
  private val excitl_comp_step_last_h0_pat = Parse.parse_patexpr("""    [: $vl2 | [PL tl-dnf($tau, $blck, \X Last)]; $beta]
         <->    tl-dnf($tau, $blck, \X [: $vl2 | $beta])
             or tl-dnf($tau, $blck, \X (Last and Lastexc()))""")
  private val excitl_comp_step_last_h0 = primr_mlem("comp step last", excitl_comp_step_last_h0_pat)     

  def excitl_comp_step_last_h_fun(state:Tlstate[Tlseq]) :Tlstate[Tlseq]  = {
         val rulearg = excitl_comp_step_last_h0.primr_testfunc(state)
         val rulestate = excitl_comp_step_last_h0.primr_appfunc(state, rulearg)
   rulestate }
    
  /**
   * A weak step \W $Phi splits three ways: end now without Lastexc() (then $beta), end now with
   * Lastexc(), or take a step as in comp step.
   */
  private val excitl_comp_wstep_h0_pat = Parse.parse_patexpr("""    [: $vl2 | [PL tl-dnf($tau, $blck, \W $Phi)]; $beta]
          <->    tl-dnf($tau0 and $blck0, true, \W true) and [: $vl2 | $beta]
               or tl-dnf($tau0 and $blck0, true, Last and Lastexc())
               or tl-dnf($tau, $blck, \X [: $vl2 | [PL $Phi]; $beta])""")
  /**
   * The parameters are the same as for comp last, because the first two disjuncts use the same
   * $tau0 and $blck0.
   */
  private val excitl_comp_wstep_h0 =  primr_pmlem("comp wstep",         
      excitl_comp_wstep_h0_pat,
        sparam_and(sparam_stp(GlobalSig.taumv, GlobalSig.blckmv), 
                 sparam_last(GlobalSig.taumv, GlobalSig.blckmv, GlobalSig.tau0mv, GlobalSig.blck0mv)))

  def excitl_comp_wstep_h_fun(state:Tlstate[Tlseq]) :Tlstate[Tlseq]  = {
         val rulearg = excitl_comp_wstep_h0.primr_testfunc(state)
         val rulestate = excitl_comp_wstep_h0.primr_appfunc(state, rulearg)
   rulestate }

                 
                 
  /*************************************************************************************
   * 
   * star
   * 
   *************************************************************************************/


  private val excprg_star_lem0_pat = Parse.parse_patexpr("""  (all Boolvar. [: | [PL \G ($Phi1 -> $Phi2)]; [PL Boolvar]])
       -> ($Phi1 star -> $Phi2 star)""")
  /**
   * This star lemma is used without prims_dnf, unlike the comp lemmas.
   */
  private val excprg_star_lem0 = prims_lem("star lem", excprg_star_lem0_pat)

  /**
   * Same option wrapping as the comp strategies, keyed by Hashval.hashval_star: empty inner
   * options fail, and each chosen option is lifted with the original state and mt.
   */
  private val excprg_star_lem = Strategy[Tlseq, Tlseq](Hashval.hashval_star, (rule) =>
    r_make("", (state) => {  val (downstate, mt) = excprg_star_lem0.prims_downfun(state)
      val opts = rule.r_func(downstate)
      if (opts.isEmpty) throw zentelio.util.Basicfuns.fail; opts.map((opt) => {
        val (s, f) = opt; (s, (() => { val rulestate = f(); excprg_star_lem0.prims_upfun(state, mt, rulestate) } )) } ) }, Hashval.hashval_star))

  /**
   * Index 0 is the star's only direct subpart in the lemma's pattern.
   */
  private val excprg_star_ctxtlem = s_path_prefix(List(0), excprg_star_lem)

  /**
   * Plain-function counterpart of excprg_star_lem, same down, run, up order.
   */
  private def excprg_star_lem_fun(ruf:Tlstate[Tlseq] => Tlstate[Tlseq]) = (state: Tlstate[Tlseq]) => {
    val (downstate, mt) = excprg_star_lem0.prims_downfun(state); val rulestate = ruf(downstate)
    excprg_star_lem0.prims_upfun(state, mt, rulestate)
  }

  /**
   * Path-prefixed counterpart at index 0; pstrat is built once per call and reused by the returned
   * closure.
   */
  private def excprg_star_ctxtlem_fun(ruf:Tlstate[Tlseq] => Tlstate[Tlseq]) = { val pstrat = prims_path_prefix(List(0), excprg_star_lem0); 
  (state: Tlstate[Tlseq]) => {
	  val (downstate, mt) = pstrat.prims_downfun(state)
	  val rulestate = ruf(downstate); pstrat.prims_upfun(state, mt, rulestate) } }
  					 
  /**
   * The right side has no variable list ([: | ...]). One pass of $Phi, constrained by Last ->
   * Lastexc(), is joined by ';' to the rest of the star. The alternative is an immediate end with
   * Last and not Lastexc().
   */
  private val excprg_star0_pat = Parse.parse_patexpr("$Phi star  <-> [: | [PL $Phi and (Last -> Lastexc())]; [PL $Phi star]] or Last and not Lastexc()")
  private val excprg_star0 = primr_mlem("unwind star", excprg_star0_pat)

    // One unwinding only; the star reappears unchanged in the first disjunct.
    def excprg_star_fun(state:Tlstate[Tlseq]) :Tlstate[Tlseq]  = {
         val rulearg = excprg_star0.primr_testfunc(state)
         val rulestate = excprg_star0.primr_appfunc(state, rulearg)
       rulestate }    

   // After unwinding, the first disjunct is a comp formula. rfun_post2 pairs the unwind with a
   // function that, through prop_dis_lem_1_fun, runs the propositional simplifier beneath
   // excitl_comp_lem_fun. A failure in any of these steps propagates.
   def excprg_star_dnf_new_fun(x0:Tlstate[Tlseq]) :Tlstate[Tlseq]  = {
    (rfun_post2(excprg_star_fun, PropBasic.prop_dis_lem_1_fun(excitl_comp_lem_fun(PropSimp.prop_simplifier_fun))))(x0)
    }

  /*****************************************************************
   * pstar  
   *****************************************************************/
   
  private val excprg_pstar_lem0_pat = Parse.parse_patexpr("""  (all Boolvar. [: | [PL \G ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])]; [PL Boolvar]])
       -> ([: $vl2 | {$alpha1} star] -> [: $vl2 | {$alpha2} star])""")
  /**
   * Program counterpart of the star lemma: the premise compares the bodies $alpha1 and $alpha2 as
   * programs over the same $vl2.
   */
  private val excprg_pstar_lem0 = prims_lem("pstar lem", excprg_pstar_lem0_pat)

  /**
   * Same option wrapping as excprg_star_lem, built on excprg_pstar_lem0 and keyed by
   * Hashval.hashval_vl_pstar.
   */
  private val excprg_pstar_lem = Strategy[Tlseq, Tlseq](Hashval.hashval_vl_pstar, (rule) =>
    r_make("", (state) => {  val (downstate, mt) = excprg_pstar_lem0.prims_downfun(state)
      val opts = rule.r_func(downstate)
      if (opts.isEmpty) throw zentelio.util.Basicfuns.fail; opts.map((opt) => {
        val (s, f) = opt; (s, (() => { val rulestate = f(); excprg_pstar_lem0.prims_upfun(state, mt, rulestate) } )) } ) }, Hashval.hashval_vl_pstar))

  /**
   * Index 0 reaches the loop body inside {$alpha} star in the lemma's pattern.
   */
  private val excprg_pstar_ctxtlem = s_path_prefix(List(0), excprg_pstar_lem)

  /**
   * Plain-function counterpart of excprg_pstar_lem.
   */
  private def excprg_pstar_lem_fun(ruf:Tlstate[Tlseq] => Tlstate[Tlseq]) = (state: Tlstate[Tlseq]) => {
    val (downstate, mt) = excprg_pstar_lem0.prims_downfun(state); val rulestate = ruf(downstate)
    excprg_pstar_lem0.prims_upfun(state, mt, rulestate)
  }

  /**
   * Path-prefixed counterpart at index 0, building its prefix strategy once per call.
   */
  private def excprg_pstar_ctxtlem_fun(ruf:Tlstate[Tlseq] => Tlstate[Tlseq])  = { val pstrat = prims_path_prefix(List(0), excprg_pstar_lem0); 
  (state: Tlstate[Tlseq]) => {
	  val (downstate, mt) = pstrat.prims_downfun(state)
	  val rulestate = ruf(downstate); pstrat.prims_upfun(state, mt, rulestate) } }
  					 
  /**
   * Same unwinding as excprg_star0_pat, but the loop stays a program {$alpha} star after the ';'
   * and keeps the variable list $vl2.
   */
  private val excprg_pstar0_pat = Parse.parse_patexpr("[: $vl2 | {$alpha} star] <-> [: $vl2 | [PL [: $vl2 | $alpha] and (Last -> Lastexc())]; {$alpha} star] or Last and not Lastexc()")
  private val excprg_pstar0 = primr_mlem("unwind pstar", excprg_pstar0_pat)

    // Test then apply of the pstar unwinding, once.
    def excprg_pstar_fun(state:Tlstate[Tlseq]) :Tlstate[Tlseq]  = {
         val rulearg = excprg_pstar0.primr_testfunc(state)
         val rulestate = excprg_pstar0.primr_appfunc(state, rulearg)
       rulestate }    
   // Unlike excprg_star_dnf_new_fun, no simplification follows the unwinding; this just calls
   // excprg_pstar_fun.
   def excprg_pstar_dnf_new_fun(x0:Tlstate[Tlseq]) :Tlstate[Tlseq]  = {
    excprg_pstar_fun(x0)
    }   
           
   /***************************************************************************
   * 
   * prefix
   * 
   ***************************************************************************/

  private val excitl_prfx_lem0_pat = Parse.parse_patexpr("(\\A ($Phi1 -> $Phi2)) -> (tlprefix($Phi1, $Psi) -> tlprefix($Phi2, $Psi))")
  /**
   * tlprefix counterpart of the comp lemma. Its premise uses \A, and the lemma is wrapped in
   * prims_dnf like excitl_comp_lem0.
   */
  private val excitl_prfx_lem0 = prims_dnf(prims_lem("prfx lem", excitl_prfx_lem0_pat))

  /**
   * Same option wrapping as the comp strategies, keyed by Hashval.hashval_tlprefix.
   */
  private val excitl_prfx_lem = Strategy[Tlseq, Tlseq](Hashval.hashval_tlprefix, 
     (rule) => r_make("", (state) => {  val (downstate, mt) = excitl_prfx_lem0.prims_downfun(state)
	   val opts = rule.r_func(downstate)          
       if (opts.isEmpty) throw zentelio.util.Basicfuns.fail
	   opts.map((opt) => { val (s, f) = opt; (s, (() => { val rulestate = f()
	     excitl_prfx_lem0.prims_upfun(state, mt, rulestate) } )) } ) }, Hashval.hashval_tlprefix))

  /**
   * Index 0 is the first argument of tlprefix, the one the lemma rewrites from $Phi1 to $Phi2.
   */
  private val excitl_prfx_ctxtlem_1 = s_path_prefix(List(0), excitl_prfx_lem)
  
  /**
   * Plain-function counterpart of excitl_prfx_lem: down, run ruf, up, with the same state and mt.
   */
  def excitl_prfx_lem_fun(ruf:Tlstate[Tlseq] => Tlstate[Tlseq]) = (state: Tlstate[Tlseq]) => {    
    val (downstate, mt) = excitl_prfx_lem0.prims_downfun(state)
    val rulestate = ruf(downstate)
    excitl_prfx_lem0.prims_upfun(state, mt, rulestate)  }
	  
  /**
   * Path-prefixed counterpart at index 0; pstrat is built when the method is called.
   */
  private def excitl_prfx_ctxtlem_1_fun(ruf:Tlstate[Tlseq] => Tlstate[Tlseq]) = {
	val pstrat = prims_path_prefix(List(0), excitl_prfx_lem0)

	(state: Tlstate[Tlseq]) => {	  val (downstate, mt) = pstrat.prims_downfun(state)
	  val rulestate = ruf(downstate)
				  pstrat.prims_upfun(state, mt, rulestate)    }      }

  // Second-argument version with a \G premise.
  private val excitl_prfx_lem_20_pat = Parse.parse_patexpr("""\G ($Phi1 -> $Phi2) -> (tlprefix($Psi, $Phi1) -> tlprefix($Psi, $Phi2))""")
  private val excitl_prfx_lem_20 = prims_lem("prfx lem 2", excitl_prfx_lem_20_pat)      
      
  // Option wrapping on excitl_prfx_lem_20, failing when the inner rule has no options.
  private val excitl_prfx_lem_2 = Strategy[Tlseq, Tlseq](Hashval.hashval_tlprefix,
      (rule) => r_make("", (state) => { val (downstate, mt) = excitl_prfx_lem_20.prims_downfun(state);
      val opts = rule.r_func(downstate);    if (opts.isEmpty) throw zentelio.util.Basicfuns.fail;
      opts.map((opt) => { val (s, f) = opt; (s, (() => { val rulestate = f();
      excitl_prfx_lem_20.prims_upfun(state, mt, rulestate) } )) } ) }, Hashval.hashval_tlprefix));
      
  // Index 1 is the second tlprefix argument.
  private val excitl_prfx_ctxtlem_2 = s_path_prefix(List(1), excitl_prfx_lem_2)  
      
  // Plain-function counterpart of excitl_prfx_lem_2.
  private def excitl_prfx_lem_2_fun(ruf:Tlstate[Tlseq] => Tlstate[Tlseq]) = (state: Tlstate[Tlseq]) => {    
    val (downstate, mt) = excitl_prfx_lem_20.prims_downfun(state)
    val rulestate =  ruf(downstate)
    excitl_prfx_lem_20.prims_upfun(state, mt, rulestate)  }
	
   // Path-prefixed counterpart at index 1.
   private def excitl_prfx_ctxtlem_2_fun(ruf:Tlstate[Tlseq] => Tlstate[Tlseq])  = {
	 val pstrat = prims_path_prefix(List(1), excitl_prfx_lem_20)
	 (state: Tlstate[Tlseq]) => {
	  val (downstate, mt) = pstrat.prims_downfun(state)
	  val rulestate = ruf(downstate)
				  pstrat.prims_upfun(state, mt, rulestate)    }   }

  // Splits a disjunction in the first tlprefix argument.
  private val excitl_prfx_dis0_pat = Parse.parse_patexpr("tlprefix($Phi1 or $Phi2, $Psi) <-> tlprefix($Phi1, $Psi) or tlprefix($Phi2, $Psi)")
  private val excitl_prfx_dis0 =  primr_mlem("prfx dis", excitl_prfx_dis0_pat)

  // Single-option rule. The test runs on call and the apply step waits for the thunk.
  private val excitl_prfx_dis = Tlrule(excitl_prfx_dis0.primr_hash, excitl_prfx_dis0.primr_name, 
         (state: Tlstate[Tlseq]) => { val rulearg = excitl_prfx_dis0.primr_testfunc(state)
              List((excitl_prfx_dis0.primr_name, (() => excitl_prfx_dis0.primr_appfunc(state, rulearg)))) })

  def excitl_prfx_dis_fun(state:Tlstate[Tlseq]) :Tlstate[Tlseq]  = {
         val rulearg = excitl_prfx_dis0.primr_testfunc(state)
         val rulestate = excitl_prfx_dis0.primr_appfunc(state, rulearg)
   rulestate }
      
  // Only paths beginning with 0, the first tlprefix argument.
  private val excitl_ctxt_prfx_dis = r_path_starts_with(excitl_prfx_dis, 0)
  
  // Same split for the second argument.
  private val excitl_prfx_dis_20_pat = Parse.parse_patexpr("""tlprefix($Psi, $Phi1 or $Phi2) <-> tlprefix($Psi, $Phi1) or tlprefix($Psi, $Phi2)""")
  private val excitl_prfx_dis_20 = primr_mlem("prfx dis 2", excitl_prfx_dis_20_pat)
      
  private val excitl_prfx_dis_2 = Tlrule(excitl_prfx_dis_20.primr_hash, excitl_prfx_dis_20.primr_name, 
    (state: Tlstate[Tlseq]) => { val rulearg = excitl_prfx_dis_20.primr_testfunc(state)
      List((excitl_prfx_dis_20.primr_name, (() => excitl_prfx_dis_20.primr_appfunc(state, rulearg)))) })            
  
  // Only paths beginning with 1, matching the second argument.
  private val excitl_ctxt_prfx_dis_2 = r_path_starts_with(excitl_prfx_dis_2, 1)    
        
  private val excitl_prfx_ex0_pat = Parse.parse_patexpr("tlprefix(ex $vl. $Phi, $Psi) <-> ex $vl0. tlprefix($Phi0, $Psi)")
  // sparam_quant gets the bound list and body, $Psi as the context the quantifier moves past, and
  // $vl0/$Phi0 to fill on the right side.
  private val excitl_prfx_ex0 =  primr_pmlem("prfx ex", 
    excitl_prfx_ex0_pat,
    sparam_quant(GlobalSig.vlmv, GlobalSig.bigphimv, GlobalSig.bigpsimv, GlobalSig.vl0mv, GlobalSig.bigphi0mv)) 

  def excitl_prfx_ex_fun(state:Tlstate[Tlseq]) :Tlstate[Tlseq]  = {
         val rulearg = excitl_prfx_ex0.primr_testfunc(state)
         val rulestate = excitl_prfx_ex0.primr_appfunc(state, rulearg)
   rulestate }
    
  // A false first argument makes the tlprefix formula false for every $Psi.
  private val excitl_prfx_false0_pat = Parse.parse_patexpr("tlprefix(false, $Psi) <-> false")
  private val excitl_prfx_false0 = primr_mlem("prfx false", excitl_prfx_false0_pat)

  def excitl_prfx_false_fun(state:Tlstate[Tlseq]) :Tlstate[Tlseq]  = {
         val rulearg = excitl_prfx_false0.primr_testfunc(state)
         val rulestate = excitl_prfx_false0.primr_appfunc(state, rulearg)
   rulestate }

  // $tau0 and $blck0 occur only on the right side, so this is a pmlem with the same
  // sparam_stp/sparam_last parameters as comp last.
  private val excitl_prfx_last_h0_pat = Parse.parse_patexpr("""    tlprefix(tl-dnf($tau, $blck, Last), $psi)
         <-> ($psi or Last) and tl-dnf($tau0 and $blck0, true, Last)""")
  private val excitl_prfx_last_h0 = primr_pmlem("prfx last",                      	  
        excitl_prfx_last_h0_pat,
        sparam_and(sparam_stp(GlobalSig.taumv, GlobalSig.blckmv), 
                 sparam_last(GlobalSig.taumv, GlobalSig.blckmv, GlobalSig.tau0mv, GlobalSig.blck0mv)))

  def excitl_prfx_last_h_fun(state:Tlstate[Tlseq]) :Tlstate[Tlseq]  = {
         val rulearg = excitl_prfx_last_h0.primr_testfunc(state)
         val rulestate = excitl_prfx_last_h0.primr_appfunc(state, rulearg)
   rulestate }
       
  // Splits on $Psi. Without it, the step continues under \X with tlprefix kept. With it, the
  // formula requires not Last and an \E over the step.
  private val excitl_prfx_step_h0_pat = Parse.parse_patexpr("""    tlprefix(tl-dnf($tau, $blck, \X $Phi), $Psi)
            <->     not $Psi and tl-dnf($tau,$blck, \X tlprefix($Phi,$Psi))
                or $Psi and not Last and (\E ($tau and $blck and \X $Phi)) """)
  private val excitl_prfx_step_h0 = primr_mlem("prfx step", excitl_prfx_step_h0_pat)    

  def excitl_prfx_step_h_fun(state:Tlstate[Tlseq]) :Tlstate[Tlseq]  = {
         val rulearg = excitl_prfx_step_h0.primr_testfunc(state)
         val rulestate = excitl_prfx_step_h0.primr_appfunc(state, rulearg)
   rulestate }
                  
  // A weak step is rewritten as the Last case or the strong-step case, each still inside tlprefix,
  // so the last and step rules can finish it.
  private val excitl_prfx_wstep_h0_pat = Parse.parse_patexpr("""    tlprefix(tl-dnf($tau, $blck, \W $Phi), $Psi)
            <->    tlprefix(tl-dnf($tau, $blck, Last), $Psi)
                or tlprefix(tl-dnf($tau, $blck, \X $Phi), $Psi)""")
  private val excitl_prfx_wstep_h0 = primr_mlem("prfx wstep", excitl_prfx_wstep_h0_pat)  

  def excitl_prfx_wstep_h_fun(state:Tlstate[Tlseq]) :Tlstate[Tlseq]  = {
         val rulearg = excitl_prfx_wstep_h0.primr_testfunc(state)
         val rulestate = excitl_prfx_wstep_h0.primr_appfunc(state, rulearg)
   rulestate }

  // The part before the outer -> is a precondition. Rules of this form are built with the
  // prop_..._pre constructors, and the pm variant is used here because $tau0 and $blck0 occur only
  // on the right.
  private val excitl_prfx_last_h_notpsi0_pat = Parse.parse_patexpr("""not $psi -> (     tlprefix(tl-dnf($tau, $blck, Last), $psi)
                               <->  Last and tl-dnf($tau0 and $blck0, true, true))""")
  // Same stp/last parameters as excitl_prfx_last_h0; the precondition is not $psi.
  private val excitl_prfx_last_h_notpsi0 = prop_primpmlem_pre("prfx last not psi",                      	  
      excitl_prfx_last_h_notpsi0_pat,
      sparam_and(sparam_stp(GlobalSig.taumv, GlobalSig.blckmv), 
                 sparam_last(GlobalSig.taumv, GlobalSig.blckmv, GlobalSig.tau0mv, GlobalSig.blck0mv)))

  def excitl_prfx_last_h_notpsi_fun(state:Tlstate[Tlseq]) :Tlstate[Tlseq]  = {
         val rulearg = excitl_prfx_last_h_notpsi0.primr_testfunc(state)
         val rulestate = excitl_prfx_last_h_notpsi0.primr_appfunc(state, rulearg)
   rulestate }
     
  // With not $Psi as the precondition, only the first disjunct of the general step rule remains,
  // so no parameters are needed and prop_primmlem_pre is used.
  private val excitl_prfx_step_h_notpsi0_pat = Parse.parse_patexpr(""" not $Psi -> (    tlprefix(tl-dnf($tau, $blck, \X $Phi), $Psi)
                          <-> tl-dnf($tau, $blck, \X tlprefix($Phi,$Psi)))""")
  private val excitl_prfx_step_h_notpsi0 = prop_primmlem_pre("prfx step not psi", excitl_prfx_step_h_notpsi0_pat)                 

  def excitl_prfx_step_h_notpsi_fun(state:Tlstate[Tlseq]) :Tlstate[Tlseq]  = {
         val rulearg = excitl_prfx_step_h_notpsi0.primr_testfunc(state)
         val rulestate = excitl_prfx_step_h_notpsi0.primr_appfunc(state, rulearg)
   rulestate }

  // Under not $Psi the weak step keeps \W and pushes tlprefix inside, instead of splitting as
  // excitl_prfx_wstep_h0 does.
  private val excitl_prfx_wstep_h_notpsi0_pat = Parse.parse_patexpr("""not $Psi -> (tlprefix(tl-dnf($tau, $blck, \W $Phi), $Psi)
            <->    tl-dnf($tau, $blck, \W tlprefix($Phi, $Psi)))""")
  private val excitl_prfx_wstep_h_notpsi0 = prop_primmlem_pre("prfx wstep not psi", excitl_prfx_wstep_h_notpsi0_pat)      

  def excitl_prfx_wstep_h_notpsi_fun(state:Tlstate[Tlseq]) :Tlstate[Tlseq]  = {
         val rulearg = excitl_prfx_wstep_h_notpsi0.primr_testfunc(state)
         val rulestate = excitl_prfx_wstep_h_notpsi0.primr_appfunc(state, rulearg)
   rulestate }

  // With both not $psi and not Last as the precondition, the Last case becomes false outright.
  private val excitl_prfx_last_h_notpsinotlast0_pat = Parse.parse_patexpr("""not $psi and not Last -> (    tlprefix(tl-dnf($tau, $blck, Last), $psi)
                                  <->  false)""")
  // The right side is false, yet the rule still carries the stp/last parameters.
  private val excitl_prfx_last_h_notpsinotlast0 = prop_primpmlem_pre("prfx last",                      	  
      excitl_prfx_last_h_notpsinotlast0_pat,
      sparam_and(sparam_stp(GlobalSig.taumv, GlobalSig.blckmv), 
                 sparam_last(GlobalSig.taumv, GlobalSig.blckmv, GlobalSig.tau0mv, GlobalSig.blck0mv)))                             

  def excitl_prfx_last_h_notpsinotlast_fun(state:Tlstate[Tlseq]) :Tlstate[Tlseq]  = {
         val rulearg = excitl_prfx_last_h_notpsinotlast0.primr_testfunc(state)
         val rulestate = excitl_prfx_last_h_notpsinotlast0.primr_appfunc(state, rulearg)
   rulestate }

  // Without $Psi and without Last the weak step must be a real step, so \W becomes \X inside.
  private val excitl_prfx_wstep_h_notpsinotlast0_pat = Parse.parse_patexpr("""not $Psi and not Last -> (    tlprefix(tl-dnf($tau, $blck, \W $Phi), $Psi)
                      <-> tl-dnf($tau, $blck, \X tlprefix($Phi, $Psi)))""")
  // No parameters: the right side uses only metavariables that the left side binds.
  private val excitl_prfx_wstep_h_notpsinotlast0 = prop_primmlem_pre("prfx wstep not last", excitl_prfx_wstep_h_notpsinotlast0_pat)      

  def excitl_prfx_wstep_h_notpsinotlast_fun(state:Tlstate[Tlseq]) :Tlstate[Tlseq]  = {
         val rulearg = excitl_prfx_wstep_h_notpsinotlast0.primr_testfunc(state)
         val rulestate = excitl_prfx_wstep_h_notpsinotlast0.primr_appfunc(state, rulearg)
   rulestate }
      
  /*************************************************************************************
   * 
   * exprprog, programs as propositions
   * 
   *************************************************************************************/

  private val excitl_progexpr_lem0_pat = Parse.parse_patexpr("""($Phi1 -> $Phi2) -> ([: $vl2 | [PL $Phi1]] -> [: $vl2 | [PL $Phi2]])""")
  // Lifts an implication between formulas to the same formulas wrapped as [PL ...] programs over
  // $vl2; not wrapped in prims_dnf.
  private val excitl_progexpr_lem0 = prims_lem("progexpr lem", excitl_progexpr_lem0_pat)

  // Same option wrapping as the other lemma strategies, keyed by Hashval.hashval_vl_exprprog.
  private val excitl_progexpr_lem = Strategy[Tlseq, Tlseq](Hashval.hashval_vl_exprprog, 
      (rule) => r_make("", (state) => {  val (downstate, mt) =  excitl_progexpr_lem0.prims_downfun(state);
	   val opts = rule.r_func(downstate);     if (opts.isEmpty) throw zentelio.util.Basicfuns.fail          
	   opts.map((opt) => { val (s, f) = opt; (s, (() => { val rulestate = f();
	     excitl_progexpr_lem0.prims_upfun(state, mt, rulestate) } )) } ) }, Hashval.hashval_vl_exprprog))

  // Plain-function counterpart of excitl_progexpr_lem.
  private def excitl_progexpr_lem_fun(ruf:Tlstate[Tlseq] => Tlstate[Tlseq]) = (state: Tlstate[Tlseq]) => {    
    val (downstate, mt) = excitl_progexpr_lem0.prims_downfun(state)
    val rulestate = ruf(downstate)
    excitl_progexpr_lem0.prims_upfun(state, mt, rulestate)  }
	
  // A program that consists only of a wrapped formula is equivalent to that formula.
  private val excitl_progexpr_dual0_pat = Parse.parse_patexpr("[: $vl2 | [PL $Phi]] <-> $Phi")
  private val excitl_progexpr_dual0 = primr_mlem("progexpr dual", excitl_progexpr_dual0_pat)
    
   // Single-option rule for the progexpr dual equivalence, listed among the context splits.
   private val excitl_progexpr_dual = Tlrule(excitl_progexpr_dual0.primr_hash, excitl_progexpr_dual0.primr_name,
       (state: Tlstate[Tlseq]) => { val rulearg = excitl_progexpr_dual0.primr_testfunc(state)
	 List((excitl_progexpr_dual0.primr_name, (() => excitl_progexpr_dual0.primr_appfunc(state, rulearg)) ) ) })
   def excitl_progexpr_dual_fun(state:Tlstate[Tlseq]) :Tlstate[Tlseq]  = {
         val rulearg = excitl_progexpr_dual0.primr_testfunc(state)
         val rulestate = excitl_progexpr_dual0.primr_appfunc(state, rulearg)
    rulestate
  }

     
   // Hand-built down/up pair instead of a parsed lemma. Down peels one layer off a program
   // expression whose program is an exprprog around a varprog expression. Up puts that layer back
   // around whatever the inner step produced.
   private val excitl_exprproglem0 =
     Primstrategy[Tlseq, Tlseq](Hashval.hashval_vl_exprprog,
       (concstate) => { val conc = concstate.st_obj
         // conc.tlseq_expr.prog assumes the expression has a program part; the check below fails
         // for any other shape of program.
         val concprog = conc.tlseq_expr.prog;
         // Both conditions are needed: the program must be an exprprog, and its formula must
         // itself be a varprog expression. Otherwise Basicfuns.fail is thrown and no down state is
         // built.
         if (!concprog.exprprogp || !concprog.fma.varprogexprp)
           throw zentelio.util.Basicfuns.fail;
         (concstate.setSt_obj(Tlseq(conc.tlseq_env, concprog.fma)), Mv.newMVMatch) },
       (concstate, mt, subprmstate) => { val concexpr = concstate.st_obj.tlseq_expr;
         val subprm = subprmstate.st_obj;
         val subprme0 = subprm.tlseq_expr;
         // If the inner step already returns a varprog expression, it is reused as it is.
         val subprme = if (subprme0.varprogexprp) subprme0
               else
                 // Otherwise the result is wrapped as a varprog expression over the inner variable
                 // list concexpr.prog.fma.vl, so the rebuilt outer expression keeps the same two
                 // layers as the input. The outer layer then uses concexpr.vl, the outer variable
                 // list.
                 kiv.expr.ExprConstrs.mkvarprogexpr(concexpr.prog.fma.vl,
                   kiv.prog.ProgConstrs.mkexprprog(subprme0))
         ; subprmstate.setSt_obj(Tlseq(subprm.tlseq_env, kiv.expr.ExprConstrs.mkvarprogexpr(concexpr.vl,
             kiv.prog.ProgConstrs.mkexprprog(subprme)))) })

   // Option wrapping on the hand-built pair, so the inner rule runs on the inner varprog
   // expression and each chosen option is rewrapped.
   private val excitl_exprproglem = Strategy[Tlseq, Tlseq](Hashval.hashval_vl_exprprog, 
      (rule) => r_make("", (state) => {  val (downstate, mt) =  excitl_exprproglem0.prims_downfun(state);
	   val opts = rule.r_func(downstate);     if (opts.isEmpty) throw zentelio.util.Basicfuns.fail          
	   opts.map((opt) => { val (s, f) = opt; (s, (() => { val rulestate = f();
	     excitl_exprproglem0.prims_upfun(state, mt, rulestate) } )) } ) }, Hashval.hashval_vl_exprprog))

   // Plain-function counterpart of excitl_exprproglem: down, run ruf, up.
   private def excitl_exprproglem_fun(ruf:Tlstate[Tlseq] => Tlstate[Tlseq]) = (state: Tlstate[Tlseq]) => {    
    val (downstate, mt) = excitl_exprproglem0.prims_downfun(state)
    val rulestate = ruf(downstate)
    excitl_exprproglem0.prims_upfun(state, mt, rulestate)  }
	 
  // A program that only wraps the same varprog expression over the same $vl2 collapses to that
  // expression.
  private val excitl_exprprog_dual0_pat = Parse.parse_patexpr("[: $vl2 | [PL [: $vl2 | $alpha]]] <-> [: $vl2 | $alpha]")
  private val excitl_exprprog_dual0 = primr_mlem("exprprog dual", excitl_exprprog_dual0_pat)
    
   // Single-option rule for the exprprog dual equivalence, also among the context splits.
   private val excitl_exprprog_dual = Tlrule(excitl_exprprog_dual0.primr_hash, excitl_exprprog_dual0.primr_name,
       (state: Tlstate[Tlseq]) => { val rulearg = excitl_exprprog_dual0.primr_testfunc(state)
	 List((excitl_exprprog_dual0.primr_name, (() => excitl_exprprog_dual0.primr_appfunc(state, rulearg)) ) ) })   
   def excitl_exprprog_dual_fun(state:Tlstate[Tlseq]) :Tlstate[Tlseq]  = {
         val rulearg = excitl_exprprog_dual0.primr_testfunc(state)
         val rulestate = excitl_exprprog_dual0.primr_appfunc(state, rulearg)
    rulestate
  }

   
  // Returns the variables that stay in the list (vars minus alwvars) and a formula built by
  // Param.mkprimedeqs from alwvars. That pair fills $vl0 and $phi in the extract-vars pattern.
  private def excitl_varprogexpr_extractvars_app[A](vars : List[Xov], alwvars : List[Xov]) = {
         val phi = Param.mkprimedeqs(alwvars)
         val redvars = Primitive.detdifference_eq(vars, alwvars)
        (redvars, phi) }

  // in is the binding of $vl2 and $alpha taken from the matched left side.
  private def excitl_varprogexpr_extractvars_tst(in : (List[Xov], kiv.prog.Prog)) = {
    val (vars, alpha) = in 
    val varsalpha = alpha.asgvars
    // alwvars are listed variables that $alpha never assigns according to asgvars. For example,
    // with vars x, y, z and only x assigned, alwvars is y, z and the remaining list is x.
    val alwvars = Primitive.detdifference_eq(vars, varsalpha)
    // The test succeeds only if at least one listed variable is unassigned, and it returns a
    // deferred computation. When every variable is assigned, it fails, so the rule cannot loop on
    // an unchanged list.
    if (alwvars!=Nil) (() => excitl_varprogexpr_extractvars_app(vars, alwvars))
    else throw zentelio.util.Basicfuns.fail} 
   
  // The left side's list $vl2 shrinks to $vl0 while the removed variables move into \G $phi;
  // $alpha is unchanged.
  private val excitl_varprogexpr_extractvars0_pat = Parse.parse_patexpr("[: $vl2 | $alpha] <-> [: $vl0 | $alpha] and \\G $phi")
  // Param.mksparam reads the pair ($vl2, $alpha) and writes the pair ($vl0, $phi) through
  // excitl_varprogexpr_extractvars_tst.
  private val excitl_varprogexpr_extractvars0 =    
         primr_pmlem("extract vars",
           excitl_varprogexpr_extractvars0_pat,
           Param.mksparam(PatPair.toPatPair((GlobalSig.vl2mv, GlobalSig.alphamv)),
                          PatPair.toPatPair((GlobalSig.vl0mv, GlobalSig.phimv)),
                          excitl_varprogexpr_extractvars_tst)) 

  // Public single-option rule for extract vars. The test runs on call, so a program that assigns
  // every listed variable fails right away.
  final val excitl_varprogexpr_extractvars = Tlrule(excitl_varprogexpr_extractvars0.primr_hash, excitl_varprogexpr_extractvars0.primr_name,
       (state: Tlstate[Tlseq]) => { val rulearg = excitl_varprogexpr_extractvars0.primr_testfunc(state)
	 List((excitl_varprogexpr_extractvars0.primr_name, (() => excitl_varprogexpr_extractvars0.primr_appfunc(state, rulearg)) ) ) })
                          
                            

  /*************************************************************************************
   * lists of lemmas, rules, etc
   * 
   *************************************************************************************/

   // lems/ctxtlems via hs
   final val excitl_lems : List[Strategy[Tlseq,Tlseq]] = 
     // Each strategy is registered with s_to_hs under the same Hashval it was built with.
     // excitl_lem_funs below lists the function forms in the same order with the same keys.
     List(s_to_hs(Hashval.hashval_vl_comp, excitl_comp_lem),
		     s_to_hs(Hashval.hashval_vl_comp, excitl_comp_lem_2),
		     s_to_hs(Hashval.hashval_tlprefix, excitl_prfx_lem),
		     s_to_hs(Hashval.hashval_tlprefix, excitl_prfx_lem_2),
		     s_to_hs(Hashval.hashval_vl_exprprog, excitl_progexpr_lem),
		     s_to_hs(Hashval.hashval_vl_exprprog, excitl_exprproglem),
		     s_to_hs(Hashval.hashval_star, excprg_star_lem),
		     s_to_hs(Hashval.hashval_vl_pstar, excprg_pstar_lem)
		     )
   
   // The entry at each position builds on the same lemma and key as the entry at that position in
   // excitl_lems.
   final val excitl_lem_funs : List[(Hashval, ((Tlstate[Tlseq]=>Tlstate[Tlseq]) => (Tlstate[Tlseq]=>Tlstate[Tlseq])))]= 
     List((Hashval.hashval_vl_comp, excitl_comp_lem_fun _),
		     (Hashval.hashval_vl_comp, excitl_comp_lem_2_fun _),
		     (Hashval.hashval_tlprefix, excitl_prfx_lem_fun _),
		     (Hashval.hashval_tlprefix, excitl_prfx_lem_2_fun _),
		     (Hashval.hashval_vl_exprprog, excitl_progexpr_lem_fun _),
		     (Hashval.hashval_vl_exprprog, excitl_exprproglem_fun _),
		     (Hashval.hashval_star, excprg_star_lem_fun _),
		     (Hashval.hashval_vl_pstar, excprg_pstar_lem_fun _)
		     )

		   // Only the first-part lemmas for comp and tlprefix; their second-part lemmas are left
		   // out.
		   final val excitl_first_lems : List[Strategy[Tlseq, Tlseq]] =   
       List(excitl_comp_lem, excitl_prfx_lem)

     // Function forms matching excitl_first_lems in order, with their Hashval keys.
     final val excitl_first_lem_funs : List[(Hashval, ((Tlstate[Tlseq]=>Tlstate[Tlseq]) => (Tlstate[Tlseq]=>Tlstate[Tlseq])))]=
       List((Hashval.hashval_vl_comp, excitl_comp_lem_fun _),
		     (Hashval.hashval_tlprefix, excitl_prfx_lem_fun _)
		     )

		     
		     	// Path-prefixed lemma strategies where a path index exists. The program-expression
		     	// strategies appear without a path prefix.
		     	final val excitl_ctxtlems = List(
		     excitl_comp_ctxtlem_1, excitl_comp_ctxtlem_2,
		     excitl_prfx_ctxtlem_1, excitl_prfx_ctxtlem_2, 
		      excitl_exprproglem, excitl_progexpr_lem, excitl_exprproglem,
		     excprg_star_ctxtlem, excprg_pstar_ctxtlem
	 )
   
  // Function forms of the context lemmas. The two program-expression entries reuse the
  // non-prefixed functions, matching the list above.
  final val excitl_ctxtlem_funs : List[(Hashval, ((Tlstate[Tlseq]=>Tlstate[Tlseq]) => (Tlstate[Tlseq]=>Tlstate[Tlseq])))]=
    List(
	 (Hashval.hashval_vl_comp, excitl_comp_ctxtlem_1_fun _),
		     (Hashval.hashval_vl_comp, excitl_comp_ctxtlem_2_fun _),
		     (Hashval.hashval_tlprefix, excitl_prfx_ctxtlem_1_fun _),
		     (Hashval.hashval_tlprefix, excitl_prfx_ctxtlem_2_fun _),
		    (Hashval.hashval_vl_exprprog, excitl_progexpr_lem_fun _),
		     (Hashval.hashval_vl_exprprog, excitl_exprproglem_fun _),
		     (Hashval.hashval_star, excprg_star_ctxtlem_fun _),
		     (Hashval.hashval_vl_pstar, excprg_pstar_ctxtlem_fun _)
		     )   
  
   // Context versions of the two first-part lemmas, in the same order as excitl_first_lems.
   final val excitl_first_ctxtlems : List[Strategy[Tlseq, Tlseq]] = (excitl_comp_ctxtlem_1::excitl_prfx_ctxtlem_1::Nil)
  
   // r_to_nhr gives each split a Hashval and a name. The comp and tlprefix splits are
   // path-restricted, while the two dual rules are used as they are.
   final val excitl_context_splits : List[Tlrule[Tlseq, Tlseq]] = List(r_to_nhr(Hashval.hashval_vl_comp, "comp dis", excitl_ctxt_comp_dis),
          r_to_nhr(Hashval.hashval_vl_comp, "comp dis 2", excitl_ctxt_comp_dis_2),
          r_to_nhr(Hashval.hashval_tlprefix, "prfx dis", excitl_ctxt_prfx_dis), 
          r_to_nhr(Hashval.hashval_tlprefix, "prfx dis 2", excitl_ctxt_prfx_dis_2), 
          r_to_nhr(Hashval.hashval_vl_exprprog, "progexpr dual", excitl_progexpr_dual), 
          r_to_nhr(Hashval.hashval_vl_exprprog, "exprprog dual", excitl_exprprog_dual) )
   
   
   // Each builder takes a liveness rule and a safety rule and returns a combined rule; the comp
   // builder uses only the liveness rule.
   final val excitl_extract_lives : List[(Tlrule[Tlseq, Tlseq],Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = 
       List(excitl_comp_extract_live) 
   // Context counterparts of the extract builders, one each for live and safe.
   final val excitl_extract_lives_ctxt : List[(Tlrule[Tlseq, Tlseq],Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = 
       List(excitl_comp_extract_live_ctxt)    
   final val excitl_extract_safes : List[(Tlrule[Tlseq, Tlseq],Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = 
       List(excitl_comp_extract_safe)
   final val excitl_extract_safes_ctxt : List[(Tlrule[Tlseq, Tlseq],Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = 
       List(excitl_comp_extract_safe_ctxt)
       

  // First applies live_f below the comp lemma through s_apply, then applies excitl_comp_live to
  // the result through r_seq2. safe_f is ignored.
  private def excitl_comp_extract_live(live_f : Tlrule[Tlseq, Tlseq], safe_f : Tlrule[Tlseq, Tlseq]) : Tlrule[Tlseq, Tlseq] = 
    r_set_name(s"comp extract live",
    OperatorFct.r_seq2(s_apply(excitl_comp_lem,live_f), excitl_comp_live))
    
  /**
   * applies excitl_comp_extract_live in context
   */
  private def excitl_comp_extract_live_ctxt(live_f : Tlrule[Tlseq, Tlseq], safe_f : Tlrule[Tlseq, Tlseq]) : Tlrule[Tlseq, Tlseq] = 
    // Same sequence as excitl_comp_extract_live, but the lemma step goes through
    // excitl_comp_ctxtlem_1, so it reaches a comp formula at path index 0.
    r_set_name(s"comp extract live ctxt",
    OperatorFct.r_seq2(s_apply(excitl_comp_ctxtlem_1,live_f), excitl_comp_live))
    
  // Mirror of the live version: safe_f runs below excitl_comp_lem, then excitl_comp_safe runs.
  // live_f is ignored.
  private def excitl_comp_extract_safe(live_f : Tlrule[Tlseq, Tlseq], safe_f : Tlrule[Tlseq, Tlseq]) : Tlrule[Tlseq, Tlseq] = 
    r_set_name(s"comp extract safe",
    OperatorFct.r_seq2(s_apply(excitl_comp_lem,safe_f), excitl_comp_safe))
 
  // Context form of the safe extraction through excitl_comp_ctxtlem_1.
  private def excitl_comp_extract_safe_ctxt(live_f : Tlrule[Tlseq, Tlseq], safe_f : Tlrule[Tlseq, Tlseq]) : Tlrule[Tlseq, Tlseq] = 
    r_set_name(s"comp extract safe ctxt",
    OperatorFct.r_seq2(s_apply(excitl_comp_ctxtlem_1,safe_f), excitl_comp_safe))
		     

  /*************************************************************************************
   * 
   * auxiliary functions
   * 
   *************************************************************************************/
 
  def new_vars_for_exprs(es : List[Expr], forbs : List[Xov], spvars : List[Xov], flexp : Boolean, mk_current : Boolean) : List[Xov] = {
    // Returns one variable per expression, in the same order. An empty list gives Nil, and each
    // recursive call handles the head.
    if (es.isEmpty) Nil
    else if (es.head.xovp) {
      // An expression that is already a variable is reused as it is. It is not added to forbs, so
      // a later fresh variable could in principle share its name unless forbs already holds it.
      val xov = es.head.asInstanceOf[Xov]
      xov::new_vars_for_exprs(es.tail, forbs, spvars, flexp, mk_current)
   } else {
     // Asks get_new_vars_for_types for one new variable of the expression's type, passing flexp,
     // spvars, forbs and mk_current unchanged.
     val newv = kiv.expr.Variables.get_new_vars_for_types(es.head.typ::Nil, flexp::Nil, spvars, forbs, mk_current).head
     // The new variable is added to forbs for the rest of the list, so two non-variable
     // expressions never receive the same fresh variable. For example, x, f(x), g(y) gives x, then
     // v1, then a v2 chosen with v1 forbidden.
     newv::new_vars_for_exprs(es.tail, newv::forbs, spvars, flexp, mk_current)
  }}  
  
}
