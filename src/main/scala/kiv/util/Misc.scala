package kiv.util

import kiv.proof.{Cosicomment, Goalinfo, Lemmagoaltype, Text, Tree}

/** Small functions on proof trees and goal infos. */
object Misc {
  /**
   * The goal to work on after a step on goal cur (counted from 1): the first main goal from cur
   * on (where the step's new goals are), else the last main goal before it; 0 if no main goal is
   * left.
   */
  def select_goal(cur: Int, infos: List[Goalinfo]): Int = {
    val mains = infos.zipWithIndex.collect { case (gi, i) if gi.isMainGoal => i + 1 }
    mains.find(_ >= cur).orElse(mains.lastOption).getOrElse(0)
  }

  /** the tree's first step is the normalization of the goal */
  def is_normalize_step(tree: Tree): Boolean = !tree.seqp && (tree.comment match {
    case Text(s) => s == "normalize"
    case c: Cosicomment => c.comhist.histrulename == "normalize"
    case _ => false
  })

  /** the lemmas of the unit the goals of lemma type stand for, each once */
  def get_tree_lemma_names(infos: List[Goalinfo]): List[String] =
    infos.filter(gi => gi.goaltype == Lemmagoaltype && gi.goaltypeinfo.lemmagoaltypeinfop &&
                       !gi.goaltypeinfo.prooflemmagoaltypeinfop).map(_.goaltypeinfo.thelemmagtinfo).distinct
}
