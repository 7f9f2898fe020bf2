package kiv.mvmatch

import kiv.expr.{Expr, ExceptionSpecification, PExpr, Type, Xov}
import kiv.prog.{ExceptionHandler, Parasg1, Prog, Vdecl}
import kiv.signature.{Currentsig, Sigentry}
import kiv.util.KivType
import zentelio.util.Basicfuns.{fail, orl}

/** A metavariable: a signature entry that stands for an object in a pattern. */
trait Metavar extends Sigentry {
  def mvsym: Symbol
  def entrysym: Symbol = mvsym
  /** the object bound to the metavariable; fails if it is unbound */
  def bound(mt: MVMatch): Any = mt.get(mvsym)
  def patmvs: List[Metavar] = List(this)
  def pcursig(sht: Currentsig): Currentsig = Currentsig.cursig_adjoin(mvsym, this, sht)
}

/** A metavariable for a list; inside a list pattern it matches any part of the list. */
trait ListMetavar extends Metavar

/** A metavariable for any expression of the type. */
case class Exprmv(mvsym: Symbol, typ: Type) extends KivType with PatExpr with Metavar {
  def patmatch(obj: Expr, mt: MVMatch): MVMatch = if (scala.util.Try(obj.typ == typ).getOrElse(false)) mt.bind(mvsym, obj) else fail
  def apply_patmatch(mt: MVMatch): Expr = bound(mt) match {
    case e: Expr => e
    case _ => fail
  }
}

/** A metavariable for a term of the type; with flexallowedp false the term may contain no
  * flexible variables, with varsallowedp false no variables at all. */
case class Termmv(mvsym: Symbol, typ: Type, flexallowedp: Boolean, varsallowedp: Boolean)
  extends KivType with PatExpr with Metavar {
  def patmatch(obj: Expr, mt: MVMatch): MVMatch = {
    val vars = obj.free
    if (scala.util.Try(obj.typ == typ).getOrElse(false) && (flexallowedp || !vars.exists(_.flexiblep)) && (varsallowedp || vars.isEmpty))
      mt.bind(mvsym, obj)
    else fail
  }
  def apply_patmatch(mt: MVMatch): Expr = bound(mt) match {
    case e: Expr => e
    case _ => fail
  }
}

/** A metavariable for a variable of the type; flexible ones if flexallowedp, static ones if
  * staticallowedp. */
case class Xmv(mvsym: Symbol, typ: Type, flexallowedp: Boolean, staticallowedp: Boolean)
  extends KivType with PatExpr with Metavar {
  def patmatch(obj: Expr, mt: MVMatch): MVMatch = obj match {
    case x: Xov if x.typ == typ && (if (x.flexiblep) flexallowedp else staticallowedp) => mt.bind(mvsym, x)
    case _ => fail
  }
  def apply_patmatch(mt: MVMatch): Expr = bound(mt) match {
    case x: Xov => x
    case _ => fail
  }
}

/** A metavariable for a list of formulas (as in a sequent). Alone it matches no single formula. */
case class Flmv(mvsym: Symbol) extends KivType with PatExpr with ListMetavar {
  def patmatch(obj: Expr, mt: MVMatch): MVMatch = fail
  def apply_patmatch(mt: MVMatch): Expr = fail
  def patmatch_list(objs: List[Expr], mt: MVMatch): MVMatch = mt.bind(mvsym, objs)
}

/** A metavariable for a variable list. */
case class Vlmv(mvsym: Symbol) extends KivType with PatVl with ListMetavar {
  def patmatch(obj: List[Xov], mt: MVMatch): MVMatch = mt.bind(mvsym, obj)
  def apply_patmatch(mt: MVMatch): List[Xov] = bound(mt) match {
    case l: List[?] => l.map { case x: Xov => x; case _ => fail }
    case _ => fail
  }
}

/** A metavariable for a list of variable declarations (of a let). */
case class Vdlmv(mvsym: Symbol) extends KivType with Pat[List[Vdecl]] with ListMetavar {
  def patmatch(obj: List[Vdecl], mt: MVMatch): MVMatch = mt.bind(mvsym, obj)
  def apply_patmatch(mt: MVMatch): List[Vdecl] = bound(mt).asInstanceOf[List[Vdecl]]
}

/** A metavariable for the exception specifications of a box or diamond. */
case class Eslmv(mvsym: Symbol) extends KivType with Pat[List[ExceptionSpecification]] with ListMetavar {
  def patmatch(obj: List[ExceptionSpecification], mt: MVMatch): MVMatch = mt.bind(mvsym, obj)
  def apply_patmatch(mt: MVMatch): List[ExceptionSpecification] = bound(mt).asInstanceOf[List[ExceptionSpecification]]
}

/** A metavariable for the exception handlers of a try-catch. */
case class Ehlmv(mvsym: Symbol) extends KivType with Pat[List[ExceptionHandler]] with ListMetavar {
  def patmatch(obj: List[ExceptionHandler], mt: MVMatch): MVMatch = mt.bind(mvsym, obj)
  def apply_patmatch(mt: MVMatch): List[ExceptionHandler] = bound(mt).asInstanceOf[List[ExceptionHandler]]
}

/** A metavariable for a program. Inside an interleaving it may stand for a whole labelled
  * component, and is then bound to the pair (label, program). */
case class Progmv(mvsym: Symbol) extends KivType with PatProg with Metavar {
  def patmatch(obj: Prog, mt: MVMatch): MVMatch = mt.bind(mvsym, obj)
  override def patmatch_pexpr(obj: PExpr, mt: MVMatch): MVMatch = mt.bind(mvsym, obj)
  def apply_patmatch(mt: MVMatch): Prog = bound(mt) match {
    case p: Prog => p
    case (_, p: Prog) => p
    case _ => fail
  }
}

/** A metavariable for a parallel assignment; with randomallowedp false it matches only
  * assignments without random assignments. */
case class Parasgmv(mvsym: Symbol, randomallowedp: Boolean = true) extends KivType with PatProg with Metavar {
  def patmatch(obj: Prog, mt: MVMatch): MVMatch = obj match {
    case p: Parasg1 if randomallowedp || p.assignlist1.forall(_.asgp) => mt.bind(mvsym, p)
    case _ => fail
  }
  def apply_patmatch(mt: MVMatch): Prog = bound(mt) match {
    case p: Prog => p
    case _ => fail
  }
}
