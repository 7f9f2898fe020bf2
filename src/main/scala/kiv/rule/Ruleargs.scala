package kiv.rule

import kiv.expr.{Expr, ExceptionSpecification}
import kiv.instantiation.Instlist
import kiv.proof.{Seq, Tree}
import kiv.spec.Gen
import kiv.util.KivType
import zentelio.util.Typeerror

/**
 * The argument of a rule application: which formula, lemma, invariant ... the rule uses. The kind
 * predicates default to false and the selectors throw, so a subclass overrides only its own.
 */
abstract class Rulearg extends KivType with kiv.tl.Genrule2KivruleRulearg with kiv.latex.LatexRulearg {
  def emptyargp: Boolean = false
  def fmaposargp: Boolean = false
  def fmafmaposargp: Boolean = false
  def annotationruleargp: Boolean = false
  def rgparcomplemmaargp: Boolean = false
  def whileinvariantargp: Boolean = false
  def whileinvariantextargp: Boolean = false
  def rulearglistp: Boolean = false
  def intsargp: Boolean = false
  def thefmapos: Fmapos = throw Typeerror(List(simpleClassName + ".thefmapos undefined"))
  def therulearglist: List[Rulearg] = throw Typeerror(List(simpleClassName + ".therulearglist undefined"))
}

/** no argument: the rule chooses (usually the first formula of its side) */
case object Emptyarg extends Rulearg with kiv.mvmatch.PatRulearg { override def emptyargp = true }
/** the formula at a position */
case class Fmaposarg(fpos: Fmapos) extends Rulearg {
  override def fmaposargp = true
  override def thefmapos: Fmapos = fpos
}
/** a formula to use at (or with) the formula at a position */
case class Fmafmaposarg(fma: Expr, fpos: Fmapos) extends Rulearg {
  override def fmafmaposargp = true
  override def thefmapos: Fmapos = fpos
}
/** "annotation left/right": the rule the annotation chose, with its argument */
case class Annotationrulearg(rulename: String, rulearg: Rulearg, fpos: Fmapos) extends Rulearg {
  override def annotationruleargp = true
  override def thefmapos: Fmapos = fpos
}
/**
 * Rewriting with a lemma: the spec and instance it comes from (None: the unit's own lemma base),
 * its name, the sequent rewritten, the instantiation, whether it is used from right to left, and
 * the paths of the places rewritten (with a flag: rewrite all of them).
 */
case class Rewritearg(rwspecinst: Option[(String, String)], rwlemmaname: String, rwseq: Seq, rwinst: Instlist,
                      rwbackwardp: Boolean, rwpaths: (List[List[Int]], Boolean)) extends Rulearg
/** the invariant, the formula position, the optional decreasing bound and the exception specs of a loop */
case class Whileinvariantarg(inv: Expr, fpos: Fmapos, wfbound: Option[Expr], exc: List[ExceptionSpecification])
  extends Rulearg {
  override def whileinvariantargp = true
  override def thefmapos: Fmapos = fpos
}
/** Whileinvariantarg with a further invariant that is assumed (not proved) in every iteration */
case class Whileinvariantextarg(inv: Expr, fpos: Fmapos, wfbound: Option[Expr], exc: List[ExceptionSpecification],
                                assumeinv: Expr) extends Rulearg {
  override def whileinvariantextargp = true
  override def thefmapos: Fmapos = fpos
}
/** a term and the generation clause of its sort (constructor cut) */
case class TermGenarg(term: Expr, gen: Gen) extends Rulearg
/** several arguments */
case class Rulearglist(rulearglist: List[Rulearg]) extends Rulearg {
  override def rulearglistp = true
  override def therulearglist: List[Rulearg] = rulearglist
}
/** a list of numbers */
case class Intsarg(ints: List[Int]) extends Rulearg { override def intsargp = true }

/** What the update function of a rule needs to know about an application besides its argument. */
abstract class Rulerestarg extends KivType {
  def thefmaposrestarg: Fmapos = throw Typeerror(List(simpleClassName + ".thefmaposrestarg undefined"))
  def rulename: String = throw Typeerror(List(simpleClassName + ".rulename undefined"))
  def ruletree: Tree = throw Typeerror(List(simpleClassName + ".ruletree undefined"))
  def rulerestarg: Rulerestarg = throw Typeerror(List(simpleClassName + ".rulerestarg undefined"))
}
/** the position of the formula the rule worked on */
case class Fmaposrestarg(fpos: Fmapos) extends Rulerestarg {
  override def thefmaposrestarg: Fmapos = fpos
}
/** an application through "annotation left/right": the rule applied, its rest argument and its tree */
case class Annotationrestarg(override val rulename: String, override val rulerestarg: Rulerestarg, fpos: Fmapos,
                             override val ruletree: Tree) extends Rulerestarg {
  override def thefmaposrestarg: Fmapos = fpos
}
