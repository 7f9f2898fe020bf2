package kiv.latex

import kiv.fileio.{Directory, file}
import kiv.gui.DialogFct
import kiv.kivstate.Systeminfo
import kiv.proofreuse.Replayinfo

/** The report of a proof replay as a LaTeX document. */
object LatexReuse {
  /** writes one entry for each replay info to <dir><name>-replay.tex; true when written */
  def print_replayed_info(name: String, infos: List[Replayinfo], dir: Directory, sysinfo: Systeminfo): Boolean = {
    val filename = dir.truename + name + "-replay.tex"
    DialogFct.write_status("Saving the replay information to " + filename + ".")
    file.overwrite_til_ok(LatexPrint.latex_default_header +
                          "\\section*{Replay of " + LatexSym.latex(name) + "}\n\n", filename)
    for (info <- infos) file.write_til_ok(info.latex_replay_info(sysinfo), filename)
    file.write_til_ok(LatexPrint.latex_default_trailor, filename)
    true
  }
}
