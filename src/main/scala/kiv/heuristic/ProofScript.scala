package kiv.heuristic

import kiv.proof.*
import kiv.kivstate.Devinfo
import kiv.proof.Seq
import zentelio.util.Basicfuns.*
import HeuristicSwitch.*

/*
 * Proof script heuristic
 *
 * Applies the next rule (with its argument) stored in the proof script heuristic info.
 * Once the script is exhausted, the heuristic info is removed and the proof script
 * heuristic is dropped from the current heuristics.
 */

object ProofScript {

  /**
   * Each call consumes one entry of the script. When the first block fails, the second block
   * cleans up.
   */
  def h_proofscript(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) =
    orl({val sysinfo = devinfo.devinfosysinfo
         val heu_info =
           sysinfo.get_heuristic_info("proofscript").theproofscriptheuinfo
         if (heu_info.isEmpty) fail
         else {
           val (rule_name, rule_arg) = heu_info.head
           // The shortened script is stored before the rule runs, so the next call takes the
           // following entry.
           val new_info = Proofscriptheuinfo(heu_info.tail)
           val new_sysinfo = sysinfo.set_heuristic_info("proofscript", new_info)
           heu_switch_apply_and_update(rule_name, Some(rule_arg), None, GoalinfoFct.interactive_heu, None, false, false, seq, goalinfo, devinfo.set_devinfosysinfo(new_sysinfo))
         }
        },
      
        {val sysinfo = devinfo.devinfosysinfo
         // An empty script fails above and ends here: the info and the heuristic are both dropped.
         val removed = sysinfo.remove_heuristic_info("proofscript")
         val newheus = removed.currentheuristics.filter(h => h._1 != "proofscript")
         val sysinfo2 = removed.setCurrentheuristics(newheus)
         devinfo.set_devinfosysinfo(sysinfo2)
        })

}
