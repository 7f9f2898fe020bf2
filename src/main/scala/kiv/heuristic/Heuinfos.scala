package kiv.heuristic

import kiv.expr.{Expr, Xov}
import kiv.prog.Proc
import kiv.proof.{Goalinfo, Seq, Tree}
import kiv.proofreuse.Replayinfo
import kiv.rule.Rulearg
import kiv.simplifier.Csimprule
import kiv.util.KivType
import zentelio.util.Typeerror

/**
 * What a heuristic keeps for the whole proof (stored by name in the system info). The kind
 * predicates default to false and the selectors throw, so a subclass overrides only its own.
 */
abstract class Heuinfo extends KivType {
  def splitrewriteheuinfop: Boolean = false
  def splitconstructorsheuinfop: Boolean = false
  def nonreccallsheuinfop: Boolean = false
  def nonrecproclist: List[(Proc, Boolean)] = throw Typeerror(List(simpleClassName + ".nonrecproclist undefined"))
  def vdindvars: List[Xov] = throw Typeerror(List(simpleClassName + ".vdindvars undefined"))
  def theproofscriptheuinfo: List[(String, Rulearg)] =
    throw Typeerror(List(simpleClassName + ".theproofscriptheuinfo undefined"))
  def replayinfos: List[Replayinfo] = throw Typeerror(List(simpleClassName + ".replayinfos undefined"))
}

/** the induction hypothesis variables VD induction has introduced so far (newest first) */
case class Vdindvarsinfo(override val vdindvars: List[Xov]) extends Heuinfo
/** the rest of a proof script: rule names with their arguments */
case class Proofscriptheuinfo(script: List[(String, Rulearg)]) extends Heuinfo {
  override def theproofscriptheuinfo: List[(String, Rulearg)] = script
}

/** What a heuristic keeps for one goal (stored by name in the goal info). */
abstract class Lheuinfo extends KivType {
  def cutfmalist: List[Expr] = throw Typeerror(List(simpleClassName + ".cutfmalist undefined"))
  def cutvarlist: List[(Xov, Expr)] = throw Typeerror(List(simpleClassName + ".cutvarlist undefined"))
}
/**
 * The last run of the propositional simplifier on the goal: the rules it used, the goal and the
 * premises it gave, the formulas forwarded, the goal info, the equations dropped, and whether the
 * result is final.
 */
case class Lplsimplifyinfo(plsimpused: List[Csimprule], plsimpconcl: Seq, plsimpprems: List[Tree],
                           plsimpforwards: List[Expr], plsimpgoalinfo: Goalinfo, plsimpdropeqs: List[Expr],
                           plsimpdonep: Boolean) extends Lheuinfo
/** whether the simplifier heuristic and the predicate logic test are still to run on the goal */
case class Lsimpheuinfo(simpflag: Boolean, predtestflag: Boolean) extends Lheuinfo
/** the variables (with the terms) and formulas already cut or forwarded on the goal */
case class Lcutheuinfo(override val cutvarlist: List[(Xov, Expr)], override val cutfmalist: List[Expr]) extends Lheuinfo

/** Goal infos of the constructor cut heuristic. */
object ConstructorCutFct {
  /** nothing cut yet */
  def mk_empty_lcntexheuinfo: Lheuinfo = Lcutheuinfo(Nil, Nil)
}

extension (e: Expr) {
  /** an equation */
  def equp: Boolean = e.eqp
}
