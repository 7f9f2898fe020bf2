/*
 * Records the rules a proof step used: simplifier, forward and elimination rules (plain, named or
 * tied to a feature), procedure declarations, generation clauses, well-founded orders and cut
 * assertions. The sealed base class answers every kind predicate false and makes every accessor
 * throw a Typeerror. Each case class turns on exactly one predicate and overrides just the
 * accessors for the fields it holds, so callers test the predicate before reading. toLemmagoal
 * maps a record to the lemma goal it rests on, and pp_csimprule renders it as text.
 */
package kiv.simplifier

import kiv.expr.{Expr, Op}
import kiv.prog.Proc
import kiv.printer.Prettyprint.pp
import kiv.lemmabase.{Declarationgoal, Gengoal, Noethgoal, Seqgoal}
import kiv.util.KivType
import kiv.proof.Seq
import kiv.lemmabase.Lemmagoal
import kiv.spec.Gen
import kiv.prog.Procdecl
import kiv.latex.LatexPrintCsimprule

import zentelio.util.Typeerror

/**
 * Accessor defaults throw a Typeerror whose message joins simpleClassName with the accessor name,
 * so reading a field the concrete kind does not carry fails at once instead of yielding a default
 * value.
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
   * Stays true for the seven kinds that override thecsimpseq; the declaration, generation clause,
   * well-founded order and assertion kinds set it false, so it tells whether thecsimpseq can be
   * read without throwing.
   */
  def hascsimpseqp = true
  def isrewritep = false

  /**
   * Every kind with a sequent answers a Seqgoal of it; declarations, generation clauses and orders
   * answer their own goal kinds, and CsimpAssertion throws because an assertion is no lemma.
   */
  def toLemmagoal: Lemmagoal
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

// The simplifier rules, as recorded in proofs that used them.

/** a simplifier rule (lemma sequent) of the current unit */
case class Csimpseq(csimpseq: Seq) extends Csimprule {
  override def csimpseqp = true
  override def thecsimpseq: Seq = csimpseq
  def toLemmagoal: Lemmagoal = Seqgoal(csimpseq)
  def pp_csimprule: String = "simplifier rule " + pp(csimpseq)
}
/** a simplifier rule of the current unit, used with one of its features */
case class Csimpseqwithfeature(csimpseq: Seq, feature: String) extends Csimprule {
  /**
   * Same sequent and goal as Csimpseq; only the feature differs, and pp_csimprule prints it in
   * parentheses before the sequent.
   */
  override def csimpseqwithfeaturep = true
  override def thecsimpseq: Seq = csimpseq
  override def thefeature: String = feature
  def toLemmagoal: Lemmagoal = Seqgoal(csimpseq)
  def pp_csimprule: String = "simplifier rule (" + feature + ") " + pp(csimpseq)
}
/** the lemma name of a specification instance used as a simplifier rule */
case class Csimpnamedseq(csimpspec: String, csimpinst: String, csimpname: String, csimpseq: Seq) extends Csimprule {
  /**
   * The spec, instance and name identify the lemma; pp_csimprule prints them through
   * Csimprule.pp_name ahead of the sequent.
   */
  override def csimpnamedseqp = true
  override def thecsimpspec: String = csimpspec
  override def thecsimpinst: String = csimpinst
  override def thecsimpname: String = csimpname
  override def thecsimpseq: Seq = csimpseq
  def toLemmagoal: Lemmagoal = Seqgoal(csimpseq)
  def pp_csimprule: String = "simplifier rule " + Csimprule.pp_name(csimpspec, csimpinst, csimpname) + " " + pp(csimpseq)
}
/** a named simplifier rule of a specification instance, used with one of its features */
case class Csimpnamedseqwithfeature(csimpspec: String, csimpinst: String, csimpname: String, csimpseq: Seq,
                                    feature: String) extends Csimprule {
  override def csimpnamedseqwithfeaturep = true
  override def thecsimpspec: String = csimpspec
  override def thecsimpinst: String = csimpinst
  override def thecsimpname: String = csimpname
  override def thecsimpseq: Seq = csimpseq
  override def thefeature: String = feature
  def toLemmagoal: Lemmagoal = Seqgoal(csimpseq)
  def pp_csimprule: String =
    "simplifier rule (" + feature + ") " + Csimprule.pp_name(csimpspec, csimpinst, csimpname) + " " + pp(csimpseq)
}
/** an elimination rule */
case class Csimpelim(csimpseq: Seq) extends Csimprule {
  override def csimpelimp = true
  override def thecsimpseq: Seq = csimpseq
  def toLemmagoal: Lemmagoal = Seqgoal(csimpseq)
  def pp_csimprule: String = "elimination rule " + pp(csimpseq)
}
/** a forward rule of the current unit */
case class Csimpforward(csimpseq: Seq) extends Csimprule {
  override def csimpforwardp = true
  override def thecsimpseq: Seq = csimpseq
  def toLemmagoal: Lemmagoal = Seqgoal(csimpseq)
  def pp_csimprule: String = "forward rule " + pp(csimpseq)
}
/** a named forward rule of a specification instance */
case class Csimpnamedforward(csimpspec: String, csimpinst: String, csimpname: String, csimpseq: Seq) extends Csimprule {
  override def csimpnamedforwardp = true
  override def thecsimpspec: String = csimpspec
  override def thecsimpinst: String = csimpinst
  override def thecsimpname: String = csimpname
  override def thecsimpseq: Seq = csimpseq
  def toLemmagoal: Lemmagoal = Seqgoal(csimpseq)
  def pp_csimprule: String = "forward rule " + Csimprule.pp_name(csimpspec, csimpinst, csimpname) + " " + pp(csimpseq)
}
/** a procedure declaration used to unfold a call; expr is the formula of the declaration used */
case class CsimpDeclaration(expr: Expr, procdecl: Procdecl) extends Csimprule {
  override def csimpdeclp = true
  /**
   * A declaration has no sequent; its goal pairs the formula expr with the declaration, and its
   * printed form names the procedure through procdecl.proc.procsym.name.
   */
  override def hascsimpseqp = false
  override def thecsimppre: Expr = expr
  override def thecsimpdecl: Procdecl = procdecl
  def toLemmagoal: Lemmagoal = Declarationgoal(expr, procdecl)
  def pp_csimprule: String = "declaration of " + procdecl.proc.procsym.name + ": " + pp(expr)
}
/** a generation clause (the constructors of a sort) */
case class Csimpgen(gen: Gen) extends Csimprule {
  override def csimpgenp = true
  override def hascsimpseqp = false
  override def thecsimpgen: Gen = gen
  def toLemmagoal: Lemmagoal = Gengoal(gen)
  def pp_csimprule: String = "generation clause " + pp(gen)
}
/** a well-founded order (its less predicate) */
case class Csimplesspred(op: Op) extends Csimprule {
  override def csimplesspredp = true
  /**
   * Like the declaration and generation kinds, a well-founded order carries no sequent; its goal
   * is a Noethgoal on the less predicate op.
   */
  override def hascsimpseqp = false
  override def thecsimplesspred: Op = op
  def toLemmagoal: Lemmagoal = Noethgoal(op)
  def pp_csimprule: String = "well-founded order " + pp(op)
}
/** a cut assertion at the label lbl of the procedure proc, used as a simplifier rule */
case class CsimpAssertion(lbl: String, proc: Proc, fma: Expr) extends Csimprule {
  override def csimpassertionp = true
  override def hascsimpseqp = false
  override def thecsimpassertion: Expr = fma
  /**
   * Unlike every other kind, an assertion has no lemma goal, so this throws a Typeerror naming the
   * label; mapping a list of used rules through toLemmagoal fails on any CsimpAssertion unless
   * those are filtered out first, for instance by csimpassertionp.
   */
  def toLemmagoal: Lemmagoal = throw Typeerror(List("The assertion at label " + lbl + " is no lemma."))
  def pp_csimprule: String = "assertion at label " + lbl + " of " + proc.procsym.name + ": " + pp(fma)
}

object Csimprule {
  /** spec[inst]::name, or the name alone for the current unit */
  def pp_name(spec: String, inst: String, name: String): String =
    // An empty spec gives the bare name even if inst is set, and an empty inst drops the brackets:
    // ("", "I", "n") gives "n", ("S", "", "n") gives "S::n", and ("S", "I", "n") gives "S[I]::n".
    if (spec.isEmpty) name else spec + (if (inst.isEmpty) "" else "[" + inst + "]") + "::" + name
}
