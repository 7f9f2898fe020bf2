/*
 * Pattern nodes for programs that contain metavariables. Each node matches only a program with its
 * constructor, matches the parts in a fixed order while passing one MVMatch along, and calls fail
 * otherwise. Instantiation rebuilds the program from the instantiated parts. Flags such as
 * fairness, precedence, blocking and procedure identity must be equal to those of the object.
 * Invariants, bounds, labels and stored types are ignored when matching, and the types of if and
 * let are recomputed from the instantiated body. Interleavings keep the labels of unlabelled
 * components in the match under generated symbols, so that apply_patmatch can put them back.
 */
package kiv.mvmatch

import kiv.expr.{Expr, PExpr, Type, Xov}
import kiv.prog._
import kiv.signature.GlobalSig
import kiv.util.KivType
import zentelio.util.Basicfuns.fail
import PatMatching.{inst_list, match_any, match_fields, match_list}

/** A pattern for a program that contains metavariables: the nodes mirror the program
  * constructors, with patterns in place of the parts. Fields marked "annotation" only carry text
  * of the pattern and take no part in matching. */
abstract class PatProgNode extends KivType with PatProg with PatCompound

/** a list of declaration patterns */
case class PatVdlList(patvdecls: List[PatVdecl]) extends KivType with Pat[List[Vdecl]] with PatCompound {
  /**
   * The declarations are matched as a list, so a list metavariable among patvdecls can take
   * several declarations.
   */
  def patmatch(obj: List[Vdecl], mt: MVMatch): MVMatch = match_list(patvdecls, obj, mt)
  def apply_patmatch(mt: MVMatch): List[Vdecl] = inst_list(patvdecls, mt).asInstanceOf[List[Vdecl]]
}

/** x1, ..., xn := t1, ..., tn followed by the random assignments y1, ... := ? */
case class PatParasg1(patvars: List[PatExpr], patterms: List[PatPExpr], patrvars: List[PatExpr]) extends PatProgNode {
  def patmatch(obj: Prog, mt: MVMatch): MVMatch = obj match {
    case Parasg1(asgs) =>
      // span splits off the leading plain assignments (asgp). Every remaining one must be a random
      // assignment, or the match fails. For example, x := 1, y := 2, z := ? gives as = [x := 1, y
      // := 2] and rs = [z := ?].
      val (as, rs) = asgs.span(_.asgp)
      if (!rs.forall(_.rasgp)) fail
      // Matched in the order assigned variables, assigned terms, randomly assigned variables. The
      // terms therefore see the variables' bindings, and the random variables see both.
      match_list(patrvars, rs.map(_.vari), match_list(patterms, as.map(_.term), match_list(patvars, as.map(_.vari), mt)))
    case _ => fail
  }
  def apply_patmatch(mt: MVMatch): Prog = {
    val xs = inst_list(patvars, mt).asInstanceOf[List[Xov]]
    val ts = inst_list(patterms, mt).asInstanceOf[List[PExpr]]
    // The lengths are compared only after list-metavariable bindings are spliced in, because each
    // variable must pair with exactly one term.
    if (xs.length != ts.length) fail
    // The plain assignments come first and are followed by one Rasg for each instantiated random
    // variable, the same order the match expects.
    Parasg1(xs.zip(ts).map { case (x, t) => Asg(x, t) } ::: inst_list(patrvars, mt).asInstanceOf[List[Xov]].map(Rasg(_)))
  }
}

/** x1, ..., xn := t1, ..., tn followed by further assignments, matched by patrest (a Parasgmv) */
case class PatParasg3(patvars: List[PatExpr], patterms: List[PatPExpr], patrest: PatProg) extends PatProgNode {
  def patmatch(obj: Prog, mt: MVMatch): MVMatch = obj match {
    // The guard needs at least as many assignments as there are entries in patvars, because
    // exactly that many are split off. For example, patvars [x, y] against x := 1, y := 2, z := 3
    // leaves Parasg1([z := 3]) for patrest, and an exact fit passes Parasg1(Nil).
    case Parasg1(asgs) if asgs.length >= patvars.length =>
      val (first, rest) = asgs.splitAt(patvars.length)
      if (!first.forall(_.asgp)) fail
      // The first part must consist only of plain assignments. Its variables are matched, then its
      // terms, and then the rest of the assignments is matched by patrest.
      patrest.patmatch(Parasg1(rest), match_list(patterms, first.map(_.term), match_list(patvars, first.map(_.vari), mt)))
    case _ => fail
  }
  def apply_patmatch(mt: MVMatch): Prog = {
    val xs = inst_list(patvars, mt).asInstanceOf[List[Xov]]
    val ts = inst_list(patterms, mt).asInstanceOf[List[PExpr]]
    // patrest may instantiate to a parallel assignment, whose assignments are appended, or to
    // Skip, which adds none. Anything else fails.
    val rest = patrest.apply_patmatch(mt) match {
      case Parasg1(asgs) => asgs
      case Skip => Nil
      case _ => fail
    }
    Parasg1(xs.zip(ts).map { case (x, t) => Asg(x, t) } ::: rest)
  }
}

/** α; β */
case class PatComp(patprog1: PatPExpr, patprog2: PatPExpr) extends PatProgNode {
  def patmatch(obj: Prog, mt: MVMatch): MVMatch = obj match {
    // The first program is matched before the second, so the second sees the first's bindings.
    case Comp(p1, p2) => patprog2.patmatch_pexpr(p2, patprog1.patmatch_pexpr(p1, mt))
    case _ => fail
  }
  def apply_patmatch(mt: MVMatch): Prog = Comp(patprog1.apply_patmatch(mt), patprog2.apply_patmatch(mt))
}

/** if ε then α [else β]; the types are taken from the instantiated branches */
case class PatIf0(patbxp: PatExpr, patprog1: PatPExpr, patoptprog2: Option[PatPExpr], typ: Type,
                  optreturntype: Option[Type]) extends PatProgNode {
  def patmatch(obj: Prog, mt: MVMatch): MVMatch = obj match {
    // The object's type fields are not compared. match_any handles the optional else part: Some
    // matches only Some, and None matches only None.
    case If0(b, p1, op2, _, _) => match_any(patoptprog2, op2, patprog1.patmatch_pexpr(p1, patbxp.patmatch(b, mt)))
    case _ => fail
  }
  def apply_patmatch(mt: MVMatch): Prog = {
    // The pattern's own typ and optreturntype fields are not used. The rebuilt If0 takes both from
    // the instantiated then-branch.
    val p1 = patprog1.apply_patmatch(mt)
    If0(patbxp.apply_patmatch(mt), p1, patoptprog2.map(_.apply_patmatch(mt)), p1.typ, p1.optreturntype)
  }
}

/** if* ε then α [else β] */
case class PatItlif0(patbxp: PatExpr, patprog1: PatPExpr, patoptprog2: Option[PatPExpr], typ: Type,
                     optreturntype: Option[Type], blockingp: Boolean) extends PatProgNode {
  def patmatch(obj: Prog, mt: MVMatch): MVMatch = obj match {
    // The blocking flag must equal the pattern's. The types are ignored as in if.
    case Itlif0(b, p1, op2, _, _, bl) if bl == blockingp =>
      match_any(patoptprog2, op2, patprog1.patmatch_pexpr(p1, patbxp.patmatch(b, mt)))
    case _ => fail
  }
  def apply_patmatch(mt: MVMatch): Prog = {
    val p1 = patprog1.apply_patmatch(mt)
    Itlif0(patbxp.apply_patmatch(mt), p1, patoptprog2.map(_.apply_patmatch(mt)), p1.typ, p1.optreturntype, blockingp)
  }
}

/** while ε do α; invariant and bound are annotations */
case class PatWhile(patbxp: PatExpr, patprog: PatPExpr, patoptinv: Option[PatExpr], patoptbound: Option[PatExpr])
  extends PatProgNode {
  /**
   * The invariant and bound are not matched, and they are dropped on instantiation because While
   * is rebuilt from test and body only.
   */
  def patmatch(obj: Prog, mt: MVMatch): MVMatch = obj match {
    case While(b, p) => patprog.patmatch_pexpr(p, patbxp.patmatch(b, mt))
    case _ => fail
  }
  def apply_patmatch(mt: MVMatch): Prog = While(patbxp.apply_patmatch(mt), patprog.apply_patmatch(mt))
}

/** while* ε do α; invariant, bound and label are annotations */
case class PatItlwhile(patbxp: PatExpr, patprog: PatPExpr, patoptinv: Option[PatExpr], patoptbound: Option[PatExpr],
                       patoptlabel: Option[String]) extends PatProgNode {
  def patmatch(obj: Prog, mt: MVMatch): MVMatch = obj match {
    // As with while, only the test and the body take part in matching and instantiation.
    case Itlwhile(b, p) => patprog.patmatch_pexpr(p, patbxp.patmatch(b, mt))
    case _ => fail
  }
  def apply_patmatch(mt: MVMatch): Prog = Itlwhile(patbxp.apply_patmatch(mt), patprog.apply_patmatch(mt))
}

/** proc(apl); the label is an annotation */
case class PatCall(patproc: Proc, patapl: PatApl, patoptlabel: Option[String]) extends PatProgNode {
  def patmatch(obj: Prog, mt: MVMatch): MVMatch = obj match {
    // The procedure is compared by equality, so no metavariable can stand for it. The label is
    // ignored.
    case Call(proc, apl) if proc == patproc => patapl.patmatch(apl, mt)
    case _ => fail
  }
  def apply_patmatch(mt: MVMatch): Prog = Call(patproc, patapl.apply_patmatch(mt))
}

/** proc(apl) with a bound on its recursion depth */
case class PatBcall(patproc: Proc, patapl: PatApl, patcxp: PatExpr) extends PatProgNode {
  def patmatch(obj: Prog, mt: MVMatch): MVMatch = obj match {
    // The actual parameters are matched first, then the recursion bound.
    case Bcall(proc, apl, cxp) if proc == patproc => patcxp.patmatch(cxp, patapl.patmatch(apl, mt))
    case _ => fail
  }
  def apply_patmatch(mt: MVMatch): Prog = Bcall(patproc, patapl.apply_patmatch(mt), patcxp.apply_patmatch(mt))
}

/** let vdl in α */
case class PatLet(patvdl: Pat[List[Vdecl]], patprog: PatPExpr, typ: Type, optreturntype: Option[Type]) extends PatProgNode {
  def patmatch(obj: Prog, mt: MVMatch): MVMatch = obj match {
    // The declarations are matched before the body, so the body sees the declared variables'
    // bindings.
    case Let(vdl, p, _, _) => patprog.patmatch_pexpr(p, patvdl.patmatch(vdl, mt))
    case _ => fail
  }
  def apply_patmatch(mt: MVMatch): Prog = {
    // The types of the rebuilt let come from the instantiated body, not from the pattern's fields.
    val p = patprog.apply_patmatch(mt)
    Let(patvdl.apply_patmatch(mt), p, p.typ, p.optreturntype)
  }
}

/** let* vdl in α */
case class PatItllet(patvdl: Pat[List[Vdecl]], patprog: PatPExpr, typ: Type, optreturntype: Option[Type],
                     blockingp: Boolean) extends PatProgNode {
  def patmatch(obj: Prog, mt: MVMatch): MVMatch = obj match {
    // The blocking flag must be equal, and the declarations are matched before the body.
    case Itllet(vdl, p, _, _, bl) if bl == blockingp => patprog.patmatch_pexpr(p, patvdl.patmatch(vdl, mt))
    case _ => fail
  }
  def apply_patmatch(mt: MVMatch): Prog = {
    val p = patprog.apply_patmatch(mt)
    Itllet(patvdl.apply_patmatch(mt), p, p.typ, p.optreturntype, blockingp)
  }
}

/** choose vl with ε in α ifnone β */
case class PatChoose(patvl: PatVl, patbxp: PatExpr, patprog: PatPExpr, patprog2: PatPExpr) extends PatProgNode {
  def patmatch(obj: Prog, mt: MVMatch): MVMatch = obj match {
    // The four fields are matched in order with match_fields: variables, test, body and the ifnone
    // program.
    case Choose(vl, b, p, p2) => match_fields(List(patvl, patbxp, patprog, patprog2), List(vl, b, p, p2), mt)
    case _ => fail
  }
  def apply_patmatch(mt: MVMatch): Prog =
    Choose(patvl.apply_patmatch(mt), patbxp.apply_patmatch(mt), patprog.apply_patmatch(mt), patprog2.apply_patmatch(mt))
}

/** choose* vl with ε in α ifnone β */
case class PatItlchoose(patvl: PatVl, patbxp: PatExpr, patprog: PatPExpr, patprog2: PatPExpr) extends PatProgNode {
  def patmatch(obj: Prog, mt: MVMatch): MVMatch = obj match {
    case Itlchoose(vl, b, p, p2) => match_fields(List(patvl, patbxp, patprog, patprog2), List(vl, b, p, p2), mt)
    case _ => fail
  }
  def apply_patmatch(mt: MVMatch): Prog =
    Itlchoose(patvl.apply_patmatch(mt), patbxp.apply_patmatch(mt), patprog.apply_patmatch(mt), patprog2.apply_patmatch(mt))
}

/** forall vl with ε do α */
case class PatForall(patvl: PatVl, patbxp: PatExpr, patprog: PatPExpr, optrgfair: Option[Boolean]) extends PatProgNode {
  def patmatch(obj: Prog, mt: MVMatch): MVMatch = obj match {
    // The fairness option is compared by equality, so None matches only None.
    case Forall(vl, b, p, f) if f == optrgfair => match_fields(List(patvl, patbxp, patprog), List(vl, b, p), mt)
    case _ => fail
  }
  def apply_patmatch(mt: MVMatch): Prog =
    // The fairness option comes from the pattern, not from the match.
    Forall(patvl.apply_patmatch(mt), patbxp.apply_patmatch(mt), patprog.apply_patmatch(mt), optrgfair)
}

/** a labelled component τ ::- α of an interleaving (only inside interleaving patterns) */
case class PatLblprog(patlbl: PatExpr, patprog: PatPExpr) extends KivType with PatPExpr with PatCompound {
  /**
   * A labelled component never matches on its own. PatIntPar.match_comp takes it apart and matches
   * its label and program separately.
   */
  def patmatch_pexpr(obj: PExpr, mt: MVMatch): MVMatch = fail
  /**
   * Instantiation likewise fails here. PatIntPar.inst_comp rebuilds the label and program pair
   * instead.
   */
  def apply_patmatch(mt: MVMatch): PExpr = fail
  def comp_apply_patmatch: MVMatch => PExpr = (mt: MVMatch) => apply_patmatch(mt)
}

/** Interleavings τ1 ::- α \|| τ2 ::- β with the fairness and precedence of the operator. A component
  * may be labelled (PatLblprog), a program metavariable (standing for the whole labelled component)
  * or another program pattern (whose label is kept in the match under the component's number); a component
  * built without a label gets the label false, as the parser gives one (Elaborate.infer_component). */
abstract class PatIntPar(fair: Boolean, prec: Prec) extends PatProgNode {
  def patcomp1: PatPExpr
  def patcomp2: PatPExpr
  /**
   * The height is one more than the highest interleaving pattern directly among the components.
   * For example, PatIpar(a, PatIpar(b, c)) has inner height 1 and outer height 2.
   */
  private def height: Int = 1 + List(patcomp1, patcomp2).map { case pi: PatIntPar => pi.height; case _ => 0 }.max
  /**
   * The height is part of the label symbol so that directly nested interleavings keep their labels
   * apart. For example, component 2 of a height-1 node uses "$label2.1".
   */
  private def lblsym(k: Int): Symbol = Symbol("$label" + k + "." + height)
  /**
   * A labelled pattern matches the label and then the program. A program metavariable is bound to
   * the whole (label, program) pair. Any other pattern stores the label in the match with rebind
   * under the component's symbol and then matches the program.
   */
  private def match_comp(pc: PatPExpr, lbl: Expr, prog: PExpr, k: Int, mt: MVMatch): MVMatch = pc match {
    case PatLblprog(pl, pp) => pp.patmatch_pexpr(prog, pl.patmatch(lbl, mt))
    case Progmv(sym) => mt.bind(sym, (lbl, prog))
    case _ => pc.patmatch_pexpr(prog, mt.rebind(lblsym(k), lbl))
  }
  private def inst_comp(pc: PatPExpr, k: Int, mt: MVMatch): (Expr, PExpr) = pc match {
    case PatLblprog(pl, pp) => (pl.apply_patmatch(mt), pp.apply_patmatch(mt))
    // A pair bound by match_comp gives back both label and program. A metavariable bound to a lone
    // program gets the label false. Any other value fails.
    case Progmv(sym) => mt.get(sym) match {
      case (l: Expr, p: PExpr) => (l, p)
      case p: PExpr => (GlobalSig.false_op, p)
      case _ => fail
    }
    // The label stored during matching is reused, and false is used when the match holds none for
    // this component.
    case _ => (mt.lookup(lblsym(k)).getOrElse(GlobalSig.false_op).asInstanceOf[Expr], pc.apply_patmatch(mt))
  }
  def patmatch(obj: Prog, mt: MVMatch): MVMatch = obj match {
    // Fairness and precedence must equal the node's constructor arguments. Component 1 is matched
    // before component 2.
    case IntPar(l1, p1, l2, p2, f, pr) if f == fair && pr == prec =>
      match_comp(patcomp2, l2, p2, 2, match_comp(patcomp1, l1, p1, 1, mt))
    case _ => fail
  }
  def apply_patmatch(mt: MVMatch): Prog = {
    // Both components are instantiated under the same match, and the node's fairness and
    // precedence are put back.
    val (l1, p1) = inst_comp(patcomp1, 1, mt)
    val (l2, p2) = inst_comp(patcomp2, 2, mt)
    IntPar(l1, p1, l2, p2, fair, prec)
  }
}
/** \|| (weak fair) */
case class PatIpar(patcomp1: PatPExpr, patcomp2: PatPExpr) extends PatIntPar(true, PrecSame)
/** \<|| */
case class PatIparl(patcomp1: PatPExpr, patcomp2: PatPExpr) extends PatIntPar(true, PrecLeft)
/** \||> */
case class PatIparr(patcomp1: PatPExpr, patcomp2: PatPExpr) extends PatIntPar(true, PrecRight)
/** \<||b */
case class PatIparlb(patcomp1: PatPExpr, patcomp2: PatPExpr) extends PatIntPar(true, PrecLeftBlocked)
/** \||b> */
case class PatIparrb(patcomp1: PatPExpr, patcomp2: PatPExpr) extends PatIntPar(true, PrecRightBlocked)
/** \||nf (not fair) */
case class PatNfipar(patcomp1: PatPExpr, patcomp2: PatPExpr) extends PatIntPar(false, PrecSame)
/** \<||nf */
case class PatNfiparl(patcomp1: PatPExpr, patcomp2: PatPExpr) extends PatIntPar(false, PrecLeft)
/** \||nf> */
case class PatNfiparr(patcomp1: PatPExpr, patcomp2: PatPExpr) extends PatIntPar(false, PrecRight)
/** \<||nfb */
case class PatNfiparlb(patcomp1: PatPExpr, patcomp2: PatPExpr) extends PatIntPar(false, PrecLeftBlocked)
/** \||nfb> */
case class PatNfiparrb(patcomp1: PatPExpr, patcomp2: PatPExpr) extends PatIntPar(false, PrecRightBlocked)

/** programs with two parts, built by the constructor mk */
abstract class PatProg2 extends PatProgNode {
  def patprog1: PatPExpr
  def patprog2: PatPExpr
  def unapp(p: Prog): Option[(PExpr, PExpr)]
  def mk(p1: PExpr, p2: PExpr): Prog
  /**
   * The generic two-part program match takes the first part before the second, like PatComp.
   */
  def patmatch(obj: Prog, mt: MVMatch): MVMatch = unapp(obj) match {
    case Some((p1, p2)) => patprog2.patmatch_pexpr(p2, patprog1.patmatch_pexpr(p1, mt))
    case None => fail
  }
  def apply_patmatch(mt: MVMatch): Prog = mk(patprog1.apply_patmatch(mt), patprog2.apply_patmatch(mt))
}
case class PatSpar(patprog1: PatPExpr, patprog2: PatPExpr) extends PatProg2 {
  def unapp(p: Prog) = p match { case Spar(a, b) => Some((a, b)); case _ => None }
  def mk(a: PExpr, b: PExpr): Prog = Spar(a, b)
}
case class PatApar(patprog1: PatPExpr, patprog2: PatPExpr) extends PatProg2 {
  def unapp(p: Prog) = p match { case Apar(a, b) => Some((a, b)); case _ => None }
  def mk(a: PExpr, b: PExpr): Prog = Apar(a, b)
}
case class PatRpar(patprog1: PatPExpr, patprog2: PatPExpr) extends PatProg2 {
  def unapp(p: Prog) = p match { case Rpar(a, b) => Some((a, b)); case _ => None }
  def mk(a: PExpr, b: PExpr): Prog = Rpar(a, b)
}
/** α or β */
case class PatPor(patprog1: PatPExpr, patprog2: PatPExpr) extends PatProg2 {
  def unapp(p: Prog) = p match { case Por(a, b) => Some((a, b)); case _ => None }
  def mk(a: PExpr, b: PExpr): Prog = Por(a, b)
}
/** α or* β */
case class PatItlpor(patprog1: PatPExpr, patprog2: PatPExpr) extends PatProg2 {
  def unapp(p: Prog) = p match { case Itlpor(a, b) => Some((a, b)); case _ => None }
  def mk(a: PExpr, b: PExpr): Prog = Itlpor(a, b)
}

/** await ε */
case class PatAwait(patbxp: PatExpr) extends PatProgNode {
  def patmatch(obj: Prog, mt: MVMatch): MVMatch = obj match {
    case Await(b) => patbxp.patmatch(b, mt)
    case _ => fail
  }
  def apply_patmatch(mt: MVMatch): Prog = Await(patbxp.apply_patmatch(mt))
}

/** loop α times κ; the count is bound to the metavariable $cxp */
case class PatLoop(patprog: PatPExpr) extends PatProgNode {
  /**
   * The loop count is bound to the symbol of GlobalSig.cxpmv before the body is matched.
   * Instantiation reads it back through cxpmv.apply_patmatch.
   */
  def patmatch(obj: Prog, mt: MVMatch): MVMatch = obj match {
    case Loop(p, cxp) => patprog.patmatch_pexpr(p, mt.bind(GlobalSig.cxpmv.mvsym, cxp))
    case _ => fail
  }
  def apply_patmatch(mt: MVMatch): Prog = Loop(patprog.apply_patmatch(mt), GlobalSig.cxpmv.apply_patmatch(mt))
}

/** when α; the label is an annotation */
case class PatWhen(patprog: PatPExpr, patoptlabel: Option[String]) extends PatProgNode {
  def patmatch(obj: Prog, mt: MVMatch): MVMatch = obj match {
    case When(p) => patprog.patmatch_pexpr(p, mt)
    case _ => fail
  }
  def apply_patmatch(mt: MVMatch): Prog = When(patprog.apply_patmatch(mt))
}

/** atomic (ε) { α } */
case class PatAtomic(patbxp: PatExpr)(val patprog: PatPExpr, val patoptlabel: Option[String] = None) extends PatProgNode {
  def patmatch(obj: Prog, mt: MVMatch): MVMatch = obj match {
    // A pattern without a label matches any label. A pattern with a label matches only an equal
    // one. The test is matched before the body.
    case Atomic(lbl, b, p) if patoptlabel.isEmpty || patoptlabel == lbl => patprog.patmatch_pexpr(p, patbxp.patmatch(b, mt))
    case _ => fail
  }
  def apply_patmatch(mt: MVMatch): Prog = Atomic(patoptlabel, patbxp.apply_patmatch(mt), patprog.apply_patmatch(mt))
  /**
   * patvmvs must cover patprog by hand because patprog and patoptlabel sit in the second parameter
   * list and are not part of productIterator, which the default PatCompound walk uses.
   */
  override def patmvs: List[Metavar] = (patbxp.patmvs ::: patprog.patmvs).distinct
}

/** {α} star */
case class PatPstar(patprog: PatPExpr) extends PatProgNode {
  def patmatch(obj: Prog, mt: MVMatch): MVMatch = obj match {
    case Pstar(p) => patprog.patmatch_pexpr(p, mt)
    case _ => fail
  }
  def apply_patmatch(mt: MVMatch): Prog = Pstar(patprog.apply_patmatch(mt))
}

/** [PL φ] */
case class PatExprprog(patfma: PatExpr) extends PatProgNode {
  def patmatch(obj: Prog, mt: MVMatch): MVMatch = obj match {
    case Exprprog(f) => patfma.patmatch(f, mt)
    case _ => fail
  }
  def apply_patmatch(mt: MVMatch): Prog = Exprprog(patfma.apply_patmatch(mt))
}

/** throw op (of the type typ) */
case class PatThrow0(patop: PatOp)(val typ: Type = GlobalSig.unit_type) extends PatProgNode {
  /**
   * The object's type is not compared. Instantiation uses typ from the second parameter list,
   * which defaults to the unit type.
   */
  def patmatch(obj: Prog, mt: MVMatch): MVMatch = obj match {
    case Throw0(op, _) => patop.patmatch(op, mt)
    case _ => fail
  }
  def apply_patmatch(mt: MVMatch): Prog = Throw0(patop.apply_patmatch(mt), typ)
}

/** try α catch handlers (patterns and Ehlmv metavariables); finally part and label are annotations */
case class PatTryCatch(patprog: PatPExpr, pathandlers: List[Any], patoptfinally: Option[PatPExpr],
                       patoptlabel: Option[String]) extends PatProgNode {
  def patmatch(obj: Prog, mt: MVMatch): MVMatch = obj match {
    // The body is matched first, then the handler list with match_list. The finally part and the
    // label take no part in matching.
    case TryCatch(p, hs) => match_list(pathandlers, hs, patprog.patmatch_pexpr(p, mt))
    case _ => fail
  }
  def apply_patmatch(mt: MVMatch): Prog =
    // The instantiated handlers, with list-metavariable bindings spliced in, are cast to exception
    // handlers. The finally part is not rebuilt.
    TryCatch(patprog.apply_patmatch(mt), inst_list(pathandlers, mt).asInstanceOf[List[ExceptionHandler]])
}
