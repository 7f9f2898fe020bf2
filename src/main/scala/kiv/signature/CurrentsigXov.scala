/*
 * Adds a variable's symbol to the signature, then its type's symbols.
 */
package kiv.signature

import kiv.expr.Xov

trait CurrentsigXov { self: Xov =>
  def cursig_xov(sht: Currentsig): Currentsig = typ.cursig(Currentsig.cursig_adjoin(xovsym, self, sht))
}
