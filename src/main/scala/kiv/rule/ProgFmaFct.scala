package kiv.rule

import kiv.expr._
import kiv.prog._
import zentelio.util.Basicfuns.fail
import zentelio.util.Primitive.detunion_eq
import zentelio.util.Typeerror

// The leading statement of programs and program formulas, as the DL rules see it. These are
// extension methods: where a class has a member of the same name, the member is used.

/** the weakest-precondition formulas: box, diamond and strong diamond */
type WPFma = Boxe | Diae | Sdiae
/** the formulas that bind variables in their body */
type Binder = All | Ex | Lambda

extension (b: Binder) {
  /** the part the variables are bound in */
  def body: Expr = b match {
    case All(_, fma) => fma
    case Ex(_, fma) => fma
    case Lambda(_, e) => e
  }
}

extension (w: WPFma) {
  /** the same kind of formula with another program, postcondition and exception specification */
  def mk_wpfma(p: PExpr, post: Expr, exc: List[ExceptionSpecification]): Expr = w match {
    case _: Boxe => Boxe(p, post, exc)
    case _: Diae => Diae(p, post, exc)
    case _: Sdiae => Sdiae(p, post, exc)
  }
  /** the leading statement replaced (None: removed); the postcondition when nothing is left */
  def repl_leading_stm_wpfma(opt: Option[PExpr]): Expr =
    w.prog.repl_leading_stm_opt(opt) match {
      case Some(p) => w.mk_wpfma(p, w.fma, w.exceptions)
      case None => w.fma
    }
}

extension (pe: PExpr) {
  /** kinds of programs: false for expressions and procedure applications */
  def whilep: Boolean = pe match { case p: Prog => p.whilep; case _ => false }
  def anywhilep: Boolean = pe match { case p: Prog => p.anywhilep; case _ => false }
  def callp: Boolean = pe match { case p: Prog => p.callp; case _ => false }
  def compp: Boolean = pe match { case p: Prog => p.compp; case _ => false }
  def parasgp: Boolean = pe match { case p: Prog => p.parasgp; case _ => false }
  def assignlist1: List[Assign] = pe match {
    case p: Prog => p.assignlist1
    case _ => throw Typeerror(List(pe.simpleClassName + ".assignlist1 undefined"))
  }
  def labeledp: Boolean = pe.isInstanceOf[Labeled3]
  def annotatedp: Boolean = pe.isInstanceOf[Annotated]
  def whenp: Boolean = pe.isInstanceOf[When]

  /** the program a label or annotation stands before */
  def optProg: Option[PExpr] = pe match {
    case Labeled3(_, _, _, _, optprog) => optprog
    case Annotated(_, _, _, optprog) => optprog
    case _ => throw Typeerror(List(pe.simpleClassName + ".optProg undefined"))
  }

  /** the first statement of a sequential composition (the program itself if it is none); fails on
    * expressions and procedure applications */
  def leading_seq_stm: Prog = pe match {
    case Comp(p1, _) => p1.leading_seq_stm
    case p: Prog => p
    case _ => fail
  }
  def leading_stm: Prog = pe.leading_seq_stm

  /** the program with its leading statement replaced; None when it is removed and nothing is left */
  def repl_leading_stm_opt(opt: Option[PExpr]): Option[PExpr] = pe match {
    case Comp(p1, p2) => p1.repl_leading_stm_opt(opt) match {
      case Some(q) => Some(Comp(q, p2))
      case None => Some(p2)
    }
    case _: Expr => fail
    case _ => opt
  }
  /** the program with its leading statement replaced; fails when it is removed and nothing is left */
  def repl_leading_stm_nostep(opt: Option[PExpr]): PExpr = pe.repl_leading_stm_opt(opt).getOrElse(fail)

  /** this program followed by rest, as its first statement and the remaining program */
  def split_comp(rest: PExpr): (PExpr, PExpr) = pe match {
    case Comp(a, b) => a.split_comp(Comp(b, rest))
    case _ => (pe, rest)
  }

  /** the variables the program may assign (not those bound in it); a [PL φ] step may change every
    * flexible variable of φ */
  def asgvars: List[Xov] = {
    def aplvars(apl: Apl): List[Xov] = (apl.avarparams ::: apl.aoutparams).collect { case x: Xov => x }.distinct
    pe match {
      case _: Expr => Nil
      case PAp(_, apl) => aplvars(apl)
      case Parasg1(asgs) => detunion_eq(asgs.map(_.vari).distinct, asgs.filter(_.asgp).flatMap(_.term.asgvars).distinct)
      case c: Call => aplvars(c.apl)
      case c: Bcall => aplvars(c.apl)
      case c: AnyChoose => detunion_eq(c.prog.asgvars.filterNot(c.choosevl.contains), c.prog2.asgvars)
      case l: AnyLet => l.prog.asgvars.filterNot(l.vdl.map(_.vari).contains)
      case f: Forall => f.prog.asgvars.filterNot(f.forallvl.contains)
      case Exprprog(f) => f.free.filter(_.flexiblep)
      case p: Prog => p.subpexprs.flatMap(_.asgvars).distinct
      case _ => Nil
    }
  }
}

extension (phi: Expr) {
  /** the program of a program formula */
  def fmaprog: PExpr =
    if (phi.WPFmap || phi.RGFmap || phi.varprogexprp) phi.prog
    else throw Typeerror(List("no program formula: " + phi.simpleClassName))
  def leading_stm_phi: Prog = phi.fmaprog.leading_stm
  def leading_seq_stm_phi: Prog = phi.fmaprog.leading_seq_stm

  /**
   * The program formula with the leading statement of its program replaced (None: removed).
   * A box or diamond whose program is used up becomes its postcondition; for the temporal
   * program formulas this fails. The leading statement takes no step either way.
   */
  def repl_leading_stm_phi(opt: Option[PExpr], nostep: Boolean): Expr = phi match {
    case w: WPFma => w.repl_leading_stm_wpfma(opt)
    case Rgbox0(vl, rely, guar, inv, p, post, exc) => Rgbox0(vl, rely, guar, inv, p.repl_leading_stm_nostep(opt), post, exc)
    case Rgdia0(vl, rely, guar, inv, run, p, post, exc) =>
      Rgdia0(vl, rely, guar, inv, run, p.repl_leading_stm_nostep(opt), post, exc)
    case Varprogexpr(vl, p) => Varprogexpr(vl, p.repl_leading_stm_nostep(opt))
    case _ => throw Typeerror(List("no program formula: " + phi.simpleClassName))
  }

  /** <p1; p2> post becomes <p1> <p2> post (the same for boxes); unchanged for a single statement */
  def split_leadingstm: Expr = phi match {
    case w: WPFma => w.prog match {
      case Comp(p1, p2) =>
        val (first, rest) = p1.split_comp(p2)
        w.mk_wpfma(first, w.mk_wpfma(rest, w.fma, w.exceptions), w.exceptions)
      case _ => phi
    }
    case _ => throw Typeerror(List("no box or diamond: " + phi.simpleClassName))
  }
}

extension (e: Expr) {
  /** the constant false */
  def falsep: Boolean = e.falp
}
