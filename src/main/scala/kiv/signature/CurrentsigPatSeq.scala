/*
 * Adds patsuc's symbols before patant's; pcurrentsig starts from an empty signature.
 */
package kiv.signature

import kiv.mvmatch.PatSeq

trait CurrentsigPatSeq { self: PatSeq =>
  def cursig(sht: Currentsig): Currentsig = patant.pcursig(patsuc.pcursig(sht))

  def pcurrentsig: Currentsig = cursig(Currentsig.empty_currentsig)
}
