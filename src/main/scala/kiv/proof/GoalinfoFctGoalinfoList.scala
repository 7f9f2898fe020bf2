/*
 * Counts how often each lemma closes a goal in a goal info list, recursing on the tail and
 * skipping lemma goals of proof lemmas.
 */
package kiv.proof

import kiv.proof.GoalinfoList.toGoalinfoList

import zentelio.util.ListFct

trait GoalinfoFctGoalinfoList {this: GoalinfoList =>
  /* \subsection{Lemma and Global Simprules} */

  def lemmacount : List[(String,Int)] =
    if(this.goalinfolist.isEmpty) List()
    else if (this.goalinfolist.head.goaltype == Lemmagoaltype && !this.goalinfolist.head.goaltypeinfo.prooflemmagoaltypeinfop)
      ListFct.increment_entry(this.goalinfolist.head.goaltypeinfo.thelemmagtinfo,this.goalinfolist.tail.lemmacount)
      else this.goalinfolist.tail.lemmacount
}
