/*
 * Adds a match case's program symbols first, then its pattern's.
 */
package kiv.signature


import kiv.prog._

trait CurrentsigMatchCase {self:MatchCase=>

def cursig(sht: Currentsig): Currentsig =  
matchPat.cursig(prog.cursig(sht))

} //end trait CurrentsigMatchCase
