package kiv.rule

import kiv.expr._
import kiv.expr.Exprfuns.{mkcon, mkneg}
import kiv.kivstate.Devinfo
import kiv.proof._
import kiv.proof.TreeConstrs.{mkseq, mkvtree}
import kiv.prog.{Comp, Skip, While}
import zentelio.util.Usererror

/**
 * "invariant right": a box formula [while ε do α; β] φ in the succedent, proved with an
 * invariant INV given as argument (by the annotation rule). Three premises: INV holds at the
 * start (Γ ⊢ INV, Δ), each iteration keeps it (INV, ε ⊢ [α] INV) and the rest of the program
 * follows from it at the exit (INV, ¬ε ⊢ [β] φ); the last two drop the context, as the loop may
 * change every variable. Assumed invariants are conjoined to INV as hypotheses of the last two.
 * It needs the argument, so it is not offered for interactive use.
 */
object InvariantRule {
  private def parts(seq: Seq, arg: Rulearg): (Fmapos, Expr, Expr) = arg match {
    case Whileinvariantarg(inv, fpos, _, _) => (fpos, inv, inv)
    case Whileinvariantextarg(inv, fpos, _, _, ainv) => (fpos, inv, mkcon(inv, ainv))
    case _ => throw Usererror("invariant right needs an invariant.")
  }

  def inv_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = Notestres

  def inv_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    WhileRules.inv_r_test_arg_ext(seq, goalinfo, devinfo, arg, false)

  def inv_r_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    throw Usererror("invariant right needs an invariant (given by an annotation).")

  def inv_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    val (fpos, inv, hyp) = parts(seq, arg)
    val phi = seq.select_fpos(fpos)
    val (test, body) = phi.leading_seq_stm_phi match {
      case While(bxp, prog1) => (bxp, prog1)
      case _ => throw Usererror("invariant right needs a leading while loop.")
    }
    val exit = phi.repl_leading_stm_phi(None, true)
    val prems = List(seq.set_fpos(fpos, inv),
                     mkseq(List(hyp, test), List(Boxe(body, inv, phi.exceptions))),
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
   * INV, ¬ε ⊢ [: vl | R, G, I, skip; β] φ. Like "invariant right" it proves no termination, so rg
   * diamonds are left out.
   */
  def rg_inv_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if ((arg.whileinvariantargp || arg.whileinvariantextargp) && arg.thefmapos.theloc.rightlocp &&
        zentelio.util.Basicfuns.orl({ val phi = seq.select_fpos(arg.thefmapos); phi.rgboxp && phi.leading_seq_stm_phi.whilep }, false))
      Oktestres
    else Notestres

  def rg_inv_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    val (fpos, inv, hyp) = parts(seq, arg)
    seq.select_fpos(fpos) match {
      case Rgbox0(vl, rely, guar, rginv, prog, post, exc) =>
        val loop = prog.leading_seq_stm.asInstanceOf[While]
        val step = (p: PExpr, fma: Expr) => Rgbox0(vl, rely, guar, rginv, Comp(Skip, p), fma, exc)
        val prems = List(seq.set_fpos(fpos, inv),
                         mkseq(List(hyp, loop.bxp), List(step(loop.prog1, inv))),
                         mkseq(List(hyp, mkneg(loop.bxp)), List(step(prog.repl_leading_stm_opt(None).getOrElse(Skip), post))))
        Ruleresult("rg invariant right", mkvtree[Seq, String](seq, prems, Text("rg invariant right")), Refineredtype,
                   arg, Fmaposrestarg(fpos), Oktestres)
      case _ => throw Usererror("rg invariant right needs an rg box.")
    }
  }

  val rg_rule: Rule = RuleWrapper("rg invariant right", Set(Maingoaltype), inv_r_test, inv_r_rule, rg_inv_r_test_arg,
                                  rg_inv_r_rule_arg, RuleGenerator.generic_update_fun)
}
