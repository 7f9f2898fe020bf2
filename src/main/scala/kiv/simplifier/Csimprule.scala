package kiv.simplifier

import kiv.expr.{Expr, Op}
import kiv.util.KivType
import kiv.proof.Seq
import kiv.lemmabase.Lemmagoal
import kiv.spec.Gen
import kiv.prog.Procdecl
import kiv.latex.LatexPrintCsimprule

import zentelio.util.Typeerror

/**
 * Sealed, so every subclass must be declared in this source file. Each subclass overrides only the
 * predicates and accessors that fit its kind of rule.
 */
sealed abstract class Csimprule extends KivType with LatexPrintCsimprule {
  //defaults
  def csimpseqp = false
  def csimpnamedseqp = false
  def csimpelimp = false
  def csimpassertionp = false

  def csimpdeclp = false
  def csimpgenp = false

  def csimpforwardp = false
  def csimpnamedforwardp = false
  def csimplesspredp = false

  def csimpnamedseqwithfeaturep = false
  def csimpseqwithfeaturep = false

  /**
   * Unlike the other predicates this one defaults to true, so a rule without a sequent has to
   * override it.
   */
  def hascsimpseqp = true
  def isrewritep = false

  def toLemmagoal: Lemmagoal
  /**
   * Accessors throw a Typeerror naming the concrete class rather than returning a default, so test
   * the matching predicate before calling one.
   */
  def thecsimppre : Expr = throw Typeerror(List(simpleClassName + ".thecsimppre" + " undefined"))
  def thecsimpdecl : Procdecl = throw Typeerror(List(simpleClassName + ".thecsimpdecl" + " undefined"))
  def thecsimpgen : Gen = throw Typeerror(List(simpleClassName + ".thecsimpgen" + " undefined"))
  def thecsimpspec : String = throw Typeerror(List(simpleClassName + ".thecsimpspec" + " undefined"))
  def thecsimpinst : String = throw Typeerror(List(simpleClassName + ".thecsimpinst" + " undefined"))

  def thecsimpname : String = throw Typeerror(List(simpleClassName + ".thecsimpname" + " undefined"))
  def thecsimpseq : Seq = throw Typeerror(List(simpleClassName + ".thecsimpseq" + " undefined"))
  def thecsimpassertion : Expr = throw Typeerror(List(simpleClassName + ".thecsimpassertion" + " undefined"))

  def thefeatures : SeqWithFeatures = throw Typeerror(List(simpleClassName + ".thefeatures" + " undefined"))
  def thecsimplesspred : Op = throw Typeerror(List(simpleClassName + ".thecsimplesspred" + " undefined"))
  def thecsimpfct : Expr = throw Typeerror(List(simpleClassName + ".thecsimpfct" + " undefined"))
  def thefeature : String = throw Typeerror(List(simpleClassName + ".thefeature" + " undefined"))
  def theglobalsimpseqwithfeatures : SeqWithFeatures = throw Typeerror(List(simpleClassName + ".theglobalsimpseqwithfeatures" + " undefined"))
  def thelocalsimpseqwithfeatures : SeqWithFeatures = throw Typeerror(List(simpleClassName + ".thelocalsimpseqwithfeatures" + " undefined"))
  def thesimpseqwithfeatures : SeqWithFeatures = throw Typeerror(List(simpleClassName + ".thesimpseqwithfeatures" + " undefined"))

  def pp_csimprule: String
}
