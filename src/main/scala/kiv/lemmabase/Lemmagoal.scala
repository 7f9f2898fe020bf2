package kiv.lemmabase

import kiv.expr.{Expr, Op}
import kiv.prog.Procdecl
import kiv.proof.Seq
import kiv.signature.Currentsig
import kiv.spec.Gen
import kiv.util.KivType
import zentelio.util.Typeerror

/**
 * What a lemma states: a sequent, the declaration of a procedure (with the formula of it used),
 * a generation clause or a well-founded order; or, for each kind, that the statement is missing.
 */
sealed abstract class Lemmagoal extends KivType with kiv.latex.LatexLemmagoal {
  def seqgoalp: Boolean = false
  def nogoalseqp: Boolean = false
  def nogoalgenp: Boolean = false
  /** the sequent of a sequent goal */
  def thegoalseq: Seq = throw Typeerror(List(simpleClassName + ".thegoalseq undefined"))
  /** the signature of the statement added to sht */
  def cursig(sht: Currentsig): Currentsig = sht
}

/** a sequent (vorhles: the sequent is known to be usable by the simplifier) */
case class Seqgoal(goalseq: Seq, vorhles: Boolean = false) extends Lemmagoal {
  override def seqgoalp: Boolean = true
  override def thegoalseq: Seq = goalseq
  override def cursig(sht: Currentsig): Currentsig = goalseq.cursig(sht)
}
/** the declaration procdecl, expr the formula it gives */
case class Declarationgoal(expr: Expr, procdecl: Procdecl) extends Lemmagoal {
  override def cursig(sht: Currentsig): Currentsig = procdecl.cursig(expr.cursig(sht))
}
/** the generation clause goalgen (goalprednondec: with its size predicate non-decreasing) */
case class Gengoal(goalgen: Gen, goalprednondec: Boolean = false) extends Lemmagoal {
  override def cursig(sht: Currentsig): Currentsig =
    (goalgen.genconstlist ::: goalgen.genfctlist).foldLeft(sht)((s, op) => op.toInstOp.cursig(s))
}
/** the well-founded order goalnoeth */
case class Noethgoal(goalnoeth: Op, goalprednondec: Boolean = false) extends Lemmagoal {
  override def cursig(sht: Currentsig): Currentsig = goalnoeth.toInstOp.cursig(sht)
}
case object Nogoaldecl extends Lemmagoal
case object Nogoalnoeth extends Lemmagoal

/**
 * Overrides only nogoalseqp, so other Lemmagoal predicates keep their inherited results.
 */
case object Nogoalseq extends Lemmagoal {def Nogoalseq: Lemmagoal = this; override def nogoalseqp = true;}

case object Nogoalgen extends Lemmagoal {def Nogoalgen: Lemmagoal = this; override def nogoalgenp = true;}
