/*
 * Checks a sequent's signature and variables against a given signature, and builds a
 * specification's signature including predefined symbols.
 */
package kiv.signature

import kiv.proof.Seq
import kiv.spec.Spec

trait SignatureFctSeq {
  this: Seq =>
  
  def check_currentsig_seq(csig:Currentsig) = 
  {
    val seqsig = currentsig
	val seqvars = vars
	seqsig.csig_over_csigp(seqvars, csig)
  }
}

trait SignatureFctSpec {
  this: Spec =>
  
  def currentsig = specsignature.signature_union(SigdefConstrs.predef_sig).toCurrentsig
  
}
