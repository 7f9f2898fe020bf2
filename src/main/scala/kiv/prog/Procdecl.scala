/*
 * Procdecl holds a procedure, its formal parameter list and its body program, and mixes in many
 * operation traits. Printing is handed to prep_procdecl.
 */
package kiv.prog
import kiv.expr._
import kiv.util.KivType
import kiv.dataasm.refinement.{DeterminizeProcdecl, LinearizeProcdecl}
import kiv.spec._
import kiv.printer.prep_procdecl
import kiv.latex._
import kiv.signature._
import zentelio.printer.{Prepenv, Prepobj}


/* Procedure declarations */

case class Procdecl(proc: Proc,fpl: Fpl,prog: PExpr)
  extends KivType
  with LatexSequentProcdecl with TestsFctProcdecl with RemnumexprProcdecl with MorphismFctProcdecl
  with ApplyMappingProcdecl with ApplyMorphismProcdecl with CalledprocsProcdecl
  with AllvarsProcdecl with VarsProcdecl with CurrentsigProcdecl with rmghostProcdecl
  with RemoveAnnotationsProcdecl with DeterminizeProcdecl with LinearizeProcdecl with TypeSubstProcdecl {

  /**
   * Delegates to proc, so a declaration's symbol always equals its procedure's symbol.
   */
  def procsym: Symbol = proc.procsym
  /**
   * Passes container and position through unchanged, with the declaration itself as the object to
   * print.
   */
  override def prep(container: Any, pos: Int, pe : Prepenv) : Prepobj = prep_procdecl(pe, container, pos, this)
}
