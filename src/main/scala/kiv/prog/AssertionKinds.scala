package kiv.prog

import kiv.expr.{Expr, ExceptionSpecification}
import kiv.instantiation.Instlist
import kiv.signature.Currentsig

// The assertions at program points (in annotations and for labels). Each has the scope it is
// valid in (proofs, specifications, everywhere).

/** loop invariant: holds before each iteration; the bound (if any) decreases with each iteration */
case class InvariantAssertion(scope: AssertionScope, invariant: Expr, exceptions: List[ExceptionSpecification],
                              wfbound: Option[Expr]) extends Assertion {
  override def anyinvassertp = true
  def cursig(sht: Currentsig): Currentsig = AssertionKinds.cursig_fmas(invariant :: wfbound.toList, exceptions, sht)
}
/** a further loop invariant that is assumed, not proved */
case class AssumeInvariantAssertion(scope: AssertionScope, invariant: Expr, exceptions: List[ExceptionSpecification],
                                    wfbound: Option[Expr]) extends Assertion {
  override def anyinvassertp = true
  def cursig(sht: Currentsig): Currentsig = AssertionKinds.cursig_fmas(invariant :: wfbound.toList, exceptions, sht)
}
/** the following call is to be executed (unfolded) */
case class CallAssertion(scope: AssertionScope) extends Assertion {
  def cursig(sht: Currentsig): Currentsig = sht
}
/** the following call is to be skipped */
case class SkipCallAssertion(scope: AssertionScope) extends Assertion {
  def cursig(sht: Currentsig): Currentsig = sht
}
/**
 * The following call is to be handled with a program lemma: the spec and instance it comes from
 * (None: the current unit), its name, the instantiation, and an assertion for later.
 */
case class ContractAssertion(scope: AssertionScope, specname: Option[String], instname: Option[String],
                             lemmaname: String, inst: Instlist, followup: Option[Assertion]) extends Assertion {
  def cursig(sht: Currentsig): Currentsig = followup.map(_.cursig(sht)).getOrElse(sht)
}
/** a formula that holds at this point: it is proved there and then used */
case class CutAssertion(scope: AssertionScope, cutfma: Expr) extends Assertion {
  def cursig(sht: Currentsig): Currentsig = cutfma.cursig(sht)
}

object AssertionKinds {
  def cursig_fmas(fmas: List[Expr], exc: List[ExceptionSpecification], sht: Currentsig): Currentsig =
    Currentsig.cursig_list((e: Expr, s: Currentsig) => e.cursig(s), fmas ::: exc.map(_.fma), sht)
}

/** assertions that hold in the proofs named */
case class ProofScope(proofnames: List[String]) extends AssertionScope {
  override def proofscopep = true
  def scopeContainsSomeProofname(rgproofnames: List[String]): Boolean = proofnames.exists(rgproofnames.contains)
}
/** assertions that hold in the proofs of the specifications named */
case class SpecScope(specnames: List[String]) extends AssertionScope {
  override def specscopep = true
  def scopeContainsSomeProofname(rgproofnames: List[String]): Boolean = false
}
/** assertions that hold in every proof */
case object UniversalScope extends AssertionScope {
  override def universalscopep = true
  def scopeContainsSomeProofname(rgproofnames: List[String]): Boolean = true
}
