/*
 * Prints the records gathered by the "Replay" heuristic into the proof directory, in reverse of
 * their stored order. When there are no records, nothing is printed and true is returned.
 */
package kiv.latex

import kiv.fileio.Directory
import kiv.kivstate.Systeminfo

trait LatexReuseSysteminfo {
  self: Systeminfo =>

  def print_replay_info: Boolean = {
    val dir: Directory = sysdatas.proofdirectory
    val replay_info = get_heuristic_info("Replay").replayinfos.reverse
    if (replay_info.isEmpty) true
    else {
      val ok1: Boolean =
        LatexReuse.print_replayed_info(proofname, replay_info, dir, this)
      ok1
    }
  }
}
