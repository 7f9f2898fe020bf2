/*
 * Adds a procedure's symbol after the symbols of its type.
 */
package kiv.signature

import kiv.prog.Proc

trait CurrentsigProc { self:Proc =>
def cursig(sht: Currentsig) = Currentsig.cursig_adjoin(procsym, self, proctype cursig sht)
}
