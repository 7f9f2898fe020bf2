/*
 * Renders a declaration as LaTeX by delegating to its procedure declaration's renderer.
 */
package kiv.latex

import kiv.prog.Anydeclaration


trait LatexSequentAnydeclaration {
  this: Anydeclaration =>

  def pp_latex_declaration(asmp: Boolean, textwidth: Int): String =
    declprocdecl.pp_latex_procdecl(asmp, textwidth)

}
