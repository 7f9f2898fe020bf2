/*
 * Builds expression and program nodes from parser parts typed as Any, choosing for each construct
 * between the ordinary node and the kiv.mvmatch pattern node. Each builder asks groundp whether
 * any part, searched through lists, options and pairs, holds a metavariable or pattern. If none
 * does, it casts the parts to Expr, PExpr or Xov lists and builds the ground node. Otherwise it
 * converts them with patexpr, patpexpr, patvl or patexcs and builds the Pat node. Shape errors
 * surface as Typeerror or through the caller's err function.
 */
package kiv.parser

import kiv.expr._
import kiv.mvmatch._
import kiv.prog._
import kiv.signature.GlobalSig
import zentelio.util.Typeerror

/** Builds expressions and programs from their parts; when a part is a pattern (a metavariable or a
  * node containing one) the result is the pattern node of the same construct (kiv.mvmatch). */
object PatBuild {
  /** no metavariable in it */
  def groundp(x: Any): Boolean = x match {
    // Metavariables, compound patterns and GroundPat wrappers all count as patterns, so a part
    // already wrapped in GroundPat sends the whole construct down the pattern branch.
    case _: Metavar => false
    case _: PatCompound => false
    case _: GroundPat[?] => false
    case l: List[?] => l.forall(groundp)
    case Some(y) => groundp(y)
    case (a, b) => groundp(a) && groundp(b)
    // Any other value, including None and Nil, is ground; groundp(Nil) is true.
    case _ => true
  }
  private def groundall(xs: Any*): Boolean = xs.forall(groundp)

  /**
   * Used on the pattern branches, where a part must already be a pattern node; the Typeerror
   * message shows the offending value.
   */
  def patexpr(x: Any): PatExpr = x match {
    case p: PatExpr => p
    case _ => throw Typeerror("An expression pattern is expected instead of " + x)
  }
  def patpexpr(x: Any): PatPExpr = x match {
    case p: PatPExpr => p
    case _ => throw Typeerror("A program pattern is expected instead of " + x +
                              " (programs must be kiv.mvmatch.PatProg to be part of a pattern)")
  }
  def patprog(x: Any): PatProg = x match {
    case p: PatProg => p
    case _ => throw Typeerror("A program pattern is expected instead of " + x)
  }
  /**
   * Plain casts used on the ground branches, after groundp has found no pattern part.
   */
  def expr(x: Any): Expr = x.asInstanceOf[Expr]
  def exprs(xs: List[Any]): List[Expr] = xs.map(expr)
  def pexpr(x: Any): PExpr = x.asInstanceOf[PExpr]
  /**
   * The cast does not check element types; before each use here, vlground has checked that every
   * element is an Xov.
   */
  def xovs(xs: Any): List[Xov] = xs.asInstanceOf[List[Xov]]
  /** a variable list: a Vlmv alone, or variables and Xmv metavariables */
  def patvl(x: Any): PatVl = x match {
    // A list metavariable written alone is unwrapped: List($vl) gives $vl, not a one-element
    // PatVlList.
    case List(v: Vlmv) => v
    case v: Vlmv => v
    case l: List[?] => PatVlList(l.map(patexpr))
    case _ => throw Typeerror("A variable list is expected")
  }
  def patexcs(x: Any): Pat[List[ExceptionSpecification]] = x match {
    case List(e: Eslmv) => e
    case e: Eslmv => e
    // Any other list is taken as the exception specifications themselves and wrapped as a ground
    // value.
    case l: List[?] => GroundPat(l.asInstanceOf[List[ExceptionSpecification]])
  }
  /**
   * Only a list made entirely of Xov is ground; a Vlmv, or a list holding an Xmv, is not. The
   * empty list counts as ground.
   */
  private def vlground(vl: Any): Boolean = vl match {
    case l: List[?] => l.forall(x => x.isInstanceOf[Xov])
    case _ => false
  }

  // ------------------------------------------------------------ expressions

  def ap(f: Any, args: List[Any]): Any =
    // Example: with f ground and args List(x, $phi), groundall is false, so the result is a PatAp
    // whose arguments are both converted by patexpr.
    if (groundall(f, args)) Ap(expr(f), exprs(args)) else PatAp(patexpr(f), args.map(patexpr))

  def binder(kind: String, vl: Any, body: Any): Any =
    // Kinds other than all and ex build a lambda in both branches.
    if (vlground(vl) && groundp(body)) kind match {
      case "all" => All(xovs(vl), expr(body))
      case "ex" => Ex(xovs(vl), expr(body))
      case _ => Lambda(xovs(vl), expr(body))
    } else kind match {
      case "all" => PatAll(patvl(vl), patexpr(body))
      case "ex" => PatEx(patvl(vl), patexpr(body))
      case _ => PatLambda(patvl(vl), patexpr(body))
    }

  /**
   * err reports a wrong kind or arity; its result type Nothing means it never returns normally.
   */
  def tl(kind: String, args: List[Any], err: String => Nothing): Any =
    if (groundp(args)) (kind, exprs(args)) match {
      case ("next", List(a)) => Snx(a)
      case ("wnext", List(a)) => Wnx(a)
      case ("always", List(a)) => Alw(a)
      case ("eventually", List(a)) => Ev(a)
      case ("pex", List(a)) => Pex(a)
      case ("pall", List(a)) => Pall(a)
      case ("star", List(a)) => Star(a)
      case ("until", List(a, b)) => Until(a, b)
      case ("unless", List(a, b)) => Unless(a, b)
      case ("sustains", List(a, b)) => Sustains(a, b)
      case ("tlprefix", List(a, b)) => Tlprefix(a, b)
      // last and blocked take no arguments, and groundp(Nil) is true, so they always reach this
      // branch; the pattern branch does not list them.
      case ("last", Nil) => Laststep
      case ("blocked", Nil) => Blocked
      case ("lastexc", es) => LastExc(es)
      // prime and dprime need a single variable here; any other argument falls through to err.
      case ("prime", List(x: Xov)) => Prime(x)
      case ("dprime", List(x: Xov)) => Dprime(x)
      case _ => err("Wrong use of the operator " + kind)
    } else (kind, args.map(patexpr)) match {
      case ("next", List(a)) => PatSnx(a)
      case ("wnext", List(a)) => PatWnx(a)
      case ("always", List(a)) => PatAlw(a)
      case ("eventually", List(a)) => PatEv(a)
      case ("pex", List(a)) => PatPex(a)
      case ("pall", List(a)) => PatPall(a)
      case ("star", List(a)) => PatStar(a)
      case ("until", List(a, b)) => PatUntil(a, b)
      case ("unless", List(a, b)) => PatUnless(a, b)
      case ("sustains", List(a, b)) => PatSustains(a, b)
      case ("tlprefix", List(a, b)) => PatTlprefix(a, b)
      case ("lastexc", es) => PatLastExc(es)
      case ("prime", List(a)) => PatPrime(a)
      case ("dprime", List(a)) => PatDprime(a)
      case _ => err("Wrong use of the operator " + kind)
    }

  def modal(kind: String, prog: Any, fma: Any, excs: Any): Any =
    if (groundall(prog, fma, excs)) {
      // a box or diamond written without exceptions has the default ones of its kind
      val es = excs.asInstanceOf[List[ExceptionSpecification]] match {
        // sdia gets no default and keeps the empty list.
        case Nil if kind == "box" => ExceptionSpecification.default_box
        case Nil if kind == "dia" => ExceptionSpecification.default_dia
        case es => es
      }
      kind match {
        case "box" => Boxe(pexpr(prog), expr(fma), es)
        case "dia" => Diae(pexpr(prog), expr(fma), es)
        case _ => Sdiae(pexpr(prog), expr(fma), es)
      }
    } else kind match {
      // No defaults are applied on this branch: patexcs turns an empty list into GroundPat(Nil).
      case "box" => PatBoxe(patpexpr(prog), patexpr(fma), patexcs(excs))
      case "dia" => PatDiae(patpexpr(prog), patexpr(fma), patexcs(excs))
      case _ => PatSdiae(patpexpr(prog), patexpr(fma), patexcs(excs))
    }

  def rgmodal(kind: String, vl: Any, args: List[Any], prog: Any, fma: Any, excs: Any, err: String => Nothing): Any =
    if (vlground(vl) && groundall(args, prog, fma, excs)) {
      val es = excs.asInstanceOf[List[ExceptionSpecification]]
      (kind, exprs(args)) match {
        // varprog ignores args. rgbox needs exactly three (rely, guarantee, invariant) and rgdia
        // four (with run); any other count goes to err.
        case ("varprog", _) => Varprogexpr(xovs(vl), pexpr(prog))
        case ("rgbox", List(r, g, i)) => Rgbox0(xovs(vl), r, g, i, pexpr(prog), expr(fma), es)
        case ("rgdia", List(r, g, i, run)) => Rgdia0(xovs(vl), r, g, i, run, pexpr(prog), expr(fma), es)
        case _ => err("Wrong number of rely/guarantee arguments")
      }
    } else (kind, args.map(patexpr)) match {
      case ("varprog", _) => PatVarprogexpr(patvl(vl), patpexpr(prog))
      case ("rgbox", List(r, g, i)) => PatRgbox0(patvl(vl), r, g, i, patpexpr(prog), patexpr(fma), patexcs(excs))
      case ("rgdia", List(r, g, i, run)) => PatRgdia0(patvl(vl), r, g, i, run, patpexpr(prog), patexpr(fma), patexcs(excs))
      case _ => err("Wrong number of rely/guarantee arguments")
    }

  // ------------------------------------------------------------ programs

  def comp(p1: Any, p2: Any): Any =
    if (groundall(p1, p2)) Comp(pexpr(p1), pexpr(p2)) else PatComp(patpexpr(p1), patpexpr(p2))

  def ifprog(itlp: Boolean, b: Any, p1: Any, optp2: Option[Any]): Any =
    if (groundall(b, p1, optp2)) {
      val q1 = pexpr(p1); val q2 = optp2.map(pexpr)
      // The if takes the then-branch's type only when an else-branch has the same type; with no
      // else-branch, or with differing types, it has unit type.
      val ty = q2 match { case Some(q) if q.typ == q1.typ => q1.typ; case _ => GlobalSig.unit_type }
      val ort = kiv.instantiation.Unify.unifyopttype(q1.optreturntype, q2.flatMap(_.optreturntype), q1)
      if (itlp) Itlif0(expr(b), q1, q2, ty, ort, false) else If0(expr(b), q1, q2, ty, ort)
    } else if (itlp) PatItlif0(patexpr(b), patpexpr(p1), optp2.map(patpexpr), GlobalSig.unit_type, None, false)
    else PatIf0(patexpr(b), patpexpr(p1), optp2.map(patpexpr), GlobalSig.unit_type, None)

  def whileprog(itlp: Boolean, b: Any, p: Any): Any =
    if (groundall(b, p)) { if (itlp) Itlwhile(expr(b), pexpr(p)) else While(expr(b), pexpr(p)) }
    else if (itlp) PatItlwhile(patexpr(b), patpexpr(p), None, None, None)
    else PatWhile(patexpr(b), patpexpr(p), None, None)

  /** vdl: a Vdlmv or a list of (variable, term) */
  def let(itlp: Boolean, vdl: Any, body: Any): Any = vdl match {
    // The ground branch needs vdl to be a list, so a Vdlmv always takes the pattern branch. Each
    // element must be an (Xov, term) pair, otherwise a Typeerror is thrown.
    case l: List[?] if groundall(l, body) =>
      val vds = l.map { case (x: Xov, t) => Vardecl(x, pexpr(t)); case _ => throw Typeerror("Bad declaration") }
      val b = pexpr(body)
      // The let takes the body's type and optional return type.
      if (itlp) Itllet(vds, b, b.typ, b.optreturntype, false) else Let(vds, b, b.typ, b.optreturntype)
    case _ =>
      val pvdl: Pat[List[Vdecl]] = vdl match {
        case v: Vdlmv => v
        case l: List[?] => PatVdlList(l.map { case (x, t) => PatVardecl(patexpr(x), patpexpr(t)); case _ => throw Typeerror("Bad declaration") })
        case _ => throw Typeerror("Bad declarations")
      }
      // Pattern lets get unit type and no return type.
      if (itlp) PatItllet(pvdl, patpexpr(body), GlobalSig.unit_type, None, false)
      else PatLet(pvdl, patpexpr(body), GlobalSig.unit_type, None)
  }

  def choose(itlp: Boolean, vl: Any, b: Any, p: Any, p2: Any): Any =
    // p2 is the alternative program. This branch is taken only when the variable list is all Xov
    // and the test and both programs are ground.
    if (vlground(vl) && groundall(b, p, p2)) {
      if (itlp) Itlchoose(xovs(vl), expr(b), pexpr(p), pexpr(p2)) else Choose(xovs(vl), expr(b), pexpr(p), pexpr(p2))
    } else if (itlp) PatItlchoose(patvl(vl), patexpr(b), patpexpr(p), patpexpr(p2))
    else PatChoose(patvl(vl), patexpr(b), patpexpr(p), patpexpr(p2))

  /** assignments as pairs (variable, term) */
  def parasg(asgs: List[(Any, Any)]): Any =
    // groundp descends into every (variable, term) pair, so a single metavariable anywhere makes
    // the whole assignment a pattern. The pattern node keeps the left and right sides in two
    // parallel lists.
    if (groundp(asgs)) Parasg1(asgs.map { case (x, t) => Asg(x.asInstanceOf[Xov], pexpr(t)) })
    else PatParasg1(asgs.map(a => patexpr(a._1)), asgs.map(a => patpexpr(a._2)), Nil)

  def call(proc: Proc, vals: List[Any], vars: List[Any], outs: List[Any], optlabel: Option[String]): Any =
    // The label is passed only to the pattern node; the ground Call is built without it.
    if (groundall(vals, vars, outs)) Call(proc, Apl(vals.map(pexpr), exprs(vars), exprs(outs)))
    else PatCall(proc, PatApl(vals.map(patpexpr), vars.map(patexpr), outs.map(patexpr)), optlabel)

  def intpar(fair: Boolean, prec: Prec, c1: (Any, Any), c2: (Any, Any), lbl1p: Boolean, lbl2p: Boolean): Any =
    // c1 and c2 are (label, program) pairs. The ground IntPar keeps both labels together with fair
    // and prec.
    if (groundall(c1, c2)) IntPar(expr(c1._1), pexpr(c1._2), expr(c2._1), pexpr(c2._2), fair, prec)
    else {
      def comp(c: (Any, Any), lblp: Boolean): PatPExpr =
        // When its label flag is false, a component's label is dropped and only its program is
        // kept.
        if (lblp) PatLblprog(patexpr(c._1), patpexpr(c._2)) else patpexpr(c._2)
      val pc1 = comp(c1, lbl1p); val pc2 = comp(c2, lbl2p)
      (fair, prec) match {
        case (true, PrecSame) => PatIpar(pc1, pc2)
        case (true, PrecLeft) => PatIparl(pc1, pc2)
        case (true, PrecRight) => PatIparr(pc1, pc2)
        case (true, PrecLeftBlocked) => PatIparlb(pc1, pc2)
        case (true, PrecRightBlocked) => PatIparrb(pc1, pc2)
        case (false, PrecSame) => PatNfipar(pc1, pc2)
        case (false, PrecLeft) => PatNfiparl(pc1, pc2)
        case (false, PrecRight) => PatNfiparr(pc1, pc2)
        case (false, PrecLeftBlocked) => PatNfiparlb(pc1, pc2)
        case (false, PrecRightBlocked) => PatNfiparrb(pc1, pc2)
      }
    }

  def por(itlp: Boolean, p1: Any, p2: Any): Any =
    if (groundall(p1, p2)) { if (itlp) Itlpor(pexpr(p1), pexpr(p2)) else Por(pexpr(p1), pexpr(p2)) }
    else if (itlp) PatItlpor(patpexpr(p1), patpexpr(p2)) else PatPor(patpexpr(p1), patpexpr(p2))
  def await(b: Any): Any = if (groundp(b)) Await(expr(b)) else PatAwait(patexpr(b))
  /**
   * PatAtomic takes its test and its program in two separate argument lists.
   */
  def atomic(b: Any, p: Any): Any = if (groundall(b, p)) Atomic(None, expr(b), pexpr(p)) else PatAtomic(patexpr(b))(patpexpr(p))
  def pstar(p: Any): Any = if (groundp(p)) Pstar(pexpr(p)) else PatPstar(patpexpr(p))
  def when(p: Any): Any = if (groundp(p)) When(pexpr(p)) else PatWhen(patpexpr(p), None)
  def exprprog(f: Any): Any = if (groundp(f)) Exprprog(expr(f)) else PatExprprog(patexpr(f))
}
