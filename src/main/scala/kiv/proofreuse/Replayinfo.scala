package kiv.proofreuse

import kiv.proof.{History, Seq}
import kiv.util.KivType

/**
 * What the replay of an old proof reports for one step: the message (a RuleApplicableMessage's
 * text), the new goal, and the old goal with the history of the old step.
 */
case class Replayinfo(replaymessage: String, replaynewseq: Seq, replayoldseq: Seq, replayoldhistory: History)
  extends KivType with kiv.latex.LatexReuseReplayinfo
