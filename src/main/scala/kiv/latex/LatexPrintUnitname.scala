/*
 * Renders a unit name for LaTeX as its type string, a space, and the LaTeX form of the name.
 */
package kiv.latex

import kiv.project.ExtUnitname

trait LatexPrintUnitname {
  self: ExtUnitname =>

  def latex_unitname: String = {
    val farg1 = LatexSym.latex(name)
    unitTypeStr + " " + farg1
  }
}
