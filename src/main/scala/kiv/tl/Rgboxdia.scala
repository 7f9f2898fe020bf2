/*
 * Builds the proof rules for rely-guarantee box formulas [: vl | Rely, Guar, INV, prog] Phi and
 * their diamond forms \<: ... \>, each from a lemma given as a pattern string that is parsed once
 * when the object starts up. Lemmas 1, 2, 4 and 5 of each modality are wrapped as strategies. Each
 * strategy rewrites the goal downward with the lemma, runs an inner rule on the result, then
 * rebuilds upward; context variants do the same under a path prefix. The per-construct
 * equivalences are primr_* objects whose testfunc runs before appfunc, either at once in a *_fun
 * method or deferred in a one-option Tlrule. The public lists at the end tag these strategies and
 * functions with program-kind hash values, so that callers can select them by construct.
 */
package kiv.tl

import kiv.expr._
import kiv.util.Hashval
import kiv.mvmatch.{PatExpr, PatPair}
import kiv.signature.GlobalSig
import kiv.parser.Parse.parse_patexpr
import kiv.tl.Param.{Paramfun, mksparam_app, sparam_and, sparam_eqlist, sparam_last, sparam_marker, sparam_quant, sparam_stp}
import kiv.tl.OperatorFct._
import kiv.tl.Genrule._
import kiv.tl.Seqprogs._
import kiv.tl.StrategyFct._
import kiv.tl.PropSimp._
import zentelio.util.Basicfuns.fail

/**
 * The vals are set up in the order they are written, when the object is first accessed, so a val
 * may only use vals written above it: rg_box_lem10 must follow rg_box_lem10_pat, and rg_box_safe
 * must precede rg_box_extract_safe's use of it. Defs such as sparam_invpd at the bottom can still
 * be called by earlier vals, because they are methods and do not depend on that order.
 */
object Rgboxdia {
  /* Rules for rely-guarantee:
   lemma rgbox lem1:
      \G (not Last -> (phi2 -> phi1)) ->
        ([: ?vl2 | phi1,Guar,INV,alpha]phi ->
      [: ?vl2 | phi2,Guar,INV,alpha]phi)
   */
  final private val rg_box_lem10_pat =
    // The $-names are pattern variables. The two box formulas on the right differ only in their
    // first slot, $Phi1 against $Phi2, which is the slot the other lemmas call $Rely. So the box
    // for the old rely carries over to the new one when \G (not Last -> ($Phi2 -> $Phi1)) holds,
    // that is, when the new first slot implies the old one at every non-last state.
    parse_patexpr("   \\G (not Last -> ($Phi2 -> $Phi1))\n         -> (   [: $vl2 | $Phi1, $Guar, $INV, $alpha ] $Phi\n             -> [: $vl2 | $Phi2, $Guar, $INV, $alpha ] $Phi )");

  /**
   * The lemma object is built once and shared. rg_box_lem1, rg_box_lem1_fun and, through
   * prims_path_prefix, rg_box_ctxtlem1_fun all read its prims_downfun and prims_upfun, so a change
   * to the pattern reaches all three.
   */
  final private val rg_box_lem10 = prims_dnf(prims_lem("rgbox lem1", rg_box_lem10_pat));

  final private val rg_box_lem1 =
    // Given an inner rule, this strategy produces a rule with an empty name. Both hash arguments
    // are hashval_none, so this copy has no program-kind tag. The tagged copies in rg_lems are
    // made from it by set_hash_stratli.
    Strategy[Tlseq, Tlseq](Hashval.hashval_none,
                   (rule : Tlrule[Tlseq, Tlseq])  => Genrule.r_make("", (state : Tlstate[Tlseq]) => {
                     // The downward step runs eagerly, as soon as the produced rule is asked for
                     // its options. It returns the rewritten state together with mt, which
                     // prims_upfun needs later to rebuild against the original state.
                     val (downstate, mt) = rg_box_lem10.prims_downfun(state);
                     // The inner rule sees only the rewritten state, never the original. What it
                     // returns is a list of (name, thunk) options.
                     val opts = rule.r_func(downstate);
                     // If the inner rule offers no option, the strategy calls fail and does not
                     // return an empty list. A caller trying strategies in turn therefore sees a
                     // failure, not a silent no-op.
                     if (opts.isEmpty)
                       fail
                     else opts.map(opt => (opt._1, () => {
                       val rulestate = opt._2();
                       // prims_upfun takes the untouched original state, mt and the inner result.
                       // That is why the closure captures state and mt from before the inner rule
                       // ran instead of computing them again.
                       val upstate = rg_box_lem10.prims_upfun(state, mt, rulestate);
                       upstate
                     }))} ,
                  Hashval.hashval_none))

  /**
   * Runs the same down, inner, up sequence as rg_box_lem1, but the inner step is a plain state
   * function. There is no option list, no empty check and no deferral, so the whole chain runs at
   * once when the returned function is applied.
   */
  private def rg_box_lem1_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      // Both values must be kept: downstate goes to ruf, while mt goes, together with the original
      // state, to the upward step.
      val (downstate, mt) = rg_box_lem10.prims_downfun(state);
      val rulestate = ruf(downstate);
      val upstate = rg_box_lem10.prims_upfun(state, mt, rulestate);
      upstate
    }
    
  /**
   * Context variant of lemma 1: s_path_prefix wraps the finished strategy with List(1). The box
   * and diamond context variants use prefixes 1, 2, 4 and 5, matching the lemma numbers.
   */
  final private val rg_box_ctxtlem1    = s_path_prefix(List(1), rg_box_lem1)

  private def rg_box_ctxtlem1_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // This function version wraps the lemma object itself with prims_path_prefix, not the finished
    // strategy, and then repeats the down, inner, up steps. pstrat is built once per call of
    // rg_box_ctxtlem1_fun, and the returned function reuses it for every state it is given.
    val pstrat = prims_path_prefix(List(1), rg_box_lem10);
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state);
      val rulestate = ruf(downstate);
      val upstate = pstrat.prims_upfun(state, mt, rulestate);
      upstate
    }
  }

  final private val rg_dia_lem10_pat =
    // This is the diamond form of lemma 1. The formula has a $Run slot between $INV and the
    // program, which the lemma text above leaves out. $Run passes unchanged from left to right, so
    // only the first slot varies.
    parse_patexpr("   \\G (not Last -> ($Phi2 -> $Phi1))\n           -> (   \\<: $vl2 | $Phi1, $Guar, $INV, $Run, $alpha \\> $Phi\n               -> \\<: $vl2 | $Phi2, $Guar, $INV, $Run, $alpha \\> $Phi )");

  /**
   * Shared by rg_dia_lem1, rg_dia_lem1_fun and rg_dia_ctxtlem1_fun, which all take their down and
   * up functions from this one object.
   */
  final private val rg_dia_lem10 = prims_dnf(prims_lem("rgdia lem1", rg_dia_lem10_pat));

  final private val rg_dia_lem1 = 
    // Same structure as rg_box_lem1, with only the lemma object swapped. The eight strategies of
    // this shape (lemmas 1, 2, 4 and 5 for box and diamond) share no helper, so a change to the
    // wrapping has to be made in each of them.
    Strategy[Tlseq, Tlseq](Hashval.hashval_none,
                   (rule : Tlrule[Tlseq, Tlseq])  => Genrule.r_make("",
                    (state: Tlstate[Tlseq]) => {
                      val (downstate, mt) = rg_dia_lem10.prims_downfun(state);
                      val opts = rule.r_func(downstate);
                     // As in the box version, an empty option list leads to fail before any upward
                     // thunk is built.
                     if (opts.isEmpty)
                       fail
                     else opts.map(opt => (opt._1, () => {
                       val rulestate = opt._2();
                       val upstate = rg_dia_lem10.prims_upfun(state, mt, rulestate);
                       upstate
                     }))} ,
                  Hashval.hashval_none))

  /**
   * Function form for the diamond: apply the lemma downward, run ruf, then rebuild with the
   * original state and mt, all in one call.
   */
  private def rg_dia_lem1_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = rg_dia_lem10.prims_downfun(state);
      val rulestate = ruf(downstate);
      val upstate = rg_dia_lem10.prims_upfun(state, mt, rulestate);
      upstate
    }
    
  /**
   * Uses the same prefix List(1) as the box context variant, although the diamond formula has the
   * extra $Run slot.
   */
  final private val rg_dia_ctxtlem1    = s_path_prefix(List(1), rg_dia_lem1)

  private def rg_dia_ctxtlem1_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // The path prefix is applied to rg_dia_lem10, not to the Strategy rg_dia_lem1. The strategy
    // and function context variants therefore reach the same lemma by two different wrapping
    // routes.
    val pstrat = prims_path_prefix(List(1), rg_dia_lem10);
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state);
      val rulestate = ruf(downstate);
      val upstate = pstrat.prims_upfun(state, mt, rulestate);
      upstate
    }
  }

  /* lemma rgbox lem2:
      \G (not Last -> (phi1 -> phi2)) ->
        ([: ?vl2 | Rely,phi1,INV,alpha]phi -> [: ?vl2 | Rely,phi2,INV,alpha]phi) */

  final private val rg_box_lem20_pat =
    // Lemma 2 changes the second slot, the one other patterns call $Guar, and its premise runs the
    // other way from lemma 1: the old $Phi1 must imply the new $Phi2 at every non-last state for
    // the box to carry over.
    parse_patexpr("   \\G (not Last -> ($Phi1 -> $Phi2))\n           -> (   [: $vl2 | $Rely, $Phi1, $INV, $alpha ] $Phi\n               -> [: $vl2 | $Rely, $Phi2, $INV, $alpha ] $Phi )");

  /**
   * prims_lem gets the name rgbox lem2. The strategy, the function form and the context function
   * below all read prims_downfun and prims_upfun from this object.
   */
  final private val rg_box_lem20 = prims_dnf(prims_lem("rgbox lem2", rg_box_lem20_pat));

  final private val rg_box_lem2 = 
    // Same wrapping as rg_box_lem1, now around lemma 2: the downward step is eager, and the inner
    // thunk and the upward step are deferred per option.
    Strategy[Tlseq, Tlseq](Hashval.hashval_none,
                   (rule : Tlrule[Tlseq, Tlseq])  => Genrule.r_make("",
                    (state: Tlstate[Tlseq]) => {
                      val (downstate, mt) = rg_box_lem20.prims_downfun(state);
                      val opts = rule.r_func(downstate);
                     // An empty inner result ends in fail here too, so this strategy never yields
                     // an empty option list.
                     if (opts.isEmpty)
                       fail
                     else opts.map(opt => (opt._1, () => {
                       val rulestate = opt._2();
                       // Rebuilds against the state from before the downward rewrite, using the mt
                       // captured by the closure.
                       val upstate = rg_box_lem20.prims_upfun(state, mt, rulestate);
                       upstate
                     }))} ,
                  Hashval.hashval_none))

  /**
   * Undeferred form of rg_box_lem2: ruf is applied to the lemma-2 rewrite of the state, and its
   * result is passed up at once.
   */
  private def rg_box_lem2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = rg_box_lem20.prims_downfun(state);
      val rulestate = ruf(downstate);
      val upstate = rg_box_lem20.prims_upfun(state, mt, rulestate);
      upstate
    }
    
  /**
   * Context variant of lemma 2 with prefix List(2). rg_dia_ctxtlem2 uses the same prefix.
   */
  final private val rg_box_ctxtlem2    = s_path_prefix(List(2), rg_box_lem2)

  private def rg_box_ctxtlem2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // As with lemma 1, the prefixed lemma object is made once when rg_box_ctxtlem2_fun is called,
    // and the closure reuses it.
    val pstrat = prims_path_prefix(List(2), rg_box_lem20);
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state);
      val rulestate = ruf(downstate);
      val upstate = pstrat.prims_upfun(state, mt, rulestate);
      upstate
    }
  }

  /*
  lemma rgdia lem2:
      \G (not Last -> (phi1 -> phi2)) ->
        (\<: ?vl2 | Rely,phi1,INV,alpha\>phi -> \<: ?vl2 | Rely,phi2,INV,alpha\>phi)
  */

  final private val rg_dia_lem20_pat =
    // Diamond form of lemma 2. The lemma text above lists only Rely, phi1/phi2, INV and alpha,
    // while the pattern also has $Run. Only the second slot differs between the two diamonds on
    // the right.
    parse_patexpr("   \\G (not Last -> ($Phi1 -> $Phi2))\n         -> (   \\<: $vl2 | $Rely, $Phi1, $INV, $Run, $alpha \\> $Phi\n             -> \\<: $vl2 | $Rely, $Phi2, $INV, $Run, $alpha \\> $Phi )");

  /**
   * Built like the other lemma objects; the three wrappers below all rely on its down and up
   * functions.
   */
  final private val rg_dia_lem20 = prims_dnf(prims_lem("dia lem2", rg_dia_lem20_pat));

  final private val rg_dia_lem2 = 
    // Wraps lemma 2 for the diamond. The eager and deferred parts are split exactly as in
    // rg_box_lem1.
    Strategy[Tlseq, Tlseq](Hashval.hashval_none,
                   (rule : Tlrule[Tlseq, Tlseq])  => Genrule.r_make("",
                    (state: Tlstate[Tlseq]) => {
                    val (downstate, mt) =  rg_dia_lem20.prims_downfun(state);
                    val opts = rule.r_func(downstate);
                     // No inner option means fail, so the deferred mapping below only ever sees a
                     // non-empty list.
                     if (opts.isEmpty)
                       fail
                     else opts.map(opt => (opt._1, () => {
                       val rulestate = opt._2();
                       val upstate = rg_dia_lem20.prims_upfun(state, mt, rulestate);
                       upstate
                     }))} ,
                  Hashval.hashval_none))

  /**
   * Function form: the result of ruf on the rewritten state is rebuilt straight away, against the
   * original state and mt.
   */
  private def rg_dia_lem2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = rg_dia_lem20.prims_downfun(state);
      val rulestate = ruf(downstate);
      val upstate = rg_dia_lem20.prims_upfun(state, mt, rulestate);
      upstate
    }

  /**
   * Diamond context variant of lemma 2, with the same prefix List(2) as the box one.
   */
  final private val rg_dia_ctxtlem2    = s_path_prefix(List(2), rg_dia_lem2)

  private def rg_dia_ctxtlem2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // prims_path_prefix wraps rg_dia_lem20 with List(2), once per call of rg_dia_ctxtlem2_fun.
    val pstrat = prims_path_prefix(List(2), rg_dia_lem20);
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state);
      val rulestate = ruf(downstate);
      val upstate = pstrat.prims_upfun(state, mt, rulestate);
      upstate
    }
  }
  
  /* lemma rgbox lem4:
      ([: ?vl2 | alpha2] -> [: ?vl2 | alpha1]) ->
        ([: ?vl2 | Rely, Guar, INV,alpha1]phi -> [: ?vl2 | Rely, Guar, INV,alpha2]phi)
  */

  final private val rg_box_lem40_pat =
    // Lemma 4 varies the program, not a formula slot. Its premise is an implication between two
    // plain program formulas with no rely or guarantee, [: $vl2 | $alpha2] -> [: $vl2 | $alpha1].
    // When it holds, a box for $alpha1 carries over to $alpha2 with the same rely, guarantee,
    // invariant and $Phi. Unlike lemmas 1, 2 and 5, the premise has no \G.
    parse_patexpr("   ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])\n               -> (   [: $vl2 | $Rely, $Guar, $INV, $alpha1 ] $Phi\n                   -> [: $vl2 | $Rely, $Guar, $INV, $alpha2 ] $Phi )");

  /**
   * The lemma object for lemma 4. The name given to prims_lem is box lem4.
   */
  final private val rg_box_lem40 = prims_dnf(prims_lem("box lem4", rg_box_lem40_pat));

  final private val rg_box_lem4 =
    // Strategy for lemma 4, with the same eager-down and deferred-up split as the other seven
    // strategies of this kind.
    Strategy[Tlseq, Tlseq](Hashval.hashval_none,
                   (rule : Tlrule[Tlseq, Tlseq])  => Genrule.r_make("",
                    (state: Tlstate[Tlseq]) => {
                    // The downward rewrite with lemma 4 happens when the rule is consulted, before
                    // the inner rule is asked for options.
                    val (downstate, mt) =  rg_box_lem40.prims_downfun(state);
                    val opts = rule.r_func(downstate);
                     if (opts.isEmpty)
                       // An empty option list from the inner rule ends in fail.
                       fail
                     else opts.map(opt => (opt._1, () => {
                       val rulestate = opt._2();
                       val upstate = rg_box_lem40.prims_upfun(state, mt, rulestate);
                       upstate
                     }))} ,
                  Hashval.hashval_none))

  /**
   * Function form of lemma 4: down, ruf, up, in one pass with nothing deferred.
   */
  private def rg_box_lem4_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = rg_box_lem40.prims_downfun(state);
      val rulestate = ruf(downstate);
      val upstate = rg_box_lem40.prims_upfun(state, mt, rulestate);
      upstate
    }

  /**
   * Context variant with prefix List(4), matching the lemma number as for lemmas 1, 2 and 5.
   */
  final private val rg_box_ctxtlem4    = s_path_prefix(List(4), rg_box_lem4)

  private def rg_box_ctxtlem4_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // Wraps rg_box_lem40 with List(4). The closure below then runs the usual three steps through
    // this prefixed object.
    val pstrat = prims_path_prefix(List(4), rg_box_lem40);
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state);
      val rulestate = ruf(downstate);
      val upstate = pstrat.prims_upfun(state, mt, rulestate);
      upstate
    }
  }

    /* lemma rgdia lem4:
      ([: ?vl2 | alpha2] -> [: ?vl2 | alpha1]) ->
        (\<: ?vl2 | Rely, Guar, INV,alpha1\>phi -> \<: ?vl2 | Rely, Guar, INV, alpha2\>phi)
  */

  final private val rg_dia_lem40_pat =
    // Diamond form of lemma 4. The premise is exactly the one in the box form, still stated with
    // plain box program formulas, while the conclusion uses diamonds that carry $Run.
    parse_patexpr("   ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])\n               -> (   \\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha1 \\> $Phi\n                   -> \\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha2 \\> $Phi )");

  /**
   * The lemma object for the diamond form of lemma 4. The name given to prims_lem is dia lem4.
   */
  final private val rg_dia_lem40 = prims_dnf(prims_lem("dia lem4", rg_dia_lem40_pat));

  final private val rg_dia_lem4 =
    // Strategy for the diamond form of lemma 4, built the same way as its box counterpart.
    Strategy[Tlseq, Tlseq](Hashval.hashval_none,
                   (rule : Tlrule[Tlseq, Tlseq])  => Genrule.r_make("",
                    (state: Tlstate[Tlseq]) => {
                      
                     // Eager downward rewrite. Its mt result is captured for the deferred upward
                     // step below.
                     val (downstate, mt) = rg_dia_lem40.prims_downfun(state);
                     val opts = rule.r_func(downstate);
                     // No inner option means fail, as in every strategy of this shape.
                     if (opts.isEmpty)
                       fail
                     else opts.map(opt => (opt._1, () => {
                       val rulestate = opt._2();
                       val upstate = rg_dia_lem40.prims_upfun(state, mt, rulestate);
                       upstate
                     }))} ,
                  Hashval.hashval_none))

  /**
   * Undeferred function form of the diamond lemma 4.
   */
  private def rg_dia_lem4_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = rg_dia_lem40.prims_downfun(state);
      val rulestate = ruf(downstate);
      val upstate = rg_dia_lem40.prims_upfun(state, mt, rulestate);
      upstate
    }
    
  /**
   * Diamond context variant with List(4), the same prefix as the box side.
   */
  final private val rg_dia_ctxtlem4    = s_path_prefix(List(4), rg_dia_lem4)

  private def rg_dia_ctxtlem4_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // Builds the prefixed lemma object once per call. Every state given to the returned function
    // goes through this same pstrat.
    val pstrat = prims_path_prefix(List(4), rg_dia_lem40);
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state);
      val rulestate = ruf(downstate);
      val upstate = pstrat.prims_upfun(state, mt, rulestate);
      upstate
    }
  }
   
  /* lemma rgbox lem5:
    \G (Last -> (phi1 -> phi2)) ->
      ([: ?vl2 | Rely,Guar, INV,alpha] phi1 ->
          [: ?vl2 | Rely, Guar, INV, alpha] phi2)  */

  final private val rg_box_lem50_pat =
    // Lemma 5 varies the postcondition after the brackets, $Phi1 against $Phi2. Its premise uses
    // Last, where lemmas 1 and 2 use not Last, so $Phi1 -> $Phi2 is needed only at states where
    // Last holds.
    parse_patexpr("   \\G (Last -> ($Phi1 -> $Phi2))\n               -> (   [: $vl2 | $Rely, $Guar, $INV, $alpha ] $Phi1\n                   -> [: $vl2 | $Rely, $Guar, $INV, $alpha ] $Phi2 )");

  /**
   * The lemma object for lemma 5, shared by the strategy and the two function forms below.
   */
  final private val rg_box_lem50 = prims_dnf(prims_lem("rgbox lem5", rg_box_lem50_pat));

  final private val rg_box_lem5 = 
    // Strategy for lemma 5. The downward rewrite is eager, while the inner thunk and the upward
    // rebuild wait in each option's thunk.
    Strategy[Tlseq, Tlseq](Hashval.hashval_none,
                   (rule : Tlrule[Tlseq, Tlseq])  => Genrule.r_make("",
                    (state: Tlstate[Tlseq]) => {
                      
                     val (downstate, mt) = rg_box_lem50.prims_downfun(state);
                     val opts = rule.r_func(downstate);
                     // An empty inner result ends in fail.
                     if (opts.isEmpty)
                       fail
                     else opts.map(opt => (opt._1, () => {
                       val rulestate = opt._2();
                       val upstate = rg_box_lem50.prims_upfun(state, mt, rulestate);
                       upstate
                     }))} ,
                  Hashval.hashval_none))

  /**
   * Direct function form of lemma 5.
   */
  private def rg_box_lem5_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = rg_box_lem50.prims_downfun(state);
      val rulestate = ruf(downstate);
      val upstate = rg_box_lem50.prims_upfun(state, mt, rulestate);
      upstate
    }
    
  /**
   * Context variant with prefix List(5).
   */
  final private val rg_box_ctxtlem5    = s_path_prefix(List(5), rg_box_lem5)

  private def rg_box_ctxtlem5_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // The lemma object for lemma 5 is wrapped with List(5) once per call of rg_box_ctxtlem5_fun.
    val pstrat = prims_path_prefix(List(5), rg_box_lem50);
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state);
      val rulestate = ruf(downstate);
      val upstate = pstrat.prims_upfun(state, mt, rulestate);
      upstate
    }
  }

  /* lemma rgdia lem5:
    \G (Last -> (phi1 -> phi2)) ->
        (\<: ?vl2 | Rely,Guar, INV,alpha\>phi1 ->
            \<: ?vl2 | Rely,Guar, INV,alpha\>phi2)
  */

  final private val rg_dia_lem50_pat =
    // Diamond form of lemma 5. The postcondition swap has the same Last-only premise as the box
    // form, and $Run is carried through unchanged.
    parse_patexpr("   \\G (Last -> ($Phi1 -> $Phi2))\n           -> (   \\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \\> $Phi1\n               -> \\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \\> $Phi2 )");

  /**
   * The lemma object for the diamond form of lemma 5.
   */
  final private val rg_dia_lem50 = prims_dnf(prims_lem("rgdia lem5", rg_dia_lem50_pat));

  final private val rg_dia_lem5 = 
    // Strategy for the diamond form of lemma 5, the last of the eight strategies of this shape.
    Strategy[Tlseq, Tlseq](Hashval.hashval_none,
                   (rule : Tlrule[Tlseq, Tlseq])  => Genrule.r_make("",
                    (state: Tlstate[Tlseq]) => {
                     val (downstate, mt) = rg_dia_lem50.prims_downfun(state);
                     val opts = rule.r_func(downstate);
                     // fail when the inner rule has nothing to offer.
                     if (opts.isEmpty)
                       fail
                     else opts.map(opt => (opt._1, () => {
                       val rulestate = opt._2();
                       val upstate = rg_dia_lem50.prims_upfun(state, mt, rulestate);
                       upstate
                     }))} ,
                  Hashval.hashval_none))

  /**
   * Undeferred form: the lemma-5 rewrite, then ruf, then the rebuild.
   */
  private def rg_dia_lem5_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = rg_dia_lem50.prims_downfun(state);
      val rulestate = ruf(downstate);
      val upstate = rg_dia_lem50.prims_upfun(state, mt, rulestate);
      upstate
    }
    
  /**
   * Diamond context variant of lemma 5, with prefix List(5).
   */
  final private val rg_dia_ctxtlem5    = s_path_prefix(List(5), rg_dia_lem5)

  private def rg_dia_ctxtlem5_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // Builds the prefixed object, then runs the down, inner, up sequence for each state.
    val pstrat = prims_path_prefix(List(5), rg_dia_lem50);
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state);
      val rulestate = ruf(downstate);
      val upstate = pstrat.prims_upfun(state, mt, rulestate);
      upstate
    }
  }

  /* lemma rgbox comp lem:  
        "[ : ?vl2 | [PL ([: ?vl2 | alpha2] -> [: ?vl2 | alpha1])]; [PL Boolvar ] ]"
        ==>
        ([: ?vl2 | Rely, Guar, INV, alpha1 ; beta] phi -> [: ?vl2 | Rely, Guar, INV, alpha2; beta] phi)
  */

  final private val rg_box_comp_lem0_pat =
    // The premise is a program formula with an empty variable list, universally quantified over
    // Boolvar. In it, a [PL ...] step holding [: $vl2 | $alpha2] -> [: $vl2 | $alpha1] is followed
    // by [PL Boolvar]. The conclusion swaps $alpha1 for $alpha2 only in front of ; $beta and
    // leaves $beta and every other slot as they are.
    parse_patexpr("    (all Boolvar. [: | [PL ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])]; [PL Boolvar]])\n               -> ([: $vl2 | $Rely, $Guar, $INV, $alpha1; $beta] $Phi -> [: $vl2 | $Rely, $Guar, $INV, $alpha2; $beta] $Phi)");

  /**
   * This lemma has only a function form. There is no Strategy or context variant for it, and it is
   * in none of the lists at the end.
   */
  final private val rg_box_comp_lem0 = prims_dnf(prims_lem("rgbox comp lem", rg_box_comp_lem0_pat));

  /**
   * Public. It runs the comp-lemma rewrite down, applies ruf, and rebuilds up, all at once.
   */
  def rg_box_comp_lem_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = rg_box_comp_lem0.prims_downfun(state);
      val rulestate = ruf(downstate);
      val upstate = rg_box_comp_lem0.prims_upfun(state, mt, rulestate);
      upstate
    }

  /* lemma rgdia comp lem:  
        "[ : ?vl2 | [PL ([: ?vl2 | alpha2] -> [: ?vl2 | alpha1])]; [PL Boolvar ] ]"
        ==>
        (\<: ?vl2 | Rely, Guar, INV, alpha1 ; beta\> phi -> \<: ?vl2 | Rely, Guar, INV, alpha2; beta\> phi)
  */

  final private val rg_dia_comp_lem0_pat =
    // Diamond counterpart of rgbox comp lem: the same quantified premise, and the conclusion swaps
    // the first program of the composition inside a diamond that carries $Run.
    parse_patexpr("    (all Boolvar. [: | [PL ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])]; [PL Boolvar]])\n               -> (\\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha1; $beta \\> $Phi -> \\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha2; $beta \\> $Phi)");

  /**
   * Like the box comp lemma, this object is reached only through rg_dia_comp_lem_fun.
   */
  final private val rg_dia_comp_lem0 = prims_dnf(prims_lem("rgdia comp lem", rg_dia_comp_lem0_pat));

  /**
   * Public function form. No strategy or hash-tagged copy exists for it.
   */
  def rg_dia_comp_lem_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = rg_dia_comp_lem0.prims_downfun(state);
      val rulestate = ruf(downstate);
      val upstate = rg_dia_comp_lem0.prims_upfun(state, mt, rulestate);
      upstate
    }

  /* lemma rgdia expand: \<: ?vl | Rely, Guar, INV,alpha\> phi <->
         [: ?vl | alpha] -> ($Rely and inv -+-> (Last & phi; $Guar and inv);
             $Run -> not blocked)
  */

  final private val rg_dia_expand0_pat =
    // Expands a diamond into a plain program formula and two conjuncts. The -+-> part mirrors
    // rgbox expand but also requires $Run -> not blocked in each guarantee step. The second
    // conjunct asks that, if rely, $INV and $INVp hold globally, eventually either Last holds or
    // $Run never holds again.
    parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \\> $Phi\n           <-> (   [: $vl2 | $alpha ]\n                -> ((          ($Rely and ($INVp -> $INVd))\n                            -+-> (Last :: $Phi; $Guar and ($INV -> $INVp) and ($Run -> not blocked)))\n                       and ((\\G ($Rely and $INV and $INVp)) -> (\\F (Last or \\G not $Run) ))))");
  
  final private val rg_dia_expand0 =
    // primr_pmlem takes a parameter function besides the pattern. sparam_invpd fills $INVp and
    // $INVd from the matched $INV, so those two variables appear only on the right of the pattern.
    primr_pmlem("rgdia expand", rg_dia_expand0_pat,  sparam_invpd(GlobalSig.invmv,
                                                               GlobalSig.invpmv, GlobalSig.invdmv))

  /**
   * Public one-option rule. testfunc runs as soon as the rule is consulted, so its work and any
   * failure happen then. appfunc, which applies the lemma with the argument testfunc produced,
   * waits in the thunk until the option is taken. The option name and the hash both come from the
   * lemma object.
   */
  final val rg_dia_expand = Tlrule(rg_dia_expand0.primr_hash, rg_dia_expand0.primr_name, (state : Tlstate[Tlseq]) => {
    val rulearg = rg_dia_expand0.primr_testfunc(state);
    List((rg_dia_expand0.primr_name, () => {
      val rulestate = rg_dia_expand0.primr_appfunc(state, rulearg);
      rulestate }))})

  /* lemma rgbox expand: [: ?vl | Rely, Guar, INV,alpha]phi <->
         [: ?vl | alpha ] -> ($Rely and inv -+-> (Last & phi; $Guar and inv) )  */

  final private val rg_box_expand0_pat =
    // The box expansion has the same -+-> shape as the diamond one but no $Run, no not blocked
    // requirement and no eventuality conjunct.
    parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, $alpha ] $Phi\n          <-> (    [: $vl2 | $alpha ]\n               -> (($Rely and ($INVp -> $INVd)) -+-> (Last :: $Phi; $Guar and ($INV -> $INVp))))");

  final private val rg_box_expand0 =
    primr_pmlem("rgbox expand", rg_box_expand0_pat, sparam_invpd(GlobalSig.invmv,
                                                              GlobalSig.invpmv, GlobalSig.invdmv))

  /**
   * Same one-option shape as rg_dia_expand: testfunc runs on consulting, appfunc when the option
   * is taken.
   */
  final val rg_box_expand = Tlrule(rg_box_expand0.primr_hash, rg_box_expand0.primr_name, (state : Tlstate[Tlseq]) => {
    val rulearg = rg_box_expand0.primr_testfunc(state);
      List((rg_box_expand0.primr_name, () => {
      val rulestate = rg_box_expand0.primr_appfunc(state, rulearg);
      rulestate }))})

  /* lemma rgdia-to-box: \<: ?vl | Rely, Guar, INV,alpha\> phi <->
         (    [: ?vl | Rely, Guar, INV,alpha ]phi
              and ([: ?vl | alpha] and \G (Rely and inv) -> \F Last))  */

  final private val rg_dia_to_box0_pat =
    // Rewrites a diamond into the box with the same rely, guarantee and invariant, plus a conjunct
    // requiring \F Last whenever the program runs under \G of the rely. $Run appears only on the
    // left, so this rewrite drops it. The postcondition variable here is lower-case $phi.
    parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \\> $phi\n          <->      [: $vl2 | $Rely, $Guar, $INV, $alpha ] $phi\n               and ([: $vl2 | $alpha ] and (\\G ($Rely and ($INVp -> $INVd))) -> \\F Last)");

  final private val rg_dia_to_box0 =
    // Uses the invariant parameter function again, since $INVp and $INVd appear only on the right.
    primr_pmlem("rgdia-to-box", rg_dia_to_box0_pat, sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv,
                                                              GlobalSig.invdmv))

  /**
   * Public one-option rule for rgdia-to-box. Its name and hash come from rg_dia_to_box0.
   */
  final val rg_dia_to_box = Tlrule(rg_dia_to_box0.primr_hash, rg_dia_to_box0.primr_name, (state : Tlstate[Tlseq]) => {
    val rulearg = rg_dia_to_box0.primr_testfunc(state);
    List((rg_dia_to_box0.primr_name, () => {
      val rulestate = rg_dia_to_box0.primr_appfunc(state, rulearg);
      rulestate }))})

  /* lemma rgdia dis:
        \<: ?vl | Rely, Guar, INV, [PL phi1 or phi2]\> phi <->
           (\<: ?vl | Rely, Guar, INV, [PL phi1]\> phi
           and \<: ?vl | Rely, Guar, INV, [PL phi2]\> phi) */

  final private val rg_dia_dis0_pat =
    // Splits a diamond whose whole program is [PL $Phi1 or $Phi2] into two diamonds, one per
    // disjunct, joined by and.
    parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi1 or $Phi2] \\> $phi\n              <->    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi1] \\> $phi\n                  and \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi2] \\> $phi");
  
  final private val rg_dia_dis0 =
    // primr_mlem takes no parameter function. Every variable on the right of this pattern also
    // occurs on the left, unlike the primr_pmlem lemmas, whose right sides bring in variables such
    // as $INVp or $tau0.
    primr_mlem("rgdia dis", rg_dia_dis0_pat)

  /**
   * Private one-option rule. Outside the object it is reached through rg_context_splits, via
   * rg_dia_ctxt_dis, or directly through rg_dia_dis_fun.
   */
  final private val rg_dia_dis = Tlrule(rg_dia_dis0.primr_hash, rg_dia_dis0.primr_name, (state : Tlstate[Tlseq]) => {
    val rulearg = rg_dia_dis0.primr_testfunc(state);
    List((rg_dia_dis0.primr_name, () => {
      val rulestate = rg_dia_dis0.primr_appfunc(state, rulearg);
      rulestate }))})

  /**
   * Context form built with path argument 4. rg_box_ctxt_dis uses the same 4.
   */
  final private val rg_dia_ctxt_dis    = r_path_starts_with(rg_dia_dis, 4)

  /* lemma rgbox dis:
  [: ?vl | Rely, Guar, INV, [PL phi1 or phi2]] phi <->
              ([: ?vl | Rely, Guar, INV, [PL phi1]]phi
               and [: ?vl | Rely, Guar, INV, [PL phi2]]phi)  */

  final private val rg_box_dis0_pat =
    // Box counterpart of rgdia dis: [PL $Phi1 or $Phi2] splits into two boxes joined by and.
    parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, [PL $Phi1 or $Phi2]] $phi\n              <->     [: $vl2 | $Rely, $Guar, $INV, [PL $Phi1]] $phi\n                  and [: $vl2 | $Rely, $Guar, $INV, [PL $Phi2]] $phi");

  final private val rg_box_dis0 =
    primr_mlem("rgbox dis", rg_box_dis0_pat)

  /**
   * One-option private rule for rgbox dis, in the same deferred form as rg_dia_dis.
   */
  final private val rg_box_dis = Tlrule(rg_box_dis0.primr_hash, rg_box_dis0.primr_name, (state : Tlstate[Tlseq]) => {
    val rulearg = rg_box_dis0.primr_testfunc(state);
    List((rg_box_dis0.primr_name, () => {
      val rulestate = rg_box_dis0.primr_appfunc(state, rulearg);
      rulestate }))})

  /**
   * Path argument 4, as for the diamond. rg_context_splits registers this rule under the hash for
   * rgbox over exprprog.
   */
  final private val rg_box_ctxt_dis    = r_path_starts_with(rg_box_dis, 4)

  /* lemma rgdia comp dis:
   \<: ?vl | Rely, Guar, INV, [PL ?phi1 \/ ?phi2] ; ?it2\> phi <->
   (\<: ?vl | Rely, Guar, INV, [PL ?phi1] ; ?it2\> phi
     and \<: ?vl | Rely, Guar, INV, [PL ?phi2] ; ?it2\> phi)  */

  final private val rg_dia_comp_dis0_pat =
    // Like rgdia dis, but the disjunction is the first program of a composition with $beta. Both
    // parts on the right keep ; $beta after their single disjunct.
    parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi1 or $Phi2]; $beta \\> $phi\n              <->    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi1]; $beta \\> $phi\n                  and \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi2]; $beta \\> $phi");

  final private val rg_dia_comp_dis0 =
    primr_mlem("rgdia comp dis", rg_dia_comp_dis0_pat)

  /**
   * Deferred one-option rule around rg_dia_comp_dis0: testfunc runs on consulting, appfunc when
   * the option is taken.
   */
  final private val rg_dia_comp_dis = Tlrule(rg_dia_comp_dis0.primr_hash, rg_dia_comp_dis0.primr_name, (state : Tlstate[Tlseq]) => {
    val rulearg = rg_dia_comp_dis0.primr_testfunc(state);
    List((rg_dia_comp_dis0.primr_name, () => {
      val rulestate = rg_dia_comp_dis0.primr_appfunc(state, rulearg);
      rulestate }))})

  /**
   * Path prefix List(4, 0). The matching second-position split, comp dis2, uses List(4, 1), so the
   * last element differs exactly as the disjunction sits first or second in the composition.
   */
  final private val rg_dia_ctxt_comp_dis    = r_path_starts_with_prefix(rg_dia_comp_dis,List(4,0))

  /* lemma rgbox comp dis:
   [: ?vl | Rely, Guar, INV, [PL ?phi1 \/ ?phi2] ; ?it2] phi <->
   ([: ?vl | Rely, Guar, INV, [PL ?phi1] ; ?it2]phi
     and [: ?vl | Rely, Guar, INV, [PL ?phi2] ; ?it2]phi)  */

  final private val rg_box_comp_dis0_pat =
    // Box version of the first-position composition split: the two resulting boxes share $beta and
    // every other slot.
    parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, [PL $Phi1 or $Phi2]; $beta] $phi\n              <->     [: $vl2 | $Rely, $Guar, $INV, [PL $Phi1]; $beta] $phi\n                  and [: $vl2 | $Rely, $Guar, $INV, [PL $Phi2]; $beta] $phi");

  final private val rg_box_comp_dis0 =
    primr_mlem("rgbox comp dis", rg_box_comp_dis0_pat)

  /**
   * Private rule for rgbox comp dis, reached only through rg_box_ctxt_comp_dis in
   * rg_context_splits.
   */
  final private val rg_box_comp_dis = Tlrule(rg_box_comp_dis0.primr_hash, rg_box_comp_dis0.primr_name, (state : Tlstate[Tlseq]) => {
    val rulearg = rg_box_comp_dis0.primr_testfunc(state);
    List((rg_box_comp_dis0.primr_name, () => {
      val rulestate = rg_box_comp_dis0.primr_appfunc(state, rulearg);
      rulestate }))})

  /**
   * Prefix List(4, 0), the same as the diamond first-position split.
   */
  final private val rg_box_ctxt_comp_dis    = r_path_starts_with_prefix(rg_box_comp_dis,List(4,0))

    /* lemma rgdia comp dis2:
   \<: ?vl | Rely, Guar, INV, ?it1; [PL ?phi1 \/ ?phi2] \> phi <->
   (\<: ?vl | Rely, Guar, INV, ?it1;[PL ?phi1] \> phi
     and \<: ?vl | Rely, Guar, INV, ?it1; [PL ?phi2] \> phi)  */

  final private val rg_dia_comp_dis_20_pat =
    // Second-position split: the composition is $beta ; [PL $Phi1 or $Phi2], so the disjunction is
    // in the second program and $beta stays in front.
    parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, $beta; [PL $Phi1 or $Phi2] \\> $phi\n              <->    \\<: $vl2 | $Rely, $Guar, $INV, $Run, $beta; [PL $Phi1] \\> $phi\n                  and \\<: $vl2 | $Rely, $Guar, $INV, $Run, $beta; [PL $Phi2] \\> $phi");

  final private val rg_dia_comp_dis_20 =
    primr_mlem("rgdia comp dis2", rg_dia_comp_dis_20_pat)

  /**
   * One-option rule for rgdia comp dis2, used only through its context wrapper below.
   */
  final private val rg_dia_comp_dis_2 = Tlrule(rg_dia_comp_dis_20.primr_hash, rg_dia_comp_dis_20.primr_name, (state : Tlstate[Tlseq]) => {
    val rulearg = rg_dia_comp_dis_20.primr_testfunc(state);
    List((rg_dia_comp_dis_20.primr_name, () => {
      val rulestate = rg_dia_comp_dis_20.primr_appfunc(state, rulearg);
      rulestate }))})

  /**
   * Prefix List(4, 1), which differs from the first-position split only in its last element.
   */
  final private val rg_dia_ctxt_comp_dis_2    = r_path_starts_with_prefix(rg_dia_comp_dis_2,List(4,1))

  /* lemma rgbox comp dis2:
   [: ?vl | Rely, Guar, INV, ?it1; [PL ?phi1 \/ ?phi2] ] phi <->
   ([: ?vl | Rely, Guar, INV, ?it1; [PL ?phi1] ]phi
     and [: ?vl | Rely, Guar, INV, ?it1; [PL ?phi2] ]phi)  */

  final private val rg_box_comp_dis_20_pat =
    // Box version of the second-position split.
    parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, $beta; [PL $Phi1 or $Phi2]] $phi\n              <->     [: $vl2 | $Rely, $Guar, $INV, $beta; [PL $Phi1]] $phi\n                  and [: $vl2 | $Rely, $Guar, $INV, $beta; [PL $Phi2]] $phi");

  final private val rg_box_comp_dis_20 =
    primr_mlem("rgbox comp dis2", rg_box_comp_dis_20_pat)

  /**
   * One-option rule for rgbox comp dis2.
   */
  final private val rg_box_comp_dis_2 = Tlrule(rg_box_comp_dis_20.primr_hash, rg_box_comp_dis_20.primr_name, (state : Tlstate[Tlseq]) => {
    val rulearg = rg_box_comp_dis_20.primr_testfunc(state);
    List((rg_box_comp_dis_20.primr_name, () => {
      val rulestate = rg_box_comp_dis_20.primr_appfunc(state, rulearg);
      rulestate }))})

  /**
   * Prefix List(4, 1). rg_context_splits tags this rule with the rgbox comp hash, the same tag as
   * rgbox comp dis.
   */
  final private val rg_box_ctxt_comp_dis_2    = r_path_starts_with_prefix(rg_box_comp_dis_2,List(4,1))

  /*
  lemma rgdia ex:
    \<: ?vl | Rely, Guar, INV, [PL \Ex ?vl0 :: ?Phi0(?vl0)]\> phi
     <->
     (\A ?vl0. \<: ?vl | Rely, Guar, INV, [PL ?Phi0(?vl0)]\> phi)
  */
  final private val rg_dia_ex0_arg =
    // Argument pattern for sparam_quant, passed between the variables it is given from the left
    // side ($vl, $Phi) and the two that appear only on the right ($vl0, $Phi0). It combines the
    // rely slot as a program formula with $Guar, $INV and $phi.
    parse_patexpr("[: $vl2 | [PL $Rely]] and $Guar and $INV and $phi");
  final private val rg_dia_ex0_pat =
    // An existential inside the program's [PL ...] becomes a universal over the whole diamond. The
    // right side is written with $vl0 and $Phi0, not $vl and $Phi, and sparam_quant supplies them.
    parse_patexpr("\\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL ex $vl. $Phi] \\> $phi <-> all $vl0. \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi0] \\> $phi");

  final private val rg_dia_ex0 =
    // sparam_quant receives the variable and formula of the existential, the argument pattern
    // above, and the two right-only variables.
    primr_pmlem("rgdia ex", rg_dia_ex0_pat,
                sparam_quant(GlobalSig.vlmv,GlobalSig.bigphimv,rg_dia_ex0_arg,GlobalSig.vl0mv,GlobalSig.bigphi0mv))

  /*
  lemma rgbox ex:
    [: ?vl | Rely, Guar, INV, [PL \Ex ?vl0 :: ?Phi0(?vl0)]] phi <->
    (\A ?vl0. [: ?vl | Rely, Guar, INV, [PL ?Phi0(?vl0)]] phi)
  */
  final private val rg_box_ex0_arg =
    // Same argument pattern as the diamond one, this time for the box lemma.
    parse_patexpr("[: $vl2 | [PL $Rely]] and $Guar and $INV and $phi");
  final private val rg_box_ex0_pat =
    // Box form of the existential split: [PL ex $vl. $Phi] turns into all $vl0 over a box on [PL
    // $Phi0].
    parse_patexpr("[:     $vl2 | $Rely, $Guar, $INV, [PL ex $vl. $Phi]] $phi\n                                 <-> all $vl0. [: $vl2 | $Rely, $Guar, $INV, [PL $Phi0]] $phi");

  final private val rg_box_ex0 =
    // Same sparam_quant call as for the diamond, with rg_box_ex0_arg as the argument pattern.
    primr_pmlem("rgbox ex", rg_box_ex0_pat,
                sparam_quant(GlobalSig.vlmv,GlobalSig.bigphimv,rg_box_ex0_arg,GlobalSig.vl0mv,GlobalSig.bigphi0mv))

  /*
  lemma rgdia comp ex:
    \<: ?vl | Rely, Guar, INV, [PL \Ex ?vl0 :: ?Phi0(?vl0)] ; ?beta\> phi <->
      (\A ?vl0. \<: ?vl | Rely, Guar, INV, [PL ?Phi0(?vl0)]; ?beta\> phi)
  */
  final private val rg_dia_comp_ex0_arg =
    // Differs from the non-composition argument pattern only by ;$beta after [PL $Rely], matching
    // the composition form of the lemma.
    parse_patexpr("[: $vl2 | [PL $Rely];$beta] and $Guar and $INV and $phi");
  final private val rg_dia_comp_ex0_pat =
    // Composition form: the existential sits in the first program, and $beta follows unchanged on
    // both sides.
    parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL ex $vl. $Phi]; $beta \\> $phi\n                   <-> all $vl0. \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi0];$beta \\> $phi");

  final private val rg_dia_comp_ex0 =
    // Parameter function as in rgdia ex, with the composition argument pattern.
    primr_pmlem("rgdia comp ex", rg_dia_comp_ex0_pat,
                sparam_quant(GlobalSig.vlmv,GlobalSig.bigphimv,rg_dia_comp_ex0_arg,GlobalSig.vl0mv,GlobalSig.bigphi0mv))

  /*
  lemma rgbox comp ex:
    [: ?vl | Rely, Guar, INV, [PL \Ex ?vl0 :: ?Phi0(?vl0)] ; ?beta] phi <->
      (\A ?vl0. [: ?vl | Rely, Guar, INV, [PL ?Phi0(?vl0)]; ?beta] phi)
  */
  final private val rg_box_comp_ex0_arg =
    // Composition argument pattern for the box, identical in text to the diamond one.
    parse_patexpr("[: $vl2 | [PL $Rely];$beta] and $Guar and $INV and $phi");
  final private val rg_box_comp_ex0_pat =
    // Box composition form of the existential split.
    parse_patexpr("[: $vl2 | $Rely, $Guar, $INV, [PL ex $vl. $Phi];$beta] $phi <-> all $vl0. [: $vl2 | $Rely, $Guar, $INV, [PL $Phi0];$beta] $phi");

  final private val rg_box_comp_ex0 =
    // Same sparam_quant arguments as the other three existential lemmas, apart from the argument
    // pattern.
    primr_pmlem("rgbox comp ex", rg_box_comp_ex0_pat,
                sparam_quant(GlobalSig.vlmv,GlobalSig.bigphimv,rg_box_comp_ex0_arg,GlobalSig.vl0mv,GlobalSig.bigphi0mv))

  //Rules for empty programs

  final private val rg_box_false0_pat =
    // A box whose program is [PL false] rewrites straight to true, with no condition.
    parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, [PL false] ] $phi\n              <-> true");
  
  final private val rg_box_false0 =
    // Plain match lemma with no parameter function. The right side is the constant true.
    primr_mlem("rgbox false", rg_box_false0_pat)

  final private val rg_dia_false0_pat =
    // The diamond of [PL false] also rewrites to true. It is used through rg_dia_false_fun.
    parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL false] \\> $phi\n              <-> true");
  
  final private val rg_dia_false0 =
    primr_mlem("rgdia false", rg_dia_false0_pat)

  final private val rg_box_comp_false0_pat =
    // Same rewrite when [PL false] is the first program of a composition. $beta is simply
    // discarded.
    parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, [PL false]; $beta ] $phi\n              <-> true");
  
  final private val rg_box_comp_false0 =
    primr_mlem("rgbox comp false", rg_box_comp_false0_pat)

  final private val rg_dia_comp_false0_pat =
    // Diamond composition form: [PL false]; $beta gives true.
    parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL false]; $beta \\> $phi\n              <-> true");
  
  final private val rg_dia_comp_false0 =
    primr_mlem("rgdia comp false", rg_dia_comp_false0_pat)

  //Rules for Last-assertions

  final private val rg_box_lastdnf_comp_h10_pat =
    // The step's program is a tl-dnf whose third argument is Last. The right side keeps only the
    // box for $beta, guarded by $tau0 and $blck0. Those two occur only on the right and come from
    // the parameter functions.
    parse_patexpr("   [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, Last)]; $beta] $Phi\n         <-> ($tau0 and $blck0 -> [: $vl2 | $Rely, $Guar, $INV, $beta] $Phi)");
              
  final private val rg_box_lastdnf_comp_h10 =
  // sparam_and joins two parameter functions. sparam_stp receives $tau and $blck, and sparam_last
  // receives the same pair together with the right-only $tau0 and $blck0.
  primr_pmlem("rgbox lastdnf comp", rg_box_lastdnf_comp_h10_pat, sparam_and(sparam_stp(GlobalSig.taumv, GlobalSig.blckmv),
                                                                sparam_last(GlobalSig.taumv, GlobalSig.blckmv,
                                                                            GlobalSig.tau0mv, GlobalSig.blck0mv)))
  final private val rg_dia_lastdnf_comp_h10_pat =
    // Diamond form of the Last-step rewrite. The guarded diamond for $beta keeps $Run.
    parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, Last)]; $beta \\> $Phi\n         <-> ($tau0 and $blck0 -> \\<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \\> $Phi)");
              
  final private val rg_dia_lastdnf_comp_h10 =
  // Same parameter functions as the box form: sparam_stp and sparam_last joined by sparam_and.
  primr_pmlem("rgdia lastdnf comp", rg_dia_lastdnf_comp_h10_pat, sparam_and(sparam_stp(GlobalSig.taumv, GlobalSig.blckmv),
                                                                sparam_last(GlobalSig.taumv, GlobalSig.blckmv,
                                                                            GlobalSig.tau0mv, GlobalSig.blck0mv)))

  final private val rg_box_lastdnf_comp_h20_pat =
    // The h2 form writes the guard as tl-dnf($tau0 and $blck0, true, \W true) instead of a plain
    // conjunction. Otherwise it matches the h1 form and uses the same parameter functions.
    parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, Last)]; $beta] $Phi\n         <-> (tl-dnf($tau0 and $blck0, true, \\W true) -> [: $vl2 | $Rely, $Guar, $INV, $beta] $Phi)");
              
  final private val rg_box_lastdnf_comp_h20 =
  // Built from the h2 pattern with the same parameter functions as the h1 version.
  primr_pmlem("rgbox lastdnf comp", rg_box_lastdnf_comp_h20_pat, sparam_and(sparam_stp(GlobalSig.taumv, GlobalSig.blckmv),
                                                                sparam_last(GlobalSig.taumv, GlobalSig.blckmv,
                                                                            GlobalSig.tau0mv, GlobalSig.blck0mv)))

  final private val rg_dia_lastdnf_comp_h20_pat =
    // Diamond h2 form, with the tl-dnf guard in front of the diamond for $beta.
    parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, Last)]; $beta \\> $Phi\n         <-> (tl-dnf($tau0 and $blck0, true, \\W true) -> \\<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \\> $Phi)");
              
  final private val rg_dia_lastdnf_comp_h20 =
  primr_pmlem("rgdia lastdnf comp", rg_dia_lastdnf_comp_h20_pat, sparam_and(sparam_stp(GlobalSig.taumv, GlobalSig.blckmv),
                                                                sparam_last(GlobalSig.taumv, GlobalSig.blckmv,
                                                                            GlobalSig.tau0mv, GlobalSig.blck0mv)))

  /*
  lemma comp step last:
    [: ?vl | Rely,Guar,INV,[PL tl-dnf(?tau, ?blck, \X Last)] ; ?beta] ?Phi <->
      ((?tau and ?blck and not Last -> ($Guar and (inv -> inv')))
       and (?tau and ?blck and not Last and ($Rely and (inv -> inv') and Guar) -> \X
          [: ?vl | Rely,Guar,INV,?beta]?Phi))
  */

  final private val rg_box_comp_step_last_h10_pat =
    // For a step followed by \X Last, the box splits into two obligations at non-last states where
    // $tau and $blck hold. The first is the guarantee with $INV -> $INVp. The second says that,
    // with rely, guarantee and $INV -> $INVd, the box for $beta holds in the next state.
    parse_patexpr("     [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \\X Last)]; $beta] $Phi\n           <->     ($tau and $blck and not Last -> $Guar and ($INV -> $INVp))\n               and ($tau and $blck and not Last and $Guar and $Rely and ($INV -> $INVd) -> \\X [: $vl2 | $Rely, $Guar, $INV, $beta] $Phi)");

  final private val rg_box_comp_step_last_h10 =
    // The invariant parameter function fills $INVp and $INVd. $tau and $blck are matched from the
    // left and need no derivation.
    primr_pmlem("comp step last", rg_box_comp_step_last_h10_pat, sparam_invpd(GlobalSig.invmv,
                                                                GlobalSig.invpmv, GlobalSig.invdmv))

  /*
  lemma comp step last:
   \<: ?vl | Rely,Guar,INV,[PL tl-dnf(?tau, ?blck, \X Last)] ; ?beta\> ?Phi <->
      ((?tau and ?blck and not Last -> ($Guar and (inv -> inv')))
       and (?tau and ?blck and not Last and ($Rely and (inv -> inv') and Guar) -> \X
          \<: ?vl | Rely,Guar,INV,?beta\>?Phi))
  */

  final private val rg_dia_comp_step_last_h10_pat =
    // Diamond version of the Last step: the same two conjuncts, with the next-state formula a
    // diamond that carries $Run.
    parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \\X Last)]; $beta \\> $Phi\n           <->     ($tau and $blck and not Last -> $Guar and ($INV -> $INVp))\n               and ($tau and $blck and not Last and $Guar and $Rely and ($INV -> $INVd) -> \\X \\<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \\> $Phi)");

  final private val rg_dia_comp_step_last_h10 =
    // The diamond lemma is registered as comp step last, the same name as the box lemma built from
    // rg_box_comp_step_last_h10_pat.
    primr_pmlem("comp step last", rg_dia_comp_step_last_h10_pat, sparam_invpd(GlobalSig.invmv,
                                                                GlobalSig.invpmv, GlobalSig.invdmv))

  /*
  lemma rgbox comp step last:
   [: ?vl | Rely,Guar,INV,[PL tl-dnf(?tau, ?blck, \X Last)] ; ?beta] ?Phi <->
      ((tl-dnf(?tau and ?blck, true, \X true) -> ($Guar and (inv -> inv')))
       and (tl-dnf(?tau and ?blck, true, \X true) and ($Rely and (inv -> inv') and Guar) -> \X
          [: ?vl | Rely,Guar,INV,?beta]?Phi))
  */

  final private val rg_box_comp_step_last_h20_pat =
    // The h2 form writes the guard as tl-dnf($tau and $blck, true, \X true), with no explicit not
    // Last, and wraps the next-state box as tl-dnf(true, true, \X ...).
    parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \\X Last)]; $beta] $Phi\n           <->     (tl-dnf($tau and $blck, true, \\X true) -> $Guar and ($INV -> $INVp))\n               and (   tl-dnf($tau and $blck, true, \\X true) and $Guar and $Rely and ($INV -> $INVd)\n                    -> tl-dnf(true, true, \\X [: $vl2 | $Rely, $Guar, $INV, $beta] $Phi))");

  final private val rg_box_comp_step_last_h20 =
    // Registered as rgbox comp step last, with the invariant parameter function.
    primr_pmlem("rgbox comp step last", rg_box_comp_step_last_h20_pat, sparam_invpd(GlobalSig.invmv,
                                                                      GlobalSig.invpmv, GlobalSig.invdmv))

  /*
  lemma rgdia comp step last:
   \<: ?vl | Rely,Guar,INV,[PL tl-dnf(?tau, ?blck, \X Last)] ; ?beta\> ?Phi <->
      ((tl-dnf(?tau and ?blck, true, \X true) -> ($Guar and (inv -> inv')))
       and (tl-dnf(?tau and ?blck, true, \X true) and ($Rely and (inv -> inv') and Guar) -> \X
          \<: ?vl | Rely,Guar,INV,?beta\> ?Phi))
  */

  final private val rg_dia_comp_step_last_h20_pat =
    // Diamond h2 form of the Last step, with the tl-dnf-wrapped guard and next-state diamond.
    parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \\X Last)]; $beta \\> $Phi\n           <->     (tl-dnf($tau and $blck, true, \\X true) -> $Guar and ($INV -> $INVp))\n               and (   tl-dnf($tau and $blck, true, \\X true) and $Guar and $Rely and ($INV -> $INVd)\n                    -> tl-dnf(true, true, \\X \\<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \\> $Phi))");

  final private val rg_dia_comp_step_last_h20 =
    primr_pmlem("rgdia comp step last", rg_dia_comp_step_last_h20_pat, sparam_invpd(GlobalSig.invmv,
                                                                      GlobalSig.invpmv, GlobalSig.invdmv))

  /*
  lemma rgbox comp step:
    [: ?vl | Rely, Guar, INV, [PL tl-dnf(?tau, ?blck, \X ?Phi0)]; ?beta] ?Phi
     <->
       ((?tau and ?blck and not Last -> ($Guar and (inv->inv')))
       and (?tau and ?blck and not Last and ($Rely and (inv -> inv') and Guar) -> \X
           [: ?vl | Rely, Guar, INV, [PL ?Phi0] ; ?beta] ?Phi))
  */
  
  final private val rg_box_comp_step_h10_pat =
    // Like comp step last, but the step carries the continuation $Phi0. The next-state box runs
    // [PL $Phi0] ; $beta instead of $beta alone.
    parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \\X $Phi0)]; $beta] $Phi\n                          <->     ($tau and $blck and not Last -> $Guar and ($INV -> $INVp))\n                              and (   $tau and $blck and not Last and $Guar and $Rely and ($INV -> $INVd)\n                                   -> \\X [: $vl2 | $Rely, $Guar, $INV, [PL $Phi0] ; $beta] $Phi)");

  final private val rg_box_comp_step_h10 =
    // Only $INVp and $INVd appear solely on the right, so the invariant parameter function is
    // enough.
    primr_pmlem("rgbox comp step", rg_box_comp_step_h10_pat,  sparam_invpd(GlobalSig.invmv,
                                                                  GlobalSig.invpmv, GlobalSig.invdmv))

  /*
  lemma rgdia comp step:
    \<: ?vl | Rely, Guar, INV, [PL tl-dnf(?tau, ?blck, \X ?Phi0)]; ?beta\> ?Phi
     <->
       ((?tau and ?blck and not Last -> ($Guar and (inv->inv')))
       and (?tau and ?blck and not Last and ($Rely and (inv -> inv') and Guar) -> \X
           \<: ?vl | Rely, Guar, INV, [PL ?Phi0] ; ?beta\>?Phi))
  */

  final private val rg_dia_comp_step_h10_pat =
    // Diamond form of the continuing step: the next-state diamond runs [PL $Phi0] ; $beta and
    // keeps $Run.
    parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \\X $Phi0)]; $beta \\> $Phi\n           <->     ($tau and $blck and not Last -> $Guar and ($INV -> $INVp))\n               and (   $tau and $blck and not Last and $Guar and $Rely and ($INV -> $INVd)\n                   -> \\X \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi0] ; $beta \\> $Phi)");

  final private val rg_dia_comp_step_h10 =
    primr_pmlem("rgdia comp step", rg_dia_comp_step_h10_pat, sparam_invpd(GlobalSig.invmv,
                                                                 GlobalSig.invpmv, GlobalSig.invdmv))

  /*
  lemma rgbox comp step:
    [: ?vl | Rely, Guar, INV, [PL tl-dnf(?tau, ?blck, \X ?Phi0)] ; ?beta]?Phi
      <->
       ((tl-dnf(?tau and ?blck, true, \X true) -> ($Guar and (inv -> inv')))
      and (tl-dnf(?tau and ?blck, true, \X true) and ($Rely and (inv -> inv') and Guar) -> \X
          [: ?vl | Rely, Guar, INV, [PL ?Phi0] ; ?beta]?Phi))
  */

  final private val rg_box_comp_step_h20_pat =
    // h2 form of the continuing step, with tl-dnf-wrapped guard and next-state formula.
    parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \\X $Phi0)]; $beta] $Phi\n             <->     (tl-dnf($tau and $blck, true, \\X true) -> $Guar and ($INV -> $INVp))\n                 and (   tl-dnf($tau and $blck, true, \\X true) and $Guar and $Rely and ($INV -> $INVd)\n                      -> tl-dnf(true, true, \\X [: $vl2 | $Rely, $Guar, $INV, [PL $Phi0] ; $beta] $Phi))");

  final private val rg_box_comp_step_h20 =
    // Registered as rgbox comp step, the same name as the h1 form built from
    // rg_box_comp_step_h10_pat.
    primr_pmlem("rgbox comp step", rg_box_comp_step_h20_pat, sparam_invpd(GlobalSig.invmv,
                                                                 GlobalSig.invpmv, GlobalSig.invdmv))
     /* lemma rgdia comp step:
    \<: ?vl | Rely, Guar, INV, [PL tl-dnf(?tau, ?blck, \X ?Phi0)] ; ?beta\> ?Phi
     <->
       ((tl-dnf(?tau and ?blck, true, \X true) -> ($Guar and (inv -> inv')))
       and (tl-dnf(?tau and ?blck, true, \X true) and ($Rely and (inv -> inv') and Guar) -> \X
           \<: ?vl | Rely, Guar, INV, [PL ?Phi0] ; ?beta\> ?Phi))
  */

  final private val rg_dia_comp_step_h20_pat =
    // Diamond h2 form of the continuing step.
    parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \\X $Phi0)]; $beta \\> $Phi\n             <->     (tl-dnf($tau and $blck, true, \\X true) -> $Guar and ($INV -> $INVp))\n                 and (   tl-dnf($tau and $blck, true, \\X true) and $Guar and $Rely and ($INV -> $INVd)\n                      -> tl-dnf(true, true, \\X \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi0] ; $beta \\> $Phi))");

  final private val rg_dia_comp_step_h20 =
    primr_pmlem("rgdia comp step", rg_dia_comp_step_h20_pat, sparam_invpd(GlobalSig.invmv,
                                                                 GlobalSig.invpmv, GlobalSig.invdmv))

  /* lemma rgbox comp step weak:
    [: ?vl | Rely, Guar, INV, [PL tl-dnf(?tau, ?blck, \W ?Phi0)] ; ?beta] phi <->
    ([: ?vl | Rely, Guar, INV, [PL tl-dnf(?tau, ?blck, Last)]; beta]phi and
     [: ?vl | Rely, Guar, INV, [PL tl-dnf(?tau, ?blck, \X ?Phi0)] ; ?beta]phi)
  */

  final private val rg_box_comp_wstep_h0_pat =
    // A weak-next step \W $Phi0 splits into a Last case and an \X $Phi0 case. Each case is a full
    // box over the same $beta, and the two are joined by and.
    parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \\W $Phi0)]; $beta] $Phi\n           <->    [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, Last)]; $beta] $Phi\n               and [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \\X $Phi0)]; $beta] $Phi");
  
  final private val rg_box_comp_wstep_h0 =
    // No parameter function: every variable on the right already occurs on the left.
    primr_mlem("rgbox comp wstep", rg_box_comp_wstep_h0_pat)

  final private val rg_dia_comp_wstep_h0_pat =
    // Diamond form of the weak-step split. Both resulting diamonds keep $Run.
    parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \\W $Phi0)]; $beta \\> $Phi\n           <->    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, Last)]; $beta \\> $Phi\n               and \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \\X $Phi0)]; $beta \\> $Phi");
  
  final private val rg_dia_comp_wstep_h0 =
    primr_mlem("rgdia comp wstep", rg_dia_comp_wstep_h0_pat)

  //Rules for programs

  final private val rg_box_assign0_pat =
    // A parallel assignment takes one step. When $tau0, not blocked and \X Last hold, the
    // guarantee must hold with $INV -> $INVp, and under rely with $INV -> $INVd, $Phi holds in the
    // next state. $tau0 is not on the left; prg_asg_sparam receives $parasg and $vl2 to supply it.
    parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, $parasg] $Phi\n           <-> ($tau0 and not blocked and \\X Last -> $Guar and ($INV -> $INVp) and ($Rely and ($INV -> $INVd) -> \\X $Phi))");

  final private val rg_box_assign0 =
    // Two parameter functions joined by sparam_and: one fills $INVp and $INVd, the other fills
    // $tau0.
    primr_pmlem("rgbox assign", rg_box_assign0_pat, sparam_and(
      sparam_invpd(GlobalSig.invmv,GlobalSig.invpmv, GlobalSig.invdmv),
      prg_asg_sparam(GlobalSig.parasgmv,GlobalSig.tau0mv, GlobalSig.vl2mv)))

  final private val rg_dia_assign0_pat =
    // The diamond assignment has exactly the same right side as the box version, so $Run does not
    // appear after the rewrite.
    parse_patexpr("     \\<: $vl2 | $Rely, $Guar, $INV, $Run, $parasg \\> $Phi\n            <-> ($tau0 and not blocked and \\X Last -> $Guar and ($INV -> $INVp) and ($Rely and ($INV -> $INVd) -> \\X $Phi))");

  final private val rg_dia_assign0 =
    primr_pmlem("rgdia assign", rg_dia_assign0_pat, sparam_and(
      sparam_invpd(GlobalSig.invmv,GlobalSig.invpmv, GlobalSig.invdmv),
      prg_asg_sparam(GlobalSig.parasgmv,GlobalSig.tau0mv, GlobalSig.vl2mv)))

  /*
  lemma rgbox last assign:
    Last -> ([: ?vl | Rely, Guar, Inv, ?parasg] ?Phi <-> true) */

  final private val rg_box_last_assign0_pat =
    // prop_primmlem_pre is given an implication Last -> (... <-> true). The Last premise guards
    // the equivalence, so the rewrite to true applies only where Last holds.
    parse_patexpr("Last -> ([: $vl2 | $Rely, $Guar, $INV, $parasg] $Phi <-> true)");

  final private val rg_box_last_assign0 =
    // Uses prop_primmlem_pre and not primr_mlem, because the lemma is a guarded equivalence rather
    // than a plain one.
    prop_primmlem_pre("rgbox last assign", rg_box_last_assign0_pat)

  final private val rg_dia_last_assign0_pat =
    // Diamond form of the Last-guarded assignment rule.
    parse_patexpr("Last -> (\\<: $vl2 | $Rely, $Guar, $INV, $Run, $parasg \\> $Phi <-> true)");

  final private val rg_dia_last_assign0 =
    prop_primmlem_pre("rgdia last assign", rg_dia_last_assign0_pat)

  /*
  lemma rgbox skip:
    [: ?vl | Rely,Guar,INV, skip] ?Phi <->
      (?tau0 and not blocked and \X Last -> ($Guar and (inv -> inv')) and ($Rely and (inv -> inv') -> \X ?Phi))
  */

  final private val rg_box_skip0_pat =
    // skip has the same right side as assignment. Here $tau0 is built by sparam_eqlist from $vl2
    // alone, since there is no assignment to read it from.
    parse_patexpr("     [: $vl2 | $Rely, $Guar, $INV, skip] $Phi\n            <-> (   $tau0 and not blocked and \\X Last\n                 -> $Guar and ($INV -> $INVp) and ($Rely and ($INV -> $INVd) -> \\X $Phi))");

  final private val rg_box_skip0 =
    // The invariant function and sparam_eqlist are joined by sparam_and, so both $INVp/$INVd and
    // $tau0 are filled.
    primr_pmlem("rgbox skip", rg_box_skip0_pat, sparam_and(sparam_invpd(GlobalSig.invmv,GlobalSig.invpmv, GlobalSig.invdmv),
                                                          sparam_eqlist(GlobalSig.vl2mv, GlobalSig.tau0mv)))

  /*
  lemma rgdia skip:
    \<: ?vl | Rely,Guar,INV,skip\> ?Phi <->
      (?tau0 and not blocked and \X Last -> ($Guar and (inv -> inv')) and ($Rely and (inv -> inv') -> \X ?Phi))
  */

  final private val rg_dia_skip0_pat =
    // Diamond skip, with the same right side as the box skip.
    parse_patexpr("     \\<: $vl2 | $Rely, $Guar, $INV, $Run, skip \\> $Phi\n               <-> (   $tau0 and not blocked and \\X Last\n                    -> $Guar and ($INV -> $INVp) and ($Rely and ($INV -> $INVd) -> \\X $Phi))");

  final private val rg_dia_skip0 =
    primr_pmlem("rgdia skip", rg_dia_skip0_pat, sparam_and(sparam_invpd(GlobalSig.invmv,GlobalSig.invpmv, GlobalSig.invdmv),
                                                          sparam_eqlist(GlobalSig.vl2mv, GlobalSig.tau0mv)))

  /*
  lemma rgbox pblocked:
    [: ?vl | Rely,Guar,INV,pblocked] ?Phi <->
      (?tau0 and blocked and \X Last -> ($Guar and (inv -> inv')) and ($Rely and (inv -> inv') -> \X ?Phi))
  */

  final private val rg_box_pblocked0_pat =
    // Same shape as skip except that the step requires blocked, not not blocked.
    parse_patexpr("     [: $vl2 | $Rely, $Guar, $INV, pblocked] $Phi\n            <-> (   $tau0 and blocked and \\X Last\n                 -> $Guar and ($INV -> $INVp) and ($Rely and ($INV -> $INVd) -> \\X $Phi))");

  final private val rg_box_pblocked0 =
    // Same parameter functions as skip: the invariant pair and $tau0 from $vl2.
    primr_pmlem("rgbox pblocked", rg_box_pblocked0_pat, sparam_and(sparam_invpd(GlobalSig.invmv,GlobalSig.invpmv, GlobalSig.invdmv),
                                                               sparam_eqlist(GlobalSig.vl2mv, GlobalSig.tau0mv)))

  final private val rg_dia_pblocked0_pat =
    // Diamond pblocked, with the same right side as the box form.
    parse_patexpr("     \\<: $vl2 | $Rely, $Guar, $INV, $Run, pblocked \\> $Phi\n            <-> (   $tau0 and blocked and \\X Last\n                -> $Guar and ($INV -> $INVp) and ($Rely and ($INV -> $INVd) -> \\X $Phi))");

  final private val rg_dia_pblocked0 =
    primr_pmlem("rgdia pblocked", rg_dia_pblocked0_pat, sparam_and(sparam_invpd(GlobalSig.invmv,GlobalSig.invpmv, GlobalSig.invdmv),
                                                               sparam_eqlist(GlobalSig.vl2mv, GlobalSig.tau0mv)))

  /*
  lemma rgbox abort:
    [: ?vl | Rely,Guar,INV, abort] ?Phi <->
      (?tau0 and not blocked -> $Guar and (inv -> inv') and ($Rely and (inv -> inv') -> \X [: ?vl | Rely,Guar,INV, abort] ?Phi))
  */

  final private val rg_box_abort0_pat =
    // The abort guard has no \X Last, and the next-state formula is the same abort box again. Each
    // application therefore unfolds exactly one step.
    parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, abort] $Phi\n              <->    $tau0 and not blocked\n                  -> $Guar and ($INV -> $INVp) and ($Rely and ($INV -> $INVd) -> \\X [: $vl2 | $Rely, $Guar, $INV, abort] $Phi)");

  final private val rg_box_abort0 =
    // Same parameter functions as skip and pblocked.
    primr_pmlem("rgbox abort", rg_box_abort0_pat, sparam_and(sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv), sparam_eqlist(GlobalSig.vl2mv, GlobalSig.tau0mv)))

  final private val rg_dia_abort0_pat =
    // The diamond of abort reduces to the negation of the plain program formula [: $vl2 | abort].
    // Rely, guarantee, invariant and $Run all disappear.
    parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, abort \\> $Phi  <-> not [: $vl2 | abort ]");

  final private val rg_dia_abort0 =
    // Plain match lemma, since the right side introduces no new variable.
    primr_mlem("rgdia abort", rg_dia_abort0_pat)

  //rgbox last
  final private val rg_box_last_abort0_pat =
    // At a Last state the abort box rewrites to true.
    parse_patexpr("Last -> ([: $vl2 | $Rely, $Guar, $INV, abort] $Phi <-> true)");

  final private val rg_box_last_abort0 =
    prop_primmlem_pre("rgbox last abort", rg_box_last_abort0_pat)

  //rgdia last

  final private val rg_dia_last_abort0_pat =
    // Last-guarded diamond abort rule.
    parse_patexpr("Last -> (\\<: $vl2 | $Rely, $Guar, $INV, $Run, abort \\> $Phi <-> true)");

  final private val rg_dia_last_abort0 =
    prop_primmlem_pre("rgdia last abort", rg_dia_last_abort0_pat)

  /*
  lemma rgbox if:
   [: ?vl | Rely,Guar,INV, if ?phi then ?alpha else ?beta] ?Phi <->
    (?phi and [: ?vl | Rely,Guar,INV, skip;?alpha] ?Phi or
     not ?phi and [: ?vl | Rely,Guar,INV, skip;?beta] ?Phi)
  */

  final private val rg_box_if0_pat =
    // Each branch is prefixed with skip, so the test takes a step. The if* rule below has no such
    // skip.
    parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, if $phi then $alpha else $beta] $Phi\n                    <-> $phi and [: $vl2 | $Rely, $Guar, $INV, skip; $alpha] $Phi or not $phi and [: $vl2 | $Rely, $Guar, $INV, skip; $beta] $Phi");

  final private val rg_box_if0 =
    // Plain match lemma for the box if, used through rg_box_if_fun.
    primr_mlem("rgbox if", rg_box_if0_pat)

  /*
  lemma rgdia if:
   \<: ?vl | Rely,Guar,INV, if ?phi then ?alpha else ?beta\> ?Phi <->
    (?phi and \<: ?vl | Rely,Guar,INV, skip;?alpha\> ?Phi or
     not ?phi and \<: ?vl | Rely,Guar,INV, skip;?beta\> ?Phi)
  */

  final private val rg_dia_if0_pat =
    // Diamond if: the same skip-prefixed branches, each keeping $Run.
    parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, if $phi then $alpha else $beta \\> $Phi\n                    <-> $phi and \\<: $vl2 | $Rely, $Guar, $INV, $Run, skip; $alpha \\> $Phi or not $phi and \\<: $vl2 | $Rely, $Guar, $INV, $Run, skip; $beta \\> $Phi");

  final private val rg_dia_if0 =
    primr_mlem("rgdia if", rg_dia_if0_pat)

  /*
  lemma rgbox last if:
    Last -> ([: ?vl | Rely,Guar,INV, if ?phi then ?alpha else ?beta]?Phi <-> true)
  */

  final private val rg_box_last_if0_pat =
    // A box if at a Last state rewrites to true.
    parse_patexpr("Last -> ([: $vl2 | $Rely, $Guar, $INV, if $phi then $alpha else $beta] $Phi <-> true)");

  final private val rg_box_last_if0 =
    prop_primmlem_pre("rgbox last if", rg_box_last_if0_pat)

  /*
  lemma rgdia last if:
    Last -> (\<: ?vl | Rely,Guar,INV,if ?phi then ?alpha else ?beta \> ?Phi <-> true)
  */

  final private val rg_dia_last_if0_pat =
    // Last-guarded diamond if rule.
    parse_patexpr("Last -> (\\<: $vl2 | $Rely, $Guar,  $INV, $Run, if $phi then $alpha else $beta \\> $Phi <-> true)");

  final private val rg_dia_last_if0 =
    prop_primmlem_pre("rgdia last if", rg_dia_last_if0_pat)

  /*
  lemma rgbox itlif:
   [: ?vl | Rely,Guar,INV, if* ?phi then ?alpha else ?beta] ?Phi <->
    (?phi and [: ?vl | Rely,Guar,INV, ?alpha] ?Phi or
     not ?phi and [: ?vl | Rely,Guar,INV, ?beta] ?Phi)
  */

  final private val rg_box_itlif0_pat =
    // Unlike rgbox if, the branches run without a leading skip, so the test takes no step of its
    // own.
    parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, if* $phi then $alpha else $beta] $Phi\n                    <-> $phi and [: $vl2 | $Rely, $Guar, $INV, $alpha] $Phi or not $phi and [: $vl2 | $Rely, $Guar, $INV, $beta] $Phi");

  final private val rg_box_itlif0 =
    primr_mlem("rgbox itlif", rg_box_itlif0_pat)

  final private val rg_dia_itlif0_pat =
    // Diamond if*, with no skip before either branch.
    parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, if* $phi then $alpha else $beta \\> $Phi\n                    <-> $phi and \\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \\> $Phi or not $phi and \\<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \\> $Phi");

  final private val rg_dia_itlif0 =
    primr_mlem("rgdia itlif", rg_dia_itlif0_pat)

  /*
  lemma rgbox while:
    [: ?vl | Rely,Guar,INV, while ?phi do ?alpha] ?Phi <->
      (?phi and [: ?vl | Rely,Guar,INV, skip;?alpha;while ?phi do ?alpha]?Phi or
       not ?phi and [: ?vl | Rely,Guar,INV, skip]?Phi)
  */

  final private val rg_box_whl0_pat =
    // Unfolds the loop once: when $phi holds, skip, then $alpha, then the loop again; otherwise a
    // single skip.
    parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, while $phi do $alpha] $Phi\n              <->    $phi and [: $vl2 | $Rely, $Guar, $INV, skip; $alpha; while $phi do $alpha] $Phi\n                  or not $phi and [: $vl2 | $Rely, $Guar, $INV, skip] $Phi");

  final private val rg_box_whl0 =
    primr_mlem("rgbox whl", rg_box_whl0_pat)

  /*
  lemma rgdia while:
    \<: ?vl | Rely,Guar,INV, while ?phi do ?alpha\> ?Phi <->
      (?phi and \<: ?vl | Rely,Guar,INV, skip;?alpha;while ?phi do ?alpha\>?Phi or
       not ?phi and \<: ?vl | Rely,Guar,INV, skip\>?Phi)
  */

  final private val rg_dia_whl0_pat =
    // Diamond while, unfolded once in the same way. Every diamond on the right keeps $Run.
    parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, while $phi do $alpha \\> $Phi\n              <->    $phi and \\<: $vl2 | $Rely, $Guar, $INV, $Run, skip; $alpha; while $phi do $alpha \\> $Phi\n                  or not $phi and \\<: $vl2 | $Rely, $Guar, $INV, $Run, skip \\> $Phi");

  final private val rg_dia_whl0 =
    primr_mlem("rgdia whl", rg_dia_whl0_pat)

  /*
  lemma rgbox last while:
    Last -> ([: ?vl | Rely,Guar,INV, while ?phi do ?alpha]?Phi <-> true)
  */

  final private val rg_box_last_whl0_pat =
    // A box while at a Last state rewrites to true.
    parse_patexpr("Last -> ([: $vl2 | $Rely, $Guar, $INV, while $phi do $alpha] $Phi <-> true)");

  final private val rg_box_last_whl0 =
    prop_primmlem_pre("rgbox last while", rg_box_last_whl0_pat)

  /*
  lemma rgdia last while:
    Last -> (\<: ?vl | Rely,Guar,INV, while ?phi do ?alpha\> ?Phi <-> true)
  */

  final private val rg_dia_last_whl0_pat =
    // Last-guarded diamond while rule.
    parse_patexpr("Last ->(\\<: $vl2 | $Rely, $Guar, $INV, $Run, while $phi do $alpha \\> $Phi <-> true)");

  final private val rg_dia_last_whl0 =
    prop_primmlem_pre("rgdia last while", rg_dia_last_whl0_pat)

  /*
  lemma rgbox while*:
   [:?vl| Rely,Guar,INV,while* ?phi do ?alpha] ?Phi <->
     (?phi and [: ?vl | Rely,Guar,INV, [PL not Last and [: ?vl |?alpha]]; while* ?phi do ?alpha]?Phi or
      not ?phi and Last and ?Phi)
  */

  final private val rg_box_itlwhl0_pat =
    // No skip here. When $phi holds, the next body run is the program [PL not Last and [: $vl2 |
    // $alpha]], followed by the loop again. Otherwise the box reduces to Last and $Phi.
    parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, while* $phi do $alpha] $Phi\n           <->    $phi and [: $vl2 | $Rely, $Guar, $INV, [PL not Last and [: $vl2 | $alpha]]; while* $phi do $alpha] $Phi\n               or not $phi and Last and $Phi");

  final private val rg_box_itlwhl0 =
    primr_mlem("rgbox itlwhl", rg_box_itlwhl0_pat)

  /*
  lemma rgdia while*:
   \<: ?vl | Rely,Guar,INV,while* ?phi do ?alpha\> ?Phi <->
     (?phi and \<: ?vl | Rely,Guar,INV, [PL not Last and [: ?vl | ?alpha]]; while* ?phi do ?alpha\> ?Phi or
      not ?phi and Last and ?Phi)
  */

  final private val rg_dia_itlwhl0_pat =
    // Diamond while*, unfolded like the box version, with the same not Last conjunct on the body
    // segment.
    parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, while* $phi do $alpha \\> $Phi\n           <->    $phi and \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL not Last and [: $vl2 | $alpha]]; while* $phi do $alpha \\> $Phi\n               or not $phi and Last and $Phi");

  final private val rg_dia_itlwhl0 =
    primr_mlem("rgdia itlwhl", rg_dia_itlwhl0_pat)

  /*
  lemma rgbox let*:
    [: ?vl2 | Rely,Guar,INV, let* ?vdl in ?alpha]?phi <-> all ?vl. ?tau and \G ?tau1 -> [: ?vl1 | Rely,Guar,INV,?beta] ?phi
  */

  final private val rg_box_itllet0_pat =
    // $vl, $tau, $tau1, $vl1 and $beta appear only on the right. sparam_anylet receives $vdl, $vl2
    // and $alpha along with those five right-only variables.
    parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, let* $vdl in $alpha] $Phi\n                               <-> all $vl. $tau and \\G $tau1 -> [: $vl1 | $Rely, $Guar, $INV, $beta] $Phi");

  private val rg_box_itllet0 =
    // The same eight-argument sparam_anylet call serves let* and let, in box and diamond form.
    primr_pmlem("rgbox let*", rg_box_itllet0_pat, sparam_anylet(GlobalSig.vdlmv, GlobalSig.vl2mv, GlobalSig.alphamv, GlobalSig.vlmv, GlobalSig.taumv, GlobalSig.vl1mv, GlobalSig.betamv, GlobalSig.tau1mv))

  final private val rg_dia_itllet0_pat =
    // Diamond let*, with the same quantified, \G-guarded right side.
    parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, let* $vdl in $alpha \\> $Phi\n                               <-> all $vl. $tau and \\G $tau1 -> \\<: $vl1 | $Rely, $Guar, $INV, $Run, $beta \\> $Phi");

  final private val rg_dia_itllet0 =
    primr_pmlem("rgdia let*", rg_dia_itllet0_pat, sparam_anylet(GlobalSig.vdlmv, GlobalSig.vl2mv, GlobalSig.alphamv, GlobalSig.vlmv, GlobalSig.taumv, GlobalSig.vl1mv, GlobalSig.betamv, GlobalSig.tau1mv))

  /*
  lemma rgbox let:
    [: ?vl2 | Rely,Guar,INV, let ?vdl in ?alpha]?phi <-> all ?vl. ?tau and \G ?tau1 -> [: ?vl1 | Rely,Guar,INV, skip;?beta] ?phi
  */

  final private val rg_box_let0_pat =
    // Like let*, but the body is prefixed with skip, as with if and while.
    parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, let $vdl in $alpha] $Phi\n                               <-> all $vl. $tau and \\G $tau1 -> [: $vl1 | $Rely, $Guar, $INV, skip;$beta] $Phi");
  
  final private val rg_box_let0 =
    // Same parameter function as the let* rules.
    primr_pmlem("rgbox let", rg_box_let0_pat, sparam_anylet(GlobalSig.vdlmv, GlobalSig.vl2mv, GlobalSig.alphamv, GlobalSig.vlmv, GlobalSig.taumv, GlobalSig.vl1mv, GlobalSig.betamv, GlobalSig.tau1mv))

  /* lemma rgdia let:
    \<: ?vl2 | Rely,Guar,INV, let ?vdl in ?alpha\> ?phi <-> all ?vl. ?tau and \G ?tau1 -> \<: ?vl1 | Rely,Guar,INV, skip;?beta\> ?phi
  */

  final private val rg_dia_let0_pat =
    // Diamond let, with skip before $beta.
    parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, let $vdl in $alpha \\> $Phi\n                               <-> all $vl. $tau and \\G $tau1 -> \\<: $vl1 | $Rely, $Guar, $INV, $Run, skip;$beta \\> $Phi");
  
  final private val rg_dia_let0 =
    primr_pmlem("rgdia let", rg_dia_let0_pat,  sparam_anylet(GlobalSig.vdlmv, GlobalSig.vl2mv, GlobalSig.alphamv, GlobalSig.vlmv, GlobalSig.taumv, GlobalSig.vl1mv, GlobalSig.betamv, GlobalSig.tau1mv))

  // Last -> (<let program formula> <-> true)
  final private val rg_box_last_let0_pat =
    // A box let at a Last state rewrites to true.
    parse_patexpr("Last -> ([: $vl2 | $Rely, $Guar, $INV, let $vdl in $alpha] $Phi <-> true)");
  
    final private val rg_box_last_let0 =
      prop_primmlem_pre("rgbox last let", rg_box_last_let0_pat)

    final private val rg_dia_last_let0_pat =
    // Diamond form of the Last-guarded let rule.
    parse_patexpr("Last -> (\\<: $vl2 | $Rely, $Guar, $INV, $Run, let $vdl in $alpha \\> $Phi <-> true)");
  
    final private val rg_dia_last_let0 =
      prop_primmlem_pre("rgbox last let", rg_dia_last_let0_pat)

  /*
  lemma rgbox choose*:
    [: ?vl | Rely,Guar,INV, choose* ?vl with ?psi in ?alpha ifnone ?beta]?Phi <->
       [: ?vl | Rely,Guar,INV, let* ?vdl0 in [PL ?psi and [: ?vl | ?alpha]]] $Phi and
       (not ex ?vl:: ?psi -> [: ?vl | Rely,Guar,INV, ?beta] ?Phi)
  */
  /* lemma rgdia choose*:
    \<: ?vl | Rely,Guar,INV, choose* ?vl with ?psi in ?alpha ifnone ?beta\>?Phi <->
       \<: ?vl | Rely,Guar,INV, let* ?vdl0 in [PL ?psi and [: ?vl | ?alpha]]\> $Phi and
       (not ex ?vl:: ?psi -> \<: ?vl | Rely,Guar,INV, ?beta\> ?Phi)
  */

  final private val rg_box_fullitlchs0_pat = 
    // Turns choose* with ifnone into a let* over $vdl0 that runs [PL $psi and [: $vl2 | $alpha]],
    // joined with an ifnone case for $beta guarded by not ex $vl. $psi.
    parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, choose* $vl with $psi in $alpha ifnone $beta] $Phi\n                         <->    [: $vl2 | $Rely, $Guar, $INV, let* $vdl0 in [PL $psi and [: $vl2 | $alpha]]] $Phi\n                             and ((not ex $vl. $psi) -> [: $vl2 | $Rely, $Guar, $INV, $beta] $Phi)");
  
  final private val rg_box_fullitlchs0 =
    // mksparam_app reads the matched $vl and binds $vdl0 to prg_chs_app of it.
    primr_pmlem("rgbox choose", rg_box_fullitlchs0_pat,
                mksparam_app(GlobalSig.vlmv, GlobalSig.vdl0mv, (vl : List[Xov]) => prg_chs_app(vl)))

  final private val rg_dia_fullitlchs0_pat = 
    // Diamond choose* with ifnone, rewritten the same way, with $Run in each diamond.
    parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, choose* $vl with $psi in $alpha ifnone $beta \\> $Phi\n                         <->    \\<: $vl2 | $Rely, $Guar, $INV, $Run, let* $vdl0 in [PL $psi and [: $vl2 | $alpha]] \\> $Phi\n                             and ((not ex $vl. $psi) -> \\<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \\> $Phi)");
  
  final private val rg_dia_fullitlchs0 =
    primr_pmlem("rgdia choose", rg_dia_fullitlchs0_pat,
                mksparam_app(GlobalSig.vlmv, GlobalSig.vdl0mv, (vl : List[Xov]) => prg_chs_app(vl)))

  /*
  lemma rgbox choose*:
   [: ?vl | Rely,Guar,INV, choose* ?vl with ?psi in ?alpha]$Phi <->
       [: ?vl | Rely,Guar,INV, let* ?vdl0 in [PL ?psi and [: ?vl | ?alpha]]] $Phi
  */

  final private val rg_box_itlchs0_pat =
    // choose* without ifnone drops the second conjunct and keeps only the let* box.
    parse_patexpr("     [: $vl2 | $Rely, $Guar, $INV, choose* $vl with $psi in $alpha] $Phi\n          <-> [: $vl2 | $Rely, $Guar, $INV, let* $vdl0 in [PL $psi and [: $vl2 | $alpha]]] $Phi");
  
  final private val rg_box_itlchs0 =
    primr_pmlem("rgbox choose", rg_box_itlchs0_pat,
                mksparam_app(GlobalSig.vlmv, GlobalSig.vdl0mv, (vl : List[Xov]) => prg_chs_app(vl)))

  final private val rg_dia_itlchs0_pat =
    // Unlike the box form, the diamond without ifnone adds the conjunct ex $vl. $psi, so a diamond
    // over a choice with no candidate cannot come out true here.
    parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, choose* $vl with $psi in $alpha \\> $Phi\n                     <->    \\<: $vl2 | $Rely, $Guar, $INV, $Run, let* $vdl0 in [PL $psi and [: $vl2 | $alpha]] \\> $Phi\n                         and ex $vl. $psi");
  
  final private val rg_dia_itlchs0 =
    primr_pmlem("rgdia choose", rg_dia_itlchs0_pat,
                mksparam_app(GlobalSig.vlmv, GlobalSig.vdl0mv, (vl : List[Xov]) => prg_chs_app(vl)))

  /*
  lemma rgbox choose:
    [: ?vl | Rely,Guar,INV, choose ?vl with ?psi in ?alpha ifnone ?beta]?Phi <->
       [: ?vl | Rely,Guar,INV, let* ?vdl0 in [PL ?psi and [: ?vl | skip;?alpha]]] $Phi and
       (not ex ?vl:: ?psi -> [: ?vl | Rely,Guar,INV, skip;?beta] ?Phi)
  */

  /*
  lemma rgdia choose:
    \<: ?vl | Rely,Guar,INV, choose ?vl with ?psi in ?alpha ifnone ?beta\>?Phi <->
       \<: ?vl | Rely,Guar,INV, let* ?vdl0 in [PL ?psi and [: ?vl | skip;?alpha]]\> $Phi and
       (not ex ?vl:: ?psi -> \<: ?vl | Rely,Guar,INV, skip;?beta\> ?Phi)
  */

  final private val rg_box_fullchs0_pat =
    // choose (without *) gives the same let* form with skip added before $alpha in the chosen case
    // and before $beta in the ifnone case.
    parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, choose $vl with $psi in $alpha ifnone $beta] $Phi\n                         <->    [: $vl2 | $Rely, $Guar, $INV, let* $vdl0 in [PL $psi and [: $vl2 | skip;$alpha]]] $Phi\n                             and ((not ex $vl. $psi) -> [: $vl2 | $Rely, $Guar, $INV, skip;$beta] $Phi)");
  
  final private val rg_box_fullchs0 =
    // Same $vdl0 parameter function as the choose* rules.
    primr_pmlem("rgbox choose", rg_box_fullchs0_pat,
                mksparam_app(GlobalSig.vlmv, GlobalSig.vdl0mv, (vl : List[Xov]) => prg_chs_app(vl)))

  final private val rg_dia_fullchs0_pat =
    // Diamond choose with ifnone, skip-prefixed like the box form.
    parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, choose $vl with $psi in $alpha ifnone $beta \\> $Phi\n                         <->    \\<: $vl2 | $Rely, $Guar, $INV, $Run, let* $vdl0 in [PL $psi and [: $vl2 | skip;$alpha]] \\> $Phi\n                             and ((not ex $vl. $psi) -> \\<: $vl2 | $Rely, $Guar, $INV, $Run, skip;$beta \\> $Phi)");
  
  final private val rg_dia_fullchs0 =
    primr_pmlem("rgdia choose", rg_dia_fullchs0_pat,
                mksparam_app(GlobalSig.vlmv, GlobalSig.vdl0mv, (vl : List[Xov]) => prg_chs_app(vl)))

  /**
   * choose without ifnone: only the skip-prefixed let* box remains.
   */
  final private val rg_box_chs0_pat = parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, choose $vl with $psi in $alpha] $Phi\n                     <->    [: $vl2 | $Rely, $Guar, $INV, let* $vdl0 in [PL $psi and [: $vl2 | skip;$alpha]]] $Phi");
  
  final private val rg_box_chs0 =
    primr_pmlem("rgbox choose", rg_box_chs0_pat,
                mksparam_app(GlobalSig.vlmv, GlobalSig.vdl0mv, (vl : List[Xov]) => prg_chs_app(vl)))

  /**
   * Diamond choose without ifnone also gets the ex $vl. $psi conjunct.
   */
  final private val rg_dia_chs0_pat = parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, choose $vl with $psi in $alpha \\> $Phi\n                     <->    \\<: $vl2 | $Rely, $Guar, $INV, $Run, let* $vdl0 in [PL $psi and [: $vl2 | skip;$alpha]] \\> $Phi\n                         and ex $vl. $psi");
  
  final private val rg_dia_chs0 =
    primr_pmlem("rgdia choose", rg_dia_chs0_pat,
                mksparam_app(GlobalSig.vlmv, GlobalSig.vdl0mv, (vl : List[Xov]) => prg_chs_app(vl)))

  // Last -> (<choose program formula> <-> true)
  final private val rg_box_last_fullchs0_pat =
    // A box choose with ifnone at a Last state rewrites to true. No Last rule is given for the
    // other choose forms.
    parse_patexpr("Last -> ([: $vl2 | $Rely, $Guar, $INV, choose $vl with $phi in $alpha ifnone $beta] $Phi <-> true)");

  final private val rg_box_last_fullchs0 =
    prop_primmlem_pre("rgbox last choose", rg_box_last_fullchs0_pat)

  final private val rg_dia_last_fullchs0_pat =
    parse_patexpr("Last -> (\\<: $vl2 | $Rely, $Guar, $INV, $Run, choose $vl with $phi in $alpha ifnone $beta \\> $Phi <-> true)");

  final private val rg_dia_last_fullchs0 =
    // Last-guarded diamond choose rule.
    prop_primmlem_pre("rgdia last fullchs", rg_dia_last_fullchs0_pat)
  
  final private val rg_box_itlpor0_pat =
    // Nondeterministic or* becomes the conjunction of two boxes, one per branch, with no skip.
    parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, $alpha or* $beta] $Phi\n                             <-> [: $vl2 | $Rely, $Guar, $INV, $alpha] $Phi and [: $vl2 | $Rely, $Guar, $INV, $beta] $Phi");

  final private val rg_box_itlpor0 =
    primr_mlem("rg box or*", rg_box_itlpor0_pat)

  final private val rg_dia_itlpor0_pat =
    // Diamond or* splits into a conjunction of the two diamonds in the same way.
    parse_patexpr("   \\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha or* $beta \\> $Phi\n                             <-> \\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \\> $Phi and \\<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \\> $Phi");
  
  final private val rg_dia_itlpor0 =
    primr_mlem("rgdia or*", rg_dia_itlpor0_pat)

  final private val rg_box_por0_pat =
    // The or rule has the same right side as or*, so both forms of choice split without an added
    // step.
    parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, $alpha or $beta] $Phi\n                             <-> [: $vl2 | $Rely, $Guar, $INV, $alpha] $Phi and [: $vl2 | $Rely, $Guar, $INV, $beta] $Phi");

  final private val rg_box_por0 =
    primr_mlem("rg box or", rg_box_por0_pat)

  final private val rg_dia_por0_pat =
    // Diamond or, with the same right side as diamond or*.
    parse_patexpr("   \\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha or $beta \\> $Phi\n                             <-> \\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \\> $Phi and \\<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \\> $Phi");
  
  final private val rg_dia_por0 =
    primr_mlem("rgdia or", rg_dia_por0_pat)

  /*
  lemma rgbox last por:
    Last -> ([: ?vl2 | Rely,Guar,INV, ?alpha or ?beta]$Phi <-> true)
   */

  final private val rg_box_last_por0_pat =
    // A box or at a Last state rewrites to true.
    parse_patexpr("Last -> ([: $vl2 | $Rely, $Guar, $INV, $alpha or $beta] $Phi <-> true)");
  
  final private val rg_box_last_por0 =
    prop_primmlem_pre("rgbox last por", rg_box_last_por0_pat)

  final private val rg_dia_last_por0_pat =
    // Last-guarded diamond or rule.
    parse_patexpr("Last -> (\\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha or $beta \\> $Phi <-> true)");
  
  final private val rg_dia_last_por0 =
    prop_primmlem_pre("rgbox last por", rg_dia_last_por0_pat)

  /*
  lemma rgbox star:
    [: ?vl | Rely,Guar,INV, {?alpha} star]$Phi <->
       [: ?vl | Rely,Guar,INV, [PL [: ?vl | ?alpha] and not Last]; {?alpha} star]$Phi and (Last -> $Phi)
  */

  final private val rg_box_pstar0_pat =
    // Star unfolds into one iteration [PL [: $vl2 | $alpha] and not Last] followed by the star
    // again, conjoined with Last -> $Phi for the case of stopping now.
    parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, {$alpha} star]  $Phi\n            <->    [: $vl2 | $Rely, $Guar, $INV, [PL [: $vl2 | $alpha] and not Last]; {$alpha} star] $Phi\n               and (Last -> $Phi)");

  final private val rg_box_pstar0 =
    primr_mlem("rgbox pstar", rg_box_pstar0_pat)

  final private val rg_dia_pstar0_pat =
    // Diamond star, unfolded in the same way, with both conjuncts kept.
    parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, {$alpha} star \\> $Phi\n           <->    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL [: $vl2 | $alpha] and not Last]; {$alpha} star \\> $Phi\n               and (Last -> $Phi)");
  
  final private val rg_dia_pstar0 =
    primr_mlem("rgdia pstar", rg_dia_pstar0_pat)

  /*
  lemma rgbox await:
  [: ?vl | Rely, Guar,INV,await ?phi]?Phi <->
    (?phi and Last -> ?Phi) and
    (not ?phi and ?tau0 and not Last and blocked ->
    Guar and (inv -> inv') and (Rely and (inv -> inv') -> \X [: ?vl | Rely, Guar,INV,await ?phi]?Phi))
  */

  final private val rg_box_awt0_pat =
    // If $phi holds at Last, $Phi must hold. If $phi fails at a blocked non-last state, the usual
    // guarantee and rely step follows, and the same await box must hold in the next state.
    parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, await $phi] $Phi\n           <->    ($phi and Last -> $Phi)\n               and (  not $phi and $tau0 and not Last and blocked\n                    -> $Guar and ($INV -> $INVp) and ($Rely and ($INV -> $INVd) -> \\X [: $vl2 | $Rely, $Guar, $INV, await $phi] $Phi))");

  final private val rg_box_awt0 =
    // The invariant pair and $tau0 from $vl2 are filled as in skip.
    primr_pmlem("rgbox awt", rg_box_awt0_pat,
                sparam_and(sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv,
                                        GlobalSig.invdmv), sparam_eqlist(GlobalSig.vl2mv, GlobalSig.tau0mv)))

  /*
  lemma rgdia await:
    \<: ?vl | Rely, Guar,INV,await ?phi\>?Phi <->
    (?phi and Last -> ?Phi) and
    (not ?phi and ?tau0 and not Last and blocked ->
    Guar and (inv -> inv') and (Rely and (inv -> inv') -> \X \<: ?vl | Rely, Guar,INV,await ?phi\>?Phi))
  */
  final private val rg_dia_awt0_pat =
    // Diamond await, with the same two cases and the same await diamond in the next state.
    parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, await $phi \\> $Phi\n           <->    ($phi and Last -> $Phi)\n               and (   not $phi and $tau0 and not Last and blocked\n                    -> $Guar  and ($INV -> $INVp)and ($Rely and ($INV -> $INVd) -> \\X \\<: $vl2 | $Rely, $Guar, $INV, $Run, await $phi \\> $Phi))");

  final private val rg_dia_awt0 =
    primr_pmlem("rgdia awt", rg_dia_awt0_pat,
                sparam_and(sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv,
                                        GlobalSig.invdmv), sparam_eqlist(GlobalSig.vl2mv, GlobalSig.tau0mv)))

  /*
  lemma rgbox last await:
    Last -> ([: ?vl | Rely, Guar,INV,await ?phi]$Phi <-> (?phi -> $Phi))
  */

  final private val rg_box_last_awt0_pat =
    // Unlike the other Last rules, the result here is $phi -> $Phi rather than true.
    parse_patexpr("Last -> ([: $vl2 | $Rely, $Guar, $INV, await $phi] $Phi <-> ($phi -> $Phi))");
  
  final private val rg_box_last_awt0 =
    prop_primmlem_pre("rgbox last await", rg_box_last_awt0_pat)

  final private val rg_dia_last_awt0_pat =
    // Last-guarded diamond await: at Last the diamond reduces to $phi -> $Phi.
    parse_patexpr("Last ->(\\<: $vl2 | $Rely, $Guar, $INV, $Run, await $phi \\> $Phi <-> ($phi -> $Phi))");
  
  final private val rg_dia_last_awt0 =
    prop_primmlem_pre("rgdia last await", rg_dia_last_awt0_pat)

  /*
  lemma rgbox exprprog dual:
     [: ?vl | Rely,Guar,INV,[PL [: ?vl | ?alpha]]]$Phi <->
       [: ?vl | Rely,Guar,INV,?alpha]$Phi
  */

  final private val rg_box_exprprog_dual0_pat =
    // A [PL ...] wrapping a plain program formula over the same $vl2 is removed, leaving a box on
    // $alpha directly.
    parse_patexpr("[: $vl2 | $Rely, $Guar, $INV, [PL [: $vl2 | $alpha]]] $Phi <-> [: $vl2 | $Rely, $Guar, $INV, $alpha] $Phi");
  
  final private val rg_box_exprprog_dual0 =
    primr_mlem("rgbox exprprog dual", rg_box_exprprog_dual0_pat)

  final private val rg_dia_exprprog_dual0_pat =
    // Diamond form: [PL [: $vl2 | $alpha]] becomes $alpha, with $Run unchanged.
    parse_patexpr("\\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL [: $vl2 | $alpha]] \\> $Phi <-> \\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \\> $Phi");
  
  final private val rg_dia_exprprog_dual0 =
    primr_mlem("rgdia exprprog dual", rg_dia_exprprog_dual0_pat)

  /*
  lemma rgbox progexpr dual:
  [: ?vl | Rely,Guar, INV,[PL ?phi]]$Phi <->
  (?phi -> (Rely and (inv -> inv') -+-> (Last :: $Phi; Guar and (inv -> inv'))))
  */
  
  final private val rg_box_progexpr_dual0_pat =
    // A box over [PL $phi] unfolds into the same -+-> shape as rgbox expand, guarded by $phi
    // instead of a program formula.
    parse_patexpr("      [: $vl2 | $Rely, $Guar, $INV, [PL $phi]] $Phi\n        <-> ($phi ->  ($Rely and ($INVp -> $INVd)) -+-> (Last :: $Phi; $Guar and ($INV -> $INVp)))");

  final private val rg_box_progexpr_dual0 =
    primr_pmlem("rgbox progexpr dual", rg_box_progexpr_dual0_pat, sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv))

  /*
  lemma rgdia progexpr dual:
  \<: ?vl | Rely,Guar, INV,[PL ?phi]\>$Phi <->
  (?phi -> (Rely and (inv -> inv') -+-> (Last :: $Phi; Guar and (inv -> inv'))) and \F Last)
  */
  
  final private val rg_dia_progexpr_dual0_pat =
    // Diamond form of the unfolding, with \F Last added inside the implication.
    parse_patexpr("     \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $phi] \\> $Phi\n           <-> ($phi ->  ($Rely and ($INVp -> $INVd) -+-> (Last :: $Phi; $Guar and ($INV -> $INVp))) and \\F Last)");
  
  final private val rg_dia_progexpr_dual0 =
    primr_pmlem("rgdia progexpr dual", rg_dia_progexpr_dual0_pat, sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv))  

    
  /*
  lemma rgbox atomic:
  [: ?vl | Rely,Guar,INV,atomic ( ?phi ) { ?alpha } ]?Phi0 <->
    [: ?vl | Rely,Guar,INV,if* ?phi and \< ?beta \> true then choose* ?vl with ?psi in ?parasg else {pblocked; atomic ( ?phi ) { ?alpha }} ] ?Phi0
  */
  final private val prg_rgbox_atomic_ptl_rule_pat =
    // atomic ($phi) {$alpha} becomes an if*. When $phi and \<| $beta \|> true hold, a choose*
    // picks $vl satisfying $psi and runs $parasg; otherwise the block runs pblocked and tries the
    // same atomic block again.
    parse_patexpr(
      " [: $vl2 | $Rely, $Guar, $INV, atomic ($phi) { $alpha } ] $Phi0\n                                                       <-> [: $vl2 | $Rely, $Guar, $INV, if* $phi and \\<| $beta \\|> true then\n                                                                                           choose* $vl with $psi in $parasg\n                                                                                         else\n                                                                                           {pblocked; atomic ($phi) { $alpha }} ] $Phi0");

  /**
   * sparam_atomic receives $vl2 and $alpha together with the four right-only variables $beta, $vl,
   * $psi and $parasg.
   */
  final private val  prg_rgbox_atomic_ptl_rule = primr_pmlem("rgbox atomic", prg_rgbox_atomic_ptl_rule_pat,
    sparam_atomic(GlobalSig.vl2mv,GlobalSig.alphamv,
                  GlobalSig.betamv,
                  GlobalSig.vlmv,
                  GlobalSig.psimv,
                  GlobalSig.parasgmv))

  final private val prg_rgdia_atomic_ptl_rule_pat =
    // Diamond atomic, rewritten into the same if* shape with $Run kept.
    parse_patexpr(
      " \\<: $vl2 | $Rely, $Guar, $INV, $Run, atomic ($phi) { $alpha } \\> $Phi0\n                                                       <-> \\<: $vl2 | $Rely, $Guar, $INV, $Run, if* $phi and \\<| $beta \\|> true then\n                                                                                                  choose* $vl with $psi in $parasg\n                                                                                                else\n                                                                                                  {pblocked; atomic ($phi) { $alpha }} \\> $Phi0");

  /**
   * Same sparam_atomic call as the box atomic rule.
   */
  final private val  prg_rgdia_atomic_ptl_rule = primr_pmlem("rgdia atomic", prg_rgdia_atomic_ptl_rule_pat,
    sparam_atomic(GlobalSig.vl2mv,GlobalSig.alphamv,GlobalSig.betamv,
                  GlobalSig.vlmv,
                  GlobalSig.psimv,GlobalSig.parasgmv))

  // helper/script functions

  
  final private val rgb_lems0 =
    // Box lemma strategies in the order 1, 2, 4, 5. Every tagged copy below keeps this order.
    List(rg_box_lem1, rg_box_lem2, rg_box_lem4, rg_box_lem5)
  final private val rgd_lems0 =
    List(rg_dia_lem1, rg_dia_lem2, rg_dia_lem4, rg_dia_lem5)
  
  /**
   * A flat list of 136 strategies. First come the two untagged lists of 4. Then come 32 tagged
   * lists: for each of 16 hash values from skip to pstar, a box list and then a diamond list. That
   * gives 34 lists of 4, and 34 × 4 = 136.
   */
  final val rg_lems =
    List(rgb_lems0, rgd_lems0,
         set_hash_stratli(rgb_lems0, Hashval.hashval_rgb_skip),
         set_hash_stratli(rgd_lems0, Hashval.hashval_rgd_skip),
         set_hash_stratli(rgb_lems0, Hashval.hashval_rgb_abort),
         set_hash_stratli(rgd_lems0, Hashval.hashval_rgd_abort),
         set_hash_stratli(rgb_lems0, Hashval.hashval_rgb_parasg),
         set_hash_stratli(rgd_lems0, Hashval.hashval_rgd_parasg),
         set_hash_stratli(rgb_lems0, Hashval.hashval_rgb_comp),
         set_hash_stratli(rgd_lems0, Hashval.hashval_rgd_comp),
         set_hash_stratli(rgb_lems0, Hashval.hashval_rgb_exprprog),
         set_hash_stratli(rgd_lems0, Hashval.hashval_rgd_exprprog),
         set_hash_stratli(rgb_lems0, Hashval.hashval_rgb_if),
         set_hash_stratli(rgd_lems0, Hashval.hashval_rgd_if),
         set_hash_stratli(rgb_lems0, Hashval.hashval_rgb_itlif),
         set_hash_stratli(rgd_lems0, Hashval.hashval_rgd_itlif),
         set_hash_stratli(rgb_lems0, Hashval.hashval_rgb_while),
         set_hash_stratli(rgd_lems0, Hashval.hashval_rgd_while),
         set_hash_stratli(rgb_lems0, Hashval.hashval_rgb_itlwhile),
         set_hash_stratli(rgd_lems0, Hashval.hashval_rgd_itlwhile),
         set_hash_stratli(rgb_lems0, Hashval.hashval_rgb_call),
         set_hash_stratli(rgd_lems0, Hashval.hashval_rgd_call),
         set_hash_stratli(rgb_lems0, Hashval.hashval_rgb_itllet),
         set_hash_stratli(rgd_lems0, Hashval.hashval_rgd_itllet),
         set_hash_stratli(rgb_lems0, Hashval.hashval_rgb_itlchoose),
         set_hash_stratli(rgd_lems0, Hashval.hashval_rgd_itlchoose),
         set_hash_stratli(rgb_lems0, Hashval.hashval_rgb_fullitlchoose),
         set_hash_stratli(rgd_lems0, Hashval.hashval_rgd_fullitlchoose),
         set_hash_stratli(rgb_lems0, Hashval.hashval_rgb_itlpor),
         set_hash_stratli(rgd_lems0, Hashval.hashval_rgd_itlpor),
         set_hash_stratli(rgb_lems0, Hashval.hashval_rgb_await),
         set_hash_stratli(rgd_lems0, Hashval.hashval_rgd_await),
         set_hash_stratli(rgb_lems0, Hashval.hashval_rgb_pstar),
         set_hash_stratli(rgd_lems0, Hashval.hashval_rgd_pstar)
    ).flatten

  /**
   * Method references turned into functions. Each maps an inner state function to a state
   * function, as rg_box_lem1_fun does.
   */
  final private val rgb_lem_funs0 =
    List(rg_box_lem1_fun, rg_box_lem2_fun, rg_box_lem4_fun, rg_box_lem5_fun)
  final private val rgd_lem_funs0 =
    List(rg_dia_lem1_fun, rg_dia_lem2_fun, rg_dia_lem4_fun, rg_dia_lem5_fun)

  /**
   * Same 136-entry layout as rg_lems, but as (hash, function) pairs. The first two groups are
   * paired explicitly with hashval_none, where rg_lems leaves the Strategy's own hashval_none in
   * place.
   */
  final val rg_lem_funs =
    List(pair_hash_stratli(rgb_lem_funs0, Hashval.hashval_none),
         pair_hash_stratli(rgd_lem_funs0, Hashval.hashval_none),
         pair_hash_stratli(rgb_lem_funs0, Hashval.hashval_rgb_skip),
         pair_hash_stratli(rgd_lem_funs0, Hashval.hashval_rgd_skip),
         pair_hash_stratli(rgb_lem_funs0, Hashval.hashval_rgb_abort),
         pair_hash_stratli(rgd_lem_funs0, Hashval.hashval_rgd_abort),
         pair_hash_stratli(rgb_lem_funs0, Hashval.hashval_rgb_parasg),
         pair_hash_stratli(rgd_lem_funs0, Hashval.hashval_rgd_parasg),
         pair_hash_stratli(rgb_lem_funs0, Hashval.hashval_rgb_comp),
         pair_hash_stratli(rgd_lem_funs0, Hashval.hashval_rgd_comp),
         pair_hash_stratli(rgb_lem_funs0, Hashval.hashval_rgb_exprprog),
         pair_hash_stratli(rgd_lem_funs0, Hashval.hashval_rgd_exprprog),
         pair_hash_stratli(rgb_lem_funs0, Hashval.hashval_rgb_if),
         pair_hash_stratli(rgd_lem_funs0, Hashval.hashval_rgd_if),
         pair_hash_stratli(rgb_lem_funs0, Hashval.hashval_rgb_itlif),
         pair_hash_stratli(rgd_lem_funs0, Hashval.hashval_rgd_itlif),
         pair_hash_stratli(rgb_lem_funs0, Hashval.hashval_rgb_while),
         pair_hash_stratli(rgd_lem_funs0, Hashval.hashval_rgd_while),
         pair_hash_stratli(rgb_lem_funs0, Hashval.hashval_rgb_itlwhile),
         pair_hash_stratli(rgd_lem_funs0, Hashval.hashval_rgd_itlwhile),
         pair_hash_stratli(rgb_lem_funs0, Hashval.hashval_rgb_call),
         pair_hash_stratli(rgd_lem_funs0, Hashval.hashval_rgd_call),
         pair_hash_stratli(rgb_lem_funs0, Hashval.hashval_rgb_itllet),
         pair_hash_stratli(rgd_lem_funs0, Hashval.hashval_rgd_itllet),
         pair_hash_stratli(rgb_lem_funs0, Hashval.hashval_rgb_itlchoose),
         pair_hash_stratli(rgd_lem_funs0, Hashval.hashval_rgd_itlchoose),
         pair_hash_stratli(rgb_lem_funs0, Hashval.hashval_rgb_fullitlchoose),
         pair_hash_stratli(rgd_lem_funs0, Hashval.hashval_rgd_fullitlchoose),
         pair_hash_stratli(rgb_lem_funs0, Hashval.hashval_rgb_itlpor),
         pair_hash_stratli(rgd_lem_funs0, Hashval.hashval_rgd_itlpor),
         pair_hash_stratli(rgb_lem_funs0, Hashval.hashval_rgb_await),
         pair_hash_stratli(rgd_lem_funs0, Hashval.hashval_rgd_await),
         pair_hash_stratli(rgb_lem_funs0, Hashval.hashval_rgb_pstar),
         pair_hash_stratli(rgd_lem_funs0, Hashval.hashval_rgd_pstar)
    ).flatten

  /**
   * The four box context strategies, with prefixes 1, 2, 4 and 5.
   */
  final private val rgb_ctxtlems0 =
    List(rg_box_ctxtlem1, rg_box_ctxtlem2, rg_box_ctxtlem4, rg_box_ctxtlem5)
  final private val rgd_ctxtlems0 =
    List(rg_dia_ctxtlem1, rg_dia_ctxtlem2, rg_dia_ctxtlem4, rg_dia_ctxtlem5)

  /**
   * Context counterpart of rg_lems, with the same 34 × 4 = 136 layout and the same order of hash
   * values.
   */
  final val rg_ctxtlems =
    List(rgb_ctxtlems0, rgd_ctxtlems0,
         set_hash_stratli(rgb_ctxtlems0, Hashval.hashval_rgb_skip),
         set_hash_stratli(rgd_ctxtlems0, Hashval.hashval_rgd_skip),
         set_hash_stratli(rgb_ctxtlems0, Hashval.hashval_rgb_abort),
         set_hash_stratli(rgd_ctxtlems0, Hashval.hashval_rgd_abort),
         set_hash_stratli(rgb_ctxtlems0, Hashval.hashval_rgb_parasg),
         set_hash_stratli(rgd_ctxtlems0, Hashval.hashval_rgd_parasg),
         set_hash_stratli(rgb_ctxtlems0, Hashval.hashval_rgb_comp),
         set_hash_stratli(rgd_ctxtlems0, Hashval.hashval_rgd_comp),
         set_hash_stratli(rgb_ctxtlems0, Hashval.hashval_rgb_exprprog),
         set_hash_stratli(rgd_ctxtlems0, Hashval.hashval_rgd_exprprog),
         set_hash_stratli(rgb_ctxtlems0, Hashval.hashval_rgb_if),
         set_hash_stratli(rgd_ctxtlems0, Hashval.hashval_rgd_if),
         set_hash_stratli(rgb_ctxtlems0, Hashval.hashval_rgb_itlif),
         set_hash_stratli(rgd_ctxtlems0, Hashval.hashval_rgd_itlif),
         set_hash_stratli(rgb_ctxtlems0, Hashval.hashval_rgb_while),
         set_hash_stratli(rgd_ctxtlems0, Hashval.hashval_rgd_while),
         set_hash_stratli(rgb_ctxtlems0, Hashval.hashval_rgb_itlwhile),
         set_hash_stratli(rgd_ctxtlems0, Hashval.hashval_rgd_itlwhile),
         set_hash_stratli(rgb_ctxtlems0, Hashval.hashval_rgb_call),
         set_hash_stratli(rgd_ctxtlems0, Hashval.hashval_rgd_call),
         set_hash_stratli(rgb_ctxtlems0, Hashval.hashval_rgb_itllet),
         set_hash_stratli(rgd_ctxtlems0, Hashval.hashval_rgd_itllet),
         set_hash_stratli(rgb_ctxtlems0, Hashval.hashval_rgb_itlchoose),
         set_hash_stratli(rgd_ctxtlems0, Hashval.hashval_rgd_itlchoose),
         set_hash_stratli(rgb_ctxtlems0, Hashval.hashval_rgb_fullitlchoose),
         set_hash_stratli(rgd_ctxtlems0, Hashval.hashval_rgd_fullitlchoose),
         set_hash_stratli(rgb_ctxtlems0, Hashval.hashval_rgb_itlpor),
         set_hash_stratli(rgd_ctxtlems0, Hashval.hashval_rgd_itlpor),
         set_hash_stratli(rgb_ctxtlems0, Hashval.hashval_rgb_await),
         set_hash_stratli(rgd_ctxtlems0, Hashval.hashval_rgd_await),
         set_hash_stratli(rgb_ctxtlems0, Hashval.hashval_rgb_pstar),
         set_hash_stratli(rgd_ctxtlems0, Hashval.hashval_rgd_pstar)
    ).flatten

  /**
   * Function forms of the box context lemmas. Each builds its prefixed lemma object when called.
   */
  final private val rgb_ctxtlem_funs0 =
    List(rg_box_ctxtlem1_fun, rg_box_ctxtlem2_fun, rg_box_ctxtlem4_fun,  rg_box_ctxtlem5_fun)
  final private val rgd_ctxtlem_funs0 =
    List(rg_dia_ctxtlem1_fun, rg_dia_ctxtlem2_fun, rg_dia_ctxtlem4_fun,  rg_dia_ctxtlem5_fun)

  /**
   * Context counterpart of rg_lem_funs: 136 (hash, function) pairs in the same order as
   * rg_ctxtlems.
   */
  final val rg_ctxtlem_funs =
    List(pair_hash_stratli(rgb_ctxtlem_funs0, Hashval.hashval_none),
         pair_hash_stratli(rgd_ctxtlem_funs0, Hashval.hashval_none),
         pair_hash_stratli(rgb_ctxtlem_funs0, Hashval.hashval_rgb_skip),
         pair_hash_stratli(rgd_ctxtlem_funs0, Hashval.hashval_rgd_skip),
         pair_hash_stratli(rgb_ctxtlem_funs0, Hashval.hashval_rgb_abort),
         pair_hash_stratli(rgd_ctxtlem_funs0, Hashval.hashval_rgd_abort),
         pair_hash_stratli(rgb_ctxtlem_funs0, Hashval.hashval_rgb_parasg),
         pair_hash_stratli(rgd_ctxtlem_funs0, Hashval.hashval_rgd_parasg),
         pair_hash_stratli(rgb_ctxtlem_funs0, Hashval.hashval_rgb_comp),
         pair_hash_stratli(rgd_ctxtlem_funs0, Hashval.hashval_rgd_comp),
         pair_hash_stratli(rgb_ctxtlem_funs0, Hashval.hashval_rgb_exprprog),
         pair_hash_stratli(rgd_ctxtlem_funs0, Hashval.hashval_rgd_exprprog),
         pair_hash_stratli(rgb_ctxtlem_funs0, Hashval.hashval_rgb_if),
         pair_hash_stratli(rgd_ctxtlem_funs0, Hashval.hashval_rgd_if),
         pair_hash_stratli(rgb_ctxtlem_funs0, Hashval.hashval_rgb_itlif),
         pair_hash_stratli(rgd_ctxtlem_funs0, Hashval.hashval_rgd_itlif),
         pair_hash_stratli(rgb_ctxtlem_funs0, Hashval.hashval_rgb_while),
         pair_hash_stratli(rgd_ctxtlem_funs0, Hashval.hashval_rgd_while),
         pair_hash_stratli(rgb_ctxtlem_funs0, Hashval.hashval_rgb_itlwhile),
         pair_hash_stratli(rgd_ctxtlem_funs0, Hashval.hashval_rgd_itlwhile),
         pair_hash_stratli(rgb_ctxtlem_funs0, Hashval.hashval_rgb_call),
         pair_hash_stratli(rgd_ctxtlem_funs0, Hashval.hashval_rgd_call),
         pair_hash_stratli(rgb_ctxtlem_funs0, Hashval.hashval_rgb_itllet),
         pair_hash_stratli(rgd_ctxtlem_funs0, Hashval.hashval_rgd_itllet),
         pair_hash_stratli(rgb_ctxtlem_funs0, Hashval.hashval_rgb_itlchoose),
         pair_hash_stratli(rgd_ctxtlem_funs0, Hashval.hashval_rgd_itlchoose),
         pair_hash_stratli(rgb_ctxtlem_funs0, Hashval.hashval_rgb_fullitlchoose),
         pair_hash_stratli(rgd_ctxtlem_funs0, Hashval.hashval_rgd_fullitlchoose),
         pair_hash_stratli(rgb_ctxtlem_funs0, Hashval.hashval_rgb_itlpor),
         pair_hash_stratli(rgd_ctxtlem_funs0, Hashval.hashval_rgd_itlpor),
         pair_hash_stratli(rgb_ctxtlem_funs0, Hashval.hashval_rgb_await),
         pair_hash_stratli(rgd_ctxtlem_funs0, Hashval.hashval_rgd_await),
         pair_hash_stratli(rgb_ctxtlem_funs0, Hashval.hashval_rgb_pstar),
         pair_hash_stratli(rgd_ctxtlem_funs0, Hashval.hashval_rgd_pstar)
    ).flatten

  /**
   * Six named entries. The plain dis rules are tagged with the exprprog hash values, while comp
   * dis and comp dis2 both use the comp hash values, so a composition goal finds both the
   * first-position and the second-position split.
   */
  final val rg_context_splits =
    List(r_to_nhr(Hashval.hashval_rgb_exprprog, "rgbox dis", rg_box_ctxt_dis),
         r_to_nhr(Hashval.hashval_rgd_exprprog, "rgdia dis", rg_dia_ctxt_dis),
         r_to_nhr(Hashval.hashval_rgb_comp, "rgbox comp dis", rg_box_ctxt_comp_dis),
         r_to_nhr(Hashval.hashval_rgd_comp, "rgdia comp dis", rg_dia_ctxt_comp_dis),
         r_to_nhr(Hashval.hashval_rgb_comp, "rgbox comp dis2", rg_box_ctxt_comp_dis_2),
         r_to_nhr(Hashval.hashval_rgd_comp, "rgdia comp dis2", rg_dia_ctxt_comp_dis_2)
    )

  /**
   * The box shape that sparam_marker matches. Its text is the left-hand side of rg_box_safe0_pat.
   */
  final private val rg_box_safe0_arg =
    parse_patexpr("[: $vl2 | $Rely, $Guar, $INV, $alpha] $Phi");

  final private val rg_box_safe0_pat =
    // For every $vl for which \F $tau holds, the box also holds with the rely strengthened by not
    // $tau. sparam_marker matches the left-hand pattern rg_box_safe0_arg and supplies $vl and $tau.
    parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, $alpha] $Phi\n         <-> all $vl. \\F $tau -> [: $vl2 | $Rely and not $tau, $Guar, $INV, $alpha] $Phi");

  final private val rg_box_safe0 =
  // sparam_marker gets the argument pattern and the two variables, $vl and $tau, that appear only
  // on the right.
  primr_pmlem("rgbox safe", rg_box_safe0_pat, 
               sparam_marker(rg_box_safe0_arg,GlobalSig.vlmv, GlobalSig.taumv))

  /**
   * Public one-option rule: testfunc runs on consulting, and appfunc runs when the option is
   * taken.
   */
  final private val rg_box_safe = Tlrule(rg_box_safe0.primr_hash, rg_box_safe0.primr_name, (state : Tlstate[Tlseq]) => {
    val rulearg = rg_box_safe0.primr_testfunc(state);
    List((rg_box_safe0.primr_name, () => {
      val rulestate = rg_box_safe0.primr_appfunc(state, rulearg);
      rulestate }))})
  
  // the primed and double-primed versions of the invariant
  private def param_invpd_app(phi : Expr) =
    (phi.prime_plfma,phi.dprime_plfma)

  /**
   * Used by every lemma whose pattern names $INVp or $INVd. mksparam_app takes the match for inv
   * and binds the pair (invp, invd) to what param_invpd_app returns. Example: with $INV matched to
   * a formula f, $INVp becomes f.prime_plfma and $INVd becomes f.dprime_plfma.
   */
  def sparam_invpd(inv : PatExpr, invp : PatExpr, invd : PatExpr) : Paramfun =
    mksparam_app(inv, PatPair.toPatPair((invp, invd)), (phi : Expr) => param_invpd_app(phi))

  /**
   * Direct form of rg_dia_dis: testfunc and appfunc run back to back, so the split happens inside
   * this call, with no option list.
   */
  def rg_dia_dis_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_dia_dis0.primr_testfunc(state);
    val rulestate = rg_dia_dis0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * Direct form of rgbox dis. The private rule rg_box_dis wraps the same two calls in a deferred
   * option.
   */
  def rg_box_dis_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_box_dis0.primr_testfunc(state);
    val rulestate = rg_box_dis0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * Runs the first-position composition split for the diamond at once. No path wrapper is applied
   * here, unlike rg_dia_ctxt_comp_dis.
   */
  def rg_dia_comp_dis_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_dia_comp_dis0.primr_testfunc(state);
    val rulestate = rg_dia_comp_dis0.primr_appfunc(state, rulearg);
    rulestate
  }
  
  /**
   * Direct first-position split for the box.
   */
  def rg_box_comp_dis_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_box_comp_dis0.primr_testfunc(state);
    val rulestate = rg_box_comp_dis0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * Applies the existential-to-universal rewrite at once. sparam_quant's derived variables are
   * settled by testfunc before appfunc uses them.
   */
  def rg_dia_ex_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_dia_ex0.primr_testfunc(state);
    val rulestate = rg_dia_ex0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * Direct box form of the existential split. This method is the only access in this object to
   * rg_box_ex0.
   */
  def rg_box_ex_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_box_ex0.primr_testfunc(state);
    val rulestate = rg_box_ex0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * Direct diamond composition form of the existential split.
   */
  def rg_dia_comp_ex_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_dia_comp_ex0.primr_testfunc(state);
    val rulestate = rg_dia_comp_ex0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * Direct box composition form of the existential split.
   */
  def rg_box_comp_ex_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_box_comp_ex0.primr_testfunc(state);
    val rulestate = rg_box_comp_ex0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * Rewrites a box over [PL false] to true in one call.
   */
  def rg_box_false_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_box_false0.primr_testfunc(state);
    val rulestate = rg_box_false0.primr_appfunc(state, rulearg);
    rulestate
  }
  
  /**
   * Diamond [PL false] to true, applied at once.
   */
  def rg_dia_false_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_dia_false0.primr_testfunc(state);
    val rulestate = rg_dia_false0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * Box [PL false]; $beta to true. $beta is not examined by the rewrite.
   */
  def rg_box_comp_false_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_box_comp_false0.primr_testfunc(state);
    val rulestate = rg_box_comp_false0.primr_appfunc(state, rulearg);
    rulestate
  }
  
  /**
   * Diamond composition with [PL false] first, rewritten to true.
   */
  def rg_dia_comp_false_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_dia_comp_false0.primr_testfunc(state);
    val rulestate = rg_dia_comp_false0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * Applies the h1 Last-step rewrite: the guard $tau0 and $blck0 is a plain conjunction.
   */
  def rg_box_lastdnf_comp_h1_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_box_lastdnf_comp_h10.primr_testfunc(state);
    val rulestate = rg_box_lastdnf_comp_h10.primr_appfunc(state, rulearg);
    rulestate
  }
  
  /**
   * Diamond h1 Last-step rewrite.
   */
  def rg_dia_lastdnf_comp_h1_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_dia_lastdnf_comp_h10.primr_testfunc(state);
    val rulestate = rg_dia_lastdnf_comp_h10.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * Applies the h2 Last-step rewrite, with the tl-dnf-wrapped guard.
   */
  def rg_box_lastdnf_comp_h2_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_box_lastdnf_comp_h20.primr_testfunc(state);
    val rulestate = rg_box_lastdnf_comp_h20.primr_appfunc(state, rulearg);
    rulestate
  }
  
  /**
   * Diamond h2 Last-step rewrite.
   */
  def rg_dia_lastdnf_comp_h2_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_dia_lastdnf_comp_h20.primr_testfunc(state);
    val rulestate = rg_dia_lastdnf_comp_h20.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * Splits a box over a \X Last step into its guarantee and next-state obligations, in h1 form.
   */
  def rg_box_comp_step_last_h1_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_box_comp_step_last_h10.primr_testfunc(state);
    val rulestate = rg_box_comp_step_last_h10.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * Diamond h1 form of the \X Last split.
   */
  def rg_dia_comp_step_last_h1_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_dia_comp_step_last_h10.primr_testfunc(state);
    val rulestate = rg_dia_comp_step_last_h10.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * h2 form of the \X Last split for the box, with tl-dnf-wrapped guard and next-state box.
   */
  def rg_box_comp_step_last_h2_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_box_comp_step_last_h20.primr_testfunc(state);
    val rulestate = rg_box_comp_step_last_h20.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * Diamond h2 form of the \X Last split.
   */
  def rg_dia_comp_step_last_h2_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_dia_comp_step_last_h20.primr_testfunc(state);
    val rulestate = rg_dia_comp_step_last_h20.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * Continuing-step split for the box, h1 form. The next-state box keeps [PL $Phi0] ; $beta.
   */
  def rg_box_comp_step_h1_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_box_comp_step_h10.primr_testfunc(state);
    val rulestate = rg_box_comp_step_h10.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * Diamond continuing-step split, h1 form.
   */
  def rg_dia_comp_step_h1_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_dia_comp_step_h10.primr_testfunc(state);
    val rulestate = rg_dia_comp_step_h10.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * Box continuing-step split, h2 form.
   */
  def rg_box_comp_step_h2_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_box_comp_step_h20.primr_testfunc(state);
    val rulestate = rg_box_comp_step_h20.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * Diamond continuing-step split, h2 form.
   */
  def rg_dia_comp_step_h2_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_dia_comp_step_h20.primr_testfunc(state);
    val rulestate = rg_dia_comp_step_h20.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * Splits a weak step into its Last case and its \X case for the box, in one call.
   */
  def rg_box_comp_wstep_h_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_box_comp_wstep_h0.primr_testfunc(state);
    val rulestate = rg_box_comp_wstep_h0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * Weak-step split for the diamond.
   */
  def rg_dia_comp_wstep_h_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_dia_comp_wstep_h0.primr_testfunc(state);
    val rulestate = rg_dia_comp_wstep_h0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * One-step unfolding of a parallel assignment. The invariant pair and $tau0 are derived during
   * testfunc.
   */
  def rg_box_assign_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_box_assign0.primr_testfunc(state);
    val rulestate = rg_box_assign0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * Diamond assignment unfolding, which gives the same right side as the box.
   */
  def rg_dia_assign_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_dia_assign0.primr_testfunc(state);
    val rulestate = rg_dia_assign0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * Applies the Last-guarded assignment rule, which turns the box into true.
   */
  def rg_box_last_assign_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_box_last_assign0.primr_testfunc(state);
    val rulestate = rg_box_last_assign0.primr_appfunc(state, rulearg);
    rulestate
  }
  
  /**
   * Diamond form of the Last-guarded assignment rule.
   */
  def rg_dia_last_assign_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_dia_last_assign0.primr_testfunc(state);
    val rulestate = rg_dia_last_assign0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * skip unfolding, with $tau0 built from $vl2.
   */
  def rg_box_skip_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_box_skip0.primr_testfunc(state);
    val rulestate = rg_box_skip0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * Diamond skip unfolding.
   */
  def rg_dia_skip_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_dia_skip0.primr_testfunc(state);
    val rulestate = rg_dia_skip0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * pblocked unfolding, which requires blocked in the step.
   */
  def rg_box_pblocked_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_box_pblocked0.primr_testfunc(state);
    val rulestate = rg_box_pblocked0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * Diamond pblocked unfolding.
   */
  def rg_dia_pblocked_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_dia_pblocked0.primr_testfunc(state);
    val rulestate = rg_dia_pblocked0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * One-step unfolding of abort. The result contains the same abort box under \X.
   */
  def rg_box_abort_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_box_abort0.primr_testfunc(state);
    val rulestate = rg_box_abort0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * Reduces the abort diamond to not [: $vl2 | abort].
   */
  def rg_dia_abort_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_dia_abort0.primr_testfunc(state);
    val rulestate = rg_dia_abort0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * At Last, the abort box becomes true.
   */
  def rg_box_last_abort_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_box_last_abort0.primr_testfunc(state);
    val rulestate = rg_box_last_abort0.primr_appfunc(state, rulearg);
    rulestate
  }
  
  /**
   * At Last, the abort diamond becomes true.
   */
  def rg_dia_last_abort_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_dia_last_abort0.primr_testfunc(state);
    val rulestate = rg_dia_last_abort0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * if unfolding with skip-prefixed branches.
   */
  def rg_box_if_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_box_if0.primr_testfunc(state);
    val rulestate = rg_box_if0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * Diamond if unfolding.
   */
  def rg_dia_if_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_dia_if0.primr_testfunc(state);
    val rulestate = rg_dia_if0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * Last-guarded if rule for the box.
   */
  def rg_box_last_if_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_box_last_if0.primr_testfunc(state);
    val rulestate = rg_box_last_if0.primr_appfunc(state, rulearg);
    rulestate
  }
  
  /**
   * Last-guarded if rule for the diamond.
   */
  def rg_dia_last_if_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_dia_last_if0.primr_testfunc(state);
    val rulestate = rg_dia_last_if0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * if* unfolding, with no skip before the branches.
   */
  def rg_box_itlif_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_box_itlif0.primr_testfunc(state);
    val rulestate = rg_box_itlif0.primr_appfunc(state, rulearg);
    rulestate
  }
  
  /**
   * Diamond if* unfolding.
   */
  def rg_dia_itlif_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_dia_itlif0.primr_testfunc(state);
    val rulestate = rg_dia_itlif0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * One unfolding of while. The loop reappears inside the $phi branch.
   */
  def rg_box_whl_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_box_whl0.primr_testfunc(state);
    val rulestate = rg_box_whl0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * Diamond while unfolding.
   */
  def rg_dia_whl_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_dia_whl0.primr_testfunc(state);
    val rulestate = rg_dia_whl0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * At Last, the while box becomes true.
   */
  def rg_box_last_whl_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_box_last_whl0.primr_testfunc(state);
    val rulestate = rg_box_last_whl0.primr_appfunc(state, rulearg);
    rulestate
  }
  
  /**
   * At Last, the while diamond becomes true.
   */
  def rg_dia_last_whl_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_dia_last_whl0.primr_testfunc(state);
    val rulestate = rg_dia_last_whl0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * while* unfolding, with the not Last body segment before the loop.
   */
  def rg_box_itlwhl_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_box_itlwhl0.primr_testfunc(state);
    val rulestate = rg_box_itlwhl0.primr_appfunc(state, rulearg);
    rulestate
  }
  
  /**
   * Diamond while* unfolding.
   */
  def rg_dia_itlwhl_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_dia_itlwhl0.primr_testfunc(state);
    val rulestate = rg_dia_itlwhl0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * let* rewrite. sparam_anylet's five right-only variables are settled in testfunc.
   */
  def rg_box_itllet_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_box_itllet0.primr_testfunc(state);
    val rulestate = rg_box_itllet0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * Diamond let* rewrite.
   */
  def rg_dia_itllet_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_dia_itllet0.primr_testfunc(state);
    val rulestate = rg_dia_itllet0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * let rewrite, with skip before the body.
   */
  def rg_box_let_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_box_let0.primr_testfunc(state);
    val rulestate = rg_box_let0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * Diamond let rewrite.
   */
  def rg_dia_let_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_dia_let0.primr_testfunc(state);
    val rulestate = rg_dia_let0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * Last-guarded let rule for the box.
   */
  def rg_box_last_let_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_box_last_let0.primr_testfunc(state);
    val rulestate = rg_box_last_let0.primr_appfunc(state, rulearg);
    rulestate
  }
  
  /**
   * Last-guarded let rule for the diamond.
   */
  def rg_dia_last_let_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_dia_last_let0.primr_testfunc(state);
    val rulestate = rg_dia_last_let0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * choose* with ifnone, rewritten into a let* and an ifnone case.
   */
  def rg_box_fullitlchs_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_box_fullitlchs0.primr_testfunc(state);
    val rulestate = rg_box_fullitlchs0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * Diamond choose* with ifnone.
   */
  def rg_dia_fullitlchs_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_dia_fullitlchs0.primr_testfunc(state);
    val rulestate = rg_dia_fullitlchs0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * choose* without ifnone, giving only the let* box.
   */
  def rg_box_itlchs_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_box_itlchs0.primr_testfunc(state);
    val rulestate = rg_box_itlchs0.primr_appfunc(state, rulearg);
    rulestate
  }
  
  /**
   * Diamond choose* without ifnone, which adds ex $vl. $psi.
   */
  def rg_dia_itlchs_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_dia_itlchs0.primr_testfunc(state);
    val rulestate = rg_dia_itlchs0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * choose with ifnone, skip-prefixed.
   */
  def rg_box_fullchs_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_box_fullchs0.primr_testfunc(state);
    val rulestate = rg_box_fullchs0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * Diamond choose with ifnone.
   */
  def rg_dia_fullchs_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_dia_fullchs0.primr_testfunc(state);
    val rulestate = rg_dia_fullchs0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * choose without ifnone for the box.
   */
  def rg_box_chs_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_box_chs0.primr_testfunc(state);
    val rulestate = rg_box_chs0.primr_appfunc(state, rulearg);
    rulestate
  }
  
  /**
   * Diamond choose without ifnone.
   */
  def rg_dia_chs_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_dia_chs0.primr_testfunc(state);
    val rulestate = rg_dia_chs0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * Last-guarded rule for a box choose with ifnone.
   */
  def rg_box_last_fullchs_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_box_last_fullchs0.primr_testfunc(state);
    val rulestate = rg_box_last_fullchs0.primr_appfunc(state, rulearg);
    rulestate
  }
  
  /**
   * Last-guarded rule for a diamond choose with ifnone.
   */
  def rg_dia_last_fullchs_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_dia_last_fullchs0.primr_testfunc(state);
    val rulestate = rg_dia_last_fullchs0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * Splits or* into a conjunction of two boxes.
   */
  def rg_box_itlpor_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_box_itlpor0.primr_testfunc(state);
    val rulestate = rg_box_itlpor0.primr_appfunc(state, rulearg);
    rulestate
  }
  
  /**
   * Splits diamond or* into a conjunction of two diamonds.
   */
  def rg_dia_itlpor_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_dia_itlpor0.primr_testfunc(state);
    val rulestate = rg_dia_itlpor0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * Splits or into two boxes, with the same result shape as or*.
   */
  def rg_box_por_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_box_por0.primr_testfunc(state);
    val rulestate = rg_box_por0.primr_appfunc(state, rulearg);
    rulestate
  }
  
  /**
   * Diamond or split.
   */
  def rg_dia_por_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_dia_por0.primr_testfunc(state);
    val rulestate = rg_dia_por0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * At Last, a box over or becomes true.
   */
  def rg_box_last_por_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_box_last_por0.primr_testfunc(state);
    val rulestate = rg_box_last_por0.primr_appfunc(state, rulearg);
    rulestate
  }
  
  /**
   * At Last, a diamond over or becomes true.
   */
  def rg_dia_last_por_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_dia_last_por0.primr_testfunc(state);
    val rulestate = rg_dia_last_por0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * One unfolding of star: one iteration followed by the star again, plus the stop case Last ->
   * $Phi.
   */
  def rg_box_pstar_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_box_pstar0.primr_testfunc(state);
    val rulestate = rg_box_pstar0.primr_appfunc(state, rulearg);
    rulestate
  }
  
  /**
   * Diamond star unfolding.
   */
  def rg_dia_pstar_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_dia_pstar0.primr_testfunc(state);
    val rulestate = rg_dia_pstar0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * await unfolding: the stop case at Last, and a blocked step that waits for the same await.
   */
  def rg_box_awt_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_box_awt0.primr_testfunc(state);
    val rulestate = rg_box_awt0.primr_appfunc(state, rulearg);
    rulestate
  }
  
  /**
   * Diamond await unfolding.
   */
  def rg_dia_awt_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_dia_awt0.primr_testfunc(state);
    val rulestate = rg_dia_awt0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * At Last, a box await becomes $phi -> $Phi.
   */
  def rg_box_last_awt_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_box_last_awt0.primr_testfunc(state);
    val rulestate = rg_box_last_awt0.primr_appfunc(state, rulearg);
    rulestate
  }
  
  /**
   * At Last, a diamond await becomes $phi -> $Phi.
   */
  def rg_dia_last_awt_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_dia_last_awt0.primr_testfunc(state);
    val rulestate = rg_dia_last_awt0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * Removes a [PL ...] around a plain program formula inside a box.
   */
  def rg_box_exprprog_dual_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_box_exprprog_dual0.primr_testfunc(state);
    val rulestate = rg_box_exprprog_dual0.primr_appfunc(state, rulearg);
    rulestate
  }
  
  /**
   * Diamond form of the [PL ...] removal.
   */
  def rg_dia_exprprog_dual_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_dia_exprprog_dual0.primr_testfunc(state);
    val rulestate = rg_dia_exprprog_dual0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * Unfolds a box over [PL $phi] into its -+-> form.
   */
  def rg_box_progexpr_dual_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_box_progexpr_dual0.primr_testfunc(state);
    val rulestate = rg_box_progexpr_dual0.primr_appfunc(state, rulearg);
    rulestate
  }
  
  /**
   * Diamond form of the [PL $phi] unfolding, with \F Last.
   */
  def rg_dia_progexpr_dual_fun(state : Tlstate[Tlseq]) = {
    val rulearg = rg_dia_progexpr_dual0.primr_testfunc(state);
    val rulestate = rg_dia_progexpr_dual0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * Rewrites a box atomic block into its if* form. sparam_atomic's outputs are settled during
   * testfunc.
   */
  def prg_rgbox_atomic_fun(state: Tlstate[Tlseq]) = {
    val rulearg = prg_rgbox_atomic_ptl_rule.primr_testfunc(state)
    val rulestate = prg_rgbox_atomic_ptl_rule.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Diamond form of the atomic rewrite.
   */
  def prg_rgdia_atomic_fun(state: Tlstate[Tlseq]) = {
    val rulearg = prg_rgdia_atomic_ptl_rule.primr_testfunc(state)
    val rulestate = prg_rgdia_atomic_ptl_rule.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Returns a list of the same length and order, each strategy given the one hash value. Example:
   * List(s1, s2) with h gives List(s_set_hash(h, s1), s_set_hash(h, s2)).
   */
  def set_hash_stratli[A,B](li : List[Strategy[A,B]], hashval : Hashval) : List[Strategy[A,B]] = {
    li.map(x => s_set_hash(hashval, x))
  }

  /**
   * Pairs each element with the same value, which comes first in the pair. Example: List(f1, f2)
   * with h gives List((h, f1), (h, f2)).
   */
  def pair_hash_stratli[A,B](li : List[A], hashval : B) : List[(B, A)] = {
    li.map(x => (hashval, x))
  }

  private def rg_box_extract_safe(live_f : Tlrule[Tlseq, Tlseq], safe_f : Tlrule[Tlseq, Tlseq]) : Tlrule[Tlseq, Tlseq] = {
    // Returns rg_box_safe under the name rgbox extract safe.
    r_set_name("rgbox extract safe", rg_box_safe)
  }

  final val rg_extract_safes =
    // A one-element list of functions from two rules to a rule. Its element calls
    // rg_box_extract_safe.
    List((live_f : Tlrule[Tlseq, Tlseq], safe_f : Tlrule[Tlseq, Tlseq]) => rg_box_extract_safe(live_f, safe_f))

  private def rg_box_extract_safe_ctxt(live_f : Tlrule[Tlseq, Tlseq], safe_f : Tlrule[Tlseq, Tlseq]) : Tlrule[Tlseq, Tlseq] = {
    // Returns rg_box_safe wrapped by r_path_empty, under the name rgbox extract safe ctxt.
    r_set_name("rgbox extract safe ctxt", r_path_empty(rg_box_safe))
  }

  final val rg_extract_safes_ctxt = 
    // A one-element list like rg_extract_safes. Its element calls the context version.
    List((live_f : Tlrule[Tlseq, Tlseq], safe_f : Tlrule[Tlseq, Tlseq]) => rg_box_extract_safe_ctxt(live_f, safe_f))

}
