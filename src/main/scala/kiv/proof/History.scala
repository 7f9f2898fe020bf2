package kiv.proof

import kiv.expr.{Expr, Xov}
import kiv.rule.Rulearg
import kiv.signature.Currentsig
import kiv.simplifier.Csimprule
import kiv.util.KivType
import zentelio.util.Typeerror

/**
 * How a rule step came about: the steps it stands for, the heuristic that chose it (or
 * GoalinfoFct.interactive_heu), the rule with its argument, the number of its premises and what
 * else it used.
 */
case class History(histsteps: Int, histheu: String, histrulename: String, histrulearg: Rulearg,
                   histpremno: Int, histextras: List[Proofextra]) extends KivType

/** Something a rule step used besides its rule: simplifier rules or extra terms. */
sealed abstract class Proofextra extends KivType {
  def concretesimprulesp: Boolean = false
  def extratermsp: Boolean = false
  def theconcretesimprules: List[Csimprule] = throw Typeerror(List(simpleClassName + ".theconcretesimprules undefined"))
  def theextraterms: List[Expr] = throw Typeerror(List(simpleClassName + ".theextraterms undefined"))
  /** the variables in it */
  def vars: List[Xov]
  /** its signature added to sht */
  def cursig(sht: Currentsig): Currentsig
}
/** the simplifier rules the step used */
case class Concretesimprules(simprules: List[Csimprule]) extends Proofextra {
  override def concretesimprulesp: Boolean = true
  override def theconcretesimprules: List[Csimprule] = simprules
  def vars: List[Xov] = simprules.filter(_.hascsimpseqp).flatMap(_.thecsimpseq.vars).distinct
  def cursig(sht: Currentsig): Currentsig =
    simprules.foldLeft(sht)((s, r) => if (r.csimpassertionp) r.thecsimpassertion.cursig(s) else r.toLemmagoal.cursig(s))
}
/** terms the step introduced (e.g. the induction variable of an induction) */
case class Extraterms(terms: List[Expr]) extends Proofextra {
  override def extratermsp: Boolean = true
  override def theextraterms: List[Expr] = terms
  def vars: List[Xov] = terms.flatMap(_.vars).distinct
  def cursig(sht: Currentsig): Currentsig = terms.foldLeft(sht)((s, t) => t.cursig(s))
}

/** What is stored with a proof tree: the goal infos of its premises and what its steps used. */
case class Proofinfo(proofgoalinfos: List[Goalinfo], proofextras: List[Proofextra]) extends KivType

object ProofinfoFct {
  def simprules_of_proofextras(extras: List[Proofextra]): List[Csimprule] =
    extras.filter(_.concretesimprulesp).flatMap(_.theconcretesimprules).distinct
}

/** A list of sequents, with the functions on it. */
case class SeqList(seqlist: List[Seq]) extends kiv.latex.LatexHistorySeqList

object SeqList {
  implicit def toSeqList(seqs: List[Seq]): SeqList = SeqList(seqs)
}
