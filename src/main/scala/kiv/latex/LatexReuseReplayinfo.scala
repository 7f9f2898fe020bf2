/*
 * Formats one replay record as LaTeX: its message, the old history step's rule name and arguments,
 * the new and then the old sequent, and finally a horizontal-rule separator.
 */
package kiv.latex

import kiv.proofreuse.Replayinfo

trait LatexReuseReplayinfo {
  self: Replayinfo =>

  def latex_replay_info[A](sysinfo: A): String = {
    val farg1 = replaynewseq.latex_seq(true)
    val farg2 = replayoldseq.latex_seq(true)

    replaymessage + "\n\nRule: " +
    replayoldhistory.histrulename + " \n\nRuleargs: " +
    replayoldhistory.histrulearg.latex_rulearg +
    "\n\nNew sequent:\n\n" + farg1 +
    "\n\nOld sequent:\n\n" + farg2 + "\n\n\\\\_\\\\hrulefill \\\\_\n\n"
  }
}
