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
   * "invariant right" is applicable with the argument: it names a loop (a box whose program starts
   * with a while) in the succedent, and an invariant. The rule proves no termination, so diamonds
   * are left out whatever the bound and withoutboundokp.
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
      phi.while_r_test_phi && phi.boxp
    }, false)
    if (ok) Oktestres else Notestres
  }
}
