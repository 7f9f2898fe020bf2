/*
 * Collects a procedure declaration's symbols: body first, then parameters, then procedure.
 */
package kiv.signature

import kiv.prog.Procdecl

trait CurrentsigProcdecl { self:Procdecl =>
  def cursig(sht: Currentsig) = proc cursig (fpl cursig (prog cursig sht))

  def currentsig = cursig(Currentsig.empty_currentsig)
}
