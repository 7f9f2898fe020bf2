/*
 * Defines rely-guarantee rewrite rules for box goals ([: ... ]) and diamond goals (\<: ... \>)
 * over the nf interleaving operators. Each rule is a pattern equivalence or implication, parsed
 * once into a private value, and has a public function that applies it to a proof state. Goals
 * move in a cycle. The plain \||nf form splits into \<||nf and \||nf>. The rules for those forms
 * break the analysed operand's tl-dnf into or, ex, Last, weak-step, blocked and unblocked cases.
 * An unblocked step goes back to plain \||nf under \X, and a blocked step switches to \<||nfb or
 * \||nfb>, whose step rules also go back to \||nf. Each box rule has a diamond twin that differs
 * by carrying $Run.
 */
package kiv.tl

import kiv.parser.Parse
import kiv.signature.GlobalSig
import kiv.tl.Param._

/** Rely-guarantee box and diamond rules for the nf interleaving operators. */
object RgboxdiaNfpar {
  /**
   * Entry split for both operators: a goal over the plain interleaving \||nf is equivalent to the
   * conjunction of the same goal with \<||nf (left side moves first) and with \||nf> (right side
   * moves first): the rg formula must hold whichever side moves first. The later rule groups only
   * handle those two directed forms and their b variants.
   */
  private val rg_box_nfilv0 = OperatorFct.primr_mlem("rg box nfilv",
Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $alpha \||nf $tau2 ::- $beta] ($Phi; $esl)
              <->    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $alpha \<||nf $tau2 ::- $beta] ($Phi; $esl)
                 and [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $alpha \||nf> $tau2 ::- $beta] ($Phi; $esl)"""))
  /**
   * Diamond twin of the entry split. The \<: ... \> goal with $Run is equivalent to the
   * conjunction of its \<||nf form and its \||nf> form, and every other argument, $Run included,
   * passes through unchanged.
   */
  private val rg_dia_nfilv0 = OperatorFct.primr_mlem("rg dia nfilv",  Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $alpha \||nf $tau2 ::- $beta \> ($Phi; $esl)
              <->    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $alpha \<||nf $tau2 ::- $beta \> ($Phi; $esl)
                 and \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $alpha \||nf> $tau2 ::- $beta \> ($Phi; $esl)"""))

  /**
   * Conditional equivalence for a left operand that starts with await $phi. Under the premise not
   * $phi, the plain \||nf goal equals its \||nf> form alone, so only the right-first branch has to
   * be proven instead of both conjuncts of the entry split. Unlike the entry split, it is built
   * with prop_primmlem_pre and carries that premise.
   */
  private val rg_box_nfilv_blck_10 = PropSimp.prop_primmlem_pre("rg box nfilv blck 1",
Parse.parse_patexpr("""not $phi -> (    [: $vl2 | $Rely, $Guar, $INV, { await $phi; $alpha } \||nf $beta] ($Phi; $esl)
                                  <-> [: $vl2 | $Rely, $Guar, $INV, { await $phi; $alpha } \||nf> $beta] ($Phi; $esl) )"""))

  /**
   * Diamond version of the await-on-the-left equivalence. With not $phi, the \<: ... \> goal over
   * \||nf reduces to the same goal over \||nf>, and $Run is kept.
   */
  private val rg_dia_nfilv_blck_10 = PropSimp.prop_primmlem_pre("rg dia nfilv blck 1",
Parse.parse_patexpr("""not $phi -> (    \<: $vl2 | $Rely, $Guar, $INV, $Run, { await $phi; $alpha } \||nf $beta \> ($Phi; $esl)
                                  <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, { await $phi; $alpha } \||nf> $beta \> ($Phi; $esl) )"""))

  /**
   * Mirror of blck 1 for an await on the right operand. When not $phi holds, the goal equals its
   * \<||nf form, in which the left operand $beta moves first.
   */
  private val rg_box_nfilv_blck_20 = PropSimp.prop_primmlem_pre("rg box nfilv blck 2",
Parse.parse_patexpr("""not $phi -> (    [: $vl2 | $Rely, $Guar, $INV, $beta \||nf { await $phi; $alpha }] ($Phi; $esl)
                                  <-> [: $vl2 | $Rely, $Guar, $INV, $beta \<||nf { await $phi; $alpha }] ($Phi; $esl))"""))

  /**
   * Diamond version of the await-on-the-right equivalence. Under not $phi, the \||nf goal becomes
   * the \<||nf goal, and $Run is unchanged.
   */
  private val rg_dia_nfilv_blck_20 = PropSimp.prop_primmlem_pre("rg dia nfilv blck 2",
Parse.parse_patexpr("""not $phi -> (    \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \||nf { await $phi; $alpha } \> ($Phi; $esl)
                                  <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \<||nf { await $phi; $alpha } \> ($Phi; $esl))"""))

  /**
   * Lemma for the left-first form. If the program formula for $alpha2 implies the one for $alpha1
   * under \E, a proven goal with $alpha1 on the left of \<||nf gives the goal with $alpha2. Only
   * the left program changes, and $tau1, $tau2 and $beta stay fixed. It is wrapped by prims_dnf
   * and used by rg_box_nfilvl_lem_fun through prims_downfun and prims_upfun.
   */
  private val rg_box_nfilvl_lem0 = StrategyFct.prims_dnf(StrategyFct.prims_lem("rg box nfilvl lem",
Parse.parse_patexpr("""   (\E ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1]))
              -> (   [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $alpha1 \<||nf $tau2 ::- $beta] ($Phi; $esl)
                  -> [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $alpha2 \<||nf $tau2 ::- $beta] ($Phi; $esl))""")))

  /**
   * Diamond twin of the left-first lemma. The same \E premise lets the \<: ... \> goal with
   * $alpha1 on the left of \<||nf stand in for the one with $alpha2.
   */
  private val rg_dia_nfilvl_lem0 = StrategyFct.prims_dnf(StrategyFct.prims_lem("rg dia nfilvl lem",
Parse.parse_patexpr("""   (\E ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1]))
              -> (   \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $alpha1 \<||nf $tau2 ::- $beta \> ($Phi; $esl)
                  -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $alpha2 \<||nf $tau2 ::- $beta \> ($Phi; $esl))""")))

  /**
   * A left operand reduced to [PL false] makes the whole left-first box goal rewrite to true,
   * whatever $Rely, $Guar, $INV, $beta or $Phi are.
   */
  private val rg_box_nfilvl_false0 = OperatorFct.primr_mlem("rg box nfilvl false",
Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL false] \<||nf $tau2 ::- $beta] ($Phi; $esl)
              <-> true"""))

  /**
   * Diamond case of the false rule. [PL false] on the left of \<||nf rewrites the goal to true
   * even though $Run is present.
   */
  private val rg_dia_nfilvl_false0 = OperatorFct.primr_mlem("rg dia nfilvl false",
Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL false] \<||nf $tau2 ::- $beta \> ($Phi; $esl)
              <-> true"""))

  /**
   * Case split on a disjunctive left operand. [PL $phi1 or $phi2] yields one goal per disjunct,
   * joined by and. Each application removes one or, so a formula with three disjuncts needs two
   * applications.
   */
  private val rg_box_nfilvl_dis0 = OperatorFct.primr_mlem("rg box nfilvl dis",
Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL $phi1 or $phi2] \<||nf $tau2 ::- $beta] ($Phi; $esl)
              <->    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL $phi1] \<||nf $tau2 ::- $beta] ($Phi; $esl)
                  and [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL $phi2] \<||nf $tau2 ::- $beta] ($Phi; $esl)"""))

  /**
   * Diamond twin of the disjunction split. Both conjuncts keep $Run and the right operand $tau2
   * ::- $beta unchanged.
   */
  private val rg_dia_nfilvl_dis0 = OperatorFct.primr_mlem("rg dia nfilvl dis",
Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL $phi1 or $phi2] \<||nf $tau2 ::- $beta \> ($Phi; $esl)
              <->    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL $phi1] \<||nf $tau2 ::- $beta \> ($Phi; $esl)
                  and \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL $phi2] \<||nf $tau2 ::- $beta \> ($Phi; $esl)"""))

  /**
   * An existential in the left operand becomes a universal over the whole goal: ex $vl. $phi turns
   * into all $vl0 with $phi0. $vl0 and $phi0 occur only on the right side of the rule, so they
   * come from the sparam_quant parameter. That parameter is given the metavariables for $vl and
   * $phi, the full left pattern, and vl0mv and phi0mv.
   */
  private val rg_box_nfilvl_ex0 = OperatorFct.primr_pmlem("rg box nfilvl ex",
Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL ex $vl. $phi] \<||nf $tau2 ::- $beta] ($Phi; $esl)
               <-> all $vl0. [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL $phi0] \<||nf $tau2 ::- $beta] ($Phi; $esl)"""),
     sparam_quant(GlobalSig.vlmv, GlobalSig.phimv, Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL ex $vl. $phi] \<||nf $tau2 ::- $beta] ($Phi; $esl)"""),
                  GlobalSig.vl0mv, GlobalSig.phi0mv))

  /**
   * Diamond twin of the ex rule. The pattern handed to sparam_quant must match the diamond left
   * side, so it repeats the \<: ... \> goal including $Run.
   */
  private val rg_dia_nfilvl_ex0 = OperatorFct.primr_pmlem("rg dia nfilvl ex",
Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL ex $vl. $phi] \<||nf $tau2 ::- $beta \> ($Phi; $esl)
               <-> all $vl0. \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL $phi0] \<||nf $tau2 ::- $beta \> ($Phi; $esl) """),
     sparam_quant(GlobalSig.vlmv, GlobalSig.phimv,
                            Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL ex $vl. $phi] \<||nf $tau2 ::- $beta \> ($Phi; $esl)"""),
                            GlobalSig.vl0mv, GlobalSig.phi0mv))

  /**
   * Last case of the left operand. When its tl-dnf ends in Last, the goal becomes an implication
   * guarded by $tau0 and $blck0, whose conclusion is the rg box over $beta alone, since the left
   * operand and both labels are dropped. $tau0 and $blck0 appear only on the right side, so
   * sparam_last supplies them from $tau and $blck; sparam_and combines it with sparam_stp over the
   * same $tau and $blck.
   */
  private val rg_box_nfilvl_lst_h0 = OperatorFct.primr_pmlem("rg box nfilvl lst",
Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL tl-dnf($tau, $blck, Last)] \<||nf $tau2 ::- $beta] ($Phi; $esl)
               <-> ($tau0 and $blck0 -> [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl))"""),
      sparam_and(sparam_stp(GlobalSig.taumv, GlobalSig.blckmv),
                 sparam_last(GlobalSig.taumv, GlobalSig.blckmv, GlobalSig.tau0mv, GlobalSig.blck0mv)))

  /**
   * Diamond Last case. The remaining goal keeps $Run and becomes \<: ... $beta \> once the left
   * operand is gone.
   */
  private val rg_dia_nfilvl_lst_h0 = OperatorFct.primr_pmlem("rg dia nfilvl lst",
Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL tl-dnf($tau, $blck, Last)] \<||nf $tau2 ::- $beta \> ($Phi; $esl)
               <-> ($tau0 and $blck0 -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> ($Phi; $esl))"""),
      sparam_and(sparam_stp(GlobalSig.taumv, GlobalSig.blckmv),
                 sparam_last(GlobalSig.taumv, GlobalSig.blckmv, GlobalSig.tau0mv, GlobalSig.blck0mv)))

  /**
   * Weak step of the left operand. A tl-dnf ending in \W $phi is split into the same disjunct
   * ending in Last and one ending in \X $phi, and both must hold. The first then matches the lst
   * rule, and the second matches the blck, stp or bstp patterns.
   */
  private val rg_box_nfilvl_wstp_h0 = OperatorFct.primr_mlem("rg box nfilvl wstp",
Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL tl-dnf($tau, $blck, \W $phi)] \<||nf $tau2 ::- $beta] ($Phi; $esl)
              <->    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL tl-dnf($tau, $blck, Last)] \<||nf $tau2 ::- $beta] ($Phi; $esl)
                  and [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL tl-dnf($tau, $blck, \X $phi)] \<||nf $tau2 ::- $beta] ($Phi; $esl)"""))

  /**
   * Diamond weak-step split. It produces the same Last and \X conjuncts, each keeping $Run.
   */
  private val rg_dia_nfilvl_wstp_h0 = OperatorFct.primr_mlem("rg dia nfilvl wstp",
Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL tl-dnf($tau, $blck, \W $phi)] \<||nf $tau2 ::- $beta \> ($Phi; $esl)
              <->    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL tl-dnf($tau, $blck, Last)] \<||nf $tau2 ::- $beta \> ($Phi; $esl)
                  and \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL tl-dnf($tau, $blck, \X $phi)] \<||nf $tau2 ::- $beta \> ($Phi; $esl)"""))

  /**
   * Splits on blocking when a step's blocking condition is still the constant true. The disjunct
   * is copied once with not blocked and once with blocked, so that the stp and bstp rules each see
   * a fixed condition. Example: tl-dnf(t, true, \X p) gives one goal with tl-dnf(t, not blocked,
   * \X p) and one with tl-dnf(t, blocked, \X p).
   */
  private val rg_box_nfilvl_blck_h0 = OperatorFct.primr_mlem("rg box nfilvl blck",
Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL tl-dnf($tau, true, \X $phi)] \<||nf $tau2 ::- $beta] ($Phi; $esl)
              <->    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL tl-dnf($tau, not blocked, \X $phi)] \<||nf $tau2 ::- $beta] ($Phi; $esl)
                  and [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL tl-dnf($tau, blocked, \X $phi)] \<||nf $tau2 ::- $beta] ($Phi; $esl) """))

  /**
   * Diamond blocking split. Both copies carry $Run, and $beta on the right is untouched.
   */
  private val rg_dia_nfilvl_blck_h0 = OperatorFct.primr_mlem("rg dia nfilvl blck",
Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL tl-dnf($tau, true, \X $phi)] \<||nf $tau2 ::- $beta \> ($Phi; $esl)
              <->    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL tl-dnf($tau, not blocked, \X $phi)] \<||nf $tau2 ::- $beta \> ($Phi; $esl)
                  and \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL tl-dnf($tau, blocked, \X $phi)] \<||nf $tau2 ::- $beta \> ($Phi; $esl)"""))

  /**
   * Unblocked step of the left operand, for all $vl0, when $tau2 is false, $tau0 holds and the
   * step is not blocked. The step must satisfy $Guar and carry $INV to $INVp. Under $Rely and
   * $INVp -> $INVd, the next state (\X) must satisfy the goal over plain \||nf, with left formula
   * $phi0 and $phi, so the entry split applies again there. Rgboxdia.sparam_invpd derives $INVp
   * and $INVd from $INV, and par_ilv_stp_sparam (given false_op) supplies $vl0, $tau0 and $phi0.
   */
  private val rg_box_nfilvl_stp_h0 = OperatorFct.primr_pmlem("rg box nfilvl stp",
  Parse.parse_patexpr("""
      [: $vl2 | $Rely, $Guar, $INV,
            $tau1 ::- [PL tl-dnf($tau, not blocked, \X $phi)] \<||nf $tau2 ::- $beta] ($Phi; $esl)
  <-> all $vl0.    not $tau2 and $tau0 and not blocked
               -> $Guar and ($INV -> $INVp) and ($Rely and ($INVp -> $INVd) ->
                      \X [: $vl2 | $Rely, $Guar, $INV,
                         $tau1 ::- [PL $phi0 and $phi] \||nf $tau2 ::- $beta] ($Phi; $esl))"""),
 sparam_and(Rgboxdia.sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),
            ParprogsFct.par_ilv_stp_sparam(GlobalSig.false_op, GlobalSig.taumv, GlobalSig.phimv,
      Parse.parse_patexpr("$tau1 and ($tau2 -> [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl))"),
      GlobalSig.vl0mv, GlobalSig.tau0mv, GlobalSig.phi0mv)))

  /**
   * Diamond unblocked step with the same obligations. The expression passed to par_ilv_stp_sparam
   * embeds the diamond over $beta with $Run. Its backslashes are doubled because it is an ordinary
   * string literal rather than a triple-quoted one.
   */
  private val rg_dia_nfilvl_stp_h0 = OperatorFct.primr_pmlem("rg dia nfilvl stp",
  Parse.parse_patexpr("""
          \<: $vl2 | $Rely, $Guar, $INV, $Run,
            $tau1 ::- [PL tl-dnf($tau, not blocked, \X $phi)] \<||nf $tau2 ::- $beta \> ($Phi; $esl)
  <-> all $vl0.    not $tau2 and $tau0 and not blocked
               -> $Guar and ($INV -> $INVp) and ($Rely and ($INVp -> $INVd) ->
                      \X \<: $vl2 | $Rely, $Guar, $INV, $Run,
                         $tau1 ::- [PL $phi0 and $phi] \||nf $tau2 ::- $beta \> ($Phi; $esl))"""),
    sparam_and(Rgboxdia.sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),
      ParprogsFct.par_ilv_stp_sparam(GlobalSig.false_op, GlobalSig.taumv, GlobalSig.phimv,
        Parse.parse_patexpr("$tau1 and ($tau2 -> \\<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \\> ($Phi; $esl))"),
        GlobalSig.vl0mv, GlobalSig.tau0mv, GlobalSig.phi0mv)))

  /**
   * Blocked step of the left operand. No $Guar or invariant obligation is produced, and there is
   * no \X: for all $vl0 with $tau0, the goal moves straight to \<||nfb with left formula $phi0 and
   * $phi. par_sparam_blockedp is given blckmv. Inside sparam_seq, sparam_stutter targets tau3mv,
   * and par_ilv_stp_sparam then reads tau3mv instead of taumv, so the two parts are ordered. Here
   * par_ilv_stp_sparam receives true_op.
   */
  private val rg_box_nfilvl_bstp_h0 = OperatorFct.primr_pmlem("rg box nfilvl bstp",
Parse.parse_patexpr("""
      [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL tl-dnf($tau, $blck, \X $phi)] \<||nf $tau2 ::- $beta] ($Phi; $esl)
               <-> all $vl0. $tau0 -> [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL $phi0 and $phi] \<||nfb $tau2 ::- $beta] ($Phi; $esl)"""),
     sparam_and(ParprogsFct.par_sparam_blockedp(GlobalSig.blckmv),
                sparam_seq(sparam_stutter(GlobalSig.taumv, GlobalSig.true_op, GlobalSig.tau3mv, GlobalSig.true_op),
                ParprogsFct.par_ilv_stp_sparam(GlobalSig.true_op, GlobalSig.tau3mv, GlobalSig.phimv,
    Parse.parse_patexpr("$tau1 and ($tau2 -> [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl))"),
   GlobalSig.vl0mv, GlobalSig.tau0mv, GlobalSig.phi0mv))))

  /**
   * Diamond blocked step. The resulting \<||nfb goal keeps $Run, and the parameter chain of
   * par_sparam_blockedp, then sparam_stutter, then par_ilv_stp_sparam is built as in the box rule.
   */
  private val rg_dia_nfilvl_bstp_h0 = OperatorFct.primr_pmlem("rg dia nfilvl bstp",
       Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL tl-dnf($tau, $blck, \X $phi)] \<||nf $tau2 ::- $beta \> ($Phi; $esl)
               <-> all $vl0. $tau0 -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL $phi0 and $phi] \<||nfb $tau2 ::- $beta \> ($Phi; $esl)"""),
       sparam_and(ParprogsFct.par_sparam_blockedp(GlobalSig.blckmv),
         sparam_seq(sparam_stutter(GlobalSig.taumv, GlobalSig.true_op, GlobalSig.tau3mv, GlobalSig.true_op),
           ParprogsFct.par_ilv_stp_sparam(GlobalSig.true_op, GlobalSig.tau3mv, GlobalSig.phimv,
             Parse.parse_patexpr("$tau1 and ($tau2 -> [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl))"),
             GlobalSig.vl0mv, GlobalSig.tau0mv, GlobalSig.phi0mv))))

  /**
   * Lemma for the right-first form. The \||nf> rules below analyse the right operand, so the
   * program replaced here is the right one, labelled $tau2. A goal proven with $alpha1 there
   * yields the goal with $alpha2 when the \E implication between their program formulas holds.
   */
  private val rg_box_nfilvr_lem0 = StrategyFct.prims_dnf(StrategyFct.prims_lem("rg box nfilvr lem",
Parse.parse_patexpr("""   (\E ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1]))
              -> (   [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \||nf> $tau2 ::- $alpha1] ($Phi; $esl)
                  -> [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \||nf> $tau2 ::- $alpha2] ($Phi; $esl))""")))

  /**
   * Diamond twin of the right-first lemma. $alpha1 replaces $alpha2 on the right of \||nf>, and
   * $Run is kept.
   */
  private val rg_dia_nfilvr_lem0 = StrategyFct.prims_dnf(StrategyFct.prims_lem("rg dia nfilvr lem",
Parse.parse_patexpr("""   (\E ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1]))
              -> (   \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \||nf> $tau2 ::- $alpha1 \> ($Phi; $esl)
                  -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \||nf> $tau2 ::- $alpha2 \> ($Phi; $esl))""")))

  /**
   * [PL false] as the right operand of \||nf> rewrites the box goal to true.
   */
  private val rg_box_nfilvr_false0 = OperatorFct.primr_mlem("rg box nfilvr false",
Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \||nf> $tau2 ::- [PL false] ] ($Phi; $esl)
              <-> true""" ))

  /**
   * [PL false] on the right of \||nf> also rewrites the diamond goal to true.
   */
  private val rg_dia_nfilvr_false0 = OperatorFct.primr_mlem("rg dia nfilvr false",
Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \||nf> $tau2 ::- [PL false] \> ($Phi; $esl)
              <-> true""" ))

  /**
   * Disjunction split on the right operand of \||nf>, giving one conjunct per disjunct, as the
   * left-first dis rule does.
   */
  private val rg_box_nfilvr_dis0 = OperatorFct.primr_mlem("rg box nfilvr dis",
Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \||nf> $tau2 ::- [PL $phi1 or $phi2]] ($Phi; $esl)
              <->    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \||nf> $tau2 ::- [PL $phi1]] ($Phi; $esl)
                  and [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \||nf> $tau2 ::- [PL $phi2]] ($Phi; $esl)"""))

  /**
   * Diamond disjunction split on the right operand. Each conjunct keeps $Run and the left operand
   * $beta.
   */
  private val rg_dia_nfilvr_dis0 = OperatorFct.primr_mlem("rg dia nfilvr dis",
Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \||nf> $tau2 ::- [PL $phi1 or $phi2] \> ($Phi; $esl)
              <->    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \||nf> $tau2 ::- [PL $phi1] \> ($Phi; $esl)
                  and \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \||nf> $tau2 ::- [PL $phi2] \> ($Phi; $esl)""" ))
  /**
   * Existential in the right operand of \||nf>. It becomes all $vl0 with $phi0, and sparam_quant,
   * given this rule's left pattern, supplies both names.
   */
  private val rg_box_nfilvr_ex0 = OperatorFct.primr_pmlem("rg box nfilvr ex",
Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \||nf> $tau2 ::- [PL ex $vl. $phi]] ($Phi; $esl)
               <-> all $vl0. [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \||nf> $tau2 ::- [PL $phi0]] ($Phi; $esl)"""),
        sparam_quant(GlobalSig.vlmv, GlobalSig.phimv,
                          Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \||nf> $tau2 ::- [PL ex $vl. $phi]] ($Phi; $esl)"""),
                          GlobalSig.vl0mv, GlobalSig.phi0mv))

  /**
   * Diamond existential on the right. Its sparam_quant pattern is a plain string with doubled
   * backslashes, while the box twin uses a triple-quoted literal. Both spell out the rule's own
   * left side.
   */
  private val rg_dia_nfilvr_ex0 = OperatorFct.primr_pmlem("rg dia nfilvr ex",
Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \||nf> $tau2 ::- [PL ex $vl. $phi] \> ($Phi; $esl)
               <-> all $vl0. \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \||nf> $tau2 ::- [PL $phi0] \> ($Phi; $esl) """),
        sparam_quant(GlobalSig.vlmv, GlobalSig.phimv,
                          Parse.parse_patexpr("\\<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \\||nf> $tau2 ::- [PL ex $vl. $phi] \\> ($Phi; $esl)"),
                          GlobalSig.vl0mv, GlobalSig.phi0mv))

  /**
   * Last case of the right operand. Once the analysed right side ends, only the left operand $beta
   * remains, and the goal becomes $tau0 and $blck0 -> box over $beta. The parameters are the same
   * sparam_stp and sparam_last pair as the left-first Last rule.
   */
  private val rg_box_nfilvr_lst_h0 = OperatorFct.primr_pmlem("rg box nfilvr lst",
Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, $blck, Last)]] ($Phi; $esl)
               <-> ($tau0 and $blck0 -> [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl))"""),
      sparam_and(sparam_stp(GlobalSig.taumv, GlobalSig.blckmv),
                 sparam_last(GlobalSig.taumv, GlobalSig.blckmv, GlobalSig.tau0mv, GlobalSig.blck0mv)))

  /**
   * Diamond Last case on the right. The remaining goal \<: ... $beta \> keeps $Run.
   */
  private val rg_dia_nfilvr_lst_h0 = OperatorFct.primr_pmlem("rg dia nfilvr lst",
Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, $blck, Last)] \> ($Phi; $esl)
               <-> ($tau0 and $blck0 -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> ($Phi; $esl))"""),
      sparam_and(sparam_stp(GlobalSig.taumv, GlobalSig.blckmv),
                 sparam_last(GlobalSig.taumv, GlobalSig.blckmv, GlobalSig.tau0mv, GlobalSig.blck0mv)))

  /**
   * Weak step on the right of \||nf>. \W $phi is split into a Last conjunct and an \X $phi
   * conjunct, which the lst rule and the step rules then take.
   */
  private val rg_box_nfilvr_wstp_h0 = OperatorFct.primr_mlem("rg box nfilvr wstp",
Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, $blck, \W $phi)]] ($Phi; $esl)
              <->    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, $blck, Last)]] ($Phi; $esl)
                  and [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)]] ($Phi; $esl)"""))

  /**
   * Diamond weak-step split for the right operand. Both conjuncts carry $Run.
   */
  private val rg_dia_nfilvr_wstp_h0 = OperatorFct.primr_mlem("rg dia nfilvr wstp",
Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, $blck, \W $phi)] \> ($Phi; $esl)
              <->    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, $blck, Last)] \> ($Phi; $esl)
                  and \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)] \> ($Phi; $esl)"""))

  /**
   * Blocking split on the right operand. The true flag is replaced by not blocked in one copy and
   * by blocked in the other.
   */
  private val rg_box_nfilvr_blck_h0 = OperatorFct.primr_mlem("rg box nfilvr blck",
Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, true, \X $phi)]] ($Phi; $esl)
              <->    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, not blocked, \X $phi)]] ($Phi; $esl)
                  and [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, blocked, \X $phi)]] ($Phi; $esl) """))

  /**
   * Diamond blocking split on the right operand. The left operand $beta and $Run are unchanged in
   * both copies.
   */
  private val rg_dia_nfilvr_blck_h0 = OperatorFct.primr_mlem("rg dia nfilvr blck",
Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, true, \X $phi)] \> ($Phi; $esl)
              <->    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, not blocked, \X $phi)] \> ($Phi; $esl)
                  and \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, blocked, \X $phi)] \> ($Phi; $esl)"""))

  /**
   * Unblocked step of the right operand, with the same obligations as the left-first step ($Guar,
   * $INV -> $INVp, and the next state under $Rely and $INVp -> $INVd). The updated formula $phi0
   * and $phi now sits on the right of plain \||nf. The guard still reads not $tau2, and
   * par_ilv_stp_sparam gets false_op and the same expression as the left-first box step.
   */
  private val rg_box_nfilvr_stp_h0 = OperatorFct.primr_pmlem("rg box nfilvr stp",
  Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, not blocked, \X $phi)]] ($Phi; $esl)
               <-> all $vl0.    not $tau2 and $tau0 and not blocked
                       -> $Guar and ($INV -> $INVp) and ($Rely and ($INVp -> $INVd)
                             -> \X [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \||nf $tau2 ::- [PL $phi0 and $phi]] ($Phi; $esl))"""),
   sparam_and(Rgboxdia.sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),
              ParprogsFct.par_ilv_stp_sparam(GlobalSig.false_op, GlobalSig.taumv, GlobalSig.phimv,
      Parse.parse_patexpr("$tau1 and ($tau2 -> [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl))"),
      GlobalSig.vl0mv, GlobalSig.tau0mv, GlobalSig.phi0mv)))

  /**
   * Diamond unblocked step on the right. The next-state goal is the diamond over plain \||nf with
   * $Run, and the parameter expression is a plain string with doubled backslashes.
   */
  private val rg_dia_nfilvr_stp_h0 = OperatorFct.primr_pmlem("rg dia nfilvr stp",
  Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, not blocked, \X $phi)] \> ($Phi; $esl)
               <-> all $vl0.    not $tau2 and $tau0 and not blocked
                           -> $Guar and ($INV -> $INVp) and ($Rely and ($INVp -> $INVd)
                             -> \X \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \||nf $tau2 ::- [PL $phi0 and $phi] \> ($Phi; $esl))"""),
    sparam_and(Rgboxdia.sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),
      ParprogsFct.par_ilv_stp_sparam(GlobalSig.false_op, GlobalSig.taumv, GlobalSig.phimv,
        Parse.parse_patexpr("$tau1 and ($tau2 -> \\<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \\> ($Phi; $esl))"),
        GlobalSig.vl0mv, GlobalSig.tau0mv, GlobalSig.phi0mv)))

  /**
   * Blocked step on the right of \||nf>. For all $vl0 with $tau0, the goal switches to \||nfb>
   * with right formula $phi0 and $phi, without \X or $Guar obligations. It uses the same
   * par_sparam_blockedp, sparam_stutter and par_ilv_stp_sparam chain as the left-first bstp rule,
   * ordered so that tau3mv is set before it is read.
   */
  private val rg_box_nfilvr_bstp_h0 = OperatorFct.primr_pmlem("rg box nfilvr bstp",
  Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)]] ($Phi; $esl)
               <-> all $vl0. $tau0 -> [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \||nfb> $tau2 ::- [PL $phi0 and $phi]] ($Phi; $esl)"""),
     sparam_and(ParprogsFct.par_sparam_blockedp(GlobalSig.blckmv),
    sparam_seq(sparam_stutter(GlobalSig.taumv, GlobalSig.true_op, GlobalSig.tau3mv, GlobalSig.true_op),
          ParprogsFct.par_ilv_stp_sparam(GlobalSig.true_op, GlobalSig.tau3mv, GlobalSig.phimv,
    Parse.parse_patexpr("$tau1 and ($tau2 -> [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl))"),
   GlobalSig.vl0mv, GlobalSig.tau0mv, GlobalSig.phi0mv))))

  /**
   * Diamond blocked step on the right. It produces the \||nfb> diamond goal with $Run, from the
   * same parameter chain.
   */
  private val rg_dia_nfilvr_bstp_h0 = OperatorFct.primr_pmlem("rg dia nfilvr bstp",
  Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)] \> ($Phi; $esl)
               <-> all $vl0. $tau0 -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \||nfb> $tau2 ::- [PL $phi0 and $phi] \> ($Phi; $esl)"""),
  sparam_and(ParprogsFct.par_sparam_blockedp(GlobalSig.blckmv),
    sparam_seq(sparam_stutter(GlobalSig.taumv, GlobalSig.true_op, GlobalSig.tau3mv, GlobalSig.true_op),
      ParprogsFct.par_ilv_stp_sparam(GlobalSig.true_op, GlobalSig.tau3mv, GlobalSig.phimv,
        Parse.parse_patexpr("$tau1 and ($tau2 -> [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl))"),
        GlobalSig.vl0mv, GlobalSig.tau0mv, GlobalSig.phi0mv))))

  /**
   * Lemma for \<||nfb, whose rules below analyse the right operand. So $alpha1 replaces $alpha2 on
   * the right, labelled $tau2, while $beta on the left stays fixed.
   */
  private val rg_box_nfilvlb_lem0 = StrategyFct.prims_dnf(StrategyFct.prims_lem("rg box nfilvlb lem",
Parse.parse_patexpr("""   \E ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])
              -> (   [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \<||nfb $tau2 ::- $alpha1] ($Phi; $esl)
                  -> [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \<||nfb $tau2 ::- $alpha2] ($Phi; $esl) )""")))

  /**
   * Diamond twin of the \<||nfb lemma. The replacement is again on the right, and $Run is kept.
   */
  private val rg_dia_nfilvlb_lem0 = StrategyFct.prims_dnf(StrategyFct.prims_lem("rg dia nfilvlb lem",
Parse.parse_patexpr("""   \E ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])
              -> (   \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \<||nfb $tau2 ::- $alpha1 \> ($Phi; $esl)
                  -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \<||nfb $tau2 ::- $alpha2 \> ($Phi; $esl))""")))

  /**
   * In \<||nfb, a [PL false] right operand rewrites the box goal to true.
   */
  private val rg_box_nfilvlb_false0 = OperatorFct.primr_mlem("rg box nfilvlb false",
  Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \<||nfb $tau2 ::- [PL false]] ($Phi; $esl)
              <-> true"""))

  /**
   * Diamond form: [PL false] on the right of \<||nfb gives true.
   */
  private val rg_dia_nfilvlb_false0 = OperatorFct.primr_mlem("rg dia nfilvlb false",
  Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \<||nfb $tau2 ::- [PL false] \> ($Phi; $esl)
              <-> true"""))

  /**
   * Disjunction split on the right operand of \<||nfb. Each disjunct becomes its own \<||nfb goal,
   * joined by and.
   */
  private val rg_box_nfilvlb_dis0 = OperatorFct.primr_mlem("rg dia nfilvlb dis",
  Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \<||nfb $tau2 ::- [PL $phi1 or $phi2]] ($Phi; $esl)
              <->    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \<||nfb $tau2 ::- [PL $phi1]] ($Phi; $esl)
                  and [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \<||nfb $tau2 ::- [PL $phi2]] ($Phi; $esl)"""))

  /**
   * Diamond disjunction split for \<||nfb. Both conjuncts keep $Run.
   */
  private val rg_dia_nfilvlb_dis0 = OperatorFct.primr_mlem("rg box nfilvlb dis",
  Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \<||nfb $tau2 ::- [PL $phi1 or $phi2] \> ($Phi; $esl)
              <->    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \<||nfb $tau2 ::- [PL $phi1] \> ($Phi; $esl)
                  and \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \<||nfb $tau2 ::- [PL $phi2] \> ($Phi; $esl)"""))

  /**
   * Existential on the right of \<||nfb. It becomes all $vl0 with $phi0, and sparam_quant, given
   * this rule's left side, supplies both.
   */
  private val rg_box_nfilvlb_ex0 = OperatorFct.primr_pmlem("rg box nfilvlb ex",
  Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \<||nfb $tau2 ::- [PL ex $vl. $phi]] ($Phi; $esl)
               <-> all $vl0. [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \<||nfb $tau2 ::- [PL $phi0]] ($Phi; $esl)"""),
     sparam_quant(GlobalSig.vlmv, GlobalSig.phimv,
                       Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \<||nfb $tau2 ::- [PL ex $vl. $phi]] ($Phi; $esl)"""),
                       GlobalSig.vl0mv, GlobalSig.phi0mv))

  /**
   * Diamond existential for \<||nfb, with the diamond left side repeated for sparam_quant.
   */
  private val rg_dia_nfilvlb_ex0 = OperatorFct.primr_pmlem("rg dia nfilvlb ex",
  Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \<||nfb $tau2 ::- [PL ex $vl. $phi] \> ($Phi; $esl)
               <-> all $vl0. \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \<||nfb $tau2 ::- [PL $phi0] \> ($Phi; $esl)"""),
        sparam_quant(GlobalSig.vlmv, GlobalSig.phimv,
                          Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \<||nfb $tau2 ::- [PL ex $vl. $phi] \> ($Phi; $esl)"""),
                          GlobalSig.vl0mv, GlobalSig.phi0mv))

  /**
   * A Last disjunct whose blocking flag is literally true closes a \<||nfb goal outright.
   * primr_mlem is used without a parameter function, since the right side binds nothing new. Last
   * disjuncts with any other flag do not match this pattern.
   */
  private val rg_box_nfilvlb_lst_h0 = OperatorFct.primr_mlem("ilvlb lst",
  Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \<||nfb $tau2 ::- [PL tl-dnf($tau, true, Last)]] ($Phi; $esl)
              <-> true"""))

  /**
   * Diamond twin: a Last disjunct flagged true on the right of \<||nfb rewrites the goal to true.
   */
  private val rg_dia_nfilvlb_lst_h0 = OperatorFct.primr_mlem("ilvlb lst",
  Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \<||nfb $tau2 ::- [PL tl-dnf($tau, true, Last)] \> ($Phi; $esl)
              <-> true"""))

  /**
   * Step of the right operand of \<||nfb. For all $vl0, when $tau0 and the disjunct's own $blck
   * hold, the step owes $Guar and $INV -> $INVp. Under $Rely and $INVp -> $INVd, the next state
   * returns to plain \||nf with right formula $phi0 and $phi. Here par_ilv_stp_sparam receives
   * blckmv rather than false_op or true_op, and its expression is this goal rewritten to \||nf
   * with \X $phi.
   */
  private val rg_box_nfilvlb_stp_h0 = OperatorFct.primr_pmlem("rg box nfilvlb stp",
  Parse.parse_patexpr("""
      [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \<||nfb $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)]] ($Phi; $esl)
  <-> all $vl0. $tau0 and $blck -> $Guar and ($INV -> $INVp) and
          ($Rely and ($INVp -> $INVd) ->
            \X [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \||nf $tau2 ::- [PL $phi0 and $phi]] ($Phi; $esl))"""),
    sparam_and(Rgboxdia.sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),
      ParprogsFct.par_ilv_stp_sparam(GlobalSig.blckmv, GlobalSig.taumv, GlobalSig.phimv,
      Parse.parse_patexpr("[: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \\||nf $tau2 ::- [PL tl-dnf($tau,$blck, \\X $phi)]] ($Phi; $esl)"),
      GlobalSig.vl0mv, GlobalSig.tau0mv, GlobalSig.phi0mv)))

  /**
   * Diamond step for \<||nfb. It returns to the plain \||nf diamond with $Run in the next state,
   * with the same blckmv-driven parameters.
   */
  private val rg_dia_nfilvlb_stp_h0 = OperatorFct.primr_pmlem("rg dia nfilvlb stp",
    Parse.parse_patexpr("""
      \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \<||nfb $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)] \> ($Phi; $esl)
  <-> all $vl0. $tau0 and $blck -> $Guar and ($INV -> $INVp) and
        ($Rely and ($INVp -> $INVd) ->
            \X \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \||nf $tau2 ::- [PL $phi0 and $phi] \> ($Phi; $esl))"""),
        sparam_and(Rgboxdia.sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),
          ParprogsFct.par_ilv_stp_sparam(GlobalSig.blckmv, GlobalSig.taumv, GlobalSig.phimv,
            Parse.parse_patexpr("\\<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \\||nf $tau2 ::- [PL tl-dnf($tau,$blck, \\X $phi)] \\> ($Phi; $esl)"),
            GlobalSig.vl0mv, GlobalSig.tau0mv, GlobalSig.phi0mv)))

  /**
   * Weak-step variant for \<||nfb. The right side is identical to the stp rule's, so a \W disjunct
   * here produces no separate Last goal, only the \X continuation. The expression given to
   * par_ilv_stp_sparam uses \X $phi, not \W $phi.
   */
  private val rg_box_nfilvlb_wstp_h0 = OperatorFct.primr_pmlem("rg box nfilvlb wstp",
    Parse.parse_patexpr("""
    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \<||nfb $tau2 ::- [PL tl-dnf($tau, $blck, \W $phi)]] ($Phi; $esl)
  <-> all $vl0. $tau0 and $blck -> $Guar and ($INV -> $INVp) and
          ($Rely and ($INVp -> $INVd)
           -> \X [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \||nf $tau2 ::- [PL $phi0 and $phi]] ($Phi; $esl))"""),
    sparam_and(Rgboxdia.sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),
      ParprogsFct.par_ilv_stp_sparam(GlobalSig.blckmv, GlobalSig.taumv, GlobalSig.phimv,
        Parse.parse_patexpr("[: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $beta \\||nf $tau2 ::- [PL tl-dnf($tau, $blck, \\X $phi)]] ($Phi; $esl)"),
        GlobalSig.vl0mv, GlobalSig.tau0mv, GlobalSig.phi0mv)))

  /**
   * Diamond weak step for \<||nfb. Its result matches the diamond stp rule, and $Run is carried
   * into the next state.
   */
  private val rg_dia_nfilvlb_wstp_h0 = OperatorFct.primr_pmlem("rg dia nfilvlb wstp",
    Parse.parse_patexpr("""
      \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \<||nfb $tau2 ::- [PL tl-dnf($tau, $blck, \W $phi)] \> ($Phi; $esl)
  <-> all $vl0. $tau0 and $blck -> $Guar and ($INV -> $INVp) and
        ($Rely and ($INVp -> $INVd) ->
            \X \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \||nf $tau2 ::- [PL $phi0 and $phi] \> ($Phi; $esl))"""),
        sparam_and(Rgboxdia.sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),
          ParprogsFct.par_ilv_stp_sparam(GlobalSig.blckmv, GlobalSig.taumv, GlobalSig.phimv,
            Parse.parse_patexpr("\\<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $beta \\||nf $tau2 ::- [PL tl-dnf($tau, $blck, \\X $phi)] \\> ($Phi; $esl)"),
            GlobalSig.vl0mv, GlobalSig.tau0mv, GlobalSig.phi0mv)))


  /**
   * Lemma for \||nfb>. The rules below analyse its left operand, so $alpha1 replaces $alpha2 on
   * the left, labelled $tau1.
   */
  private val rg_box_nfilvrb_lem0 = StrategyFct.prims_dnf(StrategyFct.prims_lem("rg box nfilvrb lem",
  Parse.parse_patexpr("""   (\E ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1]))
              -> (   [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $alpha1 \||nfb> $tau2 ::- $beta] ($Phi; $esl)
                  -> [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- $alpha2 \||nfb> $tau2 ::- $beta] ($Phi; $esl))""")))

  /**
   * Diamond twin of the \||nfb> lemma, replacing the left program while keeping $Run.
   */
  private val rg_dia_nfilvrb_lem0 = StrategyFct.prims_dnf(StrategyFct.prims_lem("rg dia nfilvrb lem",
   Parse.parse_patexpr("""   (\E ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1]))
              -> (   \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $alpha1 \||nfb> $tau2 ::- $beta \> ($Phi; $esl)
                  -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- $alpha2 \||nfb> $tau2 ::- $beta \> ($Phi; $esl))""")))

  /**
   * A [PL false] left operand of \||nfb> rewrites the box goal to true.
   */
  private val rg_box_nfilvrb_false0 = OperatorFct.primr_mlem("rg box nfilvrb false",
  Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL false] \||nfb> $tau2 ::- $beta] ($Phi; $esl)
              <-> true"""))

  /**
   * Diamond form: [PL false] on the left of \||nfb> gives true.
   */
  private val rg_dia_nfilvrb_false0 = OperatorFct.primr_mlem("rg dia nfilvrb false",
    Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL false] \||nfb> $tau2 ::- $beta \> ($Phi; $esl)
              <-> true"""))

  /**
   * Disjunction split on the left operand of \||nfb>, producing one conjunct per disjunct.
   */
  private val rg_box_nfilvrb_dis0 = OperatorFct.primr_mlem("rg box nfilvrb dis",
    Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL $phi1 or $phi2] \||nfb> $tau2 ::- $beta] ($Phi; $esl)
              <->    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL $phi1] \||nfb> $tau2 ::- $beta] ($Phi; $esl)
                  and [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL $phi2] \||nfb> $tau2 ::- $beta] ($Phi; $esl)"""))

  /**
   * Diamond disjunction split for \||nfb>, with $Run in both conjuncts.
   */
  private val rg_dia_nfilvrb_dis0 = OperatorFct.primr_mlem("rg dia nfilvrb dis",
  Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL $phi1 or $phi2] \||nfb> $tau2 ::- $beta \> ($Phi; $esl)
              <->    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL $phi1] \||nfb> $tau2 ::- $beta \> ($Phi; $esl)
                  and \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL $phi2] \||nfb> $tau2 ::- $beta  \> ($Phi; $esl)"""))

  /**
   * Existential on the left of \||nfb>. It becomes all $vl0 with $phi0, which sparam_quant derives
   * from this rule's left side.
   */
  private val rg_box_nfilvrb_ex0 = OperatorFct.primr_pmlem("rg box nfilvrb ex",
    Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL ex $vl. $phi] \||nfb> $tau2 ::- $beta] ($Phi; $esl)
               <-> all $vl0. [: $vl2 | $Rely, $Guar, $INV, $tau1 ::-  [PL $phi0] \||nfb> $tau2 ::- $beta] ($Phi; $esl)"""),
     sparam_quant(GlobalSig.vlmv, GlobalSig.phimv,
                      Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL ex $vl. $phi] \||nfb> $tau2 ::- $beta ] ($Phi; $esl)"""),
                      GlobalSig.vl0mv, GlobalSig.phi0mv))

  /**
   * Diamond existential for \||nfb>, with the full diamond left side passed to sparam_quant.
   */
  private val rg_dia_nfilvrb_ex0 = OperatorFct.primr_pmlem("rg dia nfilvrb ex",
       Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL ex $vl. $phi] \||nfb> $tau2 ::- $beta \> ($Phi; $esl)
               <-> all $vl0. \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL $phi0] \||nfb> $tau2 ::- $beta \> ($Phi; $esl)"""),
       sparam_quant(GlobalSig.vlmv, GlobalSig.phimv,
                         Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL ex $vl. $phi] \||nfb> $tau2 ::- $beta \> ($Phi; $esl)"""),
                         GlobalSig.vl0mv, GlobalSig.phi0mv))

  /**
   * A Last disjunct flagged true on the left of \||nfb> closes the box goal. primr_mlem is used
   * with no parameters because nothing new is bound.
   */
  private val rg_box_nfilvrb_lst_h0 = OperatorFct.primr_mlem("rg box nfilvrb lst",
    Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $tau2 ::- [PL tl-dnf($tau, true, Last)] \||nfb> $tau1 ::- $beta] ($Phi; $esl)
              <-> true"""))

  /**
   * Diamond twin: a Last disjunct flagged true on the left of \||nfb> rewrites the goal to true.
   */
  private val rg_dia_nfilvrb_lst_h0 = OperatorFct.primr_mlem("rg dia nfilvrb lst",
    Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau2 ::- [PL tl-dnf($tau, true, Last)] \||nfb> $tau1 ::- $beta \> ($Phi; $esl)
              <-> true"""))

  /**
   * Step of the left operand of \||nfb>. For all $vl0 with $tau0 and $blck, it owes $Guar and the
   * invariant transfer, then returns to plain \||nf under \X with left formula $phi0 and $phi.
   * par_ilv_stp_sparam gets blckmv and this goal rewritten to \||nf.
   */
  private val rg_box_nfilvrb_stp_h0 = OperatorFct.primr_pmlem("rg box nfilvrb stp",
       Parse.parse_patexpr("""
      [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL tl-dnf($tau, $blck, \X $phi)] \||nfb> $tau2 ::- $beta ] ($Phi; $esl)
  <-> all $vl0. $tau0 and $blck -> $Guar and ($INV -> $INVp) and
          ($Rely and ($INVp -> $INVd) ->
              \X [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL $phi0 and $phi] \||nf $tau2 ::- $beta ] ($Phi; $esl))"""),
    sparam_and(Rgboxdia.sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),
      ParprogsFct.par_ilv_stp_sparam(GlobalSig.blckmv, GlobalSig.taumv, GlobalSig.phimv,
      Parse.parse_patexpr("[: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL tl-dnf($tau,$blck, \\X $phi)] \\||nf $tau2 ::- $beta ] ($Phi; $esl)"),
      GlobalSig.vl0mv, GlobalSig.tau0mv, GlobalSig.phi0mv)))

  /**
   * Diamond step for \||nfb>. The next state is the plain \||nf diamond with $Run, from the same
   * parameters as the box rule.
   */
  private val rg_dia_nfilvrb_stp_h0 = OperatorFct.primr_pmlem("rg dia nfilvrb stp",
    Parse.parse_patexpr("""
      \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL tl-dnf($tau, $blck, \X $phi)] \||nfb> $tau2 ::- $beta \> ($Phi; $esl)
  <-> all $vl0. $tau0 and $blck -> $Guar and ($INV -> $INVp) and
          ($Rely and ($INVp -> $INVd) ->
           \X \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL $phi0 and $phi] \||nf $tau2 ::- $beta \> ($Phi; $esl))"""),
    sparam_and(Rgboxdia.sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),
      ParprogsFct.par_ilv_stp_sparam(GlobalSig.blckmv, GlobalSig.taumv, GlobalSig.phimv,
        Parse.parse_patexpr("\\<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL tl-dnf($tau,$blck, \\X $phi)] \\||nf $tau2 ::- $beta \\> ($Phi; $esl)"),
        GlobalSig.vl0mv, GlobalSig.tau0mv, GlobalSig.phi0mv)))

   // Weak step for \||nfb>. Like the \<||nfb variant, \W $phi yields the same result as the stp
   // rule, with no separate Last case.
   private val rg_box_nfilvrb_wstp_h0 = OperatorFct.primr_pmlem("rg box nfilvrb wstp",
    Parse.parse_patexpr("""
      [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL tl-dnf($tau, $blck, \W $phi)] \||nfb> $tau2 ::- $beta ] ($Phi; $esl)
  <-> all $vl0. $tau0 and $blck -> $Guar and ($INV -> $INVp) and
          ($Rely and ($INVp -> $INVd) ->
                \X [: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL $phi0 and $phi] \||nf $tau2 ::- $beta] ($Phi; $esl))"""),
     sparam_and(Rgboxdia.sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),
      ParprogsFct.par_ilv_stp_sparam(GlobalSig.blckmv, GlobalSig.taumv, GlobalSig.phimv,
      Parse.parse_patexpr("[: $vl2 | $Rely, $Guar, $INV, $tau1 ::- [PL tl-dnf($tau, $blck, \\X $phi)] \\||nf $tau2 ::- $beta ] ($Phi; $esl)"),
      GlobalSig.vl0mv, GlobalSig.tau0mv, GlobalSig.phi0mv)))

  /**
   * Diamond weak step for \||nfb>. Its right side and parameters match the diamond stp rule.
   */
  private val rg_dia_nfilvrb_wstp_h0 = OperatorFct.primr_pmlem("rg dia nfilvrb wstp",
    Parse.parse_patexpr("""
      \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL tl-dnf($tau, $blck, \W $phi)] \||nfb> $tau2 ::- $beta \> ($Phi; $esl)
  <-> all $vl0. $tau0 and $blck -> $Guar and ($INV -> $INVp) and
          ($Rely and ($INVp -> $INVd) ->
              \X \<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL $phi0 and $phi] \||nf $tau2 ::- $beta \> ($Phi; $esl))"""),
      sparam_and(Rgboxdia.sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),
      ParprogsFct.par_ilv_stp_sparam(GlobalSig.blckmv, GlobalSig.taumv, GlobalSig.phimv,
        Parse.parse_patexpr("\\<: $vl2 | $Rely, $Guar, $INV, $Run, $tau1 ::- [PL tl-dnf($tau, $blck, \\X $phi)] \\||nf $tau2 ::- $beta \\> ($Phi; $esl)"),
        GlobalSig.vl0mv, GlobalSig.tau0mv, GlobalSig.phi0mv)))

  /******rules********/
  // Rely: [\alpha||_nf\beta]Phi <-> [\alpha|<||_nf\beta]Phi and [\alpha||>_nf\beta]Phi
  def rg_box_nfilv_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // primr_testfunc computes the rule argument for this state, and primr_appfunc applies the
    // entry split with exactly that argument, so both calls take the same state.
    val rulearg = rg_box_nfilv0.primr_testfunc(state)
    val rulestate = rg_box_nfilv0.primr_appfunc(state, rulearg)
    // The rewritten state is returned as it is, with no further rule chained here.
    rulestate
  }

  /**
   * Applies the diamond entry split, turning a plain \||nf diamond goal into its two directed
   * conjuncts.
   */
  def rg_dia_nfilv_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = rg_dia_nfilv0.primr_testfunc(state)
    val rulestate = rg_dia_nfilv0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Applies the await-on-the-left equivalence. Its premise not $phi lives in the lemma built by
   * prop_primmlem_pre, and nothing here checks it before the two calls.
   */
  def rg_box_nfilv_blck_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = rg_box_nfilv_blck_10.primr_testfunc(state)
    val rulestate = rg_box_nfilv_blck_10.primr_appfunc(state, rulearg)
    rulestate
  }

  def rg_dia_nfilv_blck_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = rg_dia_nfilv_blck_10.primr_testfunc(state)
    val rulestate = rg_dia_nfilv_blck_10.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Applies the await-on-the-right equivalence, turning the plain goal into its \<||nf form when
   * the lemma's premise allows it.
   */
  def rg_box_nfilv_blck_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = rg_box_nfilv_blck_20.primr_testfunc(state)
    val rulestate = rg_box_nfilv_blck_20.primr_appfunc(state, rulearg)
    rulestate
  }

  def rg_dia_nfilv_blck_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = rg_dia_nfilv_blck_20.primr_testfunc(state)
    val rulestate = rg_dia_nfilv_blck_20.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Higher-order rule. It returns a function that rewrites a state with the lemma via
   * prims_downfun, runs the caller's rule ruf on the resulting downstate, and lets prims_upfun
   * combine the original state, mt and ruf's result.
   */
  def rg_box_nfilvl_lem_fun (ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =  state => {
   // mt is returned alongside downstate and is passed unchanged to prims_upfun.
   val (downstate, mt) = rg_box_nfilvl_lem0.prims_downfun(state)
   // ruf sees only the downstate, never the original state.
   val rulestate = ruf(downstate)
   // The original state, not downstate, is handed back to prims_upfun together with ruf's result.
   rg_box_nfilvl_lem0.prims_upfun(state, mt, rulestate)
  }

  /**
   * Diamond lemma wrapper. It makes the same down, ruf, up sequence as the box wrapper, using
   * rg_dia_nfilvl_lem0.
   */
  def rg_dia_nfilvl_lem_fun (ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =  state => {
   val (downstate, mt) = rg_dia_nfilvl_lem0.prims_downfun(state)
   val rulestate = ruf(downstate)
   rg_dia_nfilvl_lem0.prims_upfun(state, mt, rulestate)
  }

  /**
   * Rewrites a left-first box goal with a [PL false] left operand to true.
   */
  def rg_box_nfilvl_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_box_nfilvl_false0.primr_testfunc(state)
   val rulestate = rg_box_nfilvl_false0.primr_appfunc(state, rulearg)
    rulestate
  }

  def rg_dia_nfilvl_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_dia_nfilvl_false0.primr_testfunc(state)
   val rulestate = rg_dia_nfilvl_false0.primr_appfunc(state, rulearg)
   rulestate
  }

  /**
   * Splits a left-first box goal on the or in its left operand.
   */
  def rg_box_nfilvl_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_box_nfilvl_dis0.primr_testfunc(state)
   val rulestate = rg_box_nfilvl_dis0.primr_appfunc(state, rulearg)
   rulestate
  }

  def rg_dia_nfilvl_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_dia_nfilvl_dis0.primr_testfunc(state)
   val rulestate = rg_dia_nfilvl_dis0.primr_appfunc(state, rulearg)
   rulestate
  }

  /**
   * Turns an existential in the left operand into a universal. The quantifier parameter is part of
   * rg_box_nfilvl_ex0, so only the state is passed.
   */
  def rg_box_nfilvl_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_box_nfilvl_ex0.primr_testfunc(state)
   val rulestate = rg_box_nfilvl_ex0.primr_appfunc(state, rulearg)
   rulestate
  }

  def rg_dia_nfilvl_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_dia_nfilvl_ex0.primr_testfunc(state)
   val rulestate = rg_dia_nfilvl_ex0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Reduces a left-first goal whose left disjunct ends in Last to the goal over $beta alone.
   */
  def rg_box_nfilvl_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_box_nfilvl_lst_h0.primr_testfunc(state)
   val rulestate = rg_box_nfilvl_lst_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  def rg_dia_nfilvl_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_dia_nfilvl_lst_h0.primr_testfunc(state)
   val rulestate = rg_dia_nfilvl_lst_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Splits a \W disjunct of the left operand into its Last and \X conjuncts.
   */
  def rg_box_nfilvl_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_box_nfilvl_wstp_h0.primr_testfunc(state)
   val rulestate = rg_box_nfilvl_wstp_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  def rg_dia_nfilvl_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_dia_nfilvl_wstp_h0.primr_testfunc(state)
   val rulestate = rg_dia_nfilvl_wstp_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Splits a step whose blocking flag is true into its not blocked and blocked copies.
   */
  def rg_box_nfilvl_blck_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_box_nfilvl_blck_h0.primr_testfunc(state)
   val rulestate = rg_box_nfilvl_blck_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  def rg_dia_nfilvl_blck_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_dia_nfilvl_blck_h0.primr_testfunc(state)
   val rulestate = rg_dia_nfilvl_blck_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Performs an unblocked left step, producing the $Guar and invariant obligations and the
   * next-state \||nf goal.
   */
  def rg_box_nfilvl_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_box_nfilvl_stp_h0.primr_testfunc(state)
   val rulestate = rg_box_nfilvl_stp_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  def rg_dia_nfilvl_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_dia_nfilvl_stp_h0.primr_testfunc(state)
   val rulestate = rg_dia_nfilvl_stp_h0.primr_appfunc(state, rulearg)
   rulestate
  }

  /**
   * Performs a blocked left step, moving the goal to \<||nfb without \X.
   */
  def rg_box_nfilvl_bstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_box_nfilvl_bstp_h0.primr_testfunc(state)
   val rulestate = rg_box_nfilvl_bstp_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  def rg_dia_nfilvl_bstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_dia_nfilvl_bstp_h0.primr_testfunc(state)
   val rulestate = rg_dia_nfilvl_bstp_h0.primr_appfunc(state, rulearg)
   rulestate
  }

  /**
   * Same wrapper shape as the left-first lemma, but it uses the \||nf> lemma, which replaces the
   * right program.
   */
  def rg_box_nfilvr_lem_fun (ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =  state => {
   val (downstate, mt) = rg_box_nfilvr_lem0.prims_downfun(state)
   val rulestate = ruf(downstate)
   rg_box_nfilvr_lem0.prims_upfun(state, mt, rulestate)
  }

  def rg_dia_nfilvr_lem_fun (ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =  state => {
   val (downstate, mt) = rg_dia_nfilvr_lem0.prims_downfun(state)
   val rulestate = ruf(downstate)
   rg_dia_nfilvr_lem0.prims_upfun(state, mt, rulestate)
  }

  /**
   * Rewrites a \||nf> box goal with a [PL false] right operand to true.
   */
  def rg_box_nfilvr_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_box_nfilvr_false0.primr_testfunc(state)
   val rulestate = rg_box_nfilvr_false0.primr_appfunc(state, rulearg)
    rulestate
  }

  def rg_dia_nfilvr_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_dia_nfilvr_false0.primr_testfunc(state)
   val rulestate = rg_dia_nfilvr_false0.primr_appfunc(state, rulearg)
   rulestate
  }

  def rg_box_nfilvr_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_box_nfilvr_dis0.primr_testfunc(state)
   val rulestate = rg_box_nfilvr_dis0.primr_appfunc(state, rulearg)
    rulestate
  }

  def rg_dia_nfilvr_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_dia_nfilvr_dis0.primr_testfunc(state)
   val rulestate = rg_dia_nfilvr_dis0.primr_appfunc(state, rulearg)
    rulestate
  }

  def rg_box_nfilvr_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_box_nfilvr_ex0.primr_testfunc(state)
   val rulestate = rg_box_nfilvr_ex0.primr_appfunc(state, rulearg)
    rulestate
  }

  def rg_dia_nfilvr_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_dia_nfilvr_ex0.primr_testfunc(state)
   val rulestate = rg_dia_nfilvr_ex0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Reduces a \||nf> goal whose right disjunct ends in Last to the goal over the left operand
   * $beta.
   */
  def rg_box_nfilvr_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_box_nfilvr_lst_h0.primr_testfunc(state)
   val rulestate = rg_box_nfilvr_lst_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  def rg_dia_nfilvr_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_dia_nfilvr_lst_h0.primr_testfunc(state)
   val rulestate = rg_dia_nfilvr_lst_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  def rg_box_nfilvr_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_box_nfilvr_wstp_h0.primr_testfunc(state)
   val rulestate = rg_box_nfilvr_wstp_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  def rg_dia_nfilvr_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_dia_nfilvr_wstp_h0.primr_testfunc(state)
   val rulestate = rg_dia_nfilvr_wstp_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  def rg_box_nfilvr_blck_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_box_nfilvr_blck_h0.primr_testfunc(state)
   val rulestate = rg_box_nfilvr_blck_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  def rg_dia_nfilvr_blck_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_dia_nfilvr_blck_h0.primr_testfunc(state)
   val rulestate = rg_dia_nfilvr_blck_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Performs an unblocked right step that returns to plain \||nf in the next state.
   */
  def rg_box_nfilvr_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_box_nfilvr_stp_h0.primr_testfunc(state)
   val rulestate = rg_box_nfilvr_stp_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  def rg_dia_nfilvr_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_dia_nfilvr_stp_h0.primr_testfunc(state)
   val rulestate = rg_dia_nfilvr_stp_h0.primr_appfunc(state, rulearg)
   rulestate
  }

  /**
   * Performs a blocked right step, moving the goal to \||nfb>.
   */
  def rg_box_nfilvr_bstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_box_nfilvr_bstp_h0.primr_testfunc(state)
   val rulestate = rg_box_nfilvr_bstp_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  def rg_dia_nfilvr_bstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_dia_nfilvr_bstp_h0.primr_testfunc(state)
   val rulestate = rg_dia_nfilvr_bstp_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Wrapper for the \<||nfb lemma. ruf runs between prims_downfun and prims_upfun with the right
   * program replaced.
   */
  def rg_box_nfilvlb_lem_fun (ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =  state => {
   val (downstate, mt) = rg_box_nfilvlb_lem0.prims_downfun(state)
   val rulestate = ruf(downstate)
   rg_box_nfilvlb_lem0.prims_upfun(state, mt, rulestate)
  }

  def rg_dia_nfilvlb_lem_fun (ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =  state => {
   val (downstate, mt) = rg_dia_nfilvlb_lem0.prims_downfun(state)
   val rulestate = ruf(downstate)
   rg_dia_nfilvlb_lem0.prims_upfun(state, mt, rulestate)
  }

  def rg_box_nfilvlb_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_box_nfilvlb_false0.primr_testfunc(state)
   val rulestate = rg_box_nfilvlb_false0.primr_appfunc(state, rulearg)
   rulestate
  }

  def rg_dia_nfilvlb_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_dia_nfilvlb_false0.primr_testfunc(state)
   val rulestate = rg_dia_nfilvlb_false0.primr_appfunc(state, rulearg)
   rulestate
  }

   def rg_box_nfilvlb_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_box_nfilvlb_dis0.primr_testfunc(state)
   val rulestate = rg_box_nfilvlb_dis0.primr_appfunc(state, rulearg)
   rulestate
  }

  def rg_dia_nfilvlb_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_dia_nfilvlb_dis0.primr_testfunc(state)
   val rulestate = rg_dia_nfilvlb_dis0.primr_appfunc(state, rulearg)
    rulestate
  }

  def rg_box_nfilvlb_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_box_nfilvlb_ex0.primr_testfunc(state)
   val rulestate = rg_box_nfilvlb_ex0.primr_appfunc(state, rulearg)
    rulestate
  }

  def rg_dia_nfilvlb_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_dia_nfilvlb_ex0.primr_testfunc(state)
   val rulestate = rg_dia_nfilvlb_ex0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Closes a \<||nfb goal whose right disjunct is Last with blocking flag true.
   */
  def rg_box_nfilvlb_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_box_nfilvlb_lst_h0.primr_testfunc(state)
   val rulestate = rg_box_nfilvlb_lst_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  def rg_dia_nfilvlb_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_dia_nfilvlb_lst_h0.primr_testfunc(state)
   val rulestate = rg_dia_nfilvlb_lst_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Performs the \<||nfb right step, which returns to plain \||nf under \X.
   */
  def rg_box_nfilvlb_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_box_nfilvlb_stp_h0.primr_testfunc(state)
   val rulestate = rg_box_nfilvlb_stp_h0.primr_appfunc(state, rulearg)
   rulestate
  }

  def rg_dia_nfilvlb_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_dia_nfilvlb_stp_h0.primr_testfunc(state)
   val rulestate = rg_dia_nfilvlb_stp_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Applies the \<||nfb weak-step rule, which yields the same goals as the step rule.
   */
  def rg_box_nfilvlb_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_box_nfilvlb_wstp_h0.primr_testfunc(state)
   val rulestate = rg_box_nfilvlb_wstp_h0.primr_appfunc(state, rulearg)
   rulestate
  }

  def rg_dia_nfilvlb_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_dia_nfilvlb_wstp_h0.primr_testfunc(state)
   val rulestate = rg_dia_nfilvlb_wstp_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Wrapper for the \||nfb> lemma, which replaces the left program before ruf runs.
   */
  def rg_box_nfilvrb_lem_fun (ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =  state => {
   val (downstate, mt) = rg_box_nfilvrb_lem0.prims_downfun(state)
   val rulestate = ruf(downstate)
   rg_box_nfilvrb_lem0.prims_upfun(state, mt, rulestate)
  }

  def rg_dia_nfilvrb_lem_fun (ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =  state => {
   val (downstate, mt) = rg_dia_nfilvrb_lem0.prims_downfun(state)
   val rulestate = ruf(downstate)
   rg_dia_nfilvrb_lem0.prims_upfun(state, mt, rulestate)
  }

  def rg_box_nfilvrb_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_box_nfilvrb_false0.primr_testfunc(state)
   val rulestate = rg_box_nfilvrb_false0.primr_appfunc(state, rulearg)
   rulestate
  }

  def rg_dia_nfilvrb_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_dia_nfilvrb_false0.primr_testfunc(state)
   val rulestate = rg_dia_nfilvrb_false0.primr_appfunc(state, rulearg)
   rulestate
  }

  def rg_box_nfilvrb_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_box_nfilvrb_dis0.primr_testfunc(state)
   val rulestate = rg_box_nfilvrb_dis0.primr_appfunc(state, rulearg)
   rulestate
  }

  def rg_dia_nfilvrb_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_dia_nfilvrb_dis0.primr_testfunc(state)
   val rulestate = rg_dia_nfilvrb_dis0.primr_appfunc(state, rulearg)
   rulestate
  }

  def rg_box_nfilvrb_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_box_nfilvrb_ex0.primr_testfunc(state)
   val rulestate = rg_box_nfilvrb_ex0.primr_appfunc(state, rulearg)
    rulestate
  }

  def rg_dia_nfilvrb_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_dia_nfilvrb_ex0.primr_testfunc(state)
   val rulestate = rg_dia_nfilvrb_ex0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Closes a \||nfb> goal whose left disjunct is Last with blocking flag true.
   */
  def rg_box_nfilvrb_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_box_nfilvrb_lst_h0.primr_testfunc(state)
   val rulestate = rg_box_nfilvrb_lst_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  def rg_dia_nfilvrb_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_dia_nfilvrb_lst_h0.primr_testfunc(state)
   val rulestate = rg_dia_nfilvrb_lst_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Performs the \||nfb> left step back to plain \||nf.
   */
  def rg_box_nfilvrb_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_box_nfilvrb_stp_h0.primr_testfunc(state)
   val rulestate = rg_box_nfilvrb_stp_h0.primr_appfunc(state, rulearg)
   rulestate
  }

  def rg_dia_nfilvrb_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_dia_nfilvrb_stp_h0.primr_testfunc(state)
   val rulestate = rg_dia_nfilvrb_stp_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Applies the \||nfb> weak-step rule, with results identical to the step rule's.
   */
  def rg_box_nfilvrb_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_box_nfilvrb_wstp_h0.primr_testfunc(state)
   val rulestate = rg_box_nfilvrb_wstp_h0.primr_appfunc(state, rulearg)
   rulestate
  }

  /**
   * Diamond weak step for \||nfb>, chaining primr_testfunc and primr_appfunc on the same state as
   * every other plain rule function here.
   */
  def rg_dia_nfilvrb_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
   val rulearg = rg_dia_nfilvrb_wstp_h0.primr_testfunc(state)
   val rulestate = rg_dia_nfilvrb_wstp_h0.primr_appfunc(state, rulearg)
   rulestate
  }

}
