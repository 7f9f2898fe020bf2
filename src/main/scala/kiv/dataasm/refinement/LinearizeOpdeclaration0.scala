/*
 * Rebuilds an operation declaration around a linearized procedure declaration built from the given
 * procedure, arguments and parameter list, keeping its name, type, contract and comment.
 */
package kiv.dataasm.refinement

import kiv.prog.{Opdeclaration0, Proc}
import kiv.expr.Xov
import kiv.prog.Fpl

trait LinearizeOpdeclaration0 { this : Opdeclaration0 =>
  
  def linearizeOpdeclaration (newProc : Proc, args : List[Xov], newFpl : Fpl) = {
    val procdcl = declprocdecl.LinearizeProcdecl(newProc, args, newFpl)
    Opdeclaration0(declname, procdcl, decltype, contract, declcomment)
  }

}
