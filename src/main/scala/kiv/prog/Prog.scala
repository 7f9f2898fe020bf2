package kiv.prog

import kiv.expr._
import kiv.instantiation.{Substlist, Unify}
import kiv.signature.{CurrentsigProg, GlobalSig}
import zentelio.util.Typeerror

/** Programs. The predicates and selectors answer for the kinds of program that have them; the
  * others throw a Typeerror. */
abstract class Prog extends PExpr
  with CurrentsigProg
  with kiv.tl.SafeProg
  with kiv.mvmatch.GroundPatProg
  with kiv.tl.TLFctProg
  with kiv.simplifier.RewriteFctProg
  with kiv.latex.LatexSequentProg
  with kiv.spec.ApplyMorphismProg
{
  override def progp = true
  private def undef(name: String) = throw Typeerror(List(simpleClassName + "." + name + " undefined"))

  def bxp: Expr = undef("bxp")
  def prog1: PExpr = undef("prog1")
  def prog2: PExpr = undef("prog2")
  def optprog2: Option[PExpr] = undef("optprog2")
  def prog: PExpr = undef("prog")
  def vdl: List[Vdecl] = undef("vdl")
  def choosevl: List[Xov] = undef("choosevl")
  def simplebxp: Expr = undef("simplebxp")
  def forallvl: List[Xov] = undef("forallvl")
  def optrgfair: Option[Boolean] = undef("optrgfair")
  def assignlist1: List[Assign] = undef("assignlist1")
  def returnlabel: Option[String] = undef("returnlabel")
  def returnexpr: Option[PExpr] = undef("returnexpr")
  def proc: Proc = undef("proc")
  def apl: Apl = undef("apl")
  def fma: Expr = undef("fma")

  def skipp: Boolean = false
  def abortp: Boolean = false
  def parasgp: Boolean = false
  def compp: Boolean = false
  def anyifp: Boolean = false
  def anywhilep: Boolean = false
  def whilep: Boolean = false
  def letp: Boolean = false
  def callp: Boolean = false
  def porp: Boolean = false
  def pstarp: Boolean = false
  def exprprogp: Boolean = false
  def choosep: Boolean = false
  def returnp: Boolean = false
  def ilvforallp: Boolean = false
  def forallp(rgf: Option[Boolean]): Boolean = false
  def intparp(fair: Boolean, prec: Prec): Boolean = false

  /** the programs and expressions directly inside this one */
  def subpexprs: List[PExpr] = productIterator.toList.flatMap {
    case p: PExpr => List(p)
    case Some(p: PExpr) => List(p)
    case l: List[?] => l.collect { case p: PExpr => p }
    case _ => Nil
  }

  /** this program with f applied to the programs and expressions directly inside it; this itself
    * when f changes none */
  def mapsubpexprs(f: PExpr => PExpr): PExpr = {
    val fields = productIterator.toList
    val newfields = fields.map {
      case p: PExpr => f(p)
      case Some(p: PExpr) => Some(f(p))
      case l: List[?] => l.map { case p: PExpr => f(p); case x => x }
      case x => x
    }
    val same = fields.zip(newfields).forall {
      case (l1: List[?], l2: List[?]) => l1.zip(l2).forall(p => p._1.asInstanceOf[AnyRef] eq p._2.asInstanceOf[AnyRef])
      case (Some(a), Some(b)) => a.asInstanceOf[AnyRef] eq b.asInstanceOf[AnyRef]
      case (a, b) => a.asInstanceOf[AnyRef] eq b.asInstanceOf[AnyRef]
    }
    if (same) this
    else getClass.getConstructors.head.newInstance(newfields.map(_.asInstanceOf[AnyRef]): _*).asInstanceOf[PExpr]
  }

  def calls: List[Call] = (this match { case c: Call => List(c); case _ => Nil }) ::: subpexprs.flatMap(_.calls)
  def get_procnames: List[Proc] = calls.map(_.proc).distinct
  def precalled_procsyms: List[Symbol] =
    (this match { case Precall(sym, _) => List(sym); case _ => Nil }) ::: subpexprs.flatMap(_.precalled_procsyms)

  /** Precalls of procedures with a call in call_li become those calls */
  def precall_to_call(call_li: List[Call], dataasmContext: Option[(String, Boolean)]): PExpr = this match {
    case Precall(sym, apl1) =>
      call_li.find(_.proc.procsym == sym) match {
        case Some(c) => Call(c.proc, apl1.precall_to_call(call_li, dataasmContext))
        case None => throw Typeerror("No procedure " + sym.name + " for a precall")
      }
    case _ => mapsubpexprs(_.precall_to_call(call_li, dataasmContext))
  }

  def removeLabelsAndAssertions(proc: Proc): PExpr = this match {
    case Labeled3(_, _, _, _, optprog) => optprog.getOrElse(Skip).removeLabelsAndAssertions(proc)
    case Annotated(_, _, _, optprog) => optprog.getOrElse(Skip).removeLabelsAndAssertions(proc)
    case _ => mapsubpexprs(_.removeLabelsAndAssertions(proc))
  }

  /** drops the assignments to ghost variables; calls are replaced as their procedure's kind says */
  def rmGhost(ghostvars: List[Xov], rmGhostProcTypes: Map[Proc, RmGhostProcType]): PExpr = this match {
    case Parasg1(asgs) =>
      val rest = asgs.filterNot(asg => ghostvars.contains(asg.vari))
      if (rest.isEmpty) Skip else if (rest.length == asgs.length) this else Parasg1(rest)
    case c: Call if rmGhostProcTypes.contains(c.proc) => rmGhostProcTypes(c.proc).mkRmGhostCall(c, ghostvars, rmGhostProcTypes)
    case _ => mapsubpexprs(_.rmGhost(ghostvars, rmGhostProcTypes))
  }
}

/** programs whose type is unit and whose return type comes from their parts */
abstract class UnitProg extends Prog {
  def typ: Type = GlobalSig.unit_type
  def optreturntype: Option[Type] = Unify.unifyopttypes(subpexprs.collect { case p: Prog => p.optreturntype }, this)
}

case object Skip extends UnitProg { override def skipp = true }
case object Abort extends UnitProg { override def abortp = true }
case object Pblocked extends UnitProg

abstract class BinaryProg extends Prog {
  def BinaryProg(nprog1: PExpr, nprog2: PExpr): BinaryProg
  def BinaryProg_noeqcheck(nprog1: PExpr, nprog2: PExpr): BinaryProg
}

/** binary programs built from their two parts by the case class's constructor */
abstract class SimpleBinaryProg extends BinaryProg {
  def BinaryProg(nprog1: PExpr, nprog2: PExpr): BinaryProg =
    if ((nprog1 eq prog1) && (nprog2 eq prog2)) this else BinaryProg_noeqcheck(nprog1, nprog2)
  def BinaryProg_noeqcheck(nprog1: PExpr, nprog2: PExpr): BinaryProg =
    getClass.getConstructors.head.newInstance(nprog1, nprog2).asInstanceOf[BinaryProg]
  def typ: Type = prog2.typ
  def optreturntype: Option[Type] = Unify.unifyopttype(prog1.optreturntype, prog2.optreturntype, this)
}

/** prog1; prog2 */
case class Comp(override val prog1: PExpr, override val prog2: PExpr) extends SimpleBinaryProg { override def compp = true }
/** synchronous, asynchronous and rely parallel composition */
case class Spar(override val prog1: PExpr, override val prog2: PExpr) extends SimpleBinaryProg
case class Apar(override val prog1: PExpr, override val prog2: PExpr) extends SimpleBinaryProg
case class Rpar(override val prog1: PExpr, override val prog2: PExpr) extends SimpleBinaryProg

abstract class AnyIf extends Prog {
  override def anyifp = true
  /** the else branch, skip when there is none */
  override def prog2: PExpr = optprog2.getOrElse(Skip)
}
/** if bxp then prog1 [else prog2] */
case class If0(override val bxp: Expr, override val prog1: PExpr, override val optprog2: Option[PExpr],
               typ: Type, optreturntype: Option[Type]) extends AnyIf
/** if* bxp then prog1 [else prog2]: the test takes a step when blockingp */
case class Itlif0(override val bxp: Expr, override val prog1: PExpr, override val optprog2: Option[PExpr],
                  typ: Type, optreturntype: Option[Type], blockingp: Boolean) extends AnyIf

/** while bxp do prog1 */
case class While(override val bxp: Expr, override val prog1: PExpr) extends UnitProg {
  override def prog: PExpr = prog1
  override def anywhilep = true
  override def whilep = true
}
/** while* bxp do prog1 */
case class Itlwhile(override val bxp: Expr, override val prog1: PExpr) extends UnitProg {
  override def anywhilep = true
  override def prog: PExpr = prog1
}
/** loop prog1 times cxp */
case class Loop(override val prog1: PExpr, cxp: Expr) extends UnitProg

abstract class AnyLet extends Prog {
  override def letp = true
}
/** let vdl in prog */
case class Let(override val vdl: List[Vdecl], override val prog: PExpr, typ: Type, optreturntype: Option[Type]) extends AnyLet
/** let* vdl in prog */
case class Itllet(override val vdl: List[Vdecl], override val prog: PExpr, typ: Type, optreturntype: Option[Type],
                  blockingp: Boolean) extends AnyLet

abstract class AnyChoose extends Prog {
  def AnyChoose(nchoosevl: List[Xov], nsimplebxp: Expr, nprog: PExpr, nprog2: PExpr): AnyChoose
  def AnyChoose_noeqcheck(nchoosevl: List[Xov], nsimplebxp: Expr, nprog: PExpr, nprog2: PExpr): AnyChoose
  def typ: Type = if (prog.typ.tyovp) prog2.typ else prog.typ
  def optreturntype: Option[Type] = Unify.unifyopttype(prog.optreturntype, prog2.optreturntype, this)
}
/** choose* choosevl with simplebxp in prog ifnone prog2 */
case class Itlchoose(override val choosevl: List[Xov], override val simplebxp: Expr, override val prog: PExpr,
                     override val prog2: PExpr) extends AnyChoose {
  override def choosep = true
  def AnyChoose(nchoosevl: List[Xov], nsimplebxp: Expr, nprog: PExpr, nprog2: PExpr): AnyChoose =
    if ((nchoosevl eq choosevl) && (nsimplebxp eq simplebxp) && (nprog eq prog) && (nprog2 eq prog2)) this
    else Itlchoose(nchoosevl, nsimplebxp, nprog, nprog2)
  def AnyChoose_noeqcheck(nchoosevl: List[Xov], nsimplebxp: Expr, nprog: PExpr, nprog2: PExpr): AnyChoose =
    Itlchoose(nchoosevl, nsimplebxp, nprog, nprog2)
}

/** proc(apl) */
case class Call(override val proc: Proc, override val apl: Apl) extends Prog {
  override def callp = true
  def typ: Type = proc.proctype.resulttype
  def optreturntype: Option[Type] = None
}
/** proc(apl) with the bound cxp on its recursion depth */
case class Bcall(override val proc: Proc, override val apl: Apl, cxp: Expr) extends Prog {
  override def callp = true
  def typ: Type = proc.proctype.resulttype
  def optreturntype: Option[Type] = None
}
/** a call of a procedure known only by its symbol, before the procedure is declared */
case class Precall(procsym: Symbol, override val apl: Apl) extends UnitProg

/** match matchvar { case pattern => prog ... } */
case class MatchProg(matchvar: Xov, matchcases: List[MatchCase]) extends Prog {
  def typ: Type = matchcases.headOption.map(_.prog.typ).getOrElse(GlobalSig.unit_type)
  def optreturntype: Option[Type] = Unify.unifyopttypes(matchcases.map(_.prog.optreturntype), this)
}

sealed abstract class Prec
case object PrecSame extends Prec
case object PrecLeft extends Prec
case object PrecRight extends Prec
case object PrecLeftBlocked extends Prec
case object PrecRightBlocked extends Prec

/** interleaving of prog1 and prog2, labelled lbl1 and lbl2 */
case class IntPar(lbl1: Expr, override val prog1: PExpr, lbl2: Expr, override val prog2: PExpr, fair: Boolean, prec: Prec)
  extends UnitProg {
  override def intparp(f: Boolean, p: Prec): Boolean = f == fair && p == prec
}

case class Await(override val bxp: Expr) extends UnitProg
/** prog1, run when the environment allows */
case class When(override val prog1: PExpr) extends UnitProg
/** atomic (bxp) { prog1 } */
case class Atomic(optlabel: Option[String], override val bxp: Expr, override val prog1: PExpr) extends UnitProg
/** prog1 repeated any number of times */
case class Pstar(override val prog1: PExpr) extends UnitProg {
  override def pstarp = true
  override def prog: PExpr = prog1
}
/** [PL fma]: a program given by a formula over the current and next state */
case class Exprprog(override val fma: Expr) extends UnitProg { override def exprprogp = true }

case class TryCatch(expr: PExpr, handlers: List[ExceptionHandler]) extends Prog {
  def typ: Type = expr.typ
  def optreturntype: Option[Type] = expr.optreturntype
}
/** throws the exception op1 */
case class Throw0(op1: Op, ty: Type) extends Prog {
  def typ: Type = ty
  def optreturntype: Option[Type] = None
}

/** a labelled program point of the procedure proc */
case class Labeled3(label: String, override val proc: Proc, optaction: Option[Expr], substlist: Substlist,
                    optprog: Option[PExpr]) extends UnitProg
/** a program annotated with assertions */
case class Annotated(optlabel: Option[String], optaction: Option[Expr], assertions: List[Assertion],
                     optprog: Option[PExpr]) extends UnitProg

/** the result of body assigned to the variable, if any */
case class ReturnAsg(optXov: Option[Xov], body: PExpr) extends Prog {
  def typ: Type = body.typ
  def optreturntype: Option[Type] = body.optreturntype
}
