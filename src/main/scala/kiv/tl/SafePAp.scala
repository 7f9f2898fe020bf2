/*
 * Rejects PAp expressions in the program tl-safety check by throwing a Typeerror rather than
 * answering.
 */
package kiv.tl

import kiv.expr.{PAp, Xov}
import kiv.prog._
import zentelio.util.Typeerror

trait SafePAp{ self : PAp =>
  
  def tl_safep_prg_h(vlvars:List[Xov],decls : List[Anydeclaration],infnondetallowedp : Boolean) : Option[List[Anydeclaration]] = throw Typeerror("PAp not supported by function safe")
  
}
