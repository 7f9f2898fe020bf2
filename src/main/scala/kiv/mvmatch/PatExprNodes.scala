/*
 * Pattern nodes for expressions that contain metavariables. Matching checks that the object has
 * the node's constructor, either by a case match or through the node's unapp. It then matches the
 * parts against the part patterns from left to right, passing one MVMatch from each step to the
 * next, and calls fail on any other constructor. Instantiation rebuilds the expression from the
 * instantiated parts with the same constructor or with mk. The abstract bases PatExpr1, PatExpr2,
 * PatBinder and PatModal hold the shared match and rebuild logic, so their case classes only
 * supply unapp and mk. List-valued parts go through PatMatching.match_list and inst_list, so one
 * list metavariable can stand for several elements.
 */
package kiv.mvmatch

import kiv.expr._
import kiv.util.KivType
import zentelio.util.Basicfuns.fail
import PatMatching.{inst_list, match_any, match_fields, match_list}

/** A pattern that matches just the object obj (e.g. an empty list of exception specifications). */
case class GroundPat[T](obj: T) extends KivType with Pat[T] {
  /**
   * Matched by plain equality. On success the incoming match is returned unchanged, because no
   * metavariable is bound.
   */
  def patmatch(o: T, mt: MVMatch): MVMatch = if (o == obj) mt else fail
  /**
   * Instantiation ignores the match and always gives back the stored object.
   */
  def apply_patmatch(mt: MVMatch): T = obj
}

/** A pattern for an expression that contains metavariables: the pattern nodes mirror the
  * expression constructors, with patterns in place of the parts. */
abstract class PatExprNode extends KivType with PatExpr with PatCompound

/** A node with one formula part, e.g. \G φ. */
abstract class PatExpr1 extends PatExprNode {
  /**
   * patarg is the pattern for the single part. unapp returns that part when the expression has the
   * node's constructor and None otherwise, and mk rebuilds an expression of that constructor.
   */
  def patarg: PatExpr
  def unapp(e: Expr): Option[Expr]
  def mk(e: Expr): Expr
  /**
   * For example, PatAlw(p) against Alw(f) matches p against f, while against Ev(f) unapp gives
   * None and the match fails.
   */
  def patmatch(obj: Expr, mt: MVMatch): MVMatch = unapp(obj) match {
    case Some(a) => patarg.patmatch(a, mt)
    case None => fail
  }
  def apply_patmatch(mt: MVMatch): Expr = mk(patarg.apply_patmatch(mt))
}

/** A node with two formula parts, e.g. φ until ψ. */
abstract class PatExpr2 extends PatExprNode {
  def patarg1: PatExpr
  def patarg2: PatExpr
  /**
   * unapp returns both parts in order only for the node's own constructor, and mk puts them back
   * in the same order.
   */
  def unapp(e: Expr): Option[(Expr, Expr)]
  def mk(e1: Expr, e2: Expr): Expr
  def patmatch(obj: Expr, mt: MVMatch): MVMatch = unapp(obj) match {
    // The first part is matched first, and the match it returns is the one the second part is
    // matched under, so the second part sees the first part's bindings.
    case Some((a1, a2)) => patarg2.patmatch(a2, patarg1.patmatch(a1, mt))
    case None => fail
  }
  def apply_patmatch(mt: MVMatch): Expr = mk(patarg1.apply_patmatch(mt), patarg2.apply_patmatch(mt))
}

/** the operation op (a metavariable $op or a fixed operation) as an expression */
case class PatInstOp(patop: PatOp) extends PatExprNode {
  /**
   * Only an InstOp whose first field is an Op matches. Its second field, the type, is not
   * compared.
   */
  def patmatch(obj: Expr, mt: MVMatch): MVMatch = obj match {
    case InstOp(op: Op, _) => patop.patmatch(op, mt)
    case _ => fail
  }
  /**
   * The rebuilt InstOp takes its type from the instantiated operation (op.typ), not from anything
   * kept in the pattern.
   */
  def apply_patmatch(mt: MVMatch): Expr = { val op = patop.apply_patmatch(mt); InstOp(op, op.typ) }
}

/** f(args); also the connectives (not, and, or, ->, <->, ite) and tl-dnf/tl-cnf */
case class PatAp(patfct: PatExpr, pattermlist: List[PatExpr]) extends PatExprNode {
  def patmatch(obj: Expr, mt: MVMatch): MVMatch = obj match {
    // The function part is matched before the arguments. The arguments go through match_list, so a
    // list metavariable L in the pattern can take any run of them. For example, (L, x) against [a,
    // b, x] tries L = [] and L = [a] first, where x fails, and then succeeds with L = [a, b].
    case Ap(f, args) => match_list(pattermlist, args, patfct.patmatch(f, mt))
    case _ => fail
  }
  /**
   * inst_list splices the lists bound to list metavariables in place. The cast takes every
   * resulting element to be an expression.
   */
  def apply_patmatch(mt: MVMatch): Expr = Ap(patfct.apply_patmatch(mt), inst_list(pattermlist, mt).asInstanceOf[List[Expr]])
}

/** quantifiers and lambda over a variable-list pattern */
abstract class PatBinder extends PatExprNode {
  def patvl: PatVl
  def patbody: PatExpr
  /**
   * unapp splits a binder of the node's own kind into its variable list and its body.
   */
  def unapp(e: Expr): Option[(List[Xov], Expr)]
  def mk(vl: List[Xov], e: Expr): Expr
  def patmatch(obj: Expr, mt: MVMatch): MVMatch = unapp(obj) match {
    // The variable-list pattern is matched before the body, so the body is matched with the
    // variables' bindings already in place.
    case Some((vl, body)) => patbody.patmatch(body, patvl.patmatch(vl, mt))
    case None => fail
  }
  def apply_patmatch(mt: MVMatch): Expr = mk(patvl.apply_patmatch(mt), patbody.apply_patmatch(mt))
}
case class PatAll(patvl: PatVl, patbody: PatExpr) extends PatBinder {
  def unapp(e: Expr) = e match { case All(vl, f) => Some((vl, f)); case _ => None }
  /**
   * The quantifier is rebuilt through ExprConstrs.mkall, not with the All constructor itself.
   */
  def mk(vl: List[Xov], e: Expr): Expr = ExprConstrs.mkall(vl, e)
}
case class PatEx(patvl: PatVl, patbody: PatExpr) extends PatBinder {
  def unapp(e: Expr) = e match { case Ex(vl, f) => Some((vl, f)); case _ => None }
  def mk(vl: List[Xov], e: Expr): Expr = ExprConstrs.mkex(vl, e)
}
case class PatLambda(patvl: PatVl, patbody: PatExpr) extends PatBinder {
  def unapp(e: Expr) = e match { case Lambda(vl, f) => Some((vl, f)); case _ => None }
  /**
   * Unlike the quantifiers, lambda is rebuilt with the Lambda constructor directly.
   */
  def mk(vl: List[Xov], e: Expr): Expr = Lambda(vl, e)
}

/** [α] φ, <α> φ and the strong diamond, with their exception specifications */
abstract class PatModal extends PatExprNode {
  def patprog: PatPExpr
  def patfma: PatExpr
  def patexceptions: Pat[List[ExceptionSpecification]]
  def unapp(e: Expr): Option[(PExpr, Expr, List[ExceptionSpecification])]
  def mk(p: PExpr, f: Expr, es: List[ExceptionSpecification]): Expr
  def patmatch(obj: Expr, mt: MVMatch): MVMatch = unapp(obj) match {
    // Matched in the order program, formula, exception specifications. The program part goes
    // through patmatch_pexpr, so an expression pattern fails on a program and a program pattern
    // fails on an expression.
    case Some((p, f, es)) => patexceptions.patmatch(es, patfma.patmatch(f, patprog.patmatch_pexpr(p, mt)))
    case None => fail
  }
  def apply_patmatch(mt: MVMatch): Expr =
    // All three parts are instantiated under the same match and handed to the node's mk.
    mk(patprog.apply_patmatch(mt), patfma.apply_patmatch(mt), patexceptions.apply_patmatch(mt))
}
case class PatBoxe(patprog: PatPExpr, patfma: PatExpr, patexceptions: Pat[List[ExceptionSpecification]]) extends PatModal {
  def unapp(e: Expr) = e match { case Boxe(p, f, es) => Some((p, f, es)); case _ => None }
  def mk(p: PExpr, f: Expr, es: List[ExceptionSpecification]): Expr = Boxe(p, f, es)
}
case class PatDiae(patprog: PatPExpr, patfma: PatExpr, patexceptions: Pat[List[ExceptionSpecification]]) extends PatModal {
  def unapp(e: Expr) = e match { case Diae(p, f, es) => Some((p, f, es)); case _ => None }
  def mk(p: PExpr, f: Expr, es: List[ExceptionSpecification]): Expr = Diae(p, f, es)
}
case class PatSdiae(patprog: PatPExpr, patfma: PatExpr, patexceptions: Pat[List[ExceptionSpecification]]) extends PatModal {
  def unapp(e: Expr) = e match { case Sdiae(p, f, es) => Some((p, f, es)); case _ => None }
  def mk(p: PExpr, f: Expr, es: List[ExceptionSpecification]): Expr = Sdiae(p, f, es)
}

/** [: vl | Rely, Guar, INV, α] Φ */
case class PatRgbox0(patvl: PatVl, patrely: PatExpr, patguar: PatExpr, patinv: PatExpr, patprog: PatPExpr,
                     patfma: PatExpr, patexceptions: Pat[List[ExceptionSpecification]]) extends PatExprNode {
  def patmatch(obj: Expr, mt: MVMatch): MVMatch = obj match {
    case Rgbox0(vl, rely, guar, inv, prog, fma, es) =>
      // match_fields pairs each pattern field with the object field in the same position and
      // matches them in order with match_any. A list metavariable here therefore takes its whole
      // field.
      match_fields(List(patvl, patrely, patguar, patinv, patprog, patfma, patexceptions),
                 List(vl, rely, guar, inv, prog, fma, es), mt)
    case _ => fail
  }
  def apply_patmatch(mt: MVMatch): Expr =
    Rgbox0(patvl.apply_patmatch(mt), patrely.apply_patmatch(mt), patguar.apply_patmatch(mt), patinv.apply_patmatch(mt),
           patprog.apply_patmatch(mt), patfma.apply_patmatch(mt), patexceptions.apply_patmatch(mt))
}

/** <: vl | Rely, Guar, INV, Run, α :> Φ */
case class PatRgdia0(patvl: PatVl, patrely: PatExpr, patguar: PatExpr, patinv: PatExpr, patrun: PatExpr,
                     patprog: PatPExpr, patfma: PatExpr, patexceptions: Pat[List[ExceptionSpecification]])
  extends PatExprNode {
  def patmatch(obj: Expr, mt: MVMatch): MVMatch = obj match {
    case Rgdia0(vl, rely, guar, inv, run, prog, fma, es) =>
      // The same field-by-field matching as the rely-guarantee box, with the extra Run part placed
      // between the invariant and the program.
      match_fields(List(patvl, patrely, patguar, patinv, patrun, patprog, patfma, patexceptions),
                 List(vl, rely, guar, inv, run, prog, fma, es), mt)
    case _ => fail
  }
  def apply_patmatch(mt: MVMatch): Expr =
    Rgdia0(patvl.apply_patmatch(mt), patrely.apply_patmatch(mt), patguar.apply_patmatch(mt), patinv.apply_patmatch(mt),
           patrun.apply_patmatch(mt), patprog.apply_patmatch(mt), patfma.apply_patmatch(mt),
           patexceptions.apply_patmatch(mt))
}

/** [: vl | α] */
case class PatVarprogexpr(patvl: PatVl, patprog: PatPExpr) extends PatExprNode {
  def patmatch(obj: Expr, mt: MVMatch): MVMatch = obj match {
    // The variable list is matched first, then the program through patmatch_pexpr.
    case Varprogexpr(vl, prog) => patprog.patmatch_pexpr(prog, patvl.patmatch(vl, mt))
    case _ => fail
  }
  def apply_patmatch(mt: MVMatch): Expr = Varprogexpr(patvl.apply_patmatch(mt), patprog.apply_patmatch(mt))
}

case class PatAlw(patarg: PatExpr) extends PatExpr1 {
  def unapp(e: Expr) = e match { case Alw(f) => Some(f); case _ => None }
  def mk(e: Expr): Expr = Alw(e)
}
case class PatStar(patarg: PatExpr) extends PatExpr1 {
  def unapp(e: Expr) = e match { case Star(f) => Some(f); case _ => None }
  def mk(e: Expr): Expr = Star(e)
}
case class PatEv(patarg: PatExpr) extends PatExpr1 {
  def unapp(e: Expr) = e match { case Ev(f) => Some(f); case _ => None }
  def mk(e: Expr): Expr = Ev(e)
}
case class PatSnx(patarg: PatExpr) extends PatExpr1 {
  def unapp(e: Expr) = e match { case Snx(f) => Some(f); case _ => None }
  def mk(e: Expr): Expr = Snx(e)
}
case class PatWnx(patarg: PatExpr) extends PatExpr1 {
  def unapp(e: Expr) = e match { case Wnx(f) => Some(f); case _ => None }
  def mk(e: Expr): Expr = Wnx(e)
}
case class PatPall(patarg: PatExpr) extends PatExpr1 {
  def unapp(e: Expr) = e match { case Pall(f) => Some(f); case _ => None }
  def mk(e: Expr): Expr = Pall(e)
}
case class PatPex(patarg: PatExpr) extends PatExpr1 {
  def unapp(e: Expr) = e match { case Pex(f) => Some(f); case _ => None }
  def mk(e: Expr): Expr = Pex(e)
}
/** x' for a variable pattern x */
case class PatPrime(patarg: PatExpr) extends PatExpr1 {
  /**
   * unapp gives the primed variable as an expression, so patarg may be any expression pattern that
   * matches it.
   */
  def unapp(e: Expr) = e match { case Prime(x) => Some(x); case _ => None }
  /**
   * Prime only takes a variable, so mk fails when patarg instantiates to anything that is not an
   * Xov.
   */
  def mk(e: Expr): Expr = e match { case x: Xov => Prime(x); case _ => fail }
}
/** x'' for a variable pattern x */
case class PatDprime(patarg: PatExpr) extends PatExpr1 {
  def unapp(e: Expr) = e match { case Dprime(x) => Some(x); case _ => None }
  /**
   * As for the single prime, the double prime can only be rebuilt around an instantiated variable.
   */
  def mk(e: Expr): Expr = e match { case x: Xov => Dprime(x); case _ => fail }
}
case class PatUntil(patarg1: PatExpr, patarg2: PatExpr) extends PatExpr2 {
  /**
   * The two parts of Until are matched in order, first a and then b, through the shared PatExpr2
   * code.
   */
  def unapp(e: Expr) = e match { case Until(a, b) => Some((a, b)); case _ => None }
  def mk(a: Expr, b: Expr): Expr = Until(a, b)
}
case class PatUnless(patarg1: PatExpr, patarg2: PatExpr) extends PatExpr2 {
  def unapp(e: Expr) = e match { case Unless(a, b) => Some((a, b)); case _ => None }
  def mk(a: Expr, b: Expr): Expr = Unless(a, b)
}
case class PatSustains(patarg1: PatExpr, patarg2: PatExpr) extends PatExpr2 {
  def unapp(e: Expr) = e match { case Sustains(a, b) => Some((a, b)); case _ => None }
  def mk(a: Expr, b: Expr): Expr = Sustains(a, b)
}
case class PatTlprefix(patarg1: PatExpr, patarg2: PatExpr) extends PatExpr2 {
  def unapp(e: Expr) = e match { case Tlprefix(a, b) => Some((a, b)); case _ => None }
  def mk(a: Expr, b: Expr): Expr = Tlprefix(a, b)
}
/** Lastexc(excs): the run ended with one of the exceptions */
case class PatLastExc(patexcs: List[PatExpr]) extends PatExprNode {
  def patmatch(obj: Expr, mt: MVMatch): MVMatch = obj match {
    // The exception list is matched with match_list, so list metavariables among patexcs can take
    // any run of the exceptions.
    case LastExc(excs) => match_list(patexcs, excs, mt)
    case _ => fail
  }
  /**
   * The instantiated list, with list-metavariable bindings spliced in, is cast to expressions to
   * rebuild LastExc.
   */
  def apply_patmatch(mt: MVMatch): Expr = LastExc(inst_list(patexcs, mt).asInstanceOf[List[Expr]])
}
