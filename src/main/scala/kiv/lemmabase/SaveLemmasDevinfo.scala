/*
 * Saves a unit's lemma base. If the current proof has unsaved changes, they are first written into
 * the base. The saved base then drives a recomputed lemma hierarchy, and the unit info is updated
 * with both. Finally the current theorem base is sent out from the new devinfo.
 */
package kiv.lemmabase

import kiv.kivstate._
import kiv.project.Unitname
import zentelio.util.Basicfuns._

trait SaveLemmasDevinfo {
  this: Devinfo =>

  def devinput_save_lemmas_unit_arg(unit_name : Unitname) : Devinfo = {
    val unit_info = find_unitinfo(unit_name)
    val csig = unit_info.unitinfocursig
    val sysinfo0 = unit_info.unitinfosysinfo
    val base = unit_info.unitinfobase
    val tree_info = unit_info.unitinfotreeinfo
    val c_tree = tree_info.treeinfotree
    val seq_info = tree_info.treeinfoinfos
    val (sysinfo, base1) =
      // Only a current proof that has changed is written back before saving. The returned sysinfo
      // is then flagged unchanged.
      if(sysinfo0.current_proofp && ! sysinfo0.proofunchangedp){
        val (s1, b1) = base.update_lemma(sysinfo0.proofname, c_tree, seq_info, sysinfo0)
        (s1.setProofunchangedp(true), b1)
      }
      else
        (sysinfo0, base)
    val newbase = base1.save_lemmas_param(List(sysinfo.proofname), sysinfo, csig)
    val sysinfo1 = sysinfo.compute_lemma_hierarchy_sysinfo(newbase)
    val _ = sysinfo1.restore_line
    // The returned devinfo holds the recomputed sysinfo together with the saved base, and the send
    // on the next line uses this new devinfo.
    val devinfo1 = put_unitinfo(unit_info.copy(unitinfosysinfo = sysinfo1, unitinfobase = newbase))
    devinfo1.dlg_send_current_theorembase
    devinfo1
  }

  def devinput_save_lemmas : Devinfo = devinput_save_lemmas_unit_arg(devinfocurrentunit)

  // saves only if the base needs it; otherwise or on failure the devinfo stays unchanged
  def save_theorembase_unit(unit_name : Unitname) =
    orl(
      { val unit_info = find_unitinfo(unit_name)
        val base = unit_info.unitinfobase
        if(!base.base_needs_savep) fail
        devinput_save_lemmas_unit_arg(unit_name)}, this)
}
