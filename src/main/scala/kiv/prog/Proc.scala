package kiv.prog

import kiv.expr._
import kiv.signature.{CurrentsigMatchCase, CurrentsigProc, Currentsig, Sigentry}
import kiv.util.KivType

/** A procedure: its symbol and its type. */
case class Proc(procsym: Symbol, proctype: MethodType) extends KivType with Sigentry with CurrentsigProc
  with kiv.spec.ApplyMorphismProc
{
  def entrysym: Symbol = procsym
  /** deterministic; nondeterministic procedures are declared with a name ending in "#" */
  def determp: Boolean = !procsym.name.endsWith("#")
}

/** Actual parameters: value parameters, reference (var) parameters and output parameters. */
case class Apl(avalueparams: List[PExpr], avarparams: List[Expr], aoutparams: List[Expr])
  extends KivType
  with PrecalltocallApl
  with kiv.spec.ApplyMappingApl
{
  def cursig(sht: Currentsig): Currentsig =
    Currentsig.cursig_list((e: PExpr, s: Currentsig) => e.cursig(s), avalueparams ::: avarparams ::: aoutparams, sht)
}

/** Formal parameters of a procedure declaration. */
case class Fpl(fvalueparams: List[Xov], fvarparams: List[Xov], foutparams: List[Xov]) extends KivType with LegalpFpl {
  def cursig(sht: Currentsig): Currentsig =
    Currentsig.cursig_list((e: Xov, s: Currentsig) => e.cursig(s), fvalueparams ::: fvarparams ::: foutparams, sht)
}

/** vari := term */
case class Asg(override val vari: Xov, override val term: PExpr) extends Assign {
  override def asgp = true
}

/** case matchPat => prog */
case class MatchCase(matchPat: Expr, prog: PExpr) extends KivType with CurrentsigMatchCase

/** An assertion at a program point. */
abstract class Assertion extends KivType {
  def cursig(sht: Currentsig): Currentsig
  def anyinvassertp: Boolean = false
}

/** catch op => prog: the handler of the exception op */
case class OpHandler(op: Op, prog: PExpr) extends ExceptionHandler {
  def typ: Type = prog.typ
}
