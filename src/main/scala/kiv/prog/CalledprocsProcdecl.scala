/*
 * Procedure declarations answer call queries by delegating to their prog.
 */
package kiv.prog

trait CalledprocsProcdecl {
  self: Procdecl =>
  def calls : List[Call] = prog.calls
  
  def precalled_procsyms : List[Symbol] = prog.precalled_procsyms
}
