package kiv.tl

import kiv.parser.Parse
import kiv.signature.GlobalSig._
import Param._
import PropSimp._
import ParprogsFct._
import StrategyFct._
import OperatorFct._
import Rgboxdia._

// Rely-guarantee box and diamond rules for interleaved programs

object RgboxdiaWfpar {

//================================================================
//Interleave:
//============================================================

//[: vl2 | Rely, Guar, INV, tau1 ::- alpha |\| tau2 ::- beta] (Phi; esl)
//<->  [: vl2 | Rely, Guar, INV, tau1 ::- alpha |< tau2 ::- beta] (Phi; esl)
//and  [: vl2 | Rely, Guar, INV, tau1 ::- alpha |> tau2 ::- beta] (Phi; esl)

private val rg_box_ilv0_pat =
  // Vals in an object are initialised in textual order when the object is first used, so every
  // pattern is parsed once, then. Each pattern must stay above the lemma built from it. A forward
  // reference from a val compiles in an object body but reads null.
  Parse.parse_patexpr("""
      [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $alpha \|| $tau2 ::- $beta] ($Phi; $esl)
  <->    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $alpha \<|| $tau2 ::- $beta] ($Phi; $esl)
     and [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $alpha \||> $tau2 ::- $beta] ($Phi; $esl)""")

/**
 * This is a plain equivalence with no side conditions and no metavariables that appear only on the
 * right, so primr_mlem is enough. The parameterised rules further down use primr_pmlem with an
 * sparam argument instead.
 */
private val rg_box_ilv0 = primr_mlem("rg box ilv", rg_box_ilv0_pat)

/**
 * This unfolds the free interleaving |\| into two cases: the left component tau1 steps first (|<)
 * or the right component tau2 steps first (|>). The box has to hold in both cases, so they are
 * joined by "and" under the equivalence.
 */
def rg_box_ilv_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  // The test is run first because its result is the only input the application gets about the
  // match. Both calls must receive the same state, or the argument would describe a different
  // sequent.
  val rulearg = rg_box_ilv0.primr_testfunc(state)
  val rulestate = rg_box_ilv0.primr_appfunc(state, rulearg)
  rulestate
}


//  \<: vl2 | Rely, Guar, INV, Run, tau1 ::- alpha |\| tau2 ::- beta \> (Phi; esl)
//<->  \<: vl2 | Rely, Guar, INV, Run, tau1 ::- alpha |< tau2 ::- beta \> (Phi; esl)
//and  \<: vl2 | Rely, Guar, INV, Run, tau1 ::- alpha |> tau2 ::- beta \> (Phi; esl)

private val rg_dia_ilv0_pat =
  // This is the diamond form of the rule above. It differs only in the \<: ... \> brackets and the
  // extra $Run slot, which is carried through unchanged. When the box pattern is edited, this one
  // has to be edited the same way.
  Parse.parse_patexpr("""
      \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $alpha \|| $tau2 ::- $beta \> ($Phi; $esl)
  <->    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $alpha \<|| $tau2 ::- $beta \> ($Phi; $esl)
     and \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $alpha \||> $tau2 ::- $beta \> ($Phi; $esl)""")

private val rg_dia_ilv0 = primr_mlem("rg dia ilv", rg_dia_ilv0_pat)

def rg_dia_ilv_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  // The two-step test-then-apply protocol is the same as in rg_box_ilv_fun. Every *_fun below that
  // wraps a primr lemma follows it.
  val rulearg = rg_dia_ilv0.primr_testfunc(state)
  val rulestate = rg_dia_ilv0.primr_appfunc(state, rulearg)
  rulestate
}


//  not phi -> 
//     ( [: vl2 | Rely, Guar, INV, { await phi; alpha } |\| beta] (Phi; esl)
//  <-> [: vl2 | Rely, Guar, INV, { await phi; alpha } |\|> beta] (Phi; esl))

private val rg_box_ilv_blck_10_pat =
  // This pattern is an implication with premise "not $phi", not a bare equivalence. The rewrite of
  // |\| to |\|> is only claimed while the await guard is false. In that situation the left
  // component is stuck on "await $phi", so the schedule is fixed to the right component beta.
  Parse.parse_patexpr("""
  not $phi -> (    [: $vl2 | $Rely, $Guar, $INV, { await $phi; $alpha } \|| $beta] ($Phi; $esl)
               <-> [: $vl2 | $Rely, $Guar, $INV, { await $phi; $alpha } \||> $beta] ($Phi; $esl) )""")

/**
 * Because of the "not $phi" premise, this lemma is built with prop_primmlem_pre rather than
 * primr_mlem. The rule name "rg box ilv blck 1" has no trailing 0, unlike the val name.
 */
private val rg_box_ilv_blck_10 = prop_primmlem_pre("rg box ilv blck 1",rg_box_ilv_blck_10_pat) 

def rg_box_ilv_blck_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_box_ilv_blck_10.primr_testfunc(state)
  val rulestate = rg_box_ilv_blck_10.primr_appfunc(state, rulearg)
  rulestate
}

//  not phi ->
//    ( \<: vl2 | Rely, Guar, INV, Run, { await phi; alpha } |\| beta \> (Phi; esl)
//  <-> \<: vl2 | Rely, Guar, INV, Run, { await phi; alpha } |\|> beta \> (Phi; esl))

private val rg_dia_ilv_blck_10_pat =
  // This is the diamond counterpart of blck 1, with the same "not $phi" premise and the same fixed
  // schedule, plus the $Run slot.
  Parse.parse_patexpr("""
  not $phi -> (    \<: $vl2 | $Rely, $Guar, $INV, $Run, { await $phi; $alpha } \|| $beta \> ($Phi; $esl)
               <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, { await $phi; $alpha } \||> $beta \> ($Phi; $esl) )""")

private val rg_dia_ilv_blck_10 = prop_primmlem_pre("rg dia ilv blck 1",rg_dia_ilv_blck_10_pat) 

def rg_dia_ilv_blck_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_dia_ilv_blck_10.primr_testfunc(state)
  val rulestate = rg_dia_ilv_blck_10.primr_appfunc(state, rulearg)
  rulestate
}

//  not phi -> 
//   (  [: vl2 | Rely, Guar, INV, beta |\| { await phi; alpha }] (Phi; esl)
//  <-> [: vl2 | Rely, Guar, INV, beta |< { await phi; alpha }] (Phi; esl))

private val rg_box_ilv_blck_20_pat =
  // This is the mirror image of blck 1. Here the blocked "await $phi" program is the right
  // component, so the schedule is fixed to |<, meaning the left component beta must move. The left
  // component carries no tau label in this pattern, so only plain "beta \|| ..." forms match.
  Parse.parse_patexpr("""
      not $phi -> (    [: $vl2 | $Rely, $Guar, $INV, $beta \|| { await $phi; $alpha }] ($Phi; $esl)
                   <-> [: $vl2 | $Rely, $Guar, $INV, $beta \<|| { await $phi; $alpha }] ($Phi; $esl))""")

private val rg_box_ilv_blck_20 = prop_primmlem_pre("rg box ilv blck 2",rg_box_ilv_blck_20_pat) 

def rg_box_ilv_blck_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_box_ilv_blck_20.primr_testfunc(state)
  val rulestate = rg_box_ilv_blck_20.primr_appfunc(state, rulearg)
  rulestate
}

//  not phi -> 
//   (  \<: vl2 | Rely, Guar, INV, Run, beta |\| { await phi; alpha } \> (Phi; esl)
//  <-> \<: vl2 | Rely, Guar, INV, Run, beta |< { await phi; alpha } \> (Phi; esl))

private val rg_dia_ilv_blck_20_pat =
  // This is the diamond counterpart of blck 2. The operator on the right of the equivalence is
  // \<||, matching the box version.
  Parse.parse_patexpr("""
  not $phi -> (    \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \|| { await $phi; $alpha } \> ($Phi; $esl)
               <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \<|| { await $phi; $alpha } \> ($Phi; $esl))""")

private val rg_dia_ilv_blck_20 = prop_primmlem_pre("rg dia ilv blck 2",rg_dia_ilv_blck_20_pat) 

def rg_dia_ilv_blck_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_dia_ilv_blck_20.primr_testfunc(state)
  val rulestate = rg_dia_ilv_blck_20.primr_appfunc(state, rulearg)
  rulestate
}


//  (\F ([: vl2 | alpha2] -> [: vl2 | alpha1]))
//  ->
//  ([: vl2 | Rely, Guar, INV, tau1 ::- alpha1 |< tau2 ::- beta] (Phi; esl)
//  -> [: vl2 | Rely, Guar, INV, tau1 ::- alpha2 |< tau2 ::- beta] (Phi; esl))

private val rg_box_ilvl_lem0_pat =
  // This is a monotonicity lemma for the left component under |<. If every run of alpha2 is a run
  // of alpha1 (\F over the box implication), then the rg property proved for alpha1 carries over
  // to alpha2. tau1, tau2 and beta are shared by both sides.
  Parse.parse_patexpr("""
     (\F ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1]))
  -> (   [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $alpha1 \<|| $tau2 ::- $beta] ($Phi; $esl)
      -> [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $alpha2 \<|| $tau2 ::- $beta] ($Phi; $esl))""")

/**
 * The monotonicity lemmas are wrapped with prims_lem and prims_dnf and used through prims_downfun
 * and prims_upfun. The primr test/apply pair is not used for them.
 */
private val rg_box_ilvl_lem0 = prims_dnf(prims_lem("rg box ilvl lem", rg_box_ilvl_lem0_pat))

/**
 * Unlike the primr wrappers, this method takes a rule function ruf and returns a new rule
 * function. ruf is run on the state produced by the down step, and its result is then combined by
 * the up step.
 */
def rg_box_ilvl_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
{
  state => 
  {
    // The down step must come first. It yields both the state handed to ruf and mt1, and the up
    // step cannot be called without mt1.
    val (downstate1,mt1) = rg_box_ilvl_lem0.prims_downfun(state)
    val rulestate = ruf(downstate1)
    // The up step receives the original state, not downstate1, together with mt1 and ruf's result.
    // Passing downstate1 here would break the pairing with mt1.
    rg_box_ilvl_lem0.prims_upfun(state, mt1, rulestate)
  }
}

//  (\F ([: vl2 | alpha2] -> [: vl2 | alpha1]))
//  ->
//  ( \<: vl2 | Rely, Guar, INV, Run, tau1 ::- alpha1 \<|| tau2 ::- beta \> (Phi; esl)
//  -> \<: vl2 | Rely, Guar, INV, Run, tau1 ::- alpha2 \<|| tau2 ::- beta \> (Phi; esl))

private val rg_dia_ilvl_lem0_pat =
  // This is the diamond version of the monotonicity lemma. The \F premise is the same box-only
  // implication as in the box version. Only the conclusion changes to the \<: ... \> form with
  // $Run.
  Parse.parse_patexpr("""   (\F ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1]))
              -> (   \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $alpha1 \<|| $tau2 ::- $beta \> ($Phi; $esl)
                  -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $alpha2 \<|| $tau2 ::- $beta \> ($Phi; $esl))""")

private val rg_dia_ilvl_lem0 = prims_dnf(prims_lem("rg dia ilvl lem", rg_dia_ilvl_lem0_pat))

def rg_dia_ilvl_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
{
  state => 
  {
    val (downstate1,mt1) = rg_dia_ilvl_lem0.prims_downfun(state)
    val rulestate = ruf(downstate1)
    rg_dia_ilvl_lem0.prims_upfun(state, mt1, rulestate)
  }
}

//  [: vl2 | Rely, Guar, INV, tau1 ::- [PL false] |< tau2 ::- beta] (Phi; esl)
//<-> true

private val rg_box_ilvl_false0_pat =
  // When the left component's program is [PL false], it has no runs, so the box over the
  // interleaving holds vacuously. This is the end case reached after the dis rule has split off
  // every disjunct.
  Parse.parse_patexpr("""
      [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL false] \<|| $tau2 ::- $beta] ($Phi; $esl)
  <-> true""")

private val rg_box_ilvl_false0 = primr_mlem("rg box ilvl false", rg_box_ilvl_false0_pat)

def rg_box_ilvl_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_box_ilvl_false0.primr_testfunc(state)
  val rulestate = rg_box_ilvl_false0.primr_appfunc(state, rulearg)
  rulestate
}

// \<: vl2 | Rely, Guar, INV, Run, tau1 ::- [PL false] \<|| tau2 ::- beta \> (Phi; esl)
//<-> true

private val rg_dia_ilvl_false0_pat =
  // The diamond case is also rewritten to plain true, exactly as the box case is.
  Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL false] \<|| $tau2 ::- $beta \> ($Phi; $esl)
              <-> true""")

private val rg_dia_ilvl_false0 = primr_mlem("rg dia ilvl false", rg_dia_ilvl_false0_pat)

def rg_dia_ilvl_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_dia_ilvl_false0.primr_testfunc(state)
  val rulestate = rg_dia_ilvl_false0.primr_appfunc(state, rulearg)
  rulestate
}


//  [: vl2 | Rely, Guar, INV, tau1 ::- [PL phi1 or phi2] |< tau2 ::- beta] (Phi; esl)
//<-> [: vl2 | Rely, Guar, INV, tau1 ::- [PL phi1] |< tau2 ::- beta] (Phi; esl)
//and [: vl2 | Rely, Guar, INV, tau1 ::- [PL phi2] |< tau2 ::- beta] (Phi; esl)

private val rg_box_ilvl_dis0_pat =
  // A disjunction in the left component's program becomes a conjunction of two rg formulas, one
  // per disjunct. For example, [PL a or b or c] needs two applications and leaves three conjuncts,
  // whichever way "or" groups. Each conjunct is then reduced on its own.
  Parse.parse_patexpr("""
      [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL $phi1 or $phi2] \<|| $tau2 ::- $beta] ($Phi; $esl)
  <->    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL $phi1] \<|| $tau2 ::- $beta] ($Phi; $esl)
     and [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL $phi2] \<|| $tau2 ::- $beta] ($Phi; $esl)""")

private val rg_box_ilvl_dis0 = primr_mlem("rg box ilvl dis", rg_box_ilvl_dis0_pat)

def rg_box_ilvl_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_box_ilvl_dis0.primr_testfunc(state)
  val rulestate = rg_box_ilvl_dis0.primr_appfunc(state, rulearg)
  rulestate
}

// \<: vl2 | Rely, Guar, INV, Run, tau1 ::- [PL phi1 or phi2] \<|| tau2 ::- beta \> (Phi; esl)
//<->    \<: vl2 | Rely, Guar, INV, Run, tau1 ::- [PL phi1] \<|| tau2 ::- beta \> (Phi; esl)
//    and \<: vl2 | Rely, Guar, INV, Run, tau1 ::- [PL phi2] \<|| tau2 ::- beta \> (Phi; esl)

private val rg_dia_ilvl_dis0_pat =
  // This is the diamond version of the dis split. The right side is still "and", the same as for
  // the box.
  Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL $phi1 or $phi2] \<|| $tau2 ::- $beta \> ($Phi; $esl)
              <->    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL $phi1] \<|| $tau2 ::- $beta \> ($Phi; $esl)
                  and \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL $phi2] \<|| $tau2 ::- $beta \> ($Phi; $esl)""")

private val rg_dia_ilvl_dis0 = primr_mlem("rg dia ilvl dis", rg_dia_ilvl_dis0_pat)

def rg_dia_ilvl_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_dia_ilvl_dis0.primr_testfunc(state)
  val rulestate = rg_dia_ilvl_dis0.primr_appfunc(state, rulearg)
  rulestate
}

//  [: vl2 | Rely, Guar, INV, tau1 ::- [PL ex vl.phi] |< tau2 ::- beta] (Phi; esl)
//<-> all vl0. [: vl2 | Rely, Guar, INV, tau1 ::- [PL phi0] |< tau2 ::- beta] (Phi; esl)

private val rg_box_ilvl_ex0_arg =
  // This is an ordinary string literal, so every backslash is doubled. "\\<||" here is the same
  // text as "\<||" inside the triple-quoted patterns. Dropping one backslash would change the
  // operator the parser sees, or give an invalid escape.
  Parse.parse_patexpr("[: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL ex $vl. $phi] \\<|| $tau2 ::- $beta] ($Phi; $esl)")

private val rg_box_ilvl_ex0_pat =
  // $vl0 and $phi0 occur only on the right side. Matching the left side cannot bind them, so the
  // sparam passed to primr_pmlem has to supply them. The existential on the left becomes a
  // universal around the whole formula.
  Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL ex $vl. $phi] \<|| $tau2 ::- $beta] ($Phi; $esl)
               <-> all $vl0. [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL $phi0] \<|| $tau2 ::- $beta] ($Phi; $esl)""")

/**
 * sparam_quant is given the bound list and body metavariables (vlmv, phimv), the argument pattern
 * above, and the targets vl0mv and phi0mv that receive the values used on the right side.
 */
private val rg_box_ilvl_ex0 = primr_pmlem("rg box ilvl ex", rg_box_ilvl_ex0_pat, 
                                 sparam_quant(vlmv, phimv, rg_box_ilvl_ex0_arg, vl0mv, phi0mv))

def rg_box_ilvl_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_box_ilvl_ex0.primr_testfunc(state)
  val rulestate = rg_box_ilvl_ex0.primr_appfunc(state, rulearg)
  rulestate
}

//\<: vl2 | Rely, Guar, INV, Run, tau1 ::- [PL ex vl.phi] \<|| tau2 ::- beta \> (Phi; esl)
//<-> all vl0. \<: vl2 | Rely, Guar, INV, Run, tau1 ::- [PL phi0] \<|| tau2 ::- beta \> (Phi; esl)

private val rg_dia_ilvl_ex0_arg =
  Parse.parse_patexpr("\\<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL ex $vl. $phi] \\<|| $tau2 ::- $beta \\> ($Phi; $esl)")

private val rg_dia_ilvl_ex0_pat =
  // The diamond variant binds $vl0 and $phi0 the same way. The quantifier moves outside the \<:
  // ... \> brackets.
  Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL ex $vl. $phi] \<|| $tau2 ::- $beta \> ($Phi; $esl)
               <-> all $vl0. \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL $phi0] \<|| $tau2 ::- $beta \> ($Phi; $esl) """)

private val rg_dia_ilvl_ex0 = primr_pmlem("rg dia ilvl ex", rg_dia_ilvl_ex0_pat, 
                                 sparam_quant(vlmv, phimv, rg_dia_ilvl_ex0_arg, vl0mv, phi0mv))

def rg_dia_ilvl_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_dia_ilvl_ex0.primr_testfunc(state)
  val rulestate = rg_dia_ilvl_ex0.primr_appfunc(state, rulearg)
  rulestate
}

//  [: vl2 | Rely, Guar, INV, tau1 ::- [PL tl-dnf(tau, blck, Last)] |< tau2 ::- beta] (Phi; esl)
//<-> ((tau0 /\ blck0) -> [: vl2 | Rely, Guar, INV, beta] (Phi; esl))

private val rg_box_ilvl_lst_h0_pat =
  // This handles the case where the left component's next step is Last, meaning it terminates.
  // Under the step condition $tau0 and $blck0, only beta remains, run alone under the same Rely,
  // Guar and INV. tau1 and tau2 disappear from the right side.
  Parse.parse_patexpr("""
      [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL tl-dnf($tau, $blck, Last)] \<|| $tau2 ::- $beta] ($Phi; $esl)
  <-> ($tau0 and $blck0 -> [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl))""")

/**
 * $tau0 and $blck0 appear only on the right side. sparam_last fills them from taumv and blckmv,
 * while sparam_stp works on the same taumv and blckmv; the two are combined by sparam_and.
 */
private val rg_box_ilvl_lst_h0 = primr_pmlem("rg box ilvl lst", rg_box_ilvl_lst_h0_pat, 
                                    sparam_and(sparam_stp(taumv,blckmv), 
                                               sparam_last(taumv,blckmv,tau0mv,blck0mv)))

def rg_box_ilvl_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_box_ilvl_lst_h0.primr_testfunc(state)
  val rulestate = rg_box_ilvl_lst_h0.primr_appfunc(state, rulearg)
  rulestate
}

private val rg_dia_ilvl_lst_h0_pat =
  // This is the diamond Last case. beta continues under \<: ... \> with the $Run slot kept.
  Parse.parse_patexpr("""
      \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL tl-dnf($tau, $blck, Last)] \<|| $tau2 ::- $beta \> ($Phi; $esl)
  <-> ($tau0 and $blck0 -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> ($Phi; $esl))""")

private val rg_dia_ilvl_lst_h0 = primr_pmlem("rg dia ilvl lst", rg_dia_ilvl_lst_h0_pat, 
                                    sparam_and(sparam_stp(taumv,blckmv), 
                                               sparam_last(taumv,blckmv,tau0mv,blck0mv)))

def rg_dia_ilvl_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_dia_ilvl_lst_h0.primr_testfunc(state)
  val rulestate = rg_dia_ilvl_lst_h0.primr_appfunc(state, rulearg)
  rulestate
}

//  [: vl2 | Rely, Guar, INV, tau1 ::- [PL tl-dnf(tau, blck, \W phi)] |< tau2 ::- beta] (Phi; esl)
//<->    [: vl2 | Rely, Guar, INV, tau1 ::- [PL tl-dnf(tau, blck, Last)] \<|| tau2 ::- beta] (Phi; esl)
//   and [: vl2 | Rely, Guar, INV, tau1 ::- [PL tl-dnf(tau, blck, \X phi)] \<|| tau2 ::- beta] (Phi; esl)

private val rg_box_ilvl_wstp_h0_pat =
  // A weak-next continuation \W $phi is split into the two things it allows: the component stops
  // (Last), or it takes a step and continues with $phi (\X $phi). The box must hold in both, so
  // they are joined with "and".
  Parse.parse_patexpr("""
      [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL tl-dnf($tau, $blck, \W $phi)] \<|| $tau2 ::- $beta] ($Phi; $esl)
  <->    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL tl-dnf($tau, $blck, Last)] \<|| $tau2 ::- $beta] ($Phi; $esl)
     and [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL tl-dnf($tau, $blck, \X $phi)] \<|| $tau2 ::- $beta] ($Phi; $esl)""")

private val rg_box_ilvl_wstp_h0 = primr_mlem("rg box ilvl wstp", rg_box_ilvl_wstp_h0_pat)

def rg_box_ilvl_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_box_ilvl_wstp_h0.primr_testfunc(state)
  val rulestate = rg_box_ilvl_wstp_h0.primr_appfunc(state, rulearg)
  rulestate
}

//\<: vl2 | Rely, Guar, INV, Run, tau1 ::- [PL tl-dnf(tau, blck, \W phi)] \<|| tau2 ::- beta \> (Phi; esl)
//<->    \<: vl2 | Rely, Guar, INV, Run, tau1 ::- [PL tl-dnf(tau, blck, Last)] \<|| tau2 ::- beta \> (Phi; esl)
//    and \<: vl2 | Rely, Guar, INV, Run, tau1 ::- [PL tl-dnf(tau, blck, \X phi)] \<|| tau2 ::- beta \> (Phi; esl)

private val rg_dia_ilvl_wstp_h0_pat =
  // This is the diamond version of the \W split, again joined with "and".
  Parse.parse_patexpr("""
      \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL tl-dnf($tau, $blck, \W $phi)] \<|| $tau2 ::- $beta \> ($Phi; $esl)
  <->    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL tl-dnf($tau, $blck, Last)] \<|| $tau2 ::- $beta \> ($Phi; $esl)
     and \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL tl-dnf($tau, $blck, \X $phi)] \<|| $tau2 ::- $beta \> ($Phi; $esl)""")

private val rg_dia_ilvl_wstp_h0 = primr_mlem("rg dia ilvl wstp", rg_dia_ilvl_wstp_h0_pat)

def rg_dia_ilvl_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_dia_ilvl_wstp_h0.primr_testfunc(state)
  val rulestate = rg_dia_ilvl_wstp_h0.primr_appfunc(state, rulearg)
  rulestate
}

//  [: vl2 | Rely, Guar, INV, tau1 ::- [PL tl-dnf(tau, true, \X phi)] \<|| tau2 ::- beta] (Phi; esl)
//<->    [: vl2 | Rely, Guar, INV, tau1 ::- [PL tl-dnf(tau, not blocked, \X phi)] \<|| tau2 ::- beta] (Phi; esl)
//   and [: vl2 | Rely, Guar, INV, tau1 ::- [PL tl-dnf(tau, blocked, \X phi)] \<|| tau2 ::- beta] (Phi; esl) 

private val rg_box_ilvl_blck_h0_pat =
  // An unrestricted blocking condition "true" is split into the not blocked and blocked cases.
  // After this split, the stp rule handles the first conjunct and the bstp rule handles the
  // second.
  Parse.parse_patexpr("""
      [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL tl-dnf($tau, true, \X $phi)] \<|| $tau2 ::- $beta] ($Phi; $esl)
  <->    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL tl-dnf($tau, not blocked, \X $phi)] \<|| $tau2 ::- $beta] ($Phi; $esl)
     and [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL tl-dnf($tau, blocked, \X $phi)] \<|| $tau2 ::- $beta] ($Phi; $esl) """)

private val rg_box_ilvl_blck_h0 = primr_mlem("rg box ilvl blck", rg_box_ilvl_blck_h0_pat)

def rg_box_ilvl_blck_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_box_ilvl_blck_h0.primr_testfunc(state)
  val rulestate = rg_box_ilvl_blck_h0.primr_appfunc(state, rulearg)
  rulestate
}

private val rg_dia_ilvl_blck_h0_pat =
  Parse.parse_patexpr("""
     \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL tl-dnf($tau, true, \X $phi)] \<|| $tau2 ::- $beta \> ($Phi; $esl)
  <->      \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL tl-dnf($tau, not blocked, \X $phi)] \<|| $tau2 ::- $beta \> ($Phi; $esl)
       and \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL tl-dnf($tau, blocked, \X $phi)] \<|| $tau2 ::- $beta \> ($Phi; $esl)""")

private val rg_dia_ilvl_blck_h0 = primr_mlem("rg dia ilvl blck", rg_dia_ilvl_blck_h0_pat)

def rg_dia_ilvl_blck_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_dia_ilvl_blck_h0.primr_testfunc(state)
  val rulestate = rg_dia_ilvl_blck_h0.primr_appfunc(state, rulearg)
  rulestate
}

//   [: vl2 | Rely, Guar, INV, tau1 ::- [PL tl-dnf(tau, not blocked, \X phi)] \<|| tau2 ::- beta] (Phi; esl)
// <-> all vl0.    not tau2 /\ tau0 /\ not blocked
//              -> Guar /\ (INV -> INVp) /\ (Rely /\ (INVp -> INVd) ->
//                 \X [: vl2 | Rely, Guar, INV, tau1 ::- [PL phi0 /\ phi] \|| tau2 ::- beta] (Phi; esl))

private val rg_box_ilvl_stp_h0_arg =
  // This argument pattern is handed to par_ilv_stp_sparam. It is not part of the lemma text.
  Parse.parse_patexpr("""
     $tau1 and ($tau2
  -> [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl))""")

private val rg_box_ilvl_stp_h0_pat =
  // For one unblocked step of the left component, the right side quantifies over $vl0. It requires
  // Guar and the invariant step (INV -> INVp) for the step itself. After the Rely step (INVp ->
  // INVd), the next state holds the rg formula again with free interleaving \||, not \<||. $INVp
  // and $INVd occur only on the right side.
  Parse.parse_patexpr("""
      [: $vl2 | $Rely, $Guar, $INV,
            $tau1 ::- [PL tl-dnf($tau, not blocked, \X $phi)] \<|| $tau2 ::- $beta] ($Phi; $esl)
  <-> all $vl0.    not $tau2 and $tau0 and not blocked
               -> $Guar and ($INV -> $INVp) and ($Rely and ($INVp -> $INVd) ->
                      \X [: $vl2 | $Rely, $Guar, $INV,
                         $tau1 ::- [PL $phi0 and $phi] \|| $tau2 ::- $beta] ($Phi; $esl))""")

/**
 * sparam_invpd supplies $INVp and $INVd from $INV. par_ilv_stp_sparam supplies $vl0, $tau0 and
 * $phi0. Its first argument is false_op here, true_op in the bstp rules and blckmv in the \<||b
 * and \||b> step rules.
 */
private val rg_box_ilvl_stp_h0 = primr_pmlem("rg box ilvl stp", rg_box_ilvl_stp_h0_pat,
                                    sparam_and(sparam_invpd(invmv,invpmv,invdmv),
                                              par_ilv_stp_sparam(false_op,taumv,phimv,
                                                                 rg_box_ilvl_stp_h0_arg,vl0mv,tau0mv,phi0mv)))

def rg_box_ilvl_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_box_ilvl_stp_h0.primr_testfunc(state)
  val rulestate = rg_box_ilvl_stp_h0.primr_appfunc(state, rulearg)
  rulestate
}

private val rg_dia_ilvl_stp_h0_arg =
  // This is a single-line diamond argument pattern. It is triple-quoted, so "\<:" and "\>" need no
  // doubling.
  Parse.parse_patexpr("""$tau1 and ($tau2 -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> ($Phi; $esl))""")

private val rg_dia_ilvl_stp_h0_pat =
  Parse.parse_patexpr("""
     \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL tl-dnf($tau, not blocked, \X $phi)] \<|| $tau2 ::- $beta \> ($Phi; $esl)
  <-> all $vl0.    not $tau2 and $tau0 and not blocked
          -> $Guar and ($INV -> $INVp) and ($Rely and ($INVp -> $INVd)
               -> \X \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL $phi0 and $phi] \|| $tau2 ::- $beta \> ($Phi; $esl))""")

/**
 * The sparam arguments are identical to the box stp rule except for the diamond argument pattern.
 */
private val rg_dia_ilvl_stp_h0 = primr_pmlem("rg dia ilvl stp", rg_dia_ilvl_stp_h0_pat,
                                    sparam_and(sparam_invpd(invmv,invpmv,invdmv),
                                              par_ilv_stp_sparam(false_op,taumv,phimv,
                                                                 rg_dia_ilvl_stp_h0_arg,vl0mv,tau0mv,phi0mv)))

def rg_dia_ilvl_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_dia_ilvl_stp_h0.primr_testfunc(state)
  val rulestate = rg_dia_ilvl_stp_h0.primr_appfunc(state, rulearg)
  rulestate
}

//   [: vl2 | Rely, Guar, INV, tau1 ::- [PL tl-dnf(tau, blck, \X phi)] \<|| tau2 ::- beta] (Phi; esl)
// <-> all vl0. tau0 -> [: vl2 | Rely, Guar, INV, tau1 ::- [PL phi0 and phi] \<||b tau2 ::- beta] (Phi; esl)

private val rg_box_ilvl_bstp_h0_arg =
  // This is the argument pattern for the blocked-step rule. It has the same shape as the stp
  // argument.
  Parse.parse_patexpr("""
      $tau1 and ($tau2 -> [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl))""")

private val rg_box_ilvl_bstp_h0_pat =
  // For a step with an arbitrary blocking condition $blck, the component is left blocked. The
  // right side keeps the left-first order but switches to the blocking operator \<||b, with the
  // continuation $phi0 and $phi. $blck does not appear on the right; it is consumed by
  // par_sparam_blockedp.
  Parse.parse_patexpr("""
      [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL tl-dnf($tau, $blck, \X $phi)] \<|| $tau2 ::- $beta] ($Phi; $esl)
  <-> all $vl0. $tau0 -> [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL $phi0 and $phi] \<||b $tau2 ::- $beta] ($Phi; $esl)""")

/**
 * sparam_seq runs sparam_stutter first. It produces $tau3 from $tau, and par_ilv_stp_sparam then
 * reads $tau3 instead of $tau. Swapping the two would leave tau3mv unbound when the step sparam
 * runs.
 */
private val rg_box_ilvl_bstp_h0 = primr_pmlem("ilvl bstp", rg_box_ilvl_bstp_h0_pat,
                                     sparam_and(par_sparam_blockedp(blckmv),
                                               sparam_seq(sparam_stutter(taumv,true_op,tau3mv,true_op),
                                                          par_ilv_stp_sparam(true_op,tau3mv,phimv,
                                                                             rg_box_ilvl_bstp_h0_arg,vl0mv,tau0mv,phi0mv))))

def rg_box_ilvl_bstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_box_ilvl_bstp_h0.primr_testfunc(state)
  val rulestate = rg_box_ilvl_bstp_h0.primr_appfunc(state, rulearg)
  rulestate
}

private val rg_dia_ilvl_bstp_h0_arg =
  Parse.parse_patexpr("""$tau1 and ($tau2 -> [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl))""")

private val rg_dia_ilvl_bstp_h0_pat =
  // This is the diamond blocked step. The argument pattern it uses is the box form shown above it.
  Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL tl-dnf($tau, $blck, \X $phi)] \<|| $tau2 ::- $beta \> ($Phi; $esl)
               <-> all $vl0. $tau0 -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL $phi0 and $phi] \<||b $tau2 ::- $beta \> ($Phi; $esl)""")

private val rg_dia_ilvl_bstp_h0 = primr_pmlem("rg dia ilvl bstp", rg_dia_ilvl_bstp_h0_pat,
                                     sparam_and(par_sparam_blockedp(blckmv),
                                               sparam_seq(sparam_stutter(taumv,true_op,tau3mv,true_op),
                                                          par_ilv_stp_sparam(true_op,tau3mv,phimv,
                                                                             rg_dia_ilvl_bstp_h0_arg,vl0mv,tau0mv,phi0mv))))

def rg_dia_ilvl_bstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_dia_ilvl_bstp_h0.primr_testfunc(state)
  val rulestate = rg_dia_ilvl_bstp_h0.primr_appfunc(state, rulearg)
  rulestate
}

//====================================================================================

//  (\F ( [: vl2 | alpha2]  -> [: vl2 | alpha1]))
//  ->
//  ( [: vl2 | Rely, Guar, INV,  tau1 ::- beta |\|> tau2 ::- alpha1] (Phi; esl)
//  -> [: vl2 | Rely, Guar, INV,  tau1 ::- beta |\|> tau2 ::- alpha2] (Phi; esl))

private val rg_box_ilvr_lem0_pat =
  // This is the monotonicity lemma for the right component under \||>. Here alpha1 and alpha2 sit
  // after tau2 and beta is the left component, the reverse of the ilvl lemma.
  Parse.parse_patexpr("""   (\F ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1]))
              -> (   [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \||> $tau2 ::- $alpha1] ($Phi; $esl)
                  -> [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \||> $tau2 ::- $alpha2] ($Phi; $esl))""")

private val rg_box_ilvr_lem0 = prims_dnf(prims_lem("rg box ilvr lem", rg_box_ilvr_lem0_pat))

/**
 * This has the same down, ruf, up sequence as rg_box_ilvl_lem_fun. The original state, not
 * downstate1, goes to the up step.
 */
def rg_box_ilvr_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
{
  state => 
  {
    val (downstate1,mt1) = rg_box_ilvr_lem0.prims_downfun(state)
    val rulestate = ruf(downstate1)
    rg_box_ilvr_lem0.prims_upfun(state, mt1, rulestate)
  }
}

//  (\F ( [: vl2 | alpha2]  -> [: vl2 | alpha1]))
//  ->
//  ( \<: vl2 | Rely, Guar, INV, Run, tau1 ::- beta \||> tau2 ::- alpha1 \> (Phi; esl)
//  -> \<: vl2 | Rely, Guar, INV, Run, tau1 ::- beta \||> tau2 ::- alpha2 \> (Phi; esl))

private val rg_dia_ilvr_lem0_pat =
  Parse.parse_patexpr("""   (\F ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1]))
              -> (   \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \||> $tau2 ::- $alpha1 \> ($Phi; $esl)
                  -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \||> $tau2 ::- $alpha2 \> ($Phi; $esl))""")

private val rg_dia_ilvr_lem0 = prims_dnf(prims_lem("rg dia ilvr lem", rg_dia_ilvr_lem0_pat))

def rg_dia_ilvr_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
{
  state => 
  {
    val (downstate1,mt1) = rg_dia_ilvr_lem0.prims_downfun(state)
    val rulestate = ruf(downstate1)
    rg_dia_ilvr_lem0.prims_upfun(state, mt1, rulestate)
  }
}

//    [: vl2 | Rely, Guar, INV, tau1 ::- beta |\|> tau2 ::- [PL false]] (Phi; esl)
//<-> true

private val rg_box_ilvr_false0_pat =
  // The right component runs [PL false] under \||>, so it has no runs and the formula is true. The
  // left component beta is irrelevant.
  Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \||> $tau2 ::- [PL false] ] ($Phi; $esl)
              <-> true""")

private val rg_box_ilvr_false0 = primr_mlem("rg box ilvr false", rg_box_ilvr_false0_pat)

def rg_box_ilvr_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_box_ilvr_false0.primr_testfunc(state)
  val rulestate = rg_box_ilvr_false0.primr_appfunc(state, rulearg)
  rulestate
}

//  \<: vl2 | Rely, Guar, INV, Run, tau1 ::- beta \||> tau2 ::- [PL false] \> (Phi; esl)
//<-> true

private val rg_dia_ilvr_false0_pat =
  Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \||> $tau2 ::- [PL false] \> ($Phi; $esl)
              <-> true""")

private val rg_dia_ilvr_false0 = primr_mlem("rg dia ilvr false", rg_dia_ilvr_false0_pat)

def rg_dia_ilvr_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_dia_ilvr_false0.primr_testfunc(state)
  val rulestate = rg_dia_ilvr_false0.primr_appfunc(state, rulearg)
  rulestate
}


//    [: vl2 | Rely, Guar, INV, tau1 ::- beta |\|> tau2 ::- [PL phi1 or phi2]] (Phi; esl)
//<-> [: vl2 | Rely, Guar, INV, tau1 ::- beta |\|> tau2 ::- [PL phi1]] (Phi; esl)
//and [: vl2 | Rely, Guar, INV, tau1 ::- beta |\|> tau2 ::- [PL phi2]] (Phi; esl)

private val rg_box_ilvr_dis0_pat =
  // This splits a disjunction in the right component's program into two conjuncts. Repeated use
  // reduces [PL a or b or c] to three conjuncts in two steps.
  Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \||> $tau2 ::- [PL $phi1 or $phi2]] ($Phi; $esl)
              <->    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \||> $tau2 ::- [PL $phi1]] ($Phi; $esl)
                  and [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \||> $tau2 ::- [PL $phi2]] ($Phi; $esl)""")

private val rg_box_ilvr_dis0 = primr_mlem("rg box ilvr dis", rg_box_ilvr_dis0_pat)

def rg_box_ilvr_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{ 
  val rulearg = rg_box_ilvr_dis0.primr_testfunc(state)
  val rulestate = rg_box_ilvr_dis0.primr_appfunc(state, rulearg)
  rulestate
}

//  \<: vl2 | Rely, Guar, INV, Run, tau1 ::- beta \||> tau2 ::- [PL phi1 or phi2] \> (Phi; esl)
//<->    \<: vl2 | Rely, Guar, INV, Run, tau1 ::- beta \||> tau2 ::- [PL phi1] \> (Phi; esl)
//    and \<: vl2 | Rely, Guar, INV, Run, tau1 ::- beta \||> tau2 ::- [PL phi2] \> (Phi; esl)

private val rg_dia_ilvr_dis0_pat =
  Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \||> $tau2 ::- [PL $phi1 or $phi2] \> ($Phi; $esl)
              <->    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \||> $tau2 ::- [PL $phi1] \> ($Phi; $esl)
                  and \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \||> $tau2 ::- [PL $phi2] \> ($Phi; $esl)""")

private val rg_dia_ilvr_dis0 = primr_mlem("rg dia ilvr dis", rg_dia_ilvr_dis0_pat)

def rg_dia_ilvr_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_dia_ilvr_dis0.primr_testfunc(state)
  val rulestate = rg_dia_ilvr_dis0.primr_appfunc(state, rulearg)
  rulestate
}

//  [: vl2 | Rely, Guar, INV, tau1 ::- beta |\|> tau2 ::- [PL ex vl.phi]] (Phi; esl)
//<-> all vl0. [: vl2 | Rely, Guar, INV, tau1 ::- beta |\|> tau2 ::- [PL phi0]] (Phi; esl)

private val rg_box_ilvr_ex0_arg =
  // This is an ordinary string, so "\\||>" reads as "\||>", the same operator that appears in the
  // triple-quoted pattern below.
  Parse.parse_patexpr("[: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \\||> $tau2 ::- [PL ex $vl. $phi]] ($Phi; $esl)")
  
private val rg_box_ilvr_ex0_pat =
  // $vl0 and $phi0 occur only on the right side and come from sparam_quant, as in the ilvl case.
  Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \||> $tau2 ::- [PL ex $vl. $phi]] ($Phi; $esl)
               <-> all $vl0. [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \||> $tau2 ::- [PL $phi0]] ($Phi; $esl)""")

private val rg_box_ilvr_ex0 = primr_pmlem("rg box ilvr ex", rg_box_ilvr_ex0_pat,
                                 sparam_quant(vlmv, phimv, rg_box_ilvr_ex0_arg, vl0mv, phi0mv))

def rg_box_ilvr_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_box_ilvr_ex0.primr_testfunc(state)
  val rulestate = rg_box_ilvr_ex0.primr_appfunc(state, rulearg)
  rulestate
}

//    \<: vl2 | Rely, Guar, INV, Run, tau1 ::- beta \||> tau2 ::- [PL ex vl. phi] \> (Phi; esl)
//<-> all vl0. \<: vl2 | Rely, Guar, INV, Run, tau1 ::- beta \||> tau2 ::- [PL phi0] \> (Phi; esl) 

private val rg_dia_ilvr_ex0_arg =
  Parse.parse_patexpr("\\<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \\||> $tau2 ::- [PL ex $vl. $phi] \\> ($Phi; $esl)")

private val rg_dia_ilvr_ex0_pat =
  Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \||> $tau2 ::- [PL ex $vl. $phi] \> ($Phi; $esl)
               <-> all $vl0. \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \||> $tau2 ::- [PL $phi0] \> ($Phi; $esl) """)

private val rg_dia_ilvr_ex0 = primr_pmlem("rg dia ilvr ex", rg_dia_ilvr_ex0_pat,
                                 sparam_quant(vlmv, phimv, rg_dia_ilvr_ex0_arg, vl0mv, phi0mv))

def rg_dia_ilvr_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_dia_ilvr_ex0.primr_testfunc(state)
  val rulestate = rg_dia_ilvr_ex0.primr_appfunc(state, rulearg)
  rulestate
}

//    [: vl2 | Rely, Guar, INV, tau1 ::- beta  \||> tau2 ::- [PL tl-dnf(tau, blck, Last)]] (Phi; esl)
//<-> ((tau0 /\ blck0) -> [: vl2 | Rely, Guar, INV, beta] (Phi; esl))

private val rg_box_ilvr_lst_h0_pat =
  // When the right component terminates (Last) under the step condition, beta, which sits in the
  // left slot, continues alone. The tau labels are dropped.
  Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \||> $tau2 ::- [PL tl-dnf($tau, $blck, Last)]] ($Phi; $esl)
               <-> ($tau0 and $blck0 -> [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl))""")

/**
 * sparam_last binds $tau0 and $blck0, which appear only on the right side. sparam_stp is combined
 * with it through sparam_and.
 */
private val rg_box_ilvr_lst_h0 = primr_pmlem("rg box ilvr lst", rg_box_ilvr_lst_h0_pat, 
                                    sparam_and(sparam_stp(taumv,blckmv), 
                                               sparam_last(taumv,blckmv,tau0mv,blck0mv)))

def rg_box_ilvr_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_box_ilvr_lst_h0.primr_testfunc(state)
  val rulestate = rg_box_ilvr_lst_h0.primr_appfunc(state, rulearg)
  rulestate
}

private val rg_dia_ilvr_lst_h0_pat =
  Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \||> $tau2 ::- [PL tl-dnf($tau, $blck, Last)] \> ($Phi; $esl)
               <-> ($tau0 and $blck0 -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> ($Phi; $esl))""")

private val rg_dia_ilvr_lst_h0 = primr_pmlem("rg dia ilvr lst", rg_dia_ilvr_lst_h0_pat, 
                                    sparam_and(sparam_stp(taumv,blckmv), 
                                               sparam_last(taumv,blckmv,tau0mv,blck0mv)))

def rg_dia_ilvr_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_dia_ilvr_lst_h0.primr_testfunc(state)
  val rulestate = rg_dia_ilvr_lst_h0.primr_appfunc(state, rulearg)
  rulestate
}

//    [: vl2 | Rely, Guar, INV, tau1 ::- beta |\|> tau2 ::- [PL tl-dnf(tau, blck, \W phi)]] (Phi; esl)
//<->    [: vl2 | Rely, Guar, INV, tau1 ::- beta |\|> tau2 ::- [PL tl-dnf(tau, blck, Last)]] (Phi; esl)
//   and [: vl2 | Rely, Guar, INV, tau1 ::- beta |\|> tau2 ::- [PL tl-dnf(tau, blck, \X phi)]] (Phi; esl)

private val rg_box_ilvr_wstp_h0_pat =
  // The \W continuation of the right component is split into Last and \X $phi. Both conjuncts keep
  // the \||> order.
  Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \||> $tau2 ::- [PL tl-dnf($tau, $blck, \W $phi)]] ($Phi; $esl)
              <->    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \||> $tau2 ::- [PL tl-dnf($tau, $blck, Last)]] ($Phi; $esl)
                  and [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \||> $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)]] ($Phi; $esl)""")

private val rg_box_ilvr_wstp_h0 = primr_mlem("rg box ilvr wstp", rg_box_ilvr_wstp_h0_pat)

def rg_box_ilvr_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_box_ilvr_wstp_h0.primr_testfunc(state)
  val rulestate = rg_box_ilvr_wstp_h0.primr_appfunc(state, rulearg)
  rulestate
}

//    \<: vl2 | Rely, Guar, INV, Run, tau1 ::- beta \||> tau2 ::- [PL tl-dnf(tau, blck, \W phi)] \> (Phi; esl)
//<->    \<: vl2 | Rely, Guar, INV, Run, tau1 ::- beta \||> tau2 ::- [PL tl-dnf(tau, blck, Last)] \> (Phi; esl)
//   and \<: vl2 | Rely, Guar, INV, Run, tau1 ::- beta \||> tau2 ::- [PL tl-dnf(tau, blck, \X phi)] \> (Phi; esl)

private val rg_dia_ilvr_wstp_h0_pat =
  Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \||> $tau2 ::- [PL tl-dnf($tau, $blck, \W $phi)] \> ($Phi; $esl)
              <->    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \||> $tau2 ::- [PL tl-dnf($tau, $blck, Last)] \> ($Phi; $esl)
                  and \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \||> $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)] \> ($Phi; $esl)""")

private val rg_dia_ilvr_wstp_h0 = primr_mlem("rg dia ilvr wstp", rg_dia_ilvr_wstp_h0_pat)

def rg_dia_ilvr_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_dia_ilvr_wstp_h0.primr_testfunc(state)
  val rulestate = rg_dia_ilvr_wstp_h0.primr_appfunc(state, rulearg)
  rulestate
}

//    [: vl2 | Rely, Guar, INV, tau1 ::- beta \||> tau2 ::- [PL tl-dnf(tau, true, \X phi)]] (Phi; esl)
//<->    [: vl2 | Rely, Guar, INV, tau1 ::- beta \||> tau2 ::- [PL tl-dnf(tau, not blocked, \X phi)]] (Phi; esl)
//   and [: vl2 | Rely, Guar, INV, tau1 ::- beta \||> tau2 ::- [PL tl-dnf(tau, blocked, \X phi)]] (Phi; esl) 

private val rg_box_ilvr_blck_h0_pat =
  // The blocking condition "true" of the right component is split into not blocked and blocked.
  // The stp and bstp rules below take the two halves.
  Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \||> $tau2 ::- [PL tl-dnf($tau, true, \X $phi)]] ($Phi; $esl)
              <->    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \||> $tau2 ::- [PL tl-dnf($tau, not blocked, \X $phi)]] ($Phi; $esl)
                  and [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \||> $tau2 ::- [PL tl-dnf($tau, blocked, \X $phi)]] ($Phi; $esl) """)

private val rg_box_ilvr_blck_h0 = primr_mlem("rg box ilvr blck", rg_box_ilvr_blck_h0_pat)

def rg_box_ilvr_blck_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_box_ilvr_blck_h0.primr_testfunc(state)
  val rulestate = rg_box_ilvr_blck_h0.primr_appfunc(state, rulearg)
  rulestate
}

//    \<: vl2 | Rely, Guar, INV, Run, tau1 ::- beta \||> tau2 ::- [PL tl-dnf(tau, true, \X phi)] \> (Phi; esl)
//<->      \<: vl2 | Rely, Guar, INV, Run, tau1 ::- beta \||> tau2 ::- [PL tl-dnf(tau, not blocked, \X phi)] \> (Phi; esl)
//     and \<: vl2 | Rely, Guar, INV, Run, tau1 ::- beta \||> tau2 ::- [PL tl-dnf(tau, blocked, \X phi)] \> (Phi; esl)

private val rg_dia_ilvr_blck_h0_pat =
  Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \||> $tau2 ::- [PL tl-dnf($tau, true, \X $phi)] \> ($Phi; $esl)
              <->    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \||> $tau2 ::- [PL tl-dnf($tau, not blocked, \X $phi)] \> ($Phi; $esl)
                  and \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \||> $tau2 ::- [PL tl-dnf($tau, blocked, \X $phi)] \> ($Phi; $esl)""")

private val rg_dia_ilvr_blck_h0 = primr_mlem("rg dia ilvr blck", rg_dia_ilvr_blck_h0_pat)

def rg_dia_ilvr_blck_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_dia_ilvr_blck_h0.primr_testfunc(state)
  val rulestate = rg_dia_ilvr_blck_h0.primr_appfunc(state, rulearg)
  rulestate
}

//    [: vl2 | Rely, Guar, INV, tau1 ::- beta |\|> tau2 ::- [PL tl-dnf(tau, not blocked, \X phi)]] (Phi; esl)
//<-> all vl0.    not tau2 /\ tau0 /\ not blocked 
//             -> Guar /\ (INV -> INVp) /\ (Rely /\ (INVp -> INVd) 
//                  -> \X [: vl2 | Rely, Guar, INV, tau1 ::- beta |\| tau2 ::- [PL phi0 /\ phi]] (Phi; esl)) 

private val rg_box_ilvr_stp_h0_arg =
  Parse.parse_patexpr("$tau1 and ($tau2 -> [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl))")

private val rg_box_ilvr_stp_h0_pat =
  // After one unblocked step of the right component, the formula returns to free interleaving \||
  // with the right program replaced by [PL $phi0 and $phi]. Guar, the INV step and the Rely step
  // are required exactly as in the ilvl step rule.
  Parse.parse_patexpr("""
       [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \||> $tau2 ::- [PL tl-dnf($tau, not blocked, \X $phi)]] ($Phi; $esl)
  <-> all $vl0.    not $tau2 and $tau0 and not blocked
             -> $Guar and ($INV -> $INVp) and ($Rely and ($INVp -> $INVd)
                  -> \X [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \|| $tau2 ::- [PL $phi0 and $phi]] ($Phi; $esl))""")

/**
 * The first argument of par_ilv_stp_sparam is false_op, as in the other "not blocked" step rules.
 */
private val rg_box_ilvr_stp_h0 = primr_pmlem("rg box ilvr stp", rg_box_ilvr_stp_h0_pat,
                                    sparam_and(sparam_invpd(invmv,invpmv,invdmv),
                                              par_ilv_stp_sparam(false_op,taumv,phimv,
                                                                 rg_box_ilvr_stp_h0_arg,vl0mv,tau0mv,phi0mv)))

def rg_box_ilvr_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_box_ilvr_stp_h0.primr_testfunc(state)
  val rulestate = rg_box_ilvr_stp_h0.primr_appfunc(state, rulearg)
  rulestate
}

//    \<: vl2 | Rely, Guar, INV, Run, tau1 ::- beta \||> tau2 ::- [PL tl-dnf(tau, not blocked, \X phi)] \> (Phi; esl)
//<-> all vl0.    not tau2 /\ tau0 /\ not blocked 
//        -> Guar /\ (INV -> INVp) /\ (Rely /\ (INVp -> INVd) 
//            -> \X \<: vl2 | Rely, Guar, INV, Run, tau1 ::- beta \|| tau2 ::- [PL phi0 /\ phi] \> (Phi; esl)) 

private val rg_dia_ilvr_stp_h0_arg =
  // This is an ordinary string, so "\\<:" and "\\>" reach the parser as "\<:" and "\>".
  Parse.parse_patexpr("$tau1 and ($tau2 -> \\<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \\> ($Phi; $esl))")

private val rg_dia_ilvr_stp_h0_pat =
  Parse.parse_patexpr("""
      \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \||> $tau2 ::- [PL tl-dnf($tau, not blocked, \X $phi)] \> ($Phi; $esl)
  <-> all $vl0.    not $tau2 and $tau0 and not blocked
          -> $Guar and ($INV -> $INVp) and ($Rely and ($INVp -> $INVd)
              -> \X \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \|| $tau2 ::- [PL $phi0 and $phi] \> ($Phi; $esl))""")

private val rg_dia_ilvr_stp_h0 = primr_pmlem("rg dia ilvr stp", rg_dia_ilvr_stp_h0_pat,
                                    sparam_and(sparam_invpd(invmv,invpmv,invdmv),
                                              par_ilv_stp_sparam(false_op,taumv,phimv,
                                                                 rg_dia_ilvr_stp_h0_arg,vl0mv,tau0mv,phi0mv)))

def rg_dia_ilvr_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_dia_ilvr_stp_h0.primr_testfunc(state)
  val rulestate = rg_dia_ilvr_stp_h0.primr_appfunc(state, rulearg)
  rulestate
}

//    [: vl2 | Rely, Guar, INV, tau1 ::- beta \||> tau2 ::- [PL tl-dnf(tau, blck, \X phi)]] (Phi; esl)
//<-> all vl0. tau0 -> [: vl2 | Rely, Guar, INV, tau1 ::- beta \||b> tau2 ::- [PL phi0 /\ phi]] (Phi; esl)

private val rg_box_ilvr_bstp_h0_arg =
  Parse.parse_patexpr("""$tau1 and ($tau2 -> [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl))""")

private val rg_box_ilvr_bstp_h0_pat =
  // A blocked step of the right component switches to \||b>. The right program continues as [PL
  // $phi0 and $phi], with $vl0 and $tau0 bound by the sparam.
  Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \||> $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)]] ($Phi; $esl)
  <-> all $vl0. $tau0 -> [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \||b> $tau2 ::- [PL $phi0 and $phi]] ($Phi; $esl)""")

/**
 * $tau3 is produced by sparam_stutter and consumed by par_ilv_stp_sparam inside sparam_seq. Their
 * order must stay as it is.
 */
private val rg_box_ilvr_bstp_h0 = primr_pmlem("rg box ilvr bstp", rg_box_ilvr_bstp_h0_pat,
                                     sparam_and(par_sparam_blockedp(blckmv),
                                                sparam_seq(sparam_stutter(taumv,true_op,tau3mv,true_op),
                                                           par_ilv_stp_sparam(true_op,tau3mv,phimv,
                                                                              rg_box_ilvr_bstp_h0_arg,vl0mv,tau0mv,phi0mv))))

def rg_box_ilvr_bstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_box_ilvr_bstp_h0.primr_testfunc(state)
  val rulestate = rg_box_ilvr_bstp_h0.primr_appfunc(state, rulearg)
  rulestate
}

private val rg_dia_ilvr_bstp_h0_arg =
  Parse.parse_patexpr("""$tau1 and ($tau2 -> [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl))""")

private val rg_dia_ilvr_bstp_h0_pat =
  // This is the diamond form of the right blocked step. The argument pattern is the box form shown
  // above it.
  Parse.parse_patexpr("""
      \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \||> $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)] \> ($Phi; $esl)
  <-> all $vl0. $tau0 -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \||b> $tau2 ::- [PL $phi0 and $phi] \> ($Phi; $esl)""")

private val rg_dia_ilvr_bstp_h0 = primr_pmlem("rg dia ilvr bstp", rg_dia_ilvr_bstp_h0_pat,
                                     sparam_and(par_sparam_blockedp(blckmv),
                                                sparam_seq(sparam_stutter(taumv,true_op,tau3mv,true_op),
                                                           par_ilv_stp_sparam(true_op,tau3mv,phimv,
                                                                              rg_dia_ilvr_bstp_h0_arg,vl0mv,tau0mv,phi0mv))))

def rg_dia_ilvr_bstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_dia_ilvr_bstp_h0.primr_testfunc(state)
  val rulestate = rg_dia_ilvr_bstp_h0.primr_appfunc(state, rulearg)
  rulestate
}

//======================================================================

//   \F ([: vl2 | alpha2] -> [: vl2 | alpha1])
//              -> (   [: vl2 | Rely, Guar, INV, tau1 ::- beta \<||b tau2 ::- alpha1] (Phi; esl)
//                  -> [: vl2 | Rely, Guar, INV, tau1 ::- beta \<||b tau2 ::- alpha2] (Phi; esl) )

private val rg_box_ilvlb_lem0_pat =
  // This is the monotonicity lemma for the right component under \<||b. The \F premise has no
  // outer parentheses here, unlike the ilvl and ilvr lemmas.
  Parse.parse_patexpr("""   \F ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])
              -> (   [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \<||b $tau2 ::- $alpha1] ($Phi; $esl)
                  -> [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \<||b $tau2 ::- $alpha2] ($Phi; $esl) )""")

private val rg_box_ilvlb_lem0 = prims_dnf(prims_lem("rg box ilvlb lem", rg_box_ilvlb_lem0_pat))

/**
 * This has the same higher-order shape as the other lemma wrappers: down, then ruf on the down
 * state, then up with the original state and mt1.
 */
def rg_box_ilvlb_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
{
  state => 
  {
    val (downstate1,mt1) = rg_box_ilvlb_lem0.prims_downfun(state)
    val rulestate = ruf(downstate1)
    rg_box_ilvlb_lem0.prims_upfun(state, mt1, rulestate)
  }
}

//    \F ([: vl2 | alpha2] -> [: vl2 | alpha1])
//              -> (   \<: vl2 | Rely, Guar, INV, Run, tau1 ::- beta \<||b tau2 ::- alpha1 \> (Phi; esl)
//                  -> \<: vl2 | Rely, Guar, INV, Run, tau1 ::- beta \<||b tau2 ::- alpha2 \> (Phi; esl))

private val rg_dia_ilvlb_lem0_pat =
  Parse.parse_patexpr("""   \F ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])
              -> (   \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \<||b $tau2 ::- $alpha1 \> ($Phi; $esl)
                  -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \<||b $tau2 ::- $alpha2 \> ($Phi; $esl))""")

private val rg_dia_ilvlb_lem0 = prims_dnf(prims_lem("rg dia ilvlb lem", rg_dia_ilvlb_lem0_pat))

def rg_dia_ilvlb_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
{
  state => 
  {
    val (downstate1,mt1) = rg_dia_ilvlb_lem0.prims_downfun(state)
    val rulestate = ruf(downstate1)
    rg_dia_ilvlb_lem0.prims_upfun(state, mt1, rulestate)
  }
}

//    [: vl2 | Rely, Guar, INV, tau1 ::- beta \<||b tau2 ::- [PL false]] (Phi; esl)
//<-> true

private val rg_box_ilvlb_false0_pat =
  // The right component's program is [PL false] under \<||b, so the formula is vacuously true.
  Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \<||b $tau2 ::- [PL false]] ($Phi; $esl)
              <-> true""")

private val rg_box_ilvlb_false0 = primr_mlem("rg box ilvlb false", rg_box_ilvlb_false0_pat)

def rg_box_ilvlb_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_box_ilvlb_false0.primr_testfunc(state)
  val rulestate = rg_box_ilvlb_false0.primr_appfunc(state, rulearg)
  rulestate
}

//\<: vl2 | Rely, Guar, INV, Run, tau1 ::- beta \<||b tau2 ::- [PL false] \> (Phi; esl)
//<-> true

private val rg_dia_ilvlb_false0_pat =
  Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \<||b $tau2 ::- [PL false] \> ($Phi; $esl)
              <-> true""")

private val rg_dia_ilvlb_false0 = primr_mlem("rg dia ilvlb false", rg_dia_ilvlb_false0_pat)

def rg_dia_ilvlb_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_dia_ilvlb_false0.primr_testfunc(state)
  val rulestate = rg_dia_ilvlb_false0.primr_appfunc(state, rulearg)
  rulestate
}

//    [: vl2 | Rely, Guar, INV, tau1 ::- beta \<||b tau2 ::- [PL phi1 or phi2]] (Phi; esl)
//<-> [: vl2 | Rely, Guar, INV, tau1 ::- beta \<||b tau2 ::- [PL phi1]] (Phi; esl)
// and [: vl2 | Rely, Guar, INV, tau1 ::- beta \<||b tau2 ::- [PL phi2]] (Phi; esl)

private val rg_box_ilvlb_dis0_pat =
  // This is the disjunction split for the right component under \<||b. The box rule is registered
  // under the name string "rg dia ilvlb dis".
  Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \<||b $tau2 ::- [PL $phi1 or $phi2]] ($Phi; $esl)
              <->    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \<||b $tau2 ::- [PL $phi1]] ($Phi; $esl)
                  and [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \<||b $tau2 ::- [PL $phi2]] ($Phi; $esl)""")

private val rg_box_ilvlb_dis0 = primr_mlem("rg dia ilvlb dis", rg_box_ilvlb_dis0_pat)

def rg_box_ilvlb_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_box_ilvlb_dis0.primr_testfunc(state)
  val rulestate = rg_box_ilvlb_dis0.primr_appfunc(state, rulearg)
  rulestate
}

//  \<: vl2 | Rely, Guar, INV, Run, tau1 ::- beta \<||b tau2 ::- [PL phi1 or phi2] \> (Phi; esl)
//<->    \<: vl2 | Rely, Guar, INV, Run, tau1 ::- beta \<||b tau2 ::- [PL phi1] \> (Phi; esl)
// and \<: vl2 | Rely, Guar, INV, Run, tau1 ::- beta \<||b tau2 ::- [PL phi2] \> (Phi; esl)

private val rg_dia_ilvlb_dis0_pat =
  Parse.parse_patexpr("""
      \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \<||b $tau2 ::- [PL $phi1 or $phi2] \> ($Phi; $esl)
  <->    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \<||b $tau2 ::- [PL $phi1] \> ($Phi; $esl)
     and \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \<||b $tau2 ::- [PL $phi2] \> ($Phi; $esl)""")

/**
 * The diamond rule is registered under the name string "rg box ilvlb dis".
 */
private val rg_dia_ilvlb_dis0 = primr_mlem("rg box ilvlb dis", rg_dia_ilvlb_dis0_pat)

def rg_dia_ilvlb_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_dia_ilvlb_dis0.primr_testfunc(state)
  val rulestate = rg_dia_ilvlb_dis0.primr_appfunc(state, rulearg)
  rulestate
}

//  [: vl2 | Rely, Guar, INV, tau1 ::- beta \<||b tau2 ::- [PL ex vl.phi]] (Phi; esl)
//<-> all vl0. [: vl2 | Rely, Guar, INV, tau1 ::- beta \<||b tau2 ::- [PL phi0]] (Phi; esl)

private val rg_box_ilvlb_ex0_arg =
  // The doubled backslash in "\\<||b" yields the operator "\<||b" that the triple-quoted pattern
  // below uses.
  Parse.parse_patexpr("[: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \\<||b $tau2 ::- [PL ex $vl. $phi]] ($Phi; $esl)")

private val rg_box_ilvlb_ex0_pat =
  Parse.parse_patexpr("""
      [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \<||b $tau2 ::- [PL ex $vl. $phi]] ($Phi; $esl)
  <-> all $vl0. [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \<||b $tau2 ::- [PL $phi0]] ($Phi; $esl)""")

private val rg_box_ilvlb_ex0 = primr_pmlem("rg box ilvlb ex", rg_box_ilvlb_ex0_pat,
                                  sparam_quant(vlmv, phimv, rg_box_ilvlb_ex0_arg, vl0mv, phi0mv))

def rg_box_ilvlb_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_box_ilvlb_ex0.primr_testfunc(state)
  val rulestate = rg_box_ilvlb_ex0.primr_appfunc(state, rulearg)
  rulestate
}

//   \<: vl2 | Rely, Guar, INV, Run, tau1 ::- beta \<||b tau2 ::- [PL ex vl. phi] \> (Phi; esl)
//<-> all vl0. \<: vl2 | Rely, Guar, INV, Run, tau1 ::- beta \<||b tau2 ::- [PL phi0] \> (Phi; esl)

private val rg_dia_ilvlb_ex0_arg =
  // This is the diamond argument pattern. Every "\<:", "\<||b" and "\>" is written with a doubled
  // backslash because the string is not triple-quoted.
  Parse.parse_patexpr("\\<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \\<||b $tau2 ::- [PL ex $vl. $phi] \\> ($Phi; $esl)")

private val rg_dia_ilvlb_ex0_pat =
  Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \<||b $tau2 ::- [PL ex $vl. $phi] \> ($Phi; $esl)
               <-> all $vl0. \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \<||b $tau2 ::- [PL $phi0] \> ($Phi; $esl)""")

private val rg_dia_ilvlb_ex0 = primr_pmlem("rg dia ilvlb ex", rg_dia_ilvlb_ex0_pat,
                                  sparam_quant(vlmv, phimv, rg_dia_ilvlb_ex0_arg, vl0mv, phi0mv))
def rg_dia_ilvlb_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_dia_ilvlb_ex0.primr_testfunc(state)
  val rulestate = rg_dia_ilvlb_ex0.primr_appfunc(state, rulearg)
  rulestate
}

//    [: vl2 | Rely, Guar, INV, tau1 ::- beta \<||b tau2 ::- [PL tl-dnf(tau, true, Last)]] (Phi; esl)
//<-> true
 
private val rg_box_ilvlb_lst_h0_pat =
  // Under \<||b, a right component whose next step is Last with blocking condition "true" makes
  // the whole formula true. Because the pattern fixes blck to true, no sparam is needed and
  // primr_mlem is used.
  Parse.parse_patexpr("""
      [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \<||b
                                    $tau2 ::- [PL tl-dnf($tau, true, Last)]] ($Phi; $esl)
  <-> true""")

/**
 * The box and diamond lst lemmas both carry the name string "ilvlb lst". Their functions are
 * declared after both vals. That placement is harmless because defs, unlike vals, are not subject
 * to initialisation order.
 */
private val rg_box_ilvlb_lst_h0 = primr_mlem("ilvlb lst", rg_box_ilvlb_lst_h0_pat)

// \<: vl2 | Rely, Guar, INV, Run, tau1 ::- beta \<||b tau2 ::- [PL tl-dnf(tau, true, Last)] \> (Phi; esl)
//<-> true

private val rg_dia_ilvlb_lst_h0_pat =
  Parse.parse_patexpr("""
      \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \<||b $tau2 ::- [PL tl-dnf($tau, true, Last)] \> ($Phi; $esl)
  <-> true""")

private val rg_dia_ilvlb_lst_h0 = primr_mlem("ilvlb lst", rg_dia_ilvlb_lst_h0_pat)

def rg_box_ilvlb_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_box_ilvlb_lst_h0.primr_testfunc(state)
  val rulestate = rg_box_ilvlb_lst_h0.primr_appfunc(state, rulearg)
  rulestate
}

def rg_dia_ilvlb_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_dia_ilvlb_lst_h0.primr_testfunc(state)
  val rulestate = rg_dia_ilvlb_lst_h0.primr_appfunc(state, rulearg)
  rulestate
}

//   [: vl2 | Rely, Guar, INV, tau1 ::- beta \<||b tau2 ::- [PL tl-dnf(tau,blck, \X phi)]] (Phi; esl)
// <-> all vl0. tau0 /\ blck -> Guar /\ (INV -> INVp) /\
//         (Rely /\ (INVp -> INVd) ->
//         \X [: vl2 | Rely, Guar, INV, tau1 ::- beta \|| tau2 ::- [PL phi0 /\ phi]] (Phi; esl))

private val rg_box_ilvlb_stp_h0_arg =
  // This argument pattern uses \|| and \X, while the lemma's left side uses \<||b. It is what
  // par_ilv_stp_sparam receives for this rule.
  Parse.parse_patexpr("[: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \\|| $tau2 ::- [PL tl-dnf($tau,$blck, \\X $phi)]] ($Phi; $esl)")

private val rg_box_ilvlb_stp_h0_pat =
  // $blck is not renamed on the right side: the matched blocking condition itself becomes part of
  // the step premise "$tau0 and $blck". The step ends in free interleaving \|| with [PL $phi0 and
  // $phi].
  Parse.parse_patexpr("""
      [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \<||b $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)]] ($Phi; $esl)
  <-> all $vl0. $tau0 and $blck -> $Guar and ($INV -> $INVp) and
          ($Rely and ($INVp -> $INVd) ->
          \X [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \|| $tau2 ::- [PL $phi0 and $phi]] ($Phi; $esl))""")

/**
 * Here par_ilv_stp_sparam gets blckmv as its first argument. In the unblocked step rules it gets
 * false_op.
 */
private val rg_box_ilvlb_stp_h0 = primr_pmlem("rg box ilvlb stp", rg_box_ilvlb_stp_h0_pat,
                                     sparam_and(sparam_invpd(invmv,invpmv,invdmv),
                                                par_ilv_stp_sparam(blckmv,taumv,phimv,
                                                                   rg_box_ilvlb_stp_h0_arg,vl0mv,tau0mv,phi0mv)))

def rg_box_ilvlb_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_box_ilvlb_stp_h0.primr_testfunc(state)
  val rulestate = rg_box_ilvlb_stp_h0.primr_appfunc(state, rulearg)
  rulestate
}

//   \<: vl2 | Rely, Guar, INV, Run, tau1 ::- beta \<||b tau2 ::- [PL tl-dnf(tau,blck, \X phi)] \> (Phi; esl)
//<-> all vl0. tau0 and blck -> Guar and (INV -> INVp) and (Rely and
//       (INVp -> INVd) -> \X \<: vl2 | Rely, Guar, INV, Run, tau1 ::- beta \|| tau2 ::- [PL phi0 /\ phi] \> (Phi; esl))

private val rg_dia_ilvlb_stp_h0_arg =
  // This is the diamond argument pattern in an ordinary string, with every backslash doubled.
  Parse.parse_patexpr("\\<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \\|| $tau2 ::- [PL tl-dnf($tau,$blck, \\X $phi)] \\> ($Phi; $esl)")

private val rg_dia_ilvlb_stp_h0_pat =
  Parse.parse_patexpr("""
      \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \<||b $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)] \> ($Phi; $esl)
  <-> all $vl0. $tau0 and $blck
         -> $Guar and ($INV -> $INVp) and ($Rely and ($INVp -> $INVd) ->
               \X \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \|| $tau2 ::- [PL $phi0 and $phi] \> ($Phi; $esl))""")
  
private val rg_dia_ilvlb_stp_h0 = primr_pmlem("rg dia ilvlb stp", rg_dia_ilvlb_stp_h0_pat,
                                     sparam_and(sparam_invpd(invmv,invpmv,invdmv),
                                                par_ilv_stp_sparam(blckmv,taumv,phimv,
                                                                   rg_dia_ilvlb_stp_h0_arg,vl0mv,tau0mv,phi0mv)))

def rg_dia_ilvlb_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_dia_ilvlb_stp_h0.primr_testfunc(state)
  val rulestate = rg_dia_ilvlb_stp_h0.primr_appfunc(state, rulearg)
  rulestate
}

//    [: vl2 | Rely, Guar, INV, tau1 ::- beta \<||b tau2 ::- [PL tl-dnf(tau,blck, \W phi)]] (Phi; esl)
//<-> all vl0. tau0 and blck -> Guar and (INV -> INVp) and (Rely and ( INVp -> INVd) ->
//         \X [: vl2 | Rely, Guar, INV, tau1 ::- beta \|| tau2 ::- [PL phi0 and phi]] (Phi; esl))

private val rg_box_ilvlb_wstp_h0_arg =
  // The argument pattern contains \X although the lemma's left side has \W. This is the form
  // passed to par_ilv_stp_sparam.
  Parse.parse_patexpr("[: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \\|| $tau2 ::- [PL tl-dnf($tau, $blck, \\X $phi)]] ($Phi; $esl)")

private val rg_box_ilvlb_wstp_h0_pat =
  // Unlike the ilvl and ilvr \W rules, which split into a Last case and an \X case, this \<||b
  // rule goes directly to a single step. Its right side has the same shape as the \X step rule
  // above.
  Parse.parse_patexpr("""
      [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \<||b $tau2 ::- [PL tl-dnf($tau, $blck, \W $phi)]] ($Phi; $esl)
  <-> all $vl0. $tau0 and $blck
         -> $Guar and ($INV -> $INVp) and ($Rely and ($INVp -> $INVd) ->
            \X [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \|| $tau2 ::- [PL $phi0 and $phi]] ($Phi; $esl))""")

/**
 * The sparam arguments are the same as for the \<||b stp rule, except for the argument pattern.
 */
private val rg_box_ilvlb_wstp_h0 = primr_pmlem("rg box ilvlb wstp", rg_box_ilvlb_wstp_h0_pat,
                                      sparam_and(sparam_invpd(invmv,invpmv,invdmv),
                                                 par_ilv_stp_sparam(blckmv,taumv,phimv,
                                                                    rg_box_ilvlb_wstp_h0_arg,vl0mv,tau0mv,phi0mv)))

def rg_box_ilvlb_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_box_ilvlb_wstp_h0.primr_testfunc(state)
  val rulestate = rg_box_ilvlb_wstp_h0.primr_appfunc(state, rulearg)
  rulestate
}

//    \<: vl2 | Rely, Guar, INV, Run, tau1 ::- beta \<||b tau2 ::- [PL tl-dnf(tau, blck, \W phi)] \> (Phi; esl)
//<-> all vl0. tau0 and blck -> Guar and (INV -> INVp) and (Rely and (INVp -> INVd) ->
//         \X \<: vl2 | Rely, Guar, INV, Run, tau1 ::- beta \|| tau2 ::- [PL phi0 and phi] \> (Phi; esl))

private val rg_dia_ilvlb_wstp_h0_arg =
  Parse.parse_patexpr("\\<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \\|| $tau2 ::- [PL tl-dnf($tau, $blck, \\X $phi)] \\> ($Phi; $esl)")

private val rg_dia_ilvlb_wstp_h0_pat =
  Parse.parse_patexpr("""
      \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \<||b $tau2 ::- [PL tl-dnf($tau, $blck, \W $phi)] \> ($Phi; $esl)
  <-> all $vl0. $tau0 and $blck
                     -> $Guar and ($INV -> $INVp) and ($Rely and ($INVp -> $INVd) ->
                                   \X \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \|| $tau2 ::- [PL $phi0 and $phi] \> ($Phi; $esl))""")

private val rg_dia_ilvlb_wstp_h0 = primr_pmlem("rg dia ilvlb wstp", rg_dia_ilvlb_wstp_h0_pat,
                                      sparam_and(sparam_invpd(invmv,invpmv,invdmv),
                                                 par_ilv_stp_sparam(blckmv,taumv,phimv,
                                                                    rg_dia_ilvlb_wstp_h0_arg,vl0mv,tau0mv,phi0mv)))

def rg_dia_ilvlb_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_dia_ilvlb_wstp_h0.primr_testfunc(state)
  val rulestate = rg_dia_ilvlb_wstp_h0.primr_appfunc(state, rulearg)
  rulestate
}

//  (\F ([: vl2 | alpha2] -> [: vl2 | alpha1]))
//              -> (   [: vl2 | Rely, Guar, INV, tau1 ::- alpha1 \||b> tau2 ::- beta] (Phi; esl)
//                  -> [: vl2 | Rely, Guar, INV, tau1 ::- alpha2 \||b> tau2 ::- beta] (Phi; esl))

private val rg_box_ilvrb_lem0_pat =
  // This is the monotonicity lemma for the left component under \||b>. alpha1 and alpha2 follow
  // tau1, as in the ilvl lemma.
  Parse.parse_patexpr("""   (\F ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1]))
              -> (   [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $alpha1 \||b> $tau2 ::- $beta] ($Phi; $esl)
                  -> [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $alpha2 \||b> $tau2 ::- $beta] ($Phi; $esl))""")

private val rg_box_ilvrb_lem0 = prims_dnf(prims_lem("rg box ilvrb lem", rg_box_ilvrb_lem0_pat))

def rg_box_ilvrb_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
{
  state => 
  {
    val (downstate1,mt1) = rg_box_ilvrb_lem0.prims_downfun(state)
    val rulestate = ruf(downstate1)
    rg_box_ilvrb_lem0.prims_upfun(state, mt1, rulestate)
  }
}

//  (\F ([: vl2 | alpha2] -> [: vl2 | alpha1]))
//              -> (   \<: vl2 | Rely, Guar, INV, Run, tau1 ::- alpha1 \||b> tau2 ::- beta \> (Phi; esl)
//                  -> \<: vl2 | Rely, Guar, INV, Run, tau1 ::- alpha2 \||b> tau2 ::- beta  \> (Phi; esl))

private val rg_dia_ilvrb_lem0_pat =
  Parse.parse_patexpr("""   (\F ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1]))
              -> (   \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $alpha1 \||b> $tau2 ::- $beta \> ($Phi; $esl)
                  -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $alpha2 \||b> $tau2 ::- $beta \> ($Phi; $esl))""")

private val rg_dia_ilvrb_lem0 = prims_dnf(prims_lem("rg dia ilvrb lem", rg_dia_ilvrb_lem0_pat))

def rg_dia_ilvrb_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
{
  state => 
  {
    val (downstate1,mt1) = rg_dia_ilvrb_lem0.prims_downfun(state)
    val rulestate = ruf(downstate1)
    rg_dia_ilvrb_lem0.prims_upfun(state, mt1, rulestate)
  }
}

//   [: vl2 | Rely, Guar, INV, tau1 ::- [PL false] \||b> tau2 ::- beta] (Phi; esl)
//<->true

private val rg_box_ilvrb_false0_pat =
  // The left component is [PL false] under \||b>, so the formula is true whatever tau2 and beta
  // are.
  Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL false] \||b> $tau2 ::- $beta] ($Phi; $esl)
              <-> true""")

private val rg_box_ilvrb_false0 = primr_mlem("rg box ilvrb false", rg_box_ilvrb_false0_pat)

def rg_box_ilvrb_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_box_ilvrb_false0.primr_testfunc(state)
  val rulestate = rg_box_ilvrb_false0.primr_appfunc(state, rulearg)
  rulestate
}

//\<: vl2 | Rely, Guar, INV, Run, tau1 ::- [PL false] \||b> tau2 ::- beta \> (Phi; esl)
//<-> true

private val rg_dia_ilvrb_false0_pat =
  Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL false] \||b> $tau2 ::- $beta \> ($Phi; $esl)
              <-> true""")

private val rg_dia_ilvrb_false0 = primr_mlem("rg dia ilvrb false", rg_dia_ilvrb_false0_pat)

def rg_dia_ilvrb_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_dia_ilvrb_false0.primr_testfunc(state)
  val rulestate = rg_dia_ilvrb_false0.primr_appfunc(state, rulearg)
  rulestate
}

//    [: vl2 | Rely, Guar, INV, tau1 ::- [PL phi1 or phi2] \||b> tau2 ::- beta] (Phi; esl)
//<-> [: vl2 | Rely, Guar, INV, tau1 ::- [PL phi1] \||b> tau2 ::- beta] (Phi; esl)
// and [: vl2 | Rely, Guar, INV, tau1 ::- [PL phi2] \||b> tau2 ::- beta] (Phi; esl)

private val rg_box_ilvrb_dis0_pat =
  // This splits a disjunction of the left component under \||b> into two conjuncts, with the
  // operator kept.
  Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL $phi1 or $phi2] \||b> $tau2 ::- $beta] ($Phi; $esl)
              <->    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL $phi1] \||b> $tau2 ::- $beta] ($Phi; $esl)
                  and [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL $phi2] \||b> $tau2 ::- $beta] ($Phi; $esl)""")

private val rg_box_ilvrb_dis0 = primr_mlem("rg box ilvrb dis", rg_box_ilvrb_dis0_pat)

def rg_box_ilvrb_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_box_ilvrb_dis0.primr_testfunc(state)
  val rulestate = rg_box_ilvrb_dis0.primr_appfunc(state, rulearg)
  rulestate
}

//    \<: vl2 | Rely, Guar, INV, Run, tau1 ::- [PL phi1 or phi2] \||b> tau2 ::- beta \> (Phi; esl)
//<->    \<: vl2 | Rely, Guar, INV, Run, tau1 ::- [PL phi1] \||b> tau2 ::- beta \> (Phi; esl)
// and \<: vl2 | Rely, Guar, INV, Run, tau1 ::- [PL phi2] \||b> tau2 ::- beta \> (Phi; esl)

private val rg_dia_ilvrb_dis0_pat =
  Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL $phi1 or $phi2] \||b> $tau2 ::- $beta \> ($Phi; $esl)
              <->    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL $phi1] \||b> $tau2 ::- $beta \> ($Phi; $esl)
                  and \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL $phi2] \||b> $tau2 ::- $beta  \> ($Phi; $esl)""")

private val rg_dia_ilvrb_dis0 = primr_mlem("rg dia ilvrb dis", rg_dia_ilvrb_dis0_pat)

def rg_dia_ilvrb_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_dia_ilvrb_dis0.primr_testfunc(state)
  val rulestate = rg_dia_ilvrb_dis0.primr_appfunc(state, rulearg)
  rulestate
}

//  [: vl2 | Rely, Guar, INV, tau1 ::- [PL ex vl. phi] \||b> tau2 ::- beta ] (Phi; esl)
//<-> all vl0. [: vl2 | Rely, Guar, INV, tau1 ::- [PL phi0] \||b> tau2 ::- beta] (Phi; esl)

private val rg_box_ilvrb_ex0_arg =
  // This is an ordinary string, so "\\||b>" is read as "\||b>".
  Parse.parse_patexpr("[: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL ex $vl. $phi] \\||b> $tau2 ::- $beta ] ($Phi; $esl)")

private val rg_box_ilvrb_ex0_pat =
  Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL ex $vl. $phi] \||b> $tau2 ::- $beta] ($Phi; $esl)
               <-> all $vl0. [: $vl2 | $Rely, $Guar, $INV, $tau1 ::-  [PL $phi0] \||b> $tau2 ::- $beta] ($Phi; $esl)""")

private val rg_box_ilvrb_ex0 = primr_pmlem("rg box ilvrb ex", rg_box_ilvrb_ex0_pat,
                                  sparam_quant(vlmv,phimv,rg_box_ilvrb_ex0_arg,vl0mv,phi0mv))

def rg_box_ilvrb_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_box_ilvrb_ex0.primr_testfunc(state)
  val rulestate = rg_box_ilvrb_ex0.primr_appfunc(state, rulearg)
  rulestate
}

//  \<: vl2 | Rely, Guar, INV, Run, tau1 ::- [PL ex vl. phi] \||b> tau2 ::- beta \> (Phi; esl)
//<-> all vl0. \<: vl2 | Rely, Guar, INV, Run, tau1 ::- [PL phi0] \||b> tau2 ::- beta \> (Phi; esl)

private val rg_dia_ilvrb_ex0_arg =
  Parse.parse_patexpr("\\<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL ex $vl. $phi] \\||b> $tau2 ::- $beta \\> ($Phi; $esl)")

private val rg_dia_ilvrb_ex0_pat =
  Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL ex $vl. $phi] \||b> $tau2 ::- $beta \> ($Phi; $esl)
               <-> all $vl0. \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL $phi0] \||b> $tau2 ::- $beta \> ($Phi; $esl)""")

private val rg_dia_ilvrb_ex0 = primr_pmlem("rg dia ilvrb ex", rg_dia_ilvrb_ex0_pat,
                                  sparam_quant(vlmv,phimv,rg_dia_ilvrb_ex0_arg,vl0mv,phi0mv))

def rg_dia_ilvrb_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_dia_ilvrb_ex0.primr_testfunc(state)
  val rulestate = rg_dia_ilvrb_ex0.primr_appfunc(state, rulearg)
  rulestate
}

//    [: vl2 | Rely, Guar, INV, tau2 ::- [PL tl-dnf(tau, true, Last)] \||b> tau1 ::- beta] (Phi; esl)
//<-> true

private val rg_box_ilvrb_lst_h0_pat =
  // In this pattern the tl-dnf program is labelled $tau2 and beta is labelled $tau1. The labels
  // are plain metavariables, so they match whatever labels the sequent has.
  Parse.parse_patexpr("""
      [: $vl2 | $Rely, $Guar, $INV, $tau2 ::- [PL tl-dnf($tau, true, Last)] \||b> $tau1 ::- $beta] ($Phi; $esl)
  <-> true""")

private val rg_box_ilvrb_lst_h0 = primr_mlem("rg box ilvrb lst", rg_box_ilvrb_lst_h0_pat)

//  \<: vl2 | Rely, Guar, INV, Run, tau2 ::- [PL tl-dnf(tau, true, Last)] \||b> tau1 ::- beta \> (Phi; esl)
//<-> true

private val rg_dia_ilvrb_lst_h0_pat =
  Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau2 ::- [PL tl-dnf($tau, true, Last)] \||b> $tau1 ::- $beta \> ($Phi; $esl)
              <-> true""")

private val rg_dia_ilvrb_lst_h0 = primr_mlem("rg dia ilvrb lst", rg_dia_ilvrb_lst_h0_pat)

def rg_box_ilvrb_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_box_ilvrb_lst_h0.primr_testfunc(state)
  val rulestate = rg_box_ilvrb_lst_h0.primr_appfunc(state, rulearg)
  rulestate
}

def rg_dia_ilvrb_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_dia_ilvrb_lst_h0.primr_testfunc(state)
  val rulestate = rg_dia_ilvrb_lst_h0.primr_appfunc(state, rulearg)
  rulestate
}

//    [: vl2 | Rely, Guar, INV, tau1 ::- [PL tl-dnf(tau, blck, \X phi)] \||b> tau2 ::- beta ] (Phi; esl)
//<-> all vl0. tau0 and blck -> Guar and (INV -> INVp) and
//        (Rely and (INVp -> INVd) ->
//    \X [: vl2 | Rely, Guar, INV, tau1 ::- [PL phi0 and phi] \|| tau2 ::- beta ] (Phi; esl))

private val rg_box_ilvrb_stp_h0_arg =
  // This is an ordinary string. "\\X" and "\\||" reach the parser as "\X" and "\||".
  Parse.parse_patexpr("[: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL tl-dnf($tau,$blck, \\X $phi)] \\|| $tau2 ::- $beta ] ($Phi; $esl)")

private val rg_box_ilvrb_stp_h0_pat =
  // A step of the left component under \||b> with condition "$tau0 and $blck" returns to free
  // interleaving \||. The left program becomes [PL $phi0 and $phi].
  Parse.parse_patexpr("""
      [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL tl-dnf($tau, $blck, \X $phi)] \||b> $tau2 ::- $beta ] ($Phi; $esl)
  <-> all $vl0. $tau0 and $blck -> $Guar and ($INV -> $INVp) and
          ($Rely and ($INVp -> $INVd) ->
      \X [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL $phi0 and $phi] \|| $tau2 ::- $beta ] ($Phi; $esl))""")

private val rg_box_ilvrb_stp_h0 = primr_pmlem("rg box ilvrb stp", rg_box_ilvrb_stp_h0_pat,
                                     sparam_and(sparam_invpd(invmv,invpmv,invdmv),
                                                par_ilv_stp_sparam(blckmv,taumv,phimv,
                                                                   rg_box_ilvrb_stp_h0_arg,vl0mv,tau0mv,phi0mv)))

//  \<: vl2 | Rely, Guar, INV, Run, tau1 ::- [PL tl-dnf(tau, blck, \X phi)] \||b> tau2 ::- beta \> (Phi; esl)
//<-> all vl0. tau0 and blck -> Guar and (INV -> INVp) and
//               ( Rely and (INVp -> INVd) ->
//        \X  \<: vl2 | Rely, Guar, INV, Run, tau1 ::- [PL phi0 and phi] \|| tau2 ::- beta \> (Phi; esl))

private val rg_dia_ilvrb_stp_h0_arg =
  Parse.parse_patexpr("\\<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL tl-dnf($tau,$blck, \\X $phi)] \\|| $tau2 ::- $beta \\> ($Phi; $esl)")

private val rg_dia_ilvrb_stp_h0_pat =
  Parse.parse_patexpr("""
      \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL tl-dnf($tau, $blck, \X $phi)] \||b> $tau2 ::- $beta \> ($Phi; $esl)
  <-> all $vl0. $tau0 and $blck -> $Guar and ($INV -> $INVp) and
            (   $Rely and ($INVp -> $INVd)
            -> \X \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL $phi0 and $phi] \|| $tau2 ::- $beta \> ($Phi; $esl))""")

/**
 * This is the diamond step lemma for \||b>. Its sparam is built from rg_dia_ilvrb_stp_h0_arg,
 * which must therefore already be initialised above it.
 */
private val rg_dia_ilvrb_stp_h0 = primr_pmlem("rg dia ilvrb stp", rg_dia_ilvrb_stp_h0_pat,
                                     sparam_and(sparam_invpd(invmv,invpmv,invdmv),
                                                par_ilv_stp_sparam(blckmv,taumv,phimv,
                                                                   rg_dia_ilvrb_stp_h0_arg,vl0mv,tau0mv,phi0mv)))

/**
 * Both functions are defs placed after both lemmas, so their position does not depend on val
 * initialisation order.
 */
def rg_box_ilvrb_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_box_ilvrb_stp_h0.primr_testfunc(state)
  val rulestate = rg_box_ilvrb_stp_h0.primr_appfunc(state, rulearg)
  rulestate
}

def rg_dia_ilvrb_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_dia_ilvrb_stp_h0.primr_testfunc(state)
  val rulestate = rg_dia_ilvrb_stp_h0.primr_appfunc(state, rulearg)
  rulestate
}

//    [: vl2 | Rely, Guar, INV, tau1 ::- [PL tl-dnf(tau, blck, \W phi)] \||b> tau2 ::- beta ] (Phi; esl)
//<-> all vl0. tau0 and blck -> Guar and (INV -> INVp) and
//      (Rely and (INVp -> INVd) ->
//  \X [: vl2 | Rely, Guar, INV, tau1 ::- [PL phi0 and phi] \|| tau2 ::- beta] (Phi; esl))

private val rg_box_ilvrb_wstp_h0_arg =
  Parse.parse_patexpr("[: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL tl-dnf($tau, $blck, \\X $phi)] \\|| $tau2 ::- $beta ] ($Phi; $esl)")

private val rg_box_ilvrb_wstp_h0_pat =
  // As with \<||b, the \W case under \||b> goes straight to one step, with the same right side as
  // the \X rule.
  Parse.parse_patexpr("""
      [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL tl-dnf($tau, $blck, \W $phi)] \||b> $tau2 ::- $beta ] ($Phi; $esl)
  <-> all $vl0. $tau0 and $blck -> $Guar and ($INV -> $INVp) and
          ($Rely and ($INVp -> $INVd) ->
           \X [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL $phi0 and $phi] \|| $tau2 ::- $beta] ($Phi; $esl))""")

private val rg_box_ilvrb_wstp_h0 = primr_pmlem("rg box ilvrb wstp", rg_box_ilvrb_wstp_h0_pat,
                                      sparam_and(sparam_invpd(invmv,invpmv,invdmv),
                                                 par_ilv_stp_sparam(blckmv,taumv,phimv,
                                                                    rg_box_ilvrb_wstp_h0_arg,vl0mv,tau0mv,phi0mv)))

//    \<: vl2 | Rely, Guar, INV, Run, tau1 ::- [PL tl-dnf(tau, blck, \W phi)] \||b> tau2 ::- beta \> (Phi; esl)
//<-> all vl0. tau0 and blck -> Guar and (INV -> INVp) and
//        (Rely and (INVp -> INVd) ->
//       \X \<: vl2 | Rely, Guar, INV, Run, tau1 ::- [PL phi0 and phi] \|| tau2 ::- beta \> (Phi; esl))

private val rg_dia_ilvrb_wstp_h0_arg =
  // This is the diamond argument pattern in an ordinary string, with every backslash doubled.
  Parse.parse_patexpr("\\<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL tl-dnf($tau, $blck, \\X $phi)] \\|| $tau2 ::- $beta \\> ($Phi; $esl)")

private val rg_dia_ilvrb_wstp_h0_pat =
  Parse.parse_patexpr("""
      \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL tl-dnf($tau, $blck, \W $phi)] \||b> $tau2 ::- $beta \> ($Phi; $esl)
  <-> all $vl0. $tau0 and $blck -> $Guar and ($INV -> $INVp) and
         ($Rely and ($INVp -> $INVd) ->
           \X \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL $phi0 and $phi] \|| $tau2 ::- $beta \> ($Phi; $esl))""")

private val rg_dia_ilvrb_wstp_h0 = primr_pmlem("rg dia ilvrb wstp", rg_dia_ilvrb_wstp_h0_pat,
                                      sparam_and(sparam_invpd(invmv,invpmv,invdmv),
                                                 par_ilv_stp_sparam(blckmv,taumv,phimv,
                                                                    rg_dia_ilvrb_wstp_h0_arg,vl0mv,tau0mv,phi0mv)))

/**
 * These functions apply the \W step lemmas using the same test-then-apply protocol as every other
 * primr wrapper in this object.
 */
def rg_box_ilvrb_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_box_ilvrb_wstp_h0.primr_testfunc(state)
  val rulestate = rg_box_ilvrb_wstp_h0.primr_appfunc(state, rulearg)
  rulestate
}

def rg_dia_ilvrb_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
{
  val rulearg = rg_dia_ilvrb_wstp_h0.primr_testfunc(state)
  val rulestate = rg_dia_ilvrb_wstp_h0.primr_appfunc(state, rulearg)
  rulestate
}

}
