package kiv.rule

import kiv.expr._
import kiv.kivstate.Devinfo
import kiv.prog._
import kiv.proof._
import kiv.proof.TreeConstrs.mkvtree
import kiv.signature.DefNewSig
import zentelio.util.Basicfuns.{fail, orl}
import zentelio.util.Usererror

/**
 * "call right" and "call left": the leading call p(t; y; z) of the program formula at the position
 * (succedent or antecedent) is replaced by the body of p's declaration p(x; u; v) α in the unit's
 * specification: the var and out parameters u, v renamed to the actual variables y, z, the value
 * parameters x bound to the values t by a let (renamed where they would capture y or z).
 * Given their position by the annotation rule only (a call annotation), so not offered for
 * interactive use.
 */
object CallRule {
  /** phi with its leading call unfolded; fails when it starts with no call of a declared procedure */
  def unfold_call(phi: Expr, used: List[Xov], devinfo: Devinfo): Expr = phi.leading_seq_stm_phi match {
    case Call(proc, Apl(ts, ys, zs)) =>
      val pd = devinfo.devinfounit.specdecls.map(_.declprocdecl).find(_.proc == proc).getOrElse(fail)
      val xs = pd.fpl.fvalueparams
      val clashing = xs.filter((ys ::: zs).contains)
      val ren = clashing.zip(DefNewSig.new_xov_list(clashing, used ::: pd.allvars, Nil, true)).toMap
      val xs1 = xs.map(x => ren.getOrElse(x, x))
      val body = Subst.subst_any(pd.prog, ren ++ (pd.fpl.fvarparams ::: pd.fpl.foutparams).zip(ys ::: zs)).asInstanceOf[PExpr]
      val prog = if (xs.isEmpty) body else Let(xs1.zip(ts).map(Vardecl(_, _)), body, body.typ, body.optreturntype)
      phi.repl_leading_stm_phi(Some(prog), true)
    case _ => fail
  }

  def call_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = Notestres

  def call_test_arg(leftp: Boolean)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if (arg.fmaposargp && arg.thefmapos.theloc.leftlocp == leftp &&
        orl({ unfold_call(seq.select_fpos(arg.thefmapos), seq.vars, devinfo); true }, false))
      Oktestres
    else Notestres

  def call_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    throw Usererror("A call is unfolded by a call annotation.")

  def call_rule_arg(name: String)(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    val fpos = arg.thefmapos
    val prem = seq.set_fpos(fpos, unfold_call(seq.select_fpos(fpos), seq.vars, devinfo))
    Ruleresult(name, mkvtree[Seq, String](seq, List(prem), Text(name)), Refineredtype, arg, Fmaposrestarg(fpos), Oktestres)
  }

  val rules: List[Rule] = List(("call right", false), ("call left", true)).map { case (name, leftp) =>
    RuleWrapper(name, Set(Maingoaltype), call_test, call_rule, call_test_arg(leftp), call_rule_arg(name),
                RuleGenerator.generic_update_fun)
  }
}
