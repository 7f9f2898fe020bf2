package kiv.expr

import kiv.dataasm.refinement.{DeterminizeExpr, LinearizeExpr}
import kiv.prog.{Call, EqualmodAssertionsExpr, PrecalltocallExpr, Proc, ProgFctExpr, RemoveAnnotationsExpr, RmGhostProcType}
import kiv.signature.{CurrentsigExpr, GlobalSig}
import zentelio.util.Typeerror

/** Formulas and terms. The logical connectives, equations and if-then-else are applications (Ap)
  * of the predefined operations of GlobalSig. */
abstract class Expr extends PExpr
  with kiv.mvmatch.PatExpr
  with CurrentsigExpr
  with EqualmodAssertionsExpr
  with PrecalltocallExpr
  with ProgFctExpr
  with RemoveAnnotationsExpr
  with kiv.prog.ReadvarsExpr
  with LinearizeExpr
  with DeterminizeExpr
  with kiv.latex.LatexSequentExpr
  with kiv.latex.LatexSequentExprFct
  with kiv.tl.SafeExpr
  with kiv.mvmatch.GroundPatExpr
  with kiv.tl.TLFctExpr
  with kiv.rule.EquationExpr
  with kiv.rule.WhileRulesExpr
  with kiv.spec.ApplyMorphismExpr
  with kiv.spec.ApplyMappingExpr
{
  override def exprp = true
  def optreturntype: Option[Type] = None
  private def undef(name: String) = throw Typeerror(List(simpleClassName + "." + name + " undefined"))

  def xovp: Boolean = false
  def instopp: Boolean = false
  def opp: Boolean = instopp
  def app: Boolean = false
  def lambdap: Boolean = false
  def allp: Boolean = false
  def exp: Boolean = false
  def boxp: Boolean = false
  def diap: Boolean = false
  def sdiap: Boolean = false
  def rgboxp: Boolean = false
  def rgdiap: Boolean = false
  def varprogexprp: Boolean = false
  def alwp: Boolean = false
  def starp: Boolean = false
  def evp: Boolean = false
  def untilp: Boolean = false
  def unlessp: Boolean = false
  def sustainsp: Boolean = false
  def snxp: Boolean = false
  def wnxp: Boolean = false
  def tlprefixp: Boolean = false
  def pallp: Boolean = false
  def pexp: Boolean = false
  def lastp: Boolean = false
  def blockedp: Boolean = false
  def lastexcp: Boolean = false
  def primep: Boolean = false
  def dprimep: Boolean = false

  /** an application of a predefined connective with the given symbol and number of arguments */
  private def connectivep(sym: Symbol, n: Int): Boolean = this match {
    case Ap(InstOp(op, _), args) => (op.opsym eq sym) && args.length == n
    case _ => false
  }
  def negp: Boolean = connectivep(GlobalSig.notsym, 1)
  def conp: Boolean = connectivep(GlobalSig.andsym, 2)
  def disp: Boolean = connectivep(GlobalSig.orsym, 2)
  def impp: Boolean = connectivep(GlobalSig.impsym, 2)
  def equivp: Boolean = connectivep(GlobalSig.equivsym, 2)
  def eqp: Boolean = connectivep(GlobalSig.eqsym, 2)
  def itep: Boolean = connectivep(GlobalSig.itesym, 3)
  def truep: Boolean = this match { case InstOp(op, _) => op.opsym eq GlobalSig.truesym; case _ => false }
  def falp: Boolean = this match { case InstOp(op, _) => op.opsym eq GlobalSig.falsesym; case _ => false }
  /** an atomic formula: no connective, quantifier, modality or temporal operator at the top */
  def atfmap: Boolean = (this match {
    case _: InstOp | _: Xov | _: Prime | _: Dprime => true
    case Ap(_, _) => !(negp || conp || disp || impp || equivp || itep)
    case _ => false
  }) && typ == GlobalSig.bool_type

  def fct: Expr = undef("fct")
  def lambdaexpr: Expr = undef("lambdaexpr")
  /** the function and the arguments of an application; the expression itself and no arguments
    * otherwise */
  def split_ap: (Expr, List[Expr]) = (this, Nil)
  /** equal modulo the associativity and commutativity of the AC operations of acilist; fails
    * otherwise. The result lists the simplifier rules used (none). */
  def equal_mod_ac(other: Expr, acilist: kiv.rewrite.ACIList): List[kiv.simplifier.Csimprule] =
    if (ac_normal(acilist) == other.ac_normal(acilist)) Nil else zentelio.util.Basicfuns.fail
  /** the expression with nested AC applications flattened and their arguments sorted */
  def ac_normal(acilist: kiv.rewrite.ACIList): Expr = this match {
    case Ap(f @ InstOp(op: Op, _), args) if acilist.acp(op) =>
      def flat(e: Expr): List[Expr] = e match {
        case Ap(InstOp(op2, _), as) if op2 == op => as.flatMap(flat)
        case _ => List(e.ac_normal(acilist))
      }
      Ap(f, args.flatMap(flat).sortBy(_.toString))
    case Ap(f, args) => Ap(f.ac_normal(acilist), args.map(_.ac_normal(acilist)))
    case _ => this
  }
  /** the matches of this expression, with its free variables as pattern variables, against e:
    * arguments of the AC operations of acilist may be matched in either order */
  def acimatch_expr_optrw(e: Expr, acilist: kiv.rewrite.ACIList): List[Acmatch.Match] =
    Acmatch.acimatch(this, e, acilist, Acmatch.Match(Map(), Map()))
  /** the expression with the types and the variables of the matchers replaced */
  def inst(matcher: Map[Xov, Expr], tymatcher: Map[TyOv, Type], renamep: Boolean, checkp: Boolean): Expr = {
    val typed = if (tymatcher.isEmpty) this
                else Subst.map_types(this, TypeSubst.typesubst(_, tymatcher)).asInstanceOf[Expr]
    typed.subst(matcher.keys.toList, matcher.values.toList, renamep, checkp)
  }
  /** a rewrite rule lhs = rhs (lhs <-> rhs for formulas) whose left side applies a function to a
    * term built with one of the constructors; None for other formulas */
  def constr_rewrite(constructors: List[NumOp]): Option[(Expr, Expr)] = {
    def constrterm(e: Expr): Boolean = e match {
      case InstOp(op, _) => constructors.contains(op)
      case Ap(InstOp(op, _), _) => constructors.contains(op)
      case _ => false
    }
    val (lhs, rhs) =
      if (eqp || equivp) (fma1, fma2)
      else if (negp && fma.atfmap) (fma, GlobalSig.false_op)
      else if (atfmap) (this, GlobalSig.true_op)
      else (this, this)
    lhs match {
      case Ap(_, args) if (lhs ne rhs) && args.exists(constrterm) => Some((lhs, rhs))
      case _ => None
    }
  }
  def termlist: List[Expr] = undef("termlist")
  /** the function and the arguments of an application */
  def apexprs: List[Expr] = fct :: termlist
  def vl: List[Xov] = undef("vl")
  def prog: PExpr = undef("prog")
  def exceptions: List[ExceptionSpecification] = undef("exceptions")
  def rely: Expr = undef("rely")
  def guar: Expr = undef("guar")
  def inv: Expr = undef("inv")
  def run: Expr = undef("run")
  /** the argument of a negation, quantifier, modality or unary temporal operator */
  def fma: Expr = if (negp) termlist.head else undef("fma")
  def fma1: Expr = if (app) termlist.head else undef("fma1")
  def fma2: Expr = if (app && termlist.length >= 2) termlist(1) else undef("fma2")
  def fma3: Expr = if (itep) termlist(2) else undef("fma3")
  def term1: Expr = fma1
  def term2: Expr = fma2

  /** the expression with the free occurrences of the variables vl replaced by the terms tl */
  def subst(vl: List[Xov], tl: List[Expr], renamep: Boolean, checkp: Boolean): Expr =
    Subst.subst_any(this, vl.zip(tl).filter(p => p._1 != p._2).toMap).asInstanceOf[Expr]
  /** the expression with the variables vl renamed to newvl everywhere they occur free, also where
    * they are assigned */
  def replace(vl: List[Xov], newvl: List[Xov], checkp: Boolean): Expr = subst(vl, newvl, false, checkp)

  /** the expression with its numeric expressions (Numexpr) as plain numerals; the parser builds
    * numerals only, so there are none to replace */
  def remnumexpr: Expr = this

  def calls: List[Call] = Nil
  def precalled_procsyms: List[Symbol] = Nil
  def removeLabelsAndAssertions(proc: Proc): PExpr = this
  def rmGhost(ghostvars: List[Xov], rmGhostProcTypes: Map[Proc, RmGhostProcType]): PExpr = this
  def rmghostCons(ghostvars: List[Xov]): Expr = this
}

case class InstOp(override val rawop: NumOp, typ: Type) extends Expr {
  override def instopp = true
}

case class Ap(override val fct: Expr, override val termlist: List[Expr]) extends Expr {
  override def app = true
  override def split_ap: (Expr, List[Expr]) = (fct, termlist)
  def typ: Type = fct.typ.typ
}

case class Lambda(override val vl: List[Xov], override val lambdaexpr: Expr) extends Expr {
  override def lambdap = true
  def typ: Type = Type.mkfuntype(vl.map(_.typ), lambdaexpr.typ)
}

/** a formula: its type is bool */
abstract class Fmaexpr extends Expr {
  def typ: Type = GlobalSig.bool_type
}

case class All(override val vl: List[Xov], override val fma: Expr) extends Fmaexpr { override def allp = true }
case class Ex(override val vl: List[Xov], override val fma: Expr) extends Fmaexpr { override def exp = true }

/** [prog] fma */
case class Boxe(override val prog: PExpr, override val fma: Expr, override val exceptions: List[ExceptionSpecification])
  extends Fmaexpr { override def boxp = true }
/** <prog> fma */
case class Diae(override val prog: PExpr, override val fma: Expr, override val exceptions: List[ExceptionSpecification])
  extends Fmaexpr { override def diap = true }
/** strong diamond: prog terminates and fma holds */
case class Sdiae(override val prog: PExpr, override val fma: Expr, override val exceptions: List[ExceptionSpecification])
  extends Fmaexpr { override def sdiap = true }
/** [: vl | rely, guar, inv, prog] fma */
case class Rgbox0(override val vl: List[Xov], override val rely: Expr, override val guar: Expr, override val inv: Expr,
                  override val prog: PExpr, override val fma: Expr, override val exceptions: List[ExceptionSpecification])
  extends Fmaexpr { override def rgboxp = true }
/** <: vl | rely, guar, inv, run, prog :> fma */
case class Rgdia0(override val vl: List[Xov], override val rely: Expr, override val guar: Expr, override val inv: Expr,
                  override val run: Expr, override val prog: PExpr, override val fma: Expr,
                  override val exceptions: List[ExceptionSpecification])
  extends Fmaexpr { override def rgdiap = true }
/** [: vl | prog]: the program runs on the variables vl */
case class Varprogexpr(override val vl: List[Xov], override val prog: PExpr) extends Fmaexpr {
  override def varprogexprp = true
}

case class Alw(override val fma: Expr) extends Fmaexpr { override def alwp = true }
case class Star(override val fma: Expr) extends Fmaexpr { override def starp = true }
case class Ev(override val fma: Expr) extends Fmaexpr { override def evp = true }
case class Snx(override val fma: Expr) extends Fmaexpr { override def snxp = true }
case class Wnx(override val fma: Expr) extends Fmaexpr { override def wnxp = true }
case class Pall(override val fma: Expr) extends Fmaexpr { override def pallp = true }
case class Pex(override val fma: Expr) extends Fmaexpr { override def pexp = true }
case class Until(override val fma1: Expr, override val fma2: Expr) extends Fmaexpr { override def untilp = true }
case class Unless(override val fma1: Expr, override val fma2: Expr) extends Fmaexpr { override def unlessp = true }
case class Sustains(override val fma1: Expr, override val fma2: Expr) extends Fmaexpr { override def sustainsp = true }
case class Tlprefix(override val fma1: Expr, override val fma2: Expr) extends Fmaexpr { override def tlprefixp = true }
/** the last state of a run */
case object Laststep extends Fmaexpr { override def lastp = true }
case object Blocked extends Fmaexpr { override def blockedp = true }
/** the run ended with one of the exceptions */
case class LastExc(excs: List[Expr]) extends Fmaexpr { override def lastexcp = true }

/** x': the value of x in the next state */
case class Prime(xov: Xov) extends Expr {
  override def primep = true
  def typ: Type = xov.typ
}
/** x'': the value of x after the next step of the environment */
case class Dprime(xov: Xov) extends Expr {
  override def dprimep = true
  def typ: Type = xov.typ
}
/** the value a variable had before a program ran */
case class OldXov(xov: Xov) extends Expr {
  def typ: Type = xov.typ
}
/** numeric expressions that are evaluated, not rewritten */
abstract class Numexpr extends Expr
