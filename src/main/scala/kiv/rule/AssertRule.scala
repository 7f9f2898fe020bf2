package kiv.rule

import kiv.expr.{Expr, FormulaFct}
import kiv.prog.Annotated
import kiv.proof.{Goaltype, Maingoaltype}
import kiv.rule.RuleGenerator._
import zentelio.util.Basicfuns.{fail, orl}

/**
 * "assert left/right" (and "tl assert ..." for the temporal program formulas): the program of
 * the formula starts with an annotation carrying cut assertions. Their conjunction is cut in:
 * one premise proves it, the other gets it as an assumption and the formula without the
 * annotation.
 */
object AssertRule {
  /** the conjunction of the cut assertions of the leading annotation, and the formula without it */
  def assert_parts(phi: Expr): (Expr, Expr) = phi.leading_seq_stm_phi match {
    case Annotated(_, _, assertions, optprog) if assertions.exists(_.anycutassertp) =>
      (FormulaFct.mk_t_f_conjunction(assertions.filter(_.anycutassertp).map(_.cutfma)),
       phi.repl_leading_stm_phi(optprog, true))
    case _ => fail
  }
  def assert_pred(phi: Expr): Boolean =
    (phi.WPFmap || phi.RGFmap || phi.varprogexprp) && orl({ assert_parts(phi); true }, false)

  /** on the left: prove the assertion (the formula kept); then assume it with the reduced formula */
  def assert_l_fun(phi: Expr): List[(List[Expr], List[Expr])] = {
    val (cut, psi) = assert_parts(phi)
    List((List(phi), List(cut)), (List(psi, cut), Nil))
  }
  /** on the right: prove the assertion (the formula kept); then assume it and prove the reduced formula */
  def assert_r_fun(phi: Expr): List[(List[Expr], List[Expr])] = {
    val (cut, psi) = assert_parts(phi)
    List((Nil, List(cut, phi)), (List(cut), List(psi)))
  }

  private def wrapper(name: String, leftp: Boolean): RuleWrapper = {
    val main: Set[Goaltype] = Set(Maingoaltype)
    if (leftp)
      RuleWrapper(name, main, gany_left_test(assert_pred), gany_left_rule(name, assert_pred, assert_l_fun),
                  gany_left_test_arg(assert_pred), gany_rule_arg(name, assert_l_fun), generic_update_fun)
    else
      RuleWrapper(name, main, gany_right_test(assert_pred), gany_right_rule(name, assert_pred, assert_r_fun),
                  gany_right_test_arg(assert_pred), gany_rule_arg(name, assert_r_fun), generic_update_fun)
  }

  val all_assert_rules: List[RuleWrapper] =
    List(wrapper("assert left", true), wrapper("assert right", false),
         wrapper("tl assert left", true), wrapper("tl assert right", false))
}
