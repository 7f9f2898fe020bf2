/*
 * Extension methods on Assertion that classify it by its case class, read its scope or cut
 * formula, and substitute terms into its formulas. The field readers throw Typeerror for the kinds
 * without that field. subst_exc applies the substitution inside the exception specifications of
 * invariants.
 */
package kiv.rule

import kiv.expr.{Expr, Xov}
import kiv.prog._
import zentelio.util.Typeerror

// What the annotation rules ask of an assertion.

extension (a: Assertion) {
  /**
   * Six assertion kinds carry a scope; any other kind throws Typeerror naming its class.
   */
  def scope: AssertionScope = a match {
    case InvariantAssertion(sc, _, _, _) => sc
    case AssumeInvariantAssertion(sc, _, _, _) => sc
    case CallAssertion(sc) => sc
    case SkipCallAssertion(sc) => sc
    case ContractAssertion(sc, _, _, _, _, _) => sc
    case CutAssertion(sc, _) => sc
    case _ => throw Typeerror(List(a.simpleClassName + ".scope undefined"))
  }
  def anycutassertp: Boolean = a.isInstanceOf[CutAssertion]
  def anycontractassertp: Boolean = a.isInstanceOf[ContractAssertion]
  /** the invariant a loop is proved with */
  def wfinvassertp: Boolean = a.isInstanceOf[InvariantAssertion]
  def assumeinvassertp: Boolean = a.isInstanceOf[AssumeInvariantAssertion]
  def skipcallassertp: Boolean = a.isInstanceOf[SkipCallAssertion]
  def cutfma: Expr = a match {
    case CutAssertion(_, fma) => fma
    case _ => throw Typeerror(List(a.simpleClassName + ".cutfma undefined"))
  }
  /** the assertion with the terms substituted for the variables in its formulas */
  def subst_assertion(vars: List[Xov], terms: List[Expr], b1: Boolean, b2: Boolean): Assertion = {
    // The same vars, terms and both flags are passed to Expr.subst for every formula.
    def su(e: Expr): Expr = e.subst(vars, terms, b1, b2)
    a match {
      case InvariantAssertion(sc, inv, exc, bound) =>
        // The bound is substituted only when present; each exception specification goes through
        // subst_exc.
        InvariantAssertion(sc, su(inv), exc.map(subst_exc(_, su)), bound.map(su))
      case AssumeInvariantAssertion(sc, inv, exc, bound) =>
        AssumeInvariantAssertion(sc, su(inv), exc.map(subst_exc(_, su)), bound.map(su))
      case ContractAssertion(sc, spec, inst, lem, il, follow) =>
        // Only the follow assertion is substituted, recursively with the same arguments; the other
        // five fields are kept.
        ContractAssertion(sc, spec, inst, lem, il, follow.map(_.subst_assertion(vars, terms, b1, b2)))
      case CutAssertion(sc, fma) => CutAssertion(sc, su(fma))
      // Kinds without formulas, such as CallAssertion and SkipCallAssertion, come back unchanged.
      case _ => a
    }
  }
}

/**
 * Substitutes only the formula of an operation or default specification, keeping the operation;
 * other specifications are returned as they are.
 */
private def subst_exc(exc: kiv.expr.ExceptionSpecification, su: Expr => Expr): kiv.expr.ExceptionSpecification =
  exc match {
    case kiv.expr.OpExceptionSpecification(op, fma) => kiv.expr.OpExceptionSpecification(op, su(fma))
    case kiv.expr.DefaultExceptionSpecification(fma) => kiv.expr.DefaultExceptionSpecification(su(fma))
    case e => e
  }
