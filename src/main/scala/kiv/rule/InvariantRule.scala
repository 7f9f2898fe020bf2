package kiv.rule

import kiv.expr._
import kiv.expr.Exprfuns.{mkcon, mkeq, mkneg}
import kiv.kivstate.Devinfo
import kiv.proof._
import kiv.proof.TreeConstrs.{mkseq, mkvtree}
import kiv.prog.{Comp, Skip, While}
import kiv.signature.GlobalSig
import zentelio.util.Usererror

/**
 * "invariant right": a box formula [while ε do α; β] φ in the succedent, proved with an
 * invariant INV given as argument (by the annotation rule). Three premises: INV holds at the
 * start (Γ ⊢ INV, Δ), each iteration keeps it (INV, ε ⊢ [α] INV) and the rest of the program
 * follows from it at the exit (INV, ¬ε ⊢ [β] φ); the last two drop the context, as the loop may
 * change every variable. Assumed invariants are conjoined to INV as hypotheses of the last two.
 * A diamond ⟨while ε do α; β⟩ φ needs a bound t in the argument whose type has a "<" in the
 * signature: each iteration decreases it, INV, ε, t = n ⊢ ⟨α⟩ (INV ∧ t < n) with a new variable n.
 * It needs the argument, so it is not offered for interactive use.
 */
object InvariantRule {
  private def parts(seq: Seq, arg: Rulearg): (Fmapos, Expr, Expr, Option[Expr]) = arg match {
    case Whileinvariantarg(inv, fpos, bound, _) => (fpos, inv, inv, bound)
    case Whileinvariantextarg(inv, fpos, bound, _, ainv) => (fpos, inv, mkcon(inv, ainv), bound)
    case _ => throw Usererror("invariant right needs an invariant.")
  }

  /** the "<" of the current signature on the type of the bound; None without a bound or such an operation */
  def less_op(bound: Option[Expr]): Option[Op] = bound.flatMap(t => GlobalSig.current_sig_entries(Symbol("<")).collectFirst {
    case op: Op if op.typ == Type.mkfuntype(List(t.typ, t.typ), GlobalSig.bool_type) => op })

  /** the added hypotheses and the postcondition of the iteration premise: none and INV for a box,
    * t = n and INV ∧ t < n for a diamond with the bound t and a new variable n */
  private def iteration(phi: Expr, inv: Expr, hyp: Expr, bound: Option[Expr], seq: Seq): (List[Expr], Expr) =
    if (phi.boxp || phi.rgboxp) (Nil, inv)
    else {
      val t = bound.get
      val n = Variables.get_new_var_for_type(t.typ, false, seq.vars ::: hyp.free ::: t.free, Nil, true)
      (List(mkeq(t, n)), mkcon(inv, OpAp(less_op(bound).get, List(t, n))))
    }

  def inv_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = Notestres

  def inv_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    WhileRules.inv_r_test_arg_ext(seq, goalinfo, devinfo, arg, false)

  def inv_r_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    throw Usererror("invariant right needs an invariant (given by an annotation).")

  def inv_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    val (fpos, inv, hyp, bound) = parts(seq, arg)
    val phi = seq.select_fpos(fpos).asInstanceOf[WPFma]
    val (dec, post) = iteration(phi, inv, hyp, bound, seq)
    val (test, body) = phi.leading_seq_stm_phi match {
      case While(bxp, prog1) => (bxp, prog1)
      case _ => throw Usererror("invariant right needs a leading while loop.")
    }
    val exit = phi.repl_leading_stm_phi(None, true)
    val prems = List(seq.set_fpos(fpos, inv),
                     mkseq(hyp :: test :: dec, List(phi.mk_wpfma(body, post, phi.exceptions))),
                     mkseq(List(hyp, mkneg(test)), List(exit)))
    Ruleresult("invariant right", mkvtree[Seq, String](seq, prems, Text("invariant right")), Refineredtype,
               arg, Fmaposrestarg(fpos), Oktestres)
  }

  val rule: Rule = RuleWrapper("invariant right", Set(Maingoaltype), inv_r_test, inv_r_rule, inv_r_test_arg,
                               inv_r_rule_arg, RuleGenerator.generic_update_fun)

  /**
   * "rg invariant right": the same for an rg box [: vl | R, G, I, while ε do α; β] φ, whose rely,
   * guarantee, invariant and exceptions the last two premises keep; as in the lemma "rgbox while"
   * the test takes a step, so they read INV, ε ⊢ [: vl | R, G, I, skip; α] INV and
   * INV, ¬ε ⊢ [: vl | R, G, I, skip; β] φ. An rg diamond (keeping its run formula too) needs a
   * bound, as a diamond does for "invariant right".
   */
  def rg_inv_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if ((arg.whileinvariantargp || arg.whileinvariantextargp) && arg.thefmapos.theloc.rightlocp &&
        zentelio.util.Basicfuns.orl({ val phi = seq.select_fpos(arg.thefmapos)
          (phi.rgboxp || phi.rgdiap && less_op(parts(seq, arg)._4).isDefined) && phi.leading_seq_stm_phi.whilep }, false))
      Oktestres
    else Notestres

  def rg_inv_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    val (fpos, inv, hyp, bound) = parts(seq, arg)
    val phi = seq.select_fpos(fpos)
    val step = (p: PExpr, fma: Expr) => phi match {
      case Rgbox0(vl, rely, guar, rginv, _, _, exc) => Rgbox0(vl, rely, guar, rginv, Comp(Skip, p), fma, exc)
      case Rgdia0(vl, rely, guar, rginv, run, _, _, exc) => Rgdia0(vl, rely, guar, rginv, run, Comp(Skip, p), fma, exc)
      case _ => throw Usererror("rg invariant right needs an rg box or diamond.")
    }
    val loop = phi.leading_seq_stm_phi.asInstanceOf[While]
    val (dec, post) = iteration(phi, inv, hyp, bound, seq)
    val prems = List(seq.set_fpos(fpos, inv),
                     mkseq(hyp :: loop.bxp :: dec, List(step(loop.prog1, post))),
                     mkseq(List(hyp, mkneg(loop.bxp)), List(step(phi.prog.repl_leading_stm_opt(None).getOrElse(Skip), phi.fma))))
    Ruleresult("rg invariant right", mkvtree[Seq, String](seq, prems, Text("rg invariant right")), Refineredtype,
               arg, Fmaposrestarg(fpos), Oktestres)
  }

  val rg_rule: Rule = RuleWrapper("rg invariant right", Set(Maingoaltype), inv_r_test, inv_r_rule, rg_inv_r_test_arg,
                                  rg_inv_r_rule_arg, RuleGenerator.generic_update_fun)
}
