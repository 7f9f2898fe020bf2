package kiv.rule

import kiv.expr._
import kiv.kivstate.Devinfo
import kiv.proof._
import kiv.proof.TreeConstrs.mkvtree
import kiv.signature.DefNewSig
import zentelio.util.Usererror

/**
 * "skip call": a box formula [p(x; y); β] φ in the succedent whose call is not looked into (a
 * skip-call annotation chose so): the call may leave any values in the variables it assigns, so
 * the one premise is [β] φ with the rest of the goal speaking of their old values under new names.
 * Given its position by the annotation rule only, so not offered for interactive use.
 */
object SkipCallRule {
  def skip_call_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = Notestres

  def skip_call_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if (arg.fmaposargp && arg.thefmapos.theloc.rightlocp &&
        zentelio.util.Basicfuns.orl({ val phi = seq.select_fpos(arg.thefmapos); phi.boxp && phi.leading_seq_stm_phi.callp }, false))
      Oktestres
    else Notestres

  def skip_call_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    throw Usererror("skip call is applied by a skip-call annotation.")

  def skip_call_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    val fpos = arg.thefmapos
    val phi = seq.select_fpos(fpos)
    val asg = phi.leading_seq_stm_phi.asgvars
    val fresh = DefNewSig.new_xov_list(asg, seq.vars, seq.vars, true)
    val old = (fmas: List[Expr]) => fmas.map(_.replace(asg, fresh, false))
    val prem = Seq(old(seq.ant), old(seq.suc)).set_fpos(fpos, phi.repl_leading_stm_phi(None, true))
    Ruleresult("skip call", mkvtree[Seq, String](seq, List(prem), Text("skip call")), Refineredtype, arg,
               Fmaposrestarg(fpos), Oktestres)
  }

  val rule: Rule = RuleWrapper("skip call", Set(Maingoaltype), skip_call_test, skip_call_rule, skip_call_test_arg,
                               skip_call_rule_arg, RuleGenerator.generic_update_fun)
}
