/*
 * Finds the tree path to the current goal's premise in the current unit's proof tree.
 */
package kiv.proof

import kiv.kivstate.Devinfo

trait TreeFctDevinfo {this:Devinfo =>
  def devinfoctreepath : Treepath =
  {
   val unit_info = this.get_unitinfo
   val ctree = unit_info.unitinfoctree
   val prem_no = unit_info.unitinfosysinfo.currentgoal
   val cur_tpath =  ctree.treepath_to_prem(prem_no)
   cur_tpath
  }
}
