package kiv.rule

import kiv.proof.{Goalinfo, Seq}
import kiv.proof.TreeConstrs.mkseq
import kiv.simplifier.PLSimplifier

/** Normalizing a new goal before a proof starts. */
object DLNormalize {
  /**
   * The goal with the constants true and false folded away inside each of its formulas; the
   * formulas keep their places, so the goal info stays valid. Always one premise.
   */
  def dl_simp_seq(seq: Seq, ginfo: Goalinfo, forwardp: Boolean, analysep: Boolean): List[(Seq, Goalinfo)] = {
    val norm = (fmas: List[kiv.expr.Expr]) => fmas.map(PLSimplifier.simp_in_context(_, Nil, Nil))
    List((mkseq(norm(seq.ant), norm(seq.suc)), ginfo))
  }
}

/** Tests of the while rules. */
object WhileRules {
  /**
   * "invariant right" is applicable with the argument: it names a loop (a box or diamond whose
   * program starts with a while) in the succedent, and an invariant. A diamond needs a bound whose
   * type has a "<" (InvariantRule.less_op), whatever withoutboundokp.
   */
  def inv_r_test_arg_ext(seq: Seq, goalinfo: Goalinfo, devinfo: kiv.kivstate.Devinfo, arg: Rulearg,
                         withoutboundokp: Boolean): Testresult = {
    val (fpos, bound) = arg match {
      case Whileinvariantarg(_, fpos, bound, _) => (fpos, bound)
      case Whileinvariantextarg(_, fpos, bound, _, _) => (fpos, bound)
      case _ => return Notestres
    }
    val ok = fpos.theloc.rightlocp && zentelio.util.Basicfuns.orl({
      val phi = seq.select_fpos(fpos)
      phi.while_r_withoutbound_test_phi || phi.while_r_withbound_test_phi && InvariantRule.less_op(bound).isDefined
    }, false)
    if (ok) Oktestres else Notestres
  }
}
