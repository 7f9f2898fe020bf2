/*
 * Builds the temporal-logic rules and strategies for the parallel operators \||nf, \<||nf, \||nf>,
 * \<||nfb and \||nfb>. Each rule comes from a lemma pattern that is parsed once into a private
 * val, and the lemma text states the rewrite the rule performs. Most rules exist twice: as a
 * Tlrule or Strategy that returns named options whose work waits in a thunk, and as a _fun method
 * that runs the same primitive at once; in both forms the primitive's test always runs before its
 * application. The lemma strategies descend with prims_downfun, let a supplied rule work on the
 * result, then rebuild with prims_upfun from the original state and the match value the descent
 * returned. The public lists at the end register these strategies, their function forms and their
 * path-restricted context variants under hash values, and the eventuality rules also create a
 * fresh natural-number counter with step relations over it.
 */
package kiv.tl

import kiv.expr.{Expr, ExprConstrs, Exprfuns, FormulaFct, Variables, Xov}
import kiv.gui.OutputFunctions
import kiv.mvmatch.{PatExpr, PatPair, PatProg, PatVl}
import kiv.parser.Parse.{parse_patexpr, parse_patprog}
import kiv.printer.Prettyprint
import kiv.prog.Prog
import kiv.signature.GlobalSig
import kiv.signature.GlobalSig.{alpha0mv, blck0mv, blckmv, chimv, false_op, phi0mv, phimv, psimv, tau0mv, tau3mv, taumv, true_op, vl0mv, vl1mv, vlmv}
import kiv.spec.ComplexspecConstr
import kiv.util.Hashval
import kiv.util.Hashval.{hashval_vl_nfipar, hashval_vl_nfiparl, hashval_vl_nfiparlb, hashval_vl_nfiparr, hashval_vl_nfiparrb}
import zentelio.util.{Basicfuns, Primitive}
import kiv.tl.Genrule.{primr_strengthenp, r_make, r_path_starts_with, r_set_name, r_strengthenp, r_to_nhr, rfun_path_starts_with}
import kiv.tl.OperatorFct.{primr_mlem, primr_pmlem, r_opt, r_post2, r_seq2, rfun_opt, rfun_seq2}
import kiv.tl.Param.{LTLMT, mksparam_app, mksparam_state, mksparam_state_tst, sparam_and, sparam_last, sparam_marker, sparam_quant, sparam_quantify_freeflex, sparam_seq, sparam_stp, sparam_stutter}
import kiv.tl.ParprogsFct.{par_ilv_stp_sparam, par_sparam_blockedp, tl_choose_interleave, tl_split_interleave}
import kiv.tl.StrategyFct.{prims_dnf, prims_lem, prims_path_prefix, s_apply, s_path_prefix, s_to_hs}

object Nfpar {



 /**
  * Monotonicity lemma for the second program of a \<||nfb composition: the \E-quantified
  * implication from [: $vl2 | $alpha1] to [: $vl2 | $alpha2] carries over to the composition in
  * which $alpha1 is replaced by $alpha2, with the labels and the first program $beta unchanged.
  */
 final private val nfpar_nfilvlb_lem0_pat : PatExpr =
        parse_patexpr("""   \E ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
            -> (   [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- $alpha1]
                -> [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- $alpha2] )""")

 /**
  * Wrapped in prims_dnf, like the lemmas of the other one-sided operators (nfilvl, nfilvr,
  * nfilvrb); the symmetric \||nf lemmas further down use prims_lem without prims_dnf.
  */
 final private val nfpar_nfilvlb_lem0 : Primstrategy[Tlseq, Tlseq] =
      prims_dnf(prims_lem("vl-nfilvlb lem", nfpar_nfilvlb_lem0_pat))


 /**
  * Lets any rule work underneath the lemma. The inner rule runs on the state that the lemma's
  * descent produces, and each of its results is lifted back. The hash is the same one this
  * strategy is registered under in nfpar_lems and nfpar_first_lems.
  */
 final private val nfpar_nfilvlb_lem : Strategy[Tlseq, Tlseq] =
    // r_make receives an empty name, and opt._1 below passes the inner rule's option names through
    // unchanged, so only those names are shown.
    Strategy(hashval_vl_nfiparlb, (rule : Tlrule[Tlseq, Tlseq]) =>
      r_make("", (state : Tlstate[Tlseq]) => {
        // The descent has to come first. The prims_upfun call in each thunk needs exactly this mt
        // together with the original state, not downstate.
        val (downstate, mt) = nfpar_nfilvlb_lem0.prims_downfun(state)
        // Only the option list is built at this point; the inner rule's real work stays inside
        // each option's thunk until that option is chosen.
        val opts = rule.r_func(downstate)


        // If the inner rule offers no option, the strategy fails through Basicfuns.fail instead of
        // returning an empty list of options.
        if (opts.isEmpty) Basicfuns.fail
        else opts.map( (opt) =>
          (opt._1, () => {
            // Forcing the inner thunk happens only when this option is picked; its resulting state
            // is then lifted by prims_upfun against the state and mt captured above.
            val rulestate = opt._2()
            nfpar_nfilvlb_lem0.prims_upfun(state, mt, rulestate)} ))

      }, hashval_vl_nfiparlb))


 /**
  * Context variant limited by s_path_prefix to path 3. In every context rule of this object the
  * index lines up with the component its pattern changes: 1 for the first program, 3 for the
  * second program, and 0 and 2 for the first and second labels.
  */
 final private val nfpar_nfilvlb_ctxtlem = s_path_prefix(List(3), nfpar_nfilvlb_lem)


 /**
  * Splits a disjunctive second program of \<||nfb into two compositions joined by or. The first
  * program $beta and both labels are copied into each disjunct.
  */
 final private val nfpar_nfilvlb_dis0_pat : PatExpr =
          parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- [PL $phi1 or $phi2]]
            <->    [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- [PL $phi1]]
                or [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- [PL $phi2]]""")

 /**
  * Uses primr_mlem because the right-hand side mentions only variables bound by the left-hand
  * side. The same holds for every other primr_mlem lemma here.
  */
 final private val nfpar_nfilvlb_dis0 : Primtlrule[Tlseq, Tlseq, LTLMT] =
        primr_mlem("vl-nfilvlb dis", nfpar_nfilvlb_dis0_pat)


 /**
  * Tlrule form of the split. primr_testfunc is evaluated when the one-element option list is
  * built, while primr_appfunc waits in the thunk until the option is chosen.
  */
 final private val nfpar_nfilvlb_dis = Tlrule(nfpar_nfilvlb_dis0.primr_hash, nfpar_nfilvlb_dis0.primr_name,
    (state : Tlstate[Tlseq]) => {
      val rulearg = nfpar_nfilvlb_dis0.primr_testfunc(state)
      List((nfpar_nfilvlb_dis0.primr_name, () => nfpar_nfilvlb_dis0.primr_appfunc(state, rulearg))) } )


 /**
  * The split is allowed only at paths starting with 3, the second program. nfpar_context_splits
  * registers it under the name "vl-nfilvlb dis".
  */
 final private val nfpar_ctxt_nfilvlb_dis : Tlrule[Tlseq, Tlseq] = r_path_starts_with(nfpar_nfilvlb_dis, 3)


 /**
  * Context pattern handed to sparam_quant; for this operator it is exactly the left-hand side of
  * the ex lemma below.
  */
 final private val nfpar_nfilvlb_ex0_arg : PatExpr = parse_patexpr("[: $vl2 | $tau1 ::- $beta \\<||nfb $tau2 ::- [PL ex $vl. $phi]]")
 /**
  * Pulls an existential out of the second program. ex $vl. $phi inside [PL ...] becomes an outer
  * ex $vl0 whose body uses $phi0.
  */
 final private val nfpar_nfilvlb_ex0_pat : PatExpr =
              parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- [PL ex $vl. $phi]]
             <-> ex $vl0. [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- [PL $phi0]]""")

 /**
  * Every primr_pmlem in this object has right-hand-side variables that its left-hand side does not
  * bind, and its parameter function supplies them. Here sparam_quant derives $vl0 and $phi0 from
  * $vl and $phi.
  */
 final private val nfpar_nfilvlb_ex0 : Primtlrule[Tlseq, Tlseq, LTLMT] =
      primr_pmlem("vl-nfilvlb ex", nfpar_nfilvlb_ex0_pat,
              sparam_quant(vlmv, phimv, nfpar_nfilvlb_ex0_arg, vl0mv, phi0mv))


 /**
  * A second program whose formula is false makes the whole \<||nfb composition false.
  */
 final private val nfpar_nfilvlb_false0_pat : PatExpr =
          parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- [PL false]]
            <-> false""")

 final private val nfpar_nfilvlb_false0 : Primtlrule[Tlseq, Tlseq, LTLMT] =
        primr_mlem("vl-nfilvlb false", nfpar_nfilvlb_false0_pat)


 /**
  * A second program that is at its last step (tl-dnf with blocking flag true and Last) makes this
  * composition false.
  */
 final private val nfpar_nfilvlb_lst_h0_pat : PatExpr =
        parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- [PL tl-dnf($tau, true, Last)]]
         <-> false""")

 final private val nfpar_nfilvlb_lst_h0 : Primtlrule[Tlseq, Tlseq, LTLMT] =
        primr_mlem("vl-nfilvlb lst", nfpar_nfilvlb_lst_h0_pat)


 /**
  * Tlrule form of the last-step lemma. The test is evaluated eagerly and the application is
  * deferred, the same pattern as every other Tlrule wrapper in this object.
  */
 final private val nfpar_nfilvlb_lst_h = Tlrule(nfpar_nfilvlb_lst_h0.primr_hash, nfpar_nfilvlb_lst_h0.primr_name,
    (state : Tlstate[Tlseq]) => {
      val rulearg = nfpar_nfilvlb_lst_h0.primr_testfunc(state)
      List((nfpar_nfilvlb_lst_h0.primr_name, () => nfpar_nfilvlb_lst_h0.primr_appfunc(state, rulearg))) } )


 /**
  * Argument pattern for the step parameter. It uses the plain \||nf operator, which is the
  * operator the step produces on the right-hand side.
  */
 final private val nfpar_nfilvlb_stp_h0_arg : PatExpr =
                                 parse_patexpr("""[: $vl2 |    $tau1 ::- $beta
                                 \||nf $tau2 ::- [PL tl-dnf($tau,$blck, \X $phi)] ]""")
 /**
  * One \X step of the second program. The result is ex $vl0 over a tl-dnf with the bound $tau0 and
  * the original $blck; its next state is a plain \||nf composition whose second program is $phi0
  * and $phi.
  */
 final private val nfpar_nfilvlb_stp_h0_pat : PatExpr =
              parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)]]
             <-> ex $vl0. tl-dnf($tau0, $blck,
                                 \X [: $vl2 | $tau1 ::- $beta \||nf $tau2 ::- [PL $phi0 and $phi]] )""")

 /**
  * par_ilv_stp_sparam receives $blck, $tau and $phi from the left-hand side together with the
  * argument pattern above, and binds $vl0, $tau0 and $phi0 for the right-hand side.
  */
 final private val nfpar_nfilvlb_stp_h0 : Primtlrule[Tlseq, Tlseq, LTLMT] =
      primr_pmlem("vl-nfilvlb stp", nfpar_nfilvlb_stp_h0_pat,
              par_ilv_stp_sparam(blckmv, taumv, phimv, nfpar_nfilvlb_stp_h0_arg,
                                 vl0mv, tau0mv, phi0mv))


 /**
  * Tlrule wrapper for the step lemma; no work happens until the caller forces the option's thunk.
  */
 final private val nfpar_nfilvlb_stp_h = Tlrule(nfpar_nfilvlb_stp_h0.primr_hash, nfpar_nfilvlb_stp_h0.primr_name,
    (state : Tlstate[Tlseq]) => {
      val rulearg = nfpar_nfilvlb_stp_h0.primr_testfunc(state)
      List((nfpar_nfilvlb_stp_h0.primr_name, () => nfpar_nfilvlb_stp_h0.primr_appfunc(state, rulearg))) } )


 /**
  * Same text as nfpar_nfilvlb_stp_h0_arg, so the weak-step and step lemmas pass the same argument
  * to par_ilv_stp_sparam.
  */
 final private val nfpar_nfilvlb_wstp_h0_arg : PatExpr =
                                     parse_patexpr("""[: $vl2 |    $tau1 ::- $beta
                                 \||nf $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)] ]""")
 /**
  * The right-hand side is identical to the stp lemma's: a \W step of the second program produces
  * the same \X next-state composition as an \X step.
  */
 final private val nfpar_nfilvlb_wstp_h0_pat : PatExpr =
                  parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- [PL tl-dnf($tau, $blck, \W $phi)]]
             <-> ex $vl0. tl-dnf($tau0, $blck,
                                 \X [: $vl2 | $tau1 ::- $beta \||nf $tau2 ::- [PL $phi0 and $phi]] )""")

 /**
  * Same parameter construction as nfpar_nfilvlb_stp_h0; only the lemma pattern and the rule name
  * differ.
  */
 final private val nfpar_nfilvlb_wstp_h0 : Primtlrule[Tlseq, Tlseq, LTLMT] =
      primr_pmlem("vl-nfilvlb wstp", nfpar_nfilvlb_wstp_h0_pat,
                  par_ilv_stp_sparam(blckmv, taumv, phimv, nfpar_nfilvlb_wstp_h0_arg,
                                     vl0mv, tau0mv, phi0mv))


 /**
  * Tlrule wrapper for the weak-step lemma.
  */
 final private val nfpar_nfilvlb_wstp_h = Tlrule(nfpar_nfilvlb_wstp_h0.primr_hash, nfpar_nfilvlb_wstp_h0.primr_name,
    (state : Tlstate[Tlseq]) => {
      val rulearg = nfpar_nfilvlb_wstp_h0.primr_testfunc(state)
      List((nfpar_nfilvlb_wstp_h0.primr_name, () => nfpar_nfilvlb_wstp_h0.primr_appfunc(state, rulearg))) } )


 /**
  * Mirror of the \<||nfb monotonicity lemma for \||nfb>: here the first program varies from
  * $alpha1 to $alpha2, and $beta stays second.
  */
 final private val nfpar_nfilvrb_lem0_pat : PatExpr =
        parse_patexpr("""   \E ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
            -> (   [: $vl2 | $tau1 ::- $alpha1 \||nfb> $tau2 ::- $beta]
                -> [: $vl2 | $tau1 ::- $alpha2 \||nfb> $tau2 ::- $beta] )""")

 /**
  * Also goes through prims_dnf, matching the other one-sided lemmas.
  */
 final private val nfpar_nfilvrb_lem0 : Primstrategy[Tlseq, Tlseq] =
      prims_dnf(prims_lem("vl-nfilvrb lem", nfpar_nfilvrb_lem0_pat))


 /**
  * Same down, rule, up structure as nfpar_nfilvlb_lem. It is registered under hashval_vl_nfiparrb.
  */
 final private val nfpar_nfilvrb_lem : Strategy[Tlseq, Tlseq] =
    Strategy(hashval_vl_nfiparrb, (rule : Tlrule[Tlseq, Tlseq]) =>
      r_make("", (state : Tlstate[Tlseq]) => {
        val (downstate, mt) = nfpar_nfilvrb_lem0.prims_downfun(state)
        val opts = rule.r_func(downstate)


        // An inner rule with no options makes the strategy fail through Basicfuns.fail.
        if (opts.isEmpty) Basicfuns.fail
        else opts.map( (opt) =>
          (opt._1, () => {
            val rulestate = opt._2()
            // Lifting uses the original state and the mt from this strategy's own descent.
            nfpar_nfilvrb_lem0.prims_upfun(state, mt, rulestate)} ))

      }, hashval_vl_nfiparrb))


 /**
  * Path 1 selects the first program, which is where this lemma's pattern varies.
  */
 final private val nfpar_nfilvrb_ctxtlem = s_path_prefix(List(1), nfpar_nfilvrb_lem)


 /**
  * Splits a disjunctive first program of \||nfb> into two compositions joined by or.
  */
 final private val nfpar_nfilvrb_dis0_pat : PatExpr =
          parse_patexpr("""    [: $vl2 | $tau1 ::- [PL $phi1 or $phi2] \||nfb> $tau2 ::- $beta]
            <->    [: $vl2 | $tau1 ::- [PL $phi1] \||nfb> $tau2 ::- $beta]
                or [: $vl2 | $tau1 ::- [PL $phi2] \||nfb> $tau2 ::- $beta]""")

 final private val nfpar_nfilvrb_dis0 : Primtlrule[Tlseq, Tlseq, LTLMT] =
        primr_mlem("vl-nfilvrb dis", nfpar_nfilvrb_dis0_pat)


 /**
  * Tlrule form of the \||nfb> split, with the test evaluated eagerly and the application deferred.
  */
 final private val nfpar_nfilvrb_dis = Tlrule(nfpar_nfilvrb_dis0.primr_hash, nfpar_nfilvrb_dis0.primr_name,
    (state : Tlstate[Tlseq]) => {
      val rulearg = nfpar_nfilvrb_dis0.primr_testfunc(state)
      List((nfpar_nfilvrb_dis0.primr_name, () => nfpar_nfilvrb_dis0.primr_appfunc(state, rulearg))) } )


 /**
  * Limited to paths starting with 1, the first program; it is registered in nfpar_context_splits.
  */
 final private val nfpar_ctxt_nfilvrb_dis : Tlrule[Tlseq, Tlseq] = r_path_starts_with(nfpar_nfilvrb_dis, 1)


 /**
  * For \||nfb> the context pattern is again the lemma's left-hand side, with the quantifier in the
  * first program.
  */
 final private val nfpar_nfilvrb_ex0_arg : PatExpr = parse_patexpr("[: $vl2 | $tau1 ::- [PL ex $vl. $phi] \\||nfb> $tau2 ::- $beta]")
 /**
  * Pulls ex $vl out of the first program of \||nfb>; the body becomes $phi0 under the outer ex
  * $vl0.
  */
 final private val nfpar_nfilvrb_ex0_pat : PatExpr =
        parse_patexpr("""    [: $vl2 | $tau1 ::- [PL ex $vl. $phi] \||nfb> $tau2 ::- $beta]
             <-> ex $vl0. [: $vl2 | $tau1 ::- [PL $phi0] \||nfb> $tau2 ::- $beta]""")

 /**
  * sparam_quant binds $vl0 and $phi0 for the right-hand side.
  */
 final private val nfpar_nfilvrb_ex0 : Primtlrule[Tlseq, Tlseq, LTLMT] =
      primr_pmlem("vl-nfilvrb ex", nfpar_nfilvrb_ex0_pat,
        sparam_quant(vlmv, phimv, nfpar_nfilvrb_ex0_arg, vl0mv, phi0mv))


 /**
  * A first program whose formula is false makes the \||nfb> composition false.
  */
 final private val nfpar_nfilvrb_false0_pat : PatExpr =
        parse_patexpr("""    [: $vl2 | $tau1 ::- [PL false] \||nfb> $tau2 ::- $beta]
            <-> false""")

 final private val nfpar_nfilvrb_false0 : Primtlrule[Tlseq, Tlseq, LTLMT] =
        primr_mlem("vl-nfilvrb false", nfpar_nfilvrb_false0_pat)


 /**
  * The last-step case for \||nfb>. Here the component at Last is the one left of the operator,
  * written with the label $tau2 and with $tau1 on the right.
  */
 final private val nfpar_nfilvrb_lst_h0_pat : PatExpr =
        parse_patexpr("""    [: $vl2 | $tau2 ::- [PL tl-dnf($tau, true, Last)] \||nfb> $tau1 ::- $beta]
         <-> false""")

 final private val nfpar_nfilvrb_lst_h0 : Primtlrule[Tlseq, Tlseq, LTLMT] =
        primr_mlem("vl-nfilvrb lst", nfpar_nfilvrb_lst_h0_pat)


 /**
  * Step argument with the stepping program on the left and labelled $tau2. This is the same label
  * order as the lemma below.
  */
 final private val nfpar_nfilvrb_stp_h0_arg : PatExpr =
                                 parse_patexpr("""[: $vl2 |    $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)]
                                 \||nf $tau1 ::- $beta ]""")
 /**
  * One \X step of the program left of \||nfb>. It leads to ex $vl0 over a tl-dnf whose next state
  * is a plain \||nf composition with $phi0 and $phi.
  */
 final private val nfpar_nfilvrb_stp_h0_pat : PatExpr =
              parse_patexpr("""    [: $vl2 | $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)] \||nfb> $tau1 ::- $beta]
             <-> ex $vl0. tl-dnf($tau0, $blck,
                                 \X [: $vl2 | $tau2 ::- [PL $phi0 and $phi] \||nf $tau1 ::- $beta] )""")

 /**
  * The blocking argument is the $blck matched on the left-hand side, as in the \<||nfb step rules.
  */
 final private val nfpar_nfilvrb_stp_h0 : Primtlrule[Tlseq, Tlseq, LTLMT] =
      primr_pmlem("vl-nfilvrb stp", nfpar_nfilvrb_stp_h0_pat,
              par_ilv_stp_sparam(blckmv, taumv, phimv, nfpar_nfilvrb_stp_h0_arg,
                                 vl0mv, tau0mv, phi0mv))


 /**
  * Same text as nfpar_nfilvrb_stp_h0_arg, so the weak and strong step share their argument.
  */
 final private val nfpar_nfilvrb_wstp_h0_arg : PatExpr =
                                     parse_patexpr("""[: $vl2 |    $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)]
                                 \||nf $tau1 ::- $beta ]""")
 /**
  * A \W step gets the same right-hand side as the \X step above.
  */
 final private val nfpar_nfilvrb_wstp_h0_pat : PatExpr =
                  parse_patexpr("""    [: $vl2 | $tau2 ::- [PL tl-dnf($tau, $blck, \W $phi)] \||nfb> $tau1 ::- $beta]
             <-> ex $vl0. tl-dnf($tau0, $blck,
                                 \X [: $vl2 | $tau2 ::- [PL $phi0 and $phi] \||nf $tau1 ::- $beta] )""")

 /**
  * Parameter construction identical to nfpar_nfilvrb_stp_h0.
  */
 final private val nfpar_nfilvrb_wstp_h0 : Primtlrule[Tlseq, Tlseq, LTLMT] =
      primr_pmlem("vl-nfilvrb wstp", nfpar_nfilvrb_wstp_h0_pat,
                  par_ilv_stp_sparam(blckmv, taumv, phimv, nfpar_nfilvrb_wstp_h0_arg,
                                     vl0mv, tau0mv, phi0mv))


 /**
  * Monotonicity for the first program of \<||nf: an implication from $alpha1 to $alpha2 lifts into
  * the composition, and $beta stays second.
  */
 final private val nfpar_nfilvl_lem0_pat : PatExpr =
        parse_patexpr("""   \E ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
            -> (   [: $vl2 | $tau1 ::- $alpha1 \<||nf $tau2 ::- $beta]
                -> [: $vl2 | $tau1 ::- $alpha2 \<||nf $tau2 ::- $beta] )""")

 /**
  * prims_dnf wraps the lemma primitive, as for the other one-sided operators.
  */
 final private val nfpar_nfilvl_lem0 : Primstrategy[Tlseq, Tlseq] =
      prims_dnf(prims_lem("vl-nfilvl lem", nfpar_nfilvl_lem0_pat))


 /**
  * Strategy form registered under hashval_vl_nfiparl. Its function form is nfpar_nfilvl_lem_fun.
  */
 final private val nfpar_nfilvl_lem : Strategy[Tlseq, Tlseq] =
    Strategy(hashval_vl_nfiparl, (rule : Tlrule[Tlseq, Tlseq]) =>
      r_make("", (state : Tlstate[Tlseq]) => {
        val (downstate, mt) = nfpar_nfilvl_lem0.prims_downfun(state)
        val opts = rule.r_func(downstate)


        // An empty option list from the inner rule becomes Basicfuns.fail.
        if (opts.isEmpty) Basicfuns.fail
        else opts.map( (opt) =>
          (opt._1, () => {
            val rulestate = opt._2()
            // Each chosen option is lifted against the original state with this descent's mt.
            nfpar_nfilvl_lem0.prims_upfun(state, mt, rulestate)} ))

      }, hashval_vl_nfiparl))


 /**
  * Path 1 selects the first program, matching the position $alpha1 occupies in the pattern.
  */
 final private val nfpar_nfilvl_ctxtlem = s_path_prefix(List(1), nfpar_nfilvl_lem)


 /**
  * Second monotonicity lemma for \<||nf, with the program after the operator varying. The labels
  * are written $tau2 then $tau1 here.
  */
 final private val nfpar_nfilvl_lem_20_pat : PatExpr =
        parse_patexpr("""   \E ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
            -> (   [: $vl2 | $tau2 ::- $beta \<||nf $tau1 ::- $alpha1]
                -> [: $vl2 | $tau2 ::- $beta \<||nf $tau1 ::- $alpha2] )""")

 /**
  * prims_dnf wrapper for the second \<||nf lemma.
  */
 final private val nfpar_nfilvl_lem_20 : Primstrategy[Tlseq, Tlseq] =
      prims_dnf(prims_lem("vl-nfilvl lem 2", nfpar_nfilvl_lem_20_pat))



 /**
  * Shares hashval_vl_nfiparl with nfpar_nfilvl_lem, so the lists below hold two entries under that
  * hash. They can be told apart by the lemma they use, not by the hash.
  */
 final private val nfpar_nfilvl_lem_2 : Strategy[Tlseq, Tlseq] =
    Strategy(hashval_vl_nfiparl, (rule : Tlrule[Tlseq, Tlseq]) =>
      r_make("", (state : Tlstate[Tlseq]) => {
        val (downstate, mt) = nfpar_nfilvl_lem_20.prims_downfun(state)
        val opts = rule.r_func(downstate)


        // Basicfuns.fail when the inner rule yields nothing.
        if (opts.isEmpty) Basicfuns.fail
        else opts.map( (opt) =>
          (opt._1, () => {
            val rulestate = opt._2()
            nfpar_nfilvl_lem_20.prims_upfun(state, mt, rulestate)} ))

      }, hashval_vl_nfiparl))


 /**
  * Path 3 selects the second program, where this pattern's $alpha1 sits.
  */
 final private val nfpar_nfilvl_ctxtlem_2 = s_path_prefix(List(3), nfpar_nfilvl_lem_2)


 /**
  * Splits a disjunctive first program of \<||nf into two compositions joined by or.
  */
 final private val nfpar_nfilvl_dis0_pat : PatExpr =
          parse_patexpr("""    [: $vl2 | $tau1 ::- [PL $phi1 or $phi2] \<||nf $tau2 ::- $beta]
            <->    [: $vl2 | $tau1 ::- [PL $phi1] \<||nf $tau2 ::- $beta]
                or [: $vl2 | $tau1 ::- [PL $phi2] \<||nf $tau2 ::- $beta]""")

 final private val nfpar_nfilvl_dis0 : Primtlrule[Tlseq, Tlseq, LTLMT] =
        primr_mlem("vl-nfilvl dis", nfpar_nfilvl_dis0_pat)


 /**
  * Tlrule form of the \<||nf split.
  */
 final private val nfpar_nfilvl_dis = Tlrule(nfpar_nfilvl_dis0.primr_hash, nfpar_nfilvl_dis0.primr_name,
    (state : Tlstate[Tlseq]) => {
      val rulearg = nfpar_nfilvl_dis0.primr_testfunc(state)
      List((nfpar_nfilvl_dis0.primr_name, () => nfpar_nfilvl_dis0.primr_appfunc(state, rulearg))) } )


 /**
  * Restricted to the first program (path 1). It is registered in nfpar_context_splits as
  * "vl-nfilvl dis".
  */
 final private val nfpar_ctxt_nfilvl_dis : Tlrule[Tlseq, Tlseq] = r_path_starts_with(nfpar_nfilvl_dis, 1)


 /**
  * Context pattern for sparam_quant: the left-hand side of the \<||nf ex lemma.
  */
 final private val nfpar_nfilvl_ex0_arg : PatExpr = parse_patexpr("[: $vl2 | $tau1 ::- [PL ex $vl. $phi] \\<||nf $tau2 ::- $beta]")
 /**
  * Moves ex $vl out of the first program of \<||nf and binds $phi0 under ex $vl0.
  */
 final private val nfpar_nfilvl_ex0_pat : PatExpr =
        parse_patexpr("""    [: $vl2 | $tau1 ::- [PL ex $vl. $phi] \<||nf $tau2 ::- $beta]
             <-> ex $vl0. [: $vl2 | $tau1 ::- [PL $phi0] \<||nf $tau2 ::- $beta] """)

 /**
  * sparam_quant binds $vl0 and $phi0 from $vl and $phi.
  */
 final private val nfpar_nfilvl_ex0 : Primtlrule[Tlseq, Tlseq, LTLMT] =
      primr_pmlem("vl-nfilvl ex", nfpar_nfilvl_ex0_pat,
        sparam_quant(vlmv, phimv, nfpar_nfilvl_ex0_arg, vl0mv, phi0mv))


 /**
  * A false first program makes the \<||nf composition false.
  */
 final private val nfpar_nfilvl_false0_pat : PatExpr =
        parse_patexpr("""    [: $vl2 | $tau1 ::- [PL false] \<||nf $tau2 ::- $beta]
            <-> false""")

 final private val nfpar_nfilvl_false0 : Primtlrule[Tlseq, Tlseq, LTLMT] =
        primr_mlem("vl-nfilvl false", nfpar_nfilvl_false0_pat)


 /**
  * First program at Last. The composition becomes a final tl-dnf whose condition is $tau0 and true
  * and $blck0 with \W true, conjoined with the second program [: $vl2 | $beta] running alone.
  */
 final private val nfpar_nfilvl_lst_h0_pat : PatExpr =
        parse_patexpr("""    [: $vl2 | $tau1 ::- [PL tl-dnf($tau, $blck, Last)] \<||nf $tau2 ::- $beta]
         <-> tl-dnf($tau0 and true and $blck0, true, \W true) and [: $vl2 | $beta]""")

 /**
  * sparam_and first applies sparam_stp to $tau and $blck, then sparam_last, which binds $tau0 and
  * $blck0 from them for the right-hand side.
  */
 final private val nfpar_nfilvl_lst_h0 : Primtlrule[Tlseq, Tlseq, LTLMT] =
      primr_pmlem("vl-nfilvl lst", nfpar_nfilvl_lst_h0_pat,
        sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))


 /**
  * Splits a \W step of the first program into its Last case and its \X case, each as its own
  * \<||nf composition. These are the shapes that the lst, blck and bstp lemmas of this group
  * match.
  */
 final private val nfpar_nfilvl_wstp_h0_pat : PatExpr =
        parse_patexpr("""    [: $vl2 | $tau1 ::- [PL tl-dnf($tau, $blck, \W $phi)] \<||nf $tau2 ::- $beta]
         <->    [: $vl2 | $tau1 ::- [PL tl-dnf($tau, $blck, Last)] \<||nf $tau2 ::- $beta]
             or [: $vl2 | $tau1 ::- [PL tl-dnf($tau, $blck, \X $phi)] \<||nf $tau2 ::- $beta] """)

 /**
  * Uses primr_mlem: both disjuncts reuse only $tau, $blck and $phi from the left-hand side.
  */
 final private val nfpar_nfilvl_wstp_h0 : Primtlrule[Tlseq, Tlseq, LTLMT] =
        primr_mlem("vl-nfilvl wstp", nfpar_nfilvl_wstp_h0_pat)


 /**
  * A step with blocking flag true is split into a not-blocked case and a blocked case. The
  * not-blocked case has the shape nfpar_nfilvl_stp_h0 matches.
  */
 final private val nfpar_nfilvl_blck_h0_pat : PatExpr =
        parse_patexpr("""    [: $vl2 | $tau1 ::- [PL tl-dnf($tau, true, \X $phi)] \<||nf $tau2 ::- $beta]
            <->    [: $vl2 | $tau1 ::- [PL tl-dnf($tau, not blocked, \X $phi)] \<||nf $tau2 ::- $beta]
                or [: $vl2 | $tau1 ::- [PL tl-dnf($tau, blocked, \X $phi)] \<||nf $tau2 ::- $beta] """)

 /**
  * Primitive for the blocking case split, with no parameter function.
  */
 final private val nfpar_nfilvl_blck_h0 : Primtlrule[Tlseq, Tlseq, LTLMT] =
        primr_mlem("vl-nfilvl blck", nfpar_nfilvl_blck_h0_pat)


 /**
  * Context for the step parameter: the first label together with the implication from the second
  * label to the second program.
  */
 final private val nfpar_nfilvl_stp_h0_arg : PatExpr = parse_patexpr("$tau1 and ($tau2 -> [: $vl2 | $beta])")
 /**
  * An unblocked step of the first program. It requires not $tau2 together with the step relation
  * $tau0 under not blocked, and continues in the next state as plain \||nf with $phi0 and $phi.
  */
 final private val nfpar_nfilvl_stp_h0_pat : PatExpr =
              parse_patexpr("""    [: $vl2 | $tau1 ::- [PL tl-dnf($tau, not blocked, \X $phi)] \<||nf $tau2 ::- $beta]
             <-> ex $vl0. tl-dnf(not $tau2 and $tau0, not blocked,
                                 \X [: $vl2 | $tau1 ::- [PL $phi0 and $phi] \||nf $tau2 ::- $beta] )""")

 /**
  * Passes false_op as the blocking argument to par_ilv_stp_sparam. The lb and rb step rules pass
  * the matched $blck instead.
  */
 final private val nfpar_nfilvl_stp_h0 : Primtlrule[Tlseq, Tlseq, LTLMT] =
      primr_pmlem("vl-nfilvl stp", nfpar_nfilvl_stp_h0_pat,
              par_ilv_stp_sparam(false_op, taumv, phimv, nfpar_nfilvl_stp_h0_arg,
                                 vl0mv, tau0mv, phi0mv))


 /**
  * Same context text as the stp argument above.
  */
 final private val nfpar_nfilvl_bstp_h0_arg : PatExpr = parse_patexpr("$tau1 and ($tau2 -> [: $vl2 | $beta])")
 /**
  * Blocked step of the first program. $tau0 holds now, and the composition continues as \<||nfb
  * with $phi0 and $phi, without a next-step operator.
  */
 final private val nfpar_nfilvl_bstp_h0_pat : PatExpr =
              parse_patexpr("""    [: $vl2 | $tau1 ::- [PL tl-dnf($tau, $blck, \X $phi)] \<||nf $tau2 ::- $beta]
             <-> ex $vl0. $tau0 and [: $vl2 | $tau1 ::- [PL $phi0 and $phi] \<||nfb $tau2 ::- $beta] """)

 /**
  * par_sparam_blockedp checks $blck first. sparam_seq then runs sparam_stutter, which derives
  * $tau3 from $tau, and only afterwards gives $tau3 in place of $tau to par_ilv_stp_sparam with
  * true_op as the blocking argument. If the two were swapped, $tau3 would not yet be bound when
  * the step parameter reads it.
  */
 final private val nfpar_nfilvl_bstp_h0 : Primtlrule[Tlseq, Tlseq, LTLMT] =
      primr_pmlem("vl-nfilvl bstp", nfpar_nfilvl_bstp_h0_pat,
              sparam_and(par_sparam_blockedp(blckmv),
                         sparam_seq(sparam_stutter(taumv, true_op, tau3mv, true_op),
                                    par_ilv_stp_sparam(true_op, tau3mv, phimv, nfpar_nfilvl_bstp_h0_arg,
                                                       vl0mv, tau0mv, phi0mv))))


 /**
  * Monotonicity for the second program of \||nf>, with $beta first.
  */
 final private val nfpar_nfilvr_lem0_pat : PatExpr =
        parse_patexpr("""   \E ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
            -> (   [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- $alpha1]
                -> [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- $alpha2] )""")

 /**
  * prims_dnf wrapper, as for the other one-sided lemmas.
  */
 final private val nfpar_nfilvr_lem0 : Primstrategy[Tlseq, Tlseq] =
      prims_dnf(prims_lem("vl-nfilvr lem", nfpar_nfilvr_lem0_pat))


 /**
  * Strategy form under hashval_vl_nfiparr; its function form is nfpar_nfilvr_lem_fun.
  */
 final private val nfpar_nfilvr_lem : Strategy[Tlseq, Tlseq] =
    Strategy(hashval_vl_nfiparr, (rule : Tlrule[Tlseq, Tlseq]) =>
      r_make("", (state : Tlstate[Tlseq]) => {
        val (downstate, mt) = nfpar_nfilvr_lem0.prims_downfun(state)
        val opts = rule.r_func(downstate)


        // An inner rule with no options makes the strategy fail.
        if (opts.isEmpty) Basicfuns.fail
        else opts.map( (opt) =>
          (opt._1, () => {
            val rulestate = opt._2()
            nfpar_nfilvr_lem0.prims_upfun(state, mt, rulestate)} ))

      }, hashval_vl_nfiparr))


 /**
  * Path 3 selects the second program.
  */
 final private val nfpar_nfilvr_ctxtlem = s_path_prefix(List(3), nfpar_nfilvr_lem)


 /**
  * Second \||nf> monotonicity lemma, in which the first program varies.
  */
 final private val nfpar_nfilvr_lem_20_pat : PatExpr =
        parse_patexpr("""   \E ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
            -> (   [: $vl2 | $tau1 ::- $alpha1 \||nf> $tau2 ::- $beta]
                -> [: $vl2 | $tau1 ::- $alpha2 \||nf> $tau2 ::- $beta] )""")

 final private val nfpar_nfilvr_lem_20 : Primstrategy[Tlseq, Tlseq] =
      prims_dnf(prims_lem("vl-nfilvr lem 2", nfpar_nfilvr_lem_20_pat))


 /**
  * Shares hashval_vl_nfiparr with nfpar_nfilvr_lem. Both are listed separately in nfpar_lems and
  * nfpar_ctxtlems.
  */
 final private val nfpar_nfilvr_lem_2 : Strategy[Tlseq, Tlseq] =
    Strategy(hashval_vl_nfiparr, (rule : Tlrule[Tlseq, Tlseq]) =>
      r_make("", (state : Tlstate[Tlseq]) => {
        val (downstate, mt) = nfpar_nfilvr_lem_20.prims_downfun(state)
        val opts = rule.r_func(downstate)


        // Basicfuns.fail on an empty option list.
        if (opts.isEmpty) Basicfuns.fail
        else opts.map( (opt) =>
          (opt._1, () => {
            val rulestate = opt._2()
            nfpar_nfilvr_lem_20.prims_upfun(state, mt, rulestate)} ))

      }, hashval_vl_nfiparr))


 /**
  * Path 1 selects the first program, where this lemma's pattern changes.
  */
 final private val nfpar_nfilvr_ctxtlem_2 = s_path_prefix(List(1), nfpar_nfilvr_lem_2)


 /**
  * Splits a disjunctive second program of \||nf> into two compositions joined by or.
  */
 final private val nfpar_nfilvr_dis0_pat : PatExpr =
          parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL $phi1 or $phi2]]
            <->    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL $phi1]]
                or [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL $phi2]]""")

 final private val nfpar_nfilvr_dis0 : Primtlrule[Tlseq, Tlseq, LTLMT] =
        primr_mlem("vl-nfilvr dis", nfpar_nfilvr_dis0_pat)


 /**
  * Tlrule form of the \||nf> split.
  */
 final private val nfpar_nfilvr_dis = Tlrule(nfpar_nfilvr_dis0.primr_hash, nfpar_nfilvr_dis0.primr_name,
    (state : Tlstate[Tlseq]) => {
      val rulearg = nfpar_nfilvr_dis0.primr_testfunc(state)
      List((nfpar_nfilvr_dis0.primr_name, () => nfpar_nfilvr_dis0.primr_appfunc(state, rulearg))) } )


 /**
  * Restricted to the second program (path 3). It is registered as "vl-nfilvr dis".
  */
 final private val nfpar_ctxt_nfilvr_dis : Tlrule[Tlseq, Tlseq] = r_path_starts_with(nfpar_nfilvr_dis, 3)


 /**
  * Unlike the ex lemmas of the other operators, the context given to sparam_quant is not the
  * lemma's left-hand side but a formula over the labels and $beta. The same formula serves as the
  * stp and bstp argument of this group.
  */
 final private val nfpar_nfilvr_ex0_arg : PatExpr = parse_patexpr("($tau1 -> [: $vl2 | $beta]) and $tau2")
 /**
  * Pulls ex $vl out of the second program of \||nf>.
  */
 final private val nfpar_nfilvr_ex0_pat : PatExpr =
        parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL ex $vl. $phi]]
             <-> ex $vl0. [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL $phi0]]""")

 /**
  * sparam_quant binds $vl0 and $phi0 using the label formula above as context.
  */
 final private val nfpar_nfilvr_ex0 : Primtlrule[Tlseq, Tlseq, LTLMT] =
      primr_pmlem("vl-nfilvr ex", nfpar_nfilvr_ex0_pat,
        sparam_quant(vlmv, phimv, nfpar_nfilvr_ex0_arg, vl0mv, phi0mv))


 /**
  * A false second program makes the \||nf> composition false.
  */
 final private val nfpar_nfilvr_false0_pat : PatExpr =
        parse_patexpr("""[: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL false]] <-> false""")

 final private val nfpar_nfilvr_false0 : Primtlrule[Tlseq, Tlseq, LTLMT] =
        primr_mlem("vl-nfilvr false", nfpar_nfilvr_false0_pat)


 /**
  * Second program at Last. The result is a final tl-dnf over $tau0 and $blck0 together with [:
  * $vl2 | $beta]. Unlike the nfilvl version, its condition has no extra true conjunct.
  */
 final private val nfpar_nfilvr_lst_h0_pat : PatExpr =
        parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, $blck, Last)]]
         <-> tl-dnf($tau0 and $blck0, true, \W true) and [: $vl2 | $beta]""")

 /**
  * Same sparam_stp and sparam_last pair as nfilvl lst; it binds $tau0 and $blck0.
  */
 final private val nfpar_nfilvr_lst_h0 : Primtlrule[Tlseq, Tlseq, LTLMT] =
      primr_pmlem("vl-nfilvr lst", nfpar_nfilvr_lst_h0_pat,
        sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))


 /**
  * Splits a \W step of the second program into its Last case and its \X case.
  */
 final private val nfpar_nfilvr_wstp_h0_pat : PatExpr =
        parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, $blck, \W $phi)]]
         <->    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, $blck, Last)]]
             or [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)]] """)

 final private val nfpar_nfilvr_wstp_h0 : Primtlrule[Tlseq, Tlseq, LTLMT] =
        primr_mlem("vl-nfilvr wstp", nfpar_nfilvr_wstp_h0_pat)


 /**
  * Splits a blocking flag of true on the second program's step into a not-blocked case and a
  * blocked case.
  */
 final private val nfpar_nfilvr_blck_h_10_pat : PatExpr =
        parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, true, \X $phi)]]
            <->    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, not blocked, \X $phi)]]
                or [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, blocked, \X $phi)]] """)

 final private val nfpar_nfilvr_blck_h_10 : Primtlrule[Tlseq, Tlseq, LTLMT] =
        primr_mlem("vl-nfilvr blck 1", nfpar_nfilvr_blck_h_10_pat)


 /**
  * Context for the \||nf> step parameter: the first label implying $beta, conjoined with the
  * second label.
  */
 final private val nfpar_nfilvr_stp_h0_arg : PatExpr = parse_patexpr("($tau1 -> [: $vl2 | $beta]) and $tau2")
 /**
  * Unblocked step of the second program. It requires not $tau1 together with $tau0, and continues
  * as plain \||nf with $phi0 and $phi in the second position.
  */
 final private val nfpar_nfilvr_stp_h0_pat : PatExpr =
              parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, not blocked, \X $phi)]]
             <-> ex $vl0. tl-dnf(not $tau1 and $tau0, not blocked,
                                 \X [: $vl2 | $tau1 ::- $beta \||nf $tau2 ::- [PL $phi0 and $phi]] )""")

 /**
  * The blocking argument is false_op, as in the nfilvl step.
  */
 final private val nfpar_nfilvr_stp_h0 : Primtlrule[Tlseq, Tlseq, LTLMT] =
      primr_pmlem("vl-nfilvr stp", nfpar_nfilvr_stp_h0_pat,
              par_ilv_stp_sparam(false_op, taumv, phimv, nfpar_nfilvr_stp_h0_arg,
                                 vl0mv, tau0mv, phi0mv))


 /**
  * Same context text as the \||nf> stp argument.
  */
 final private val nfpar_nfilvr_bstp_h0_arg : PatExpr = parse_patexpr("($tau1 -> [: $vl2 | $beta]) and $tau2")
 /**
  * Blocked step of the second program. $tau0 holds now, and the composition continues as \||nfb>
  * with $phi0 and $phi.
  */
 final private val nfpar_nfilvr_bstp_h0_pat : PatExpr =
              parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)]]
             <-> ex $vl0. $tau0 and [: $vl2 | $tau1 ::- $beta \||nfb> $tau2 ::- [PL $phi0 and $phi]]""")

 /**
  * Parameter order as in nfilvl bstp: first the blocked check, then sparam_stutter binds $tau3,
  * and only then does the step parameter use $tau3 in place of $tau.
  */
 final private val nfpar_nfilvr_bstp_h0 : Primtlrule[Tlseq, Tlseq, LTLMT] =
      primr_pmlem("vl-nfilvr bstp", nfpar_nfilvr_bstp_h0_pat,
              sparam_and(par_sparam_blockedp(blckmv),
                         sparam_seq(sparam_stutter(taumv, true_op, tau3mv, true_op),
                                    par_ilv_stp_sparam(true_op, tau3mv, phimv, nfpar_nfilvr_bstp_h0_arg,
                                                       vl0mv, tau0mv, phi0mv))))


 /**
  * Monotonicity for the first program of plain \||nf.
  */
 final private val nfpar_nfilv_lem_10_pat : PatExpr =
        parse_patexpr("""   \E ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
           -> ([: $vl2 | $tau1 ::- $alpha1 \||nf $tau2 ::- $beta] -> [: $vl2 | $tau1 ::- $alpha2 \||nf $tau2 ::- $beta])""")

 /**
  * Uses prims_lem without prims_dnf, unlike the one-sided lemmas above.
  */
 final private val nfpar_nfilv_lem_10 : Primstrategy[Tlseq, Tlseq] =
      prims_lem("vl-nfilv lem 1", nfpar_nfilv_lem_10_pat)


 /**
  * Strategy form under hashval_vl_nfipar. Four entries of each list share this hash.
  */
 final private val nfpar_nfilv_lem_1 : Strategy[Tlseq, Tlseq] =
    Strategy(hashval_vl_nfipar, (rule : Tlrule[Tlseq, Tlseq]) =>
      r_make("", (state : Tlstate[Tlseq]) => {
        val (downstate, mt) = nfpar_nfilv_lem_10.prims_downfun(state)
        val opts = rule.r_func(downstate)


        // Basicfuns.fail when the inner rule offers nothing.
        if (opts.isEmpty) Basicfuns.fail
        else opts.map( (opt) =>
          (opt._1, () => {
            val rulestate = opt._2()
            nfpar_nfilv_lem_10.prims_upfun(state, mt, rulestate)} ))

      }, hashval_vl_nfipar))


 /**
  * Path 1 selects the first program.
  */
 final private val nfpar_nfilv_ctxtlem_1 = s_path_prefix(List(1), nfpar_nfilv_lem_1)


 /**
  * Monotonicity for the second program of plain \||nf.
  */
 final private val nfpar_nfilv_lem_20_pat : PatExpr =
        parse_patexpr("""   \E ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
           -> ([: $vl2 | $tau1 ::- $beta \||nf $tau2 ::- $alpha1] -> [: $vl2 | $tau1 ::- $beta \||nf $tau2 ::- $alpha2])""")

 final private val nfpar_nfilv_lem_20 : Primstrategy[Tlseq, Tlseq] =
      prims_lem("vl-nfilv lem 2", nfpar_nfilv_lem_20_pat)


 /**
  * Same hash as nfpar_nfilv_lem_1; the two differ only in the lemma they descend with.
  */
 final private val nfpar_nfilv_lem_2 : Strategy[Tlseq, Tlseq] =
    Strategy(hashval_vl_nfipar, (rule : Tlrule[Tlseq, Tlseq]) =>
      r_make("", (state : Tlstate[Tlseq]) => {
        val (downstate, mt) = nfpar_nfilv_lem_20.prims_downfun(state)
        val opts = rule.r_func(downstate)


        if (opts.isEmpty) Basicfuns.fail
        else opts.map( (opt) =>
          (opt._1, () => {
            val rulestate = opt._2()
            nfpar_nfilv_lem_20.prims_upfun(state, mt, rulestate)} ))

      }, hashval_vl_nfipar))


 /**
  * Path 3 selects the second program.
  */
 final private val nfpar_nfilv_ctxtlem_2 = s_path_prefix(List(3), nfpar_nfilv_lem_2)

  // Label lemma: from \G ($Phi2 -> $Phi1), the first label $Phi1 may be replaced by $Phi2 while
  // both programs and the second label stay.
  final private val nfpar_nfilv_lem_lbl10_pat : PatExpr =
      parse_patexpr("""   \G ($Phi2 -> $Phi1)
           -> ([: $vl2 | $Phi1 ::- $alpha \||nf $tau2 ::- $beta] -> [: $vl2 | $Phi2 ::- $alpha \||nf $tau2 ::- $beta])""")

  // A plain prims_lem primitive with no DNF wrapper.
  final private val nfpar_nfilv_lem_lbl10 : Primstrategy[Tlseq, Tlseq] =
    prims_lem("vl-nfilv lem lbl1", nfpar_nfilv_lem_lbl10_pat)


  // Strategy form of the first-label lemma, registered under hashval_vl_nfipar.
  final private val nfpar_nfilv_lem_lbl1 : Strategy[Tlseq, Tlseq] =
    Strategy(hashval_vl_nfipar, (rule : Tlrule[Tlseq, Tlseq]) =>
      r_make("", (state : Tlstate[Tlseq]) => {
        val (downstate, mt) = nfpar_nfilv_lem_lbl10.prims_downfun(state)
        val opts = rule.r_func(downstate)


        // An empty inner result becomes Basicfuns.fail.
        if (opts.isEmpty) Basicfuns.fail
        else opts.map( (opt) =>
          (opt._1, () => {
            val rulestate = opt._2()
            nfpar_nfilv_lem_lbl10.prims_upfun(state, mt, rulestate)} ))

      }, hashval_vl_nfipar))


  // Path 0 selects the first label, the only path-0 context in this object.
  final private val nfpar_nfilv_ctxtlem_lbl1 = s_path_prefix(List(0), nfpar_nfilv_lem_lbl1)


  // Label lemma for the second label: from \G ($Phi2 -> $Phi1), $Phi1 after the operator becomes
  // $Phi2.
  final private val nfpar_nfilv_lem_lbl20_pat : PatExpr =
      parse_patexpr("""   \G ($Phi2 -> $Phi1)
           -> ([: $vl2 | $tau1 ::- $alpha \||nf $Phi1 ::- $beta] -> [: $vl2 | $tau1 ::- $alpha \||nf $Phi2 ::- $beta])""")

  final private val nfpar_nfilv_lem_lbl20 : Primstrategy[Tlseq, Tlseq] =
    prims_lem("vl-nfilv lem lbl2", nfpar_nfilv_lem_lbl20_pat)


  // Strategy form of the second-label lemma.
  final private val nfpar_nfilv_lem_lbl2 : Strategy[Tlseq, Tlseq] =
    Strategy(hashval_vl_nfipar, (rule : Tlrule[Tlseq, Tlseq]) =>
      r_make("", (state : Tlstate[Tlseq]) => {
        val (downstate, mt) = nfpar_nfilv_lem_lbl20.prims_downfun(state)
        val opts = rule.r_func(downstate)


        // Basicfuns.fail on an empty option list.
        if (opts.isEmpty) Basicfuns.fail
        else opts.map( (opt) =>
          (opt._1, () => {
            val rulestate = opt._2()
            nfpar_nfilv_lem_lbl20.prims_upfun(state, mt, rulestate)} ))

      }, hashval_vl_nfipar))


  // Path 2 selects the second label.
  final private val nfpar_nfilv_ctxtlem_lbl2 = s_path_prefix(List(2), nfpar_nfilv_lem_lbl2)


  // Core split of plain \||nf into \<||nf or \||nf>, with the same labels and programs in both
  // disjuncts. Both weak nfilv variants build on this rule.
  final private val nfpar_nfilv0_pat : PatExpr =
    parse_patexpr("""    [: $vl2 | $tau1 ::- $alpha \||nf $tau2 ::- $beta]
            <->    [: $vl2 | $tau1 ::- $alpha \<||nf $tau2 ::- $beta]
                or [: $vl2 | $tau1 ::- $alpha \||nf> $tau2 ::- $beta]""")

  // Right-hand side uses only left-hand variables, so primr_mlem suffices.
  final private val nfpar_nfilv0 : Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_mlem("vl-nfilv", nfpar_nfilv0_pat)


  // Tlrule form of the \||nf split; nfpar_nfilv_weak_left and nfpar_nfilv_weak_right pass it to
  // r_post2.
  final private val nfpar_nfilv : Tlrule[Tlseq, Tlseq] = Tlrule(nfpar_nfilv0.primr_hash, nfpar_nfilv0.primr_name,
    (state : Tlstate[Tlseq]) => {
      val rulearg = nfpar_nfilv0.primr_testfunc(state)
      List((nfpar_nfilv0.primr_name, () => nfpar_nfilv0.primr_appfunc(state, rulearg))) } )


  // The program that sparam_quantify_freeflex quantifies as $vl1 in the last disjunct of live 1.
  final private val nfpar_nfilv_live_10_arg2 : PatExpr = parse_patexpr("[: $vl2 | $alpha]")
  // The composition that sparam_marker works on to bind $vl and $tau.
  final private val nfpar_nfilv_live_10_arg1 : PatExpr = parse_patexpr("[: $vl2 | $tau1 ::- $alpha \\||nf $tau2 ::- $beta]")
  // Liveness split for the first program. Either eventually $tau holds and the first label is
  // widened to $tau ∨ $tau1, or $beta runs while \G never reaches Last or blocking and \E ex $vl1
  // holds for $alpha alone.
  final private val nfpar_nfilv_live_10_pat : PatExpr =
      parse_patexpr("""    [: $vl2 | $tau1 ::- $alpha \||nf $tau2 ::- $beta]
         <->     (ex $vl. \F $tau and [: $vl2 | $tau ∨ $tau1 ::- $alpha \||nf $tau2 ::- $beta])
              or [: $vl2 | $beta ] and \G (not Last and not blocked) and \E ex $vl1. [: $vl2 | $alpha]""")

  // sparam_and supplies $vl and $tau from sparam_marker on the whole composition, and $vl1 from
  // sparam_quantify_freeflex on [: $vl2 | $alpha].
  final private val nfpar_nfilv_live_10 : Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("vl-nfilv live 1", nfpar_nfilv_live_10_pat,
        sparam_and(sparam_marker(nfpar_nfilv_live_10_arg1, vlmv, taumv),
                   sparam_quantify_freeflex(nfpar_nfilv_live_10_arg2, vl1mv)))


  // Public Tlrule for live 1; the test is evaluated when the option list is built.
  final val nfpar_nfilv_live_1 : Tlrule[Tlseq, Tlseq] = Tlrule(nfpar_nfilv_live_10.primr_hash, nfpar_nfilv_live_10.primr_name,
    (state : Tlstate[Tlseq]) => {
      val rulearg = nfpar_nfilv_live_10.primr_testfunc(state)
      List((nfpar_nfilv_live_10.primr_name, () => nfpar_nfilv_live_10.primr_appfunc(state, rulearg))) } )


  // Here the freeflex quantification targets $beta, the mirror of live 1.
  final private val nfpar_nfilv_live_20_arg2 : PatExpr = parse_patexpr("[: $vl2 | $beta]")
  final private val nfpar_nfilv_live_20_arg1 : PatExpr = parse_patexpr("[: $vl2 | $tau1 ::- $alpha \\||nf $tau2 ::- $beta]")
  final private val nfpar_nfilv_live_20_pat : PatExpr =
    // Mirror of live 1. Either the second label is eventually widened to $tau ∨ $tau2, or $alpha
    // runs with \G not Last and not blocked and \E ex $vl1 for $beta.
    parse_patexpr("""    [: $vl2 | $tau1 ::- $alpha \||nf $tau2 ::- $beta]
         <->    (ex $vl. \F $tau and [: $vl2 |  $tau1 ::- $alpha \||nf $tau ∨ $tau2 ::- $beta])
             or [: $vl2 | $alpha] and \G (not Last and not blocked) and \E ex $vl1. [: $vl2 | $beta]""")

  // Same parameter pair as live 1, with $vl1 bound from [: $vl2 | $beta].
  final private val nfpar_nfilv_live_20 : Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("vl-nfilv live 2", nfpar_nfilv_live_20_pat,
    sparam_and(sparam_marker(nfpar_nfilv_live_20_arg1, vlmv, taumv),
               sparam_quantify_freeflex(nfpar_nfilv_live_20_arg2, vl1mv)))


  // Public Tlrule for live 2.
  final val nfpar_nfilv_live_2 : Tlrule[Tlseq, Tlseq] = Tlrule(nfpar_nfilv_live_20.primr_hash, nfpar_nfilv_live_20.primr_name,
    (state : Tlstate[Tlseq]) => {
      val rulearg = nfpar_nfilv_live_20.primr_testfunc(state)
      List((nfpar_nfilv_live_20.primr_name, () => nfpar_nfilv_live_20.primr_appfunc(state, rulearg))) } )


  // a fresh nat counter variable drives the eventuality evphi; the other conjuncts become psi
  def param_nfilv_ev_app[A](state : Tlstate[A], phis : List[Expr], evphi : Expr) : Tlstate[(((Expr, Expr), Expr), (List[Xov], (Expr, Expr)))] = {
    // The conjunct list with evphi removed is what psi is built from below.
    val restphis = Primitive.remove(evphi, phis)
    // All variables of the state are forbidden, so the fresh counter cannot coincide with any of
    // them.
    val forbidden = state.st_allvars
    val devinfo = state.st_devinfo
    // When the current unit is a module, the candidate variables come from that module's top
    // specification. Otherwise they are the union of the system's data specification variables and
    // those of BoolSpec.
    val spec_patvs = if (devinfo.devinfocurrentunit.modulenamep)
                       devinfo.devinfodvg.get_module_dvg(devinfo.devinfocurrentunit.name).topspec.specvars
                     else Primitive.detunion(devinfo.devinfosysinfo.sysdatas.dataspec.specvars, ComplexspecConstr.BoolSpec.specvars)
    // Forbidden variables come first in pats, followed by the specification variables; both lists
    // go to get_new_var_for_type.
    val pats = forbidden ::: spec_patvs
    // The counter has type nat. It is the only variable in vl, so the lemma's ex $vl binds exactly
    // this counter.
    val cxp = Variables.get_new_var_for_type(GlobalSig.nat_type, true, pats, forbidden, true)
    // The primed and double-primed copies of the counter. All three relations below are built from
    // cxp, cxp1 and cxp2.
    val cxp1 = ExprConstrs.mkprime(cxp)
    val cxp2 = ExprConstrs.mkdprime(cxp)

    // fma takes the formula inside the eventuality; the lemma uses it as the target of $tau until
    // $phi.
    val phi = evphi.fma
    // The remaining conjuncts, joined by mk_t_f_conjunction, become $psi next to the until
    // formula.
    val psi = FormulaFct.mk_t_f_conjunction(restphis)
    val vl = List(cxp)
    // tau3 is cxp' = cxp''. Under \G it keeps the counter's primed and double-primed values equal.
    val tau3 = Exprfuns.mkeq(cxp1, cxp2)
    // tau is cxp = succ(cxp'), so a tau step lowers the counter by one: cxp 3 requires cxp' 2.
    // Since the type is nat, a counter starting at n allows at most n such decreases.
    val tau = Exprfuns.mkeq(cxp, ExprConstrs.mkap(GlobalSig.nat_succ_op, List(cxp1)))
    // tau0 is cxp = cxp'. The lemmas put it under \G on the other program, which then leaves the
    // counter unchanged.
    val tau0 = Exprfuns.mkeq(cxp, cxp1)

    // The tuple nesting ((tau3, tau), tau0), (vl, (phi, psi)) must match the PatPair structure in
    // sparam_nfilv_ev, because the two are paired position by position.
    state.setSt_obj((((tau3, tau), tau0), (vl, (phi, psi))))
  }

  // Test half of the parameter. It splits $chi into conjuncts and picks the one for which evp
  // holds using Primitive.find. It returns a thunk, so the fresh variable and the relations are
  // built only when the rule is applied.
  def param_nfilv_ev_tst(state : Tlstate[Expr]) : () => Tlstate[(((Expr, Expr), Expr), (List[Xov], (Expr, Expr)))] = {
    // st_obj is the expression matched for $chi.
    val chi = state.st_obj
    val phis = chi.split_conjunction
    val evphi = Primitive.find((phi : Expr) => phi.evp, phis)


    () => param_nfilv_ev_app(state, phis, evphi)
  }

  // Links $chi and the seven result patterns to param_nfilv_ev_tst via mksparam_state. The pattern
  // order here is the same as the tuple order in param_nfilv_ev_app.
  def sparam_nfilv_ev(chi : PatExpr, vl : PatVl, tau3 : PatExpr, tau : PatExpr, tau0 : PatExpr, phi : PatExpr, psi : PatExpr) =
    mksparam_state(chi, PatPair.toPatPair((PatPair(PatPair(tau3, tau), tau0), PatPair(vl, PatPair(phi, psi)))),
      param_nfilv_ev_tst)


  // The program tested by sparam_nonblocking before the ev 1 lemma applies.
  final private val nfpar_nfilv_ev_10_arg : PatProg = parse_patprog("[PL $chi]")
  // Eventuality lemma for the first program. [PL $chi] is replaced by ($tau until $phi) and $psi
  // under ex $vl with \G $tau3, while the second program is joined with \G $tau0.
  final private val nfpar_nfilv_ev_10_pat : PatExpr =
      parse_patexpr("""    [: $vl2 | $tau1 ::- [PL $chi] \||nf $tau2 ::- $beta]
             <-> ex $vl.     (\G $tau3)
                          and [: $vl2 |     $tau1 ::-  [PL ($tau until $phi) and $psi]
                                        \||nf $tau2 ::- [PL \G $tau0 and [: $vl2 | $beta]]]""")

  // sparam_and combines the nonblocking check on [PL $chi] with the counter construction. The
  // newev rules below have no nonblocking check.
  final private val nfpar_nfilv_ev_10 : Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("vl-nfilv ev 1", nfpar_nfilv_ev_10_pat,
             sparam_and(sparam_nonblocking(nfpar_nfilv_ev_10_arg),
                        sparam_nfilv_ev(chimv, vlmv, tau3mv, taumv, tau0mv, phimv, psimv)))


  // Public Tlrule for ev 1.
  final val nfpar_nfilv_ev_1 : Tlrule[Tlseq, Tlseq] = Tlrule(nfpar_nfilv_ev_10.primr_hash, nfpar_nfilv_ev_10.primr_name,
    (state : Tlstate[Tlseq]) => {
      val rulearg = nfpar_nfilv_ev_10.primr_testfunc(state)
      List((nfpar_nfilv_ev_10.primr_name, () => nfpar_nfilv_ev_10.primr_appfunc(state, rulearg))) } )


  // Same program pattern as for ev 1, checked on the second position.
  final private val nfpar_nfilv_ev_20_arg : PatProg = parse_patprog("[PL $chi]")
  final private val nfpar_nfilv_ev_20_pat : PatExpr =
    // Mirror of ev 1 with [PL $chi] after the operator. The program before the operator receives
    // \G $tau0.
    parse_patexpr("""    [: $vl2 | $tau2 ::- $beta \||nf $tau1 ::- [PL $chi]]
             <-> ex $vl.     (\G $tau3)
                          and [: $vl2 |     $tau2 ::- [PL \G $tau0 and [: $vl2 | $beta]]
                                        \||nf $tau1 ::-  [PL ($tau until $phi) and $psi]]""")

  // Nonblocking check and counter construction, as for ev 1.
  final private val nfpar_nfilv_ev_20 : Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("vl-nfilv ev 2", nfpar_nfilv_ev_20_pat,
    sparam_and(sparam_nonblocking(nfpar_nfilv_ev_20_arg),
               sparam_nfilv_ev(chimv, vlmv, tau3mv, taumv, tau0mv, phimv, psimv)))


  // Public Tlrule for ev 2.
  final val nfpar_nfilv_ev_2 : Tlrule[Tlseq, Tlseq] = Tlrule(nfpar_nfilv_ev_20.primr_hash, nfpar_nfilv_ev_20.primr_name,
    (state : Tlstate[Tlseq]) => {
      val rulearg = nfpar_nfilv_ev_20.primr_testfunc(state)
      List((nfpar_nfilv_ev_20.primr_name, () => nfpar_nfilv_ev_20.primr_appfunc(state, rulearg))) } )


  // Same setup as param_nfilv_ev_app: fresh nat counter, forbidden variables and specification
  // variables. Only the three relations differ.
  def param_nfilv_newev_app[A](state : Tlstate[A], phis : List[Expr], evphi : Expr) : Tlstate[(((Expr, Expr), Expr), (List[Xov], (Expr, Expr)))] = {
    val restphis = Primitive.remove(evphi, phis)
    val forbidden = state.st_allvars
    val devinfo = state.st_devinfo
    val spec_patvs = if (devinfo.devinfocurrentunit.modulenamep)
                       devinfo.devinfodvg.get_module_dvg(devinfo.devinfocurrentunit.name).topspec.specvars
                     else Primitive.detunion(devinfo.devinfosysinfo.sysdatas.dataspec.specvars, ComplexspecConstr.BoolSpec.specvars)
    val pats = forbidden ::: spec_patvs
    // Fresh counter chosen exactly as in param_nfilv_ev_app.
    val cxp = Variables.get_new_var_for_type(GlobalSig.nat_type, true, pats, forbidden, true)
    val cxp1 = ExprConstrs.mkprime(cxp)
    val cxp2 = ExprConstrs.mkdprime(cxp)

    val phi = evphi.fma
    val psi = FormulaFct.mk_t_f_conjunction(restphis)
    val vl = List(cxp)

    // tau is cxp' = succ(cxp''), so the decrease happens between the primed and double-primed
    // values: cxp' 5 gives cxp'' 4.
    val tau = Exprfuns.mkeq(cxp1, ExprConstrs.mkap(GlobalSig.nat_succ_op, List(cxp2)))
    // tau3 requires cxp = cxp' and forbids cxp' < cxp''. For cxp' 5, a cxp'' of 5 or 4 is allowed
    // and 6 is not.
    val tau3 = Exprfuns.mkcon(Exprfuns.mkeq(cxp, cxp1), Exprfuns.mkneg(ExprConstrs.mkap(GlobalSig.nat_less_op, List(cxp1, cxp2))))
    // tau0 is only the no-increase part of tau3 and does not tie cxp to cxp'.
    val tau0 = Exprfuns.mkneg(ExprConstrs.mkap(GlobalSig.nat_less_op, List(cxp1, cxp2)))

    // Same tuple nesting as in param_nfilv_ev_app, because sparam_nfilv_newev uses the same
    // PatPair layout.
    state.setSt_obj((((tau3, tau), tau0), (vl, (phi, psi))))
  }

  // Picks the eventuality conjunct the same way as param_nfilv_ev_tst, then defers
  // param_nfilv_newev_app into the returned thunk.
  def param_nfilv_newev_tst(state : Tlstate[Expr]) : () => Tlstate[(((Expr, Expr), Expr), (List[Xov], (Expr, Expr)))] = {
    val chi = state.st_obj
    val phis = chi.split_conjunction
    val evphi = Primitive.find((phi : Expr) => phi.evp, phis)


    () => param_nfilv_newev_app(state, phis, evphi)
  }

  // Same pattern layout as sparam_nfilv_ev, but with the newev test function.
  def sparam_nfilv_newev(chi : PatExpr, vl : PatVl, tau3 : PatExpr, tau : PatExpr, tau0 : PatExpr, phi : PatExpr, psi : PatExpr) =
    mksparam_state(chi, PatPair.toPatPair((PatPair(PatPair(tau3, tau), tau0), PatPair(vl, PatPair(phi, psi)))),
      param_nfilv_newev_tst)


  // Same lemma text as ev 1. The different relations come only from the parameter function.
  final private val nfpar_nfilv_newev_10_pat : PatExpr =
      parse_patexpr("""    [: $vl2 | $tau1 ::- [PL $chi] \||nf $tau2 ::- $beta]
             <-> ex $vl.     (\G $tau3)
                          and [: $vl2 |     $tau1 ::-  [PL ($tau until $phi) and $psi]
                                        \||nf $tau2 ::- [PL \G $tau0 and [: $vl2 | $beta]]]""")

  // Unlike ev 1, no sparam_nonblocking check is combined here.
  final private val nfpar_nfilv_newev_10 : Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("nfilv ev 1", nfpar_nfilv_newev_10_pat,
             sparam_nfilv_newev(chimv, vlmv, tau3mv, taumv, tau0mv, phimv, psimv))


  // Public Tlrule for the newev variant on the first program.
  final val nfpar_nfilv_newev_1 : Tlrule[Tlseq, Tlseq] = Tlrule(nfpar_nfilv_newev_10.primr_hash, nfpar_nfilv_newev_10.primr_name,
    (state : Tlstate[Tlseq]) => {
      val rulearg = nfpar_nfilv_newev_10.primr_testfunc(state)
      List((nfpar_nfilv_newev_10.primr_name, () => nfpar_nfilv_newev_10.primr_appfunc(state, rulearg))) } )


  final private val nfpar_nfilv_newev_20_pat : PatExpr =
    // Same lemma text as ev 2, with the newev relations.
    parse_patexpr("""    [: $vl2 | $tau2 ::- $beta \||nf $tau1 ::- [PL $chi]]
             <-> ex $vl.     (\G $tau3)
                          and [: $vl2 |     $tau2 ::- [PL \G $tau0 and [: $vl2 | $beta]]
                                        \||nf $tau1 ::-  [PL ($tau until $phi) and $psi]]""")

  // Only the counter parameter, with no nonblocking check.
  final private val nfpar_nfilv_newev_20 : Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("nfilv ev 2", nfpar_nfilv_newev_20_pat,
    sparam_nfilv_newev(chimv, vlmv, tau3mv, taumv, tau0mv, phimv, psimv))


  // Public Tlrule for the newev variant on the second program.
  final val nfpar_nfilv_newev_2 : Tlrule[Tlseq, Tlseq] = Tlrule(nfpar_nfilv_newev_20.primr_hash, nfpar_nfilv_newev_20.primr_name,
    (state : Tlstate[Tlseq]) => {
      val rulearg = nfpar_nfilv_newev_20.primr_testfunc(state)
      List((nfpar_nfilv_newev_20.primr_name, () => nfpar_nfilv_newev_20.primr_appfunc(state, rulearg))) } )


  // Splits a disjunctive first program of plain \||nf.
  final private val nfpar_nfilv_dis_10_pat : PatExpr =
     parse_patexpr("""    [: $vl2 | $tau1 ::- [PL $Phi1 or $Phi2] \||nf $tau2 ::- $beta]
            <->    [: $vl2 | $tau1 ::- [PL $Phi1] \||nf $tau2 ::- $beta]
                or [: $vl2 | $tau1 ::- [PL $Phi2] \||nf $tau2 ::- $beta] """)

  final private val nfpar_nfilv_dis_10 : Primtlrule[Tlseq, Tlseq, LTLMT] =
   primr_mlem("vl-nfilv dis 1", nfpar_nfilv_dis_10_pat)


  // Tlrule form of the first-program split.
  final private val nfpar_nfilv_dis_1 : Tlrule[Tlseq, Tlseq] = Tlrule(nfpar_nfilv_dis_10.primr_hash, nfpar_nfilv_dis_10.primr_name,
    (state : Tlstate[Tlseq]) => {
      val rulearg = nfpar_nfilv_dis_10.primr_testfunc(state)
      List((nfpar_nfilv_dis_10.primr_name, () => nfpar_nfilv_dis_10.primr_appfunc(state, rulearg))) } )


  // Limited to paths starting with 1, the first program.
  final private val nfpar_ctxt_nfilv_dis_1 : Tlrule[Tlseq, Tlseq] = r_path_starts_with(nfpar_nfilv_dis_1, 1)

  // Splits a disjunctive second program of plain \||nf.
  final private val nfpar_nfilv_dis_20_pat : PatExpr =
    parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \||nf $tau2 ::- [PL $Phi1 or $Phi2]]
            <->    [: $vl2 | $tau1 ::- $beta \||nf $tau2 ::- [PL $Phi1]]
                or [: $vl2 | $tau1 ::- $beta \||nf $tau2 ::- [PL $Phi2]] """)

  final private val nfpar_nfilv_dis_20 : Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_mlem("vl-nfilv dis 2", nfpar_nfilv_dis_20_pat)


  // Tlrule form of the second-program split.
  final private val nfpar_nfilv_dis_2 : Tlrule[Tlseq, Tlseq] = Tlrule(nfpar_nfilv_dis_20.primr_hash, nfpar_nfilv_dis_20.primr_name,
    (state : Tlstate[Tlseq]) => {
      val rulearg = nfpar_nfilv_dis_20.primr_testfunc(state)
      List((nfpar_nfilv_dis_20.primr_name, () => nfpar_nfilv_dis_20.primr_appfunc(state, rulearg))) } )


  // Limited to paths starting with 3, the second program.
  final private val nfpar_ctxt_nfilv_dis_2 : Tlrule[Tlseq, Tlseq] = r_path_starts_with(nfpar_nfilv_dis_2, 3)


  // Under the premise not $phi, a first program that starts with await $phi makes \||nf equal to
  // its \||nf> form.
  final private val nfpar_nfilv_blck_10_pat : PatExpr =
     parse_patexpr("not $phi -> (    [: $vl2 | { await $phi; $alpha } \\||nf $beta]"+
                   "\n                                <-> [: $vl2 | { await $phi; $alpha } \\||nf> $beta] )")

  // Built with PropSimp.prop_primmlem_pre instead of primr_mlem, so the lemma keeps its not $phi
  // premise.
  final private val nfpar_nfilv_blck_10 : Primtlrule[Tlseq, Tlseq, LTLMT] =
   PropSimp.prop_primmlem_pre("vl-nfilv blck 1", nfpar_nfilv_blck_10_pat)


  // Mirror for an await at the head of the second program. Under not $phi, \||nf equals the \<||nf
  // form.
  final private val nfpar_nfilv_blck_20_pat : PatExpr =
      parse_patexpr("not $phi -> (    [: $vl2 | $beta \\||nf { await $phi; $alpha }]"+
                    "\n                                <-> [: $vl2 | $beta \\<||nf { await $phi; $alpha }] )")

  // Same premise-carrying construction as blck 1.
  final private val nfpar_nfilv_blck_20 : Primtlrule[Tlseq, Tlseq, LTLMT] =
    PropSimp.prop_primmlem_pre("vl-nfilv blck 2", nfpar_nfilv_blck_20_pat)


  // Commutativity: the two programs of \||nf swap places. The lemma text has no labels.
  final private val nfpar_nfilv_com0_pat : PatExpr =
    parse_patexpr("""    [: $vl2 | $alpha1 \||nf $alpha2]
            <-> [: $vl2 | $alpha2 \||nf $alpha1]""")

  final private val nfpar_nfilv_com0 : Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_mlem("vl-nfilv com", nfpar_nfilv_com0_pat)


  // Public Tlrule for the swap. Because the swap is its own inverse, applying it twice restores
  // the original composition.
  final val nfpar_nfilv_com : Tlrule[Tlseq, Tlseq] = Tlrule(nfpar_nfilv_com0.primr_hash, nfpar_nfilv_com0.primr_name,
    (state : Tlstate[Tlseq]) => {
      val rulearg = nfpar_nfilv_com0.primr_testfunc(state)
      List((nfpar_nfilv_com0.primr_name, () => nfpar_nfilv_com0.primr_appfunc(state, rulearg))) } )


  // Reassociation of \|| from left-nested to right-nested.
  final private val nfpar_nfilv_ass_10_pat : PatExpr =
    parse_patexpr("""    [: $vl2 | { $alpha1 \|| $alpha2 } \|| $alpha3]
            <-> [: $vl2 | $alpha1 \|| { $alpha2 \|| $alpha3 }]""")

  final private val nfpar_nfilv_ass_10 : Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_mlem("vl-nfilv ass 1", nfpar_nfilv_ass_10_pat)


  // Tlrule form of ass 1.
  final private val nfpar_nfilv_ass_1 : Tlrule[Tlseq, Tlseq] = Tlrule(nfpar_nfilv_ass_10.primr_hash, nfpar_nfilv_ass_10.primr_name,
    (state : Tlstate[Tlseq]) => {
      val rulearg = nfpar_nfilv_ass_10.primr_testfunc(state)
      List((nfpar_nfilv_ass_10.primr_name, () => nfpar_nfilv_ass_10.primr_appfunc(state, rulearg))) } )


  // Inverse of ass 1, from right-nested back to left-nested. A loop that tries both rules can undo
  // its own rewrite.
  final private val nfpar_nfilv_ass_20_pat : PatExpr =
    parse_patexpr("""    [: $vl2 | $alpha1 \|| { $alpha2 \|| $alpha3 }]
            <-> [: $vl2 | { $alpha1 \|| $alpha2 } \|| $alpha3]""")

  final private val nfpar_nfilv_ass_20 : Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_mlem("vl-nfilv ass 2", nfpar_nfilv_ass_20_pat)


  // Tlrule form of ass 2.
  final private val nfpar_nfilv_ass_2 : Tlrule[Tlseq, Tlseq] = Tlrule(nfpar_nfilv_ass_20.primr_hash, nfpar_nfilv_ass_20.primr_name,
    (state : Tlstate[Tlseq]) => {
      val rulearg = nfpar_nfilv_ass_20.primr_testfunc(state)
      List((nfpar_nfilv_ass_20.primr_name, () => nfpar_nfilv_ass_20.primr_appfunc(state, rulearg))) } )



 /**
  * Function forms of the lemma strategies. Each entry has the same hash as its Strategy in
  * nfpar_lems, in the same order, so the two lists should be extended together.
  */
 final val nfpar_lem_funs : List[(Hashval, (Tlstate[Tlseq] => Tlstate[Tlseq]) => (Tlstate[Tlseq] => Tlstate[Tlseq]))] =
    List((hashval_vl_nfipar, nfpar_nfilv_lem_1_fun),
    (hashval_vl_nfipar, nfpar_nfilv_lem_2_fun),
    (hashval_vl_nfipar, nfpar_nfilv_lem_lbl1_fun),
    (hashval_vl_nfipar, nfpar_nfilv_lem_lbl2_fun),
    (hashval_vl_nfiparl, nfpar_nfilvl_lem_fun),
    (hashval_vl_nfiparl, nfpar_nfilvl_lem_2_fun),
    (hashval_vl_nfiparlb, nfpar_nfilvlb_lem_fun),
    (hashval_vl_nfiparr, nfpar_nfilvr_lem_fun),
    (hashval_vl_nfiparr, nfpar_nfilvr_lem_2_fun),
    (hashval_vl_nfiparrb, nfpar_nfilvrb_lem_fun))

 /**
  * Object vals are initialised from top to bottom, so every strategy named here must be declared
  * above this list or it would still be null.
  */
 final val nfpar_lems = List(s_to_hs(hashval_vl_nfipar, nfpar_nfilv_lem_1),
 s_to_hs(hashval_vl_nfipar, nfpar_nfilv_lem_2),
 s_to_hs(hashval_vl_nfipar, nfpar_nfilv_lem_lbl1),
 s_to_hs(hashval_vl_nfipar, nfpar_nfilv_lem_lbl2),
 s_to_hs(hashval_vl_nfiparl, nfpar_nfilvl_lem),
 s_to_hs(hashval_vl_nfiparl, nfpar_nfilvl_lem_2),
 s_to_hs(hashval_vl_nfiparlb, nfpar_nfilvlb_lem),
 s_to_hs(hashval_vl_nfiparr, nfpar_nfilvr_lem),
 s_to_hs(hashval_vl_nfiparr, nfpar_nfilvr_lem_2),
 s_to_hs(hashval_vl_nfiparrb, nfpar_nfilvrb_lem))

 /**
  * Only the one-sided operators l, lb, r and rb appear here, with one lemma per hash; the _2
  * variants are left out.
  */
 final val nfpar_first_lem_funs : List[(Hashval, (Tlstate[Tlseq] => Tlstate[Tlseq]) => (Tlstate[Tlseq] => Tlstate[Tlseq]))] =
    List((hashval_vl_nfiparl, nfpar_nfilvl_lem_fun),
    (hashval_vl_nfiparlb, nfpar_nfilvlb_lem_fun),
    (hashval_vl_nfiparr, nfpar_nfilvr_lem_fun),
    (hashval_vl_nfiparrb, nfpar_nfilvrb_lem_fun))

 /**
  * Strategy counterpart of nfpar_first_lem_funs, with the same four hashes in the same order.
  */
 final val nfpar_first_lems = List(s_to_hs(hashval_vl_nfiparl, nfpar_nfilvl_lem),
 s_to_hs(hashval_vl_nfiparlb, nfpar_nfilvlb_lem),
 s_to_hs(hashval_vl_nfiparr, nfpar_nfilvr_lem),
 s_to_hs(hashval_vl_nfiparrb, nfpar_nfilvrb_lem))

 /**
  * Function forms of the path-restricted lemmas. Each entry pairs with the one at the same place
  * in nfpar_ctxtlems.
  */
 final val nfpar_ctxtlem_funs : List[(Hashval, (Tlstate[Tlseq] => Tlstate[Tlseq]) => (Tlstate[Tlseq] => Tlstate[Tlseq]))] =
    List((hashval_vl_nfipar, nfpar_nfilv_ctxtlem_1_fun),
    (hashval_vl_nfipar, nfpar_nfilv_ctxtlem_2_fun),
    (hashval_vl_nfipar, nfpar_nfilv_ctxtlem_lbl1_fun),
    (hashval_vl_nfipar, nfpar_nfilv_ctxtlem_lbl2_fun),
    (hashval_vl_nfiparl, nfpar_nfilvl_ctxtlem_fun),
    (hashval_vl_nfiparl, nfpar_nfilvl_ctxtlem_2_fun),
    (hashval_vl_nfiparlb, nfpar_nfilvlb_ctxtlem_fun),
    (hashval_vl_nfiparr, nfpar_nfilvr_ctxtlem_fun),
    (hashval_vl_nfiparr, nfpar_nfilvr_ctxtlem_2_fun),
    (hashval_vl_nfiparrb, nfpar_nfilvrb_ctxtlem_fun))

 /**
  * Context strategies, each combining a lemma strategy with the path index of the component it
  * changes.
  */
 final val nfpar_ctxtlems = List(s_to_hs(hashval_vl_nfipar, nfpar_nfilv_ctxtlem_1),
 s_to_hs(hashval_vl_nfipar, nfpar_nfilv_ctxtlem_2),
 s_to_hs(hashval_vl_nfipar, nfpar_nfilv_ctxtlem_lbl1),
 s_to_hs(hashval_vl_nfipar, nfpar_nfilv_ctxtlem_lbl2),
 s_to_hs(hashval_vl_nfiparl, nfpar_nfilvl_ctxtlem),
 s_to_hs(hashval_vl_nfiparl, nfpar_nfilvl_ctxtlem_2),
 s_to_hs(hashval_vl_nfiparlb, nfpar_nfilvlb_ctxtlem),
 s_to_hs(hashval_vl_nfiparr, nfpar_nfilvr_ctxtlem),
 s_to_hs(hashval_vl_nfiparr, nfpar_nfilvr_ctxtlem_2),
 s_to_hs(hashval_vl_nfiparrb, nfpar_nfilvrb_ctxtlem))

 /**
  * Subset for the one-sided operators, matching nfpar_first_lems.
  */
 final val nfpar_first_ctxtlems = List(s_to_hs(hashval_vl_nfiparl, nfpar_nfilvl_ctxtlem),
 s_to_hs(hashval_vl_nfiparlb, nfpar_nfilvlb_ctxtlem),
 s_to_hs(hashval_vl_nfiparr, nfpar_nfilvr_ctxtlem),
 s_to_hs(hashval_vl_nfiparrb, nfpar_nfilvrb_ctxtlem))

 /**
  * Each context split is registered with its hash and with the same name string its lemma
  * primitive was created with.
  */
 final val nfpar_context_splits = List(r_to_nhr(hashval_vl_nfipar, "vl-nfilv dis 1", nfpar_ctxt_nfilv_dis_1),
 r_to_nhr(hashval_vl_nfipar, "vl-nfilv dis 2", nfpar_ctxt_nfilv_dis_2),
 r_to_nhr(hashval_vl_nfiparl, "vl-nfilvl dis", nfpar_ctxt_nfilvl_dis),
 r_to_nhr(hashval_vl_nfiparlb, "vl-nfilvlb dis", nfpar_ctxt_nfilvlb_dis),
 r_to_nhr(hashval_vl_nfiparr, "vl-nfilvr dis", nfpar_ctxt_nfilvr_dis),
 r_to_nhr(hashval_vl_nfiparrb, "vl-nfilvrb dis", nfpar_ctxt_nfilvrb_dis))

 /**
  * Function form of nfpar_nfilvlb_lem. It runs ruf directly on the descended state and lifts the
  * single result, with no option list and no Basicfuns.fail check.
  */
 def nfpar_nfilvlb_lem_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    state =>
      val (downstate, mt) = nfpar_nfilvlb_lem0.prims_downfun(state)
      val rulestate = ruf(downstate)


      nfpar_nfilvlb_lem0.prims_upfun(state, mt, rulestate)


  }

 /**
  * The path-restricted primitive is built once per call of this method, outside the returned
  * closure, so every state passed to the closure reuses it.
  */
 private def nfpar_nfilvlb_ctxtlem_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(List(3), nfpar_nfilvlb_lem0)

    state =>
      // The descent through path 3 and the lemma gives downstate and the mt that the lift needs.
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)

      // The lift receives the original state, so whatever ruf did is placed back under the
      // composition.
      pstrat.prims_upfun(state, mt, rulestate)


  }

 /**
  * Direct application: test then application, returning the rewritten state instead of options.
  */
 def nfpar_nfilvlb_dis_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvlb_dis0.primr_testfunc(state)
    val rulestate = nfpar_nfilvlb_dis0.primr_appfunc(state, rulearg)


     rulestate }

 /**
  * Function counterpart of nfpar_ctxt_nfilvlb_dis; rfun_path_starts_with limits it to path 3.
  */
 private def nfpar_ctxt_nfilvlb_dis_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = rfun_path_starts_with(nfpar_nfilvlb_dis_fun, 3)(x0)

 /**
  * Immediate form of the lb ex rule.
  */
 def nfpar_nfilvlb_ex_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvlb_ex0.primr_testfunc(state)
    val rulestate = nfpar_nfilvlb_ex0.primr_appfunc(state, rulearg)


     rulestate }

 /**
  * Immediate form of the lb false rule.
  */
 def nfpar_nfilvlb_false_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvlb_false0.primr_testfunc(state)
    val rulestate = nfpar_nfilvlb_false0.primr_appfunc(state, rulearg)


     rulestate }

  // Runs the nfilvlb lemma strategy around pre_rule wrapped in r_opt, then rw_rule, and names the
  // combination after rw_rule through r_set_name.
  private def nfpar_nfilvlb_rw[A](pre_rule : Tlrule[Tlseq, Tlseq], rw_rule : Tlrule[Tlseq, A]) = {
    r_set_name(rw_rule.r_name, r_seq2(s_apply(nfpar_nfilvlb_lem, r_opt(pre_rule)), rw_rule))
  }

  // Function counterpart of nfpar_nfilvlb_rw, built from nfpar_nfilvlb_lem_fun, rfun_opt and
  // rfun_seq2 in the same order.
  private def nfpar_nfilvlb_rw_fun[A](pre_rule : Tlstate[Tlseq] => Tlstate[Tlseq], rw_rule : Tlstate[Tlseq] => A) : Tlstate[Tlseq] => A = {
    rfun_seq2(nfpar_nfilvlb_lem_fun(rfun_opt(pre_rule)), rw_rule)
  }

 /**
  * Immediate form of the lb last-step rule.
  */
 def nfpar_nfilvlb_lst_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvlb_lst_h0.primr_testfunc(state)
    val rulestate = nfpar_nfilvlb_lst_h0.primr_appfunc(state, rulearg)


     rulestate }

 /**
  * Immediate form of the lb step rule; the parameter function runs inside primr_testfunc and
  * primr_appfunc.
  */
 def nfpar_nfilvlb_stp_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvlb_stp_h0.primr_testfunc(state)
    val rulestate = nfpar_nfilvlb_stp_h0.primr_appfunc(state, rulearg)


     rulestate }

 /**
  * Immediate form of the lb weak-step rule.
  */
 def nfpar_nfilvlb_wstp_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvlb_wstp_h0.primr_testfunc(state)
    val rulestate = nfpar_nfilvlb_wstp_h0.primr_appfunc(state, rulearg)


     rulestate }

 /**
  * Function form of nfpar_nfilvrb_lem: descend, apply ruf, lift.
  */
 def nfpar_nfilvrb_lem_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    state =>
      val (downstate, mt) = nfpar_nfilvrb_lem0.prims_downfun(state)
      val rulestate = ruf(downstate)


      nfpar_nfilvrb_lem0.prims_upfun(state, mt, rulestate)


  }

 /**
  * Builds the path-1 primitive once per call, then lifts results against the original state.
  */
 private def nfpar_nfilvrb_ctxtlem_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(List(1), nfpar_nfilvrb_lem0)

    state =>
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)

      pstrat.prims_upfun(state, mt, rulestate)


  }

 /**
  * Immediate form of the rb split.
  */
 def nfpar_nfilvrb_dis_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvrb_dis0.primr_testfunc(state)
    val rulestate = nfpar_nfilvrb_dis0.primr_appfunc(state, rulearg)


     rulestate }

 /**
  * Function counterpart of the rb context split, limited to path 1.
  */
 private def nfpar_ctxt_nfilvrb_dis_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = rfun_path_starts_with(nfpar_nfilvrb_dis_fun, 1)(x0)

 /**
  * Immediate form of the rb ex rule.
  */
 def nfpar_nfilvrb_ex_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvrb_ex0.primr_testfunc(state)
    val rulestate = nfpar_nfilvrb_ex0.primr_appfunc(state, rulearg)


     rulestate }

 /**
  * Immediate form of the rb false rule.
  */
 def nfpar_nfilvrb_false_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvrb_false0.primr_testfunc(state)
    val rulestate = nfpar_nfilvrb_false0.primr_appfunc(state, rulearg)


     rulestate }

 /**
  * Immediate form of the rb last-step rule.
  */
 def nfpar_nfilvrb_lst_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvrb_lst_h0.primr_testfunc(state)
    val rulestate = nfpar_nfilvrb_lst_h0.primr_appfunc(state, rulearg)


     rulestate }

 /**
  * Immediate form of the rb step rule.
  */
 def nfpar_nfilvrb_stp_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvrb_stp_h0.primr_testfunc(state)
    val rulestate = nfpar_nfilvrb_stp_h0.primr_appfunc(state, rulearg)


     rulestate }

 /**
  * Immediate form of the rb weak-step rule.
  */
 def nfpar_nfilvrb_wstp_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvrb_wstp_h0.primr_testfunc(state)
    val rulestate = nfpar_nfilvrb_wstp_h0.primr_appfunc(state, rulearg)


     rulestate }

 /**
  * Function form of nfpar_nfilvl_lem, the one listed under hashval_vl_nfiparl in
  * nfpar_first_lem_funs.
  */
 def nfpar_nfilvl_lem_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    state =>
      val (downstate, mt) = nfpar_nfilvl_lem0.prims_downfun(state)
      val rulestate = ruf(downstate)


      nfpar_nfilvl_lem0.prims_upfun(state, mt, rulestate)


  }

 /**
  * The path-1 primitive around the first \<||nf lemma, built once per call.
  */
 private def nfpar_nfilvl_ctxtlem_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(List(1), nfpar_nfilvl_lem0)

    state =>
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)

      pstrat.prims_upfun(state, mt, rulestate)


  }

 /**
  * Function form of the second \<||nf lemma.
  */
 private def nfpar_nfilvl_lem_2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    state =>
      val (downstate, mt) = nfpar_nfilvl_lem_20.prims_downfun(state)
      val rulestate = ruf(downstate)


      nfpar_nfilvl_lem_20.prims_upfun(state, mt, rulestate)


  }

 /**
  * Path 3 for the second \<||nf lemma, the same index its Strategy form uses.
  */
 private def nfpar_nfilvl_ctxtlem_2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(List(3), nfpar_nfilvl_lem_20)

    state =>
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)

      pstrat.prims_upfun(state, mt, rulestate)


  }

 /**
  * Immediate form of the \<||nf split.
  */
 def nfpar_nfilvl_dis_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvl_dis0.primr_testfunc(state)
    val rulestate = nfpar_nfilvl_dis0.primr_appfunc(state, rulearg)


     rulestate }

 /**
  * Function counterpart of the \<||nf context split, limited to path 1.
  */
 private def nfpar_ctxt_nfilvl_dis_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = rfun_path_starts_with(nfpar_nfilvl_dis_fun, 1)(x0)

 /**
  * Immediate form of the \<||nf ex rule.
  */
 def nfpar_nfilvl_ex_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvl_ex0.primr_testfunc(state)
    val rulestate = nfpar_nfilvl_ex0.primr_appfunc(state, rulearg)


     rulestate }

 /**
  * Immediate form of the \<||nf false rule.
  */
 def nfpar_nfilvl_false_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvl_false0.primr_testfunc(state)
    val rulestate = nfpar_nfilvl_false0.primr_appfunc(state, rulearg)


     rulestate }

 /**
  * Immediate form of the \<||nf last-step rule; sparam_stp and sparam_last run inside the test.
  */
 def nfpar_nfilvl_lst_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvl_lst_h0.primr_testfunc(state)
    val rulestate = nfpar_nfilvl_lst_h0.primr_appfunc(state, rulearg)


     rulestate }

 /**
  * Immediate form of the \<||nf weak-step split.
  */
 def nfpar_nfilvl_wstp_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvl_wstp_h0.primr_testfunc(state)
    val rulestate = nfpar_nfilvl_wstp_h0.primr_appfunc(state, rulearg)


     rulestate }

 /**
  * Immediate form of the blocking-case split.
  */
 def nfpar_nfilvl_blck_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvl_blck_h0.primr_testfunc(state)
    val rulestate = nfpar_nfilvl_blck_h0.primr_appfunc(state, rulearg)


     rulestate }

 /**
  * Immediate form of the unblocked step.
  */
 def nfpar_nfilvl_stp_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvl_stp_h0.primr_testfunc(state)
    val rulestate = nfpar_nfilvl_stp_h0.primr_appfunc(state, rulearg)


     rulestate }

 /**
  * Immediate form of the blocked step, with its blocked, stutter and step parameters.
  */
 def nfpar_nfilvl_bstp_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvl_bstp_h0.primr_testfunc(state)
    val rulestate = nfpar_nfilvl_bstp_h0.primr_appfunc(state, rulearg)


     rulestate }

 /**
  * Function form of nfpar_nfilvr_lem.
  */
 def nfpar_nfilvr_lem_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    state =>
      val (downstate, mt) = nfpar_nfilvr_lem0.prims_downfun(state)
      val rulestate = ruf(downstate)


      nfpar_nfilvr_lem0.prims_upfun(state, mt, rulestate)


  }

 /**
  * Path 3 for the first \||nf> lemma, which changes the second program.
  */
 private def nfpar_nfilvr_ctxtlem_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(List(3), nfpar_nfilvr_lem0)

    state =>
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)

      pstrat.prims_upfun(state, mt, rulestate)


  }

 /**
  * Function form of the second \||nf> lemma.
  */
 private def nfpar_nfilvr_lem_2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    state =>
      val (downstate, mt) = nfpar_nfilvr_lem_20.prims_downfun(state)
      val rulestate = ruf(downstate)


      nfpar_nfilvr_lem_20.prims_upfun(state, mt, rulestate)


  }

 /**
  * Path 1 for the second \||nf> lemma, which changes the first program.
  */
 private def nfpar_nfilvr_ctxtlem_2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(List(1), nfpar_nfilvr_lem_20)

    state =>
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)

      pstrat.prims_upfun(state, mt, rulestate)


  }

 /**
  * Immediate form of the \||nf> split.
  */
 def nfpar_nfilvr_dis_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvr_dis0.primr_testfunc(state)
    val rulestate = nfpar_nfilvr_dis0.primr_appfunc(state, rulearg)


     rulestate }

 /**
  * Function counterpart of the \||nf> context split, limited to path 3.
  */
 private def nfpar_ctxt_nfilvr_dis_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = rfun_path_starts_with(nfpar_nfilvr_dis_fun, 3)(x0)

 /**
  * Immediate form of the \||nf> ex rule.
  */
 def nfpar_nfilvr_ex_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvr_ex0.primr_testfunc(state)
    val rulestate = nfpar_nfilvr_ex0.primr_appfunc(state, rulearg)


     rulestate }

 /**
  * Immediate form of the \||nf> false rule.
  */
 def nfpar_nfilvr_false_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvr_false0.primr_testfunc(state)
    val rulestate = nfpar_nfilvr_false0.primr_appfunc(state, rulearg)


     rulestate }

 /**
  * Immediate form of the \||nf> last-step rule.
  */
 def nfpar_nfilvr_lst_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvr_lst_h0.primr_testfunc(state)
    val rulestate = nfpar_nfilvr_lst_h0.primr_appfunc(state, rulearg)


     rulestate }

 /**
  * Immediate form of the \||nf> weak-step split.
  */
 def nfpar_nfilvr_wstp_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvr_wstp_h0.primr_testfunc(state)
    val rulestate = nfpar_nfilvr_wstp_h0.primr_appfunc(state, rulearg)


     rulestate }

 /**
  * Immediate form of the \||nf> blocking-case split.
  */
 def nfpar_nfilvr_blck_h_1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvr_blck_h_10.primr_testfunc(state)
    val rulestate = nfpar_nfilvr_blck_h_10.primr_appfunc(state, rulearg)


     rulestate }

 /**
  * Immediate form of the \||nf> unblocked step.
  */
 def nfpar_nfilvr_stp_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvr_stp_h0.primr_testfunc(state)
    val rulestate = nfpar_nfilvr_stp_h0.primr_appfunc(state, rulearg)


     rulestate }

 /**
  * Immediate form of the \||nf> blocked step.
  */
 def nfpar_nfilvr_bstp_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvr_bstp_h0.primr_testfunc(state)
    val rulestate = nfpar_nfilvr_bstp_h0.primr_appfunc(state, rulearg)


     rulestate }

 /**
  * Function form of the first-program \||nf lemma.
  */
 private def nfpar_nfilv_lem_1_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    state =>
      val (downstate, mt) = nfpar_nfilv_lem_10.prims_downfun(state)
      val rulestate = ruf(downstate)


      nfpar_nfilv_lem_10.prims_upfun(state, mt, rulestate)


  }

 /**
  * Path 1 for the first-program \||nf lemma.
  */
 private def nfpar_nfilv_ctxtlem_1_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(List(1), nfpar_nfilv_lem_10)

    state =>
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)

      pstrat.prims_upfun(state, mt, rulestate)


  }

 /**
  * Function form of the second-program \||nf lemma.
  */
 private def nfpar_nfilv_lem_2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    state =>
      val (downstate, mt) = nfpar_nfilv_lem_20.prims_downfun(state)
      val rulestate = ruf(downstate)


      nfpar_nfilv_lem_20.prims_upfun(state, mt, rulestate)


  }

 /**
  * Path 3 for the second-program \||nf lemma.
  */
 private def nfpar_nfilv_ctxtlem_2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(List(3), nfpar_nfilv_lem_20)

    state =>
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)

      pstrat.prims_upfun(state, mt, rulestate)


  }

 /**
  * Function form of the first-label lemma.
  */
 private def nfpar_nfilv_lem_lbl1_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    state =>
      val (downstate, mt) = nfpar_nfilv_lem_lbl10.prims_downfun(state)
      val rulestate = ruf(downstate)


      nfpar_nfilv_lem_lbl10.prims_upfun(state, mt, rulestate)


  }

 /**
  * Path 0 for the first label.
  */
 private def nfpar_nfilv_ctxtlem_lbl1_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(List(0), nfpar_nfilv_lem_lbl10)

    state =>
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)

      pstrat.prims_upfun(state, mt, rulestate)


  }

 /**
  * Function form of the second-label lemma.
  */
 private def nfpar_nfilv_lem_lbl2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    state =>
      val (downstate, mt) = nfpar_nfilv_lem_lbl20.prims_downfun(state)
      val rulestate = ruf(downstate)


      nfpar_nfilv_lem_lbl20.prims_upfun(state, mt, rulestate)


  }

 /**
  * Path 2 for the second label.
  */
 private def nfpar_nfilv_ctxtlem_lbl2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(List(2), nfpar_nfilv_lem_lbl20)

    state =>
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)

      pstrat.prims_upfun(state, mt, rulestate)


  }

 /**
  * Immediate form of the \||nf split into \<||nf or \||nf>.
  */
 def nfpar_nfilv_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv0.primr_testfunc(state)
    val rulestate = nfpar_nfilv0.primr_appfunc(state, rulearg)


     rulestate }

 /**
  * Immediate form of the first-program \||nf split.
  */
 private def nfpar_nfilv_dis_1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_dis_10.primr_testfunc(state)
    val rulestate = nfpar_nfilv_dis_10.primr_appfunc(state, rulearg)


     rulestate }

 /**
  * Limited to path 1 through rfun_path_starts_with.
  */
 private def nfpar_ctxt_nfilv_dis_1_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = rfun_path_starts_with(nfpar_nfilv_dis_1_fun, 1)(x0)

 /**
  * Immediate form of the second-program \||nf split.
  */
 private def nfpar_nfilv_dis_2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_dis_20.primr_testfunc(state)
    val rulestate = nfpar_nfilv_dis_20.primr_appfunc(state, rulearg)


     rulestate }

 /**
  * Limited to path 3 through rfun_path_starts_with.
  */
 private def nfpar_ctxt_nfilv_dis_2_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = rfun_path_starts_with(nfpar_nfilv_dis_2_fun, 3)(x0)

 /**
  * Immediate form of blck 1; the not $phi premise comes with the primitive.
  */
 def nfpar_nfilv_blck_1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_blck_10.primr_testfunc(state)
    val rulestate = nfpar_nfilv_blck_10.primr_appfunc(state, rulearg)


     rulestate }

 /**
  * Immediate form of blck 2.
  */
 def nfpar_nfilv_blck_2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_blck_20.primr_testfunc(state)
    val rulestate = nfpar_nfilv_blck_20.primr_appfunc(state, rulearg)


     rulestate }

  // Collects the procedure declarations of all specification declarations of the current unit,
  // then asks nonblockingp about the program in st_obj, passing an empty second list.
  def nonblocking_tst(state : Tlstate[Prog]) : Boolean = {
    val mbeta = state.st_obj
    val pdecls = state.st_devinfo.devinfounit.specdecls map (_.declprocdecl)
    mbeta.nonblockingp(pdecls, Nil)
  }

  // Turns nonblocking_tst into a state test on the matched program; ev 1 and ev 2 use it through
  // sparam_and.
  def sparam_nonblocking(mbeta : PatProg) = mksparam_state_tst(mbeta, nonblocking_tst)

  // asks the user which process of the interleaving takes the step
  private def nfpar_nfilv_weak_app(in : Prog) : Prog = {
    // The component processes of the interleaving, in the order tl_split_interleave returns them.
    // The button labels are built from them in that same order.
    val subs = tl_split_interleave(in)
    // Only the first element of print_buttonlist's result, the chosen index, is used. This call
    // waits for the user, so the weak rule is interactive.
    val no = OutputFunctions.print_buttonlist("Nfilv", "Which process shall take a step?", subs map (sub => Prettyprint.pp(sub)))._1
    // The chosen index selects which process's step tl_choose_interleave builds from the original
    // program.
    tl_choose_interleave(no, in)
  }

  // Program pattern whose match is handed to nfpar_nfilv_weak_app.
  final private val nfpar_nfilv_weak0_arg : PatProg = parse_patprog("$alpha \\||nf $beta")
  // Replaces the \||nf composition by the program $alpha0 built from the user's choice.
  final private val nfpar_nfilv_weak0_pat : PatExpr = parse_patexpr("[: $vl2 | $alpha \\||nf $beta] <-> [: $vl2 | $alpha0]")

  // mksparam_app computes $alpha0 from the matched program through nfpar_nfilv_weak_app. The lemma
  // is then wrapped by primr_strengthenp under the name "weak nfilv".
  final private val nfpar_nfilv_weak0 : Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_strengthenp(primr_pmlem("weak nfilv", nfpar_nfilv_weak0_pat,
                              mksparam_app(nfpar_nfilv_weak0_arg, alpha0mv, nfpar_nfilv_weak_app)))

  // Tlrule form of weak nfilv. Because the user prompt runs inside the parameter function, it
  // appears only when the test or the application actually runs.
  final private val nfpar_nfilv_weak = Tlrule(nfpar_nfilv_weak0.primr_hash, nfpar_nfilv_weak0.primr_name,
    (state : Tlstate[Tlseq]) => {
      val rulearg = nfpar_nfilv_weak0.primr_testfunc(state)
      List((nfpar_nfilv_weak0.primr_name, () => nfpar_nfilv_weak0.primr_appfunc(state, rulearg))) } )

  // Both weak variants first apply nfpar_nfilv's split into the \<||nf and \||nf> disjuncts.
  // Through r_post2 the left variant then applies Prop.prop_weaken_dis_false_2 and the right
  // variant Prop.prop_weaken_dis_false_1, and r_strengthenp wraps each result.
  final private val nfpar_nfilv_weak_left = r_set_name("weak nfilv left", r_strengthenp(r_post2(nfpar_nfilv, Prop.prop_weaken_dis_false_2)))
  final private val nfpar_nfilv_weak_right = r_set_name("weak nfilv right", r_strengthenp(r_post2(nfpar_nfilv, Prop.prop_weaken_dis_false_1)))
}
