/*
 * Renders a substitution list as bracketed LaTeX, empty when there are no variables, optionally
 * after a line break.
 */
package kiv.latex


import kiv.instantiation.Substlist
import zentelio.util.ListFct._

import LatexSequent._

trait LatexSequentSubstlist {
  this: Substlist =>
  
  def pp_latex_substlist(prefix: String, newlinep: Boolean): String =
    if (suvarlist.isEmpty) ""
    else (if (newlinep) "\\\\\n" else "") + prefix + "{[}" + latex_substlist(special_merge(suvarlist, sutermlist))+ "{]}"
  

}
