/*
 * Compares this substitution list with another by passing both lists' variables and terms to
 * equal_substl_h.
 */
package kiv.instantiation

import kiv.instantiation.FindSubstsBasic.equal_substl_h

trait FindSubstsBasicSubstlist {
  self: Substlist =>

  def equal_substlp(substl2: Substlist): Boolean =
    equal_substl_h(suvarlist, sutermlist, substl2.suvarlist, substl2.sutermlist)

}
