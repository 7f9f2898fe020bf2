package kiv.proof

import kiv.expr.{Expr, FormulaFct, Xov}
import kiv.expr.ExprConstrs.mkall
import kiv.expr.FormulaPattern.{Equiv, Eq, Neg}
import kiv.kivstate.Systeminfo
import kiv.rule.{Fmaloc, Fmapos, Leftloc, Rightloc, Rulearg}
import kiv.signature.{Currentsig, GlobalSig}
import kiv.simplifier.Csimprule
import zentelio.util.Basicfuns.fail
import zentelio.util.Typeerror

/**
 * A sequent ant |- suc: the conjunction of the antecedent implies the disjunction of the
 * succedent. As a tree it is a leaf, an open premise. Formula positions (Fmapos) count from 1.
 */
case class Seq(ant: List[Expr], suc: List[Expr]) extends Tree
  with AnalyseSeq
  with kiv.signature.SignatureFctSeq
  with kiv.simplifier.SimpAllEnvSeq
  with kiv.spec.ApplyMorphismSeq
  with kiv.spec.ApplyMappingSeq
  with kiv.latex.LatexSequentSeq
  with kiv.printer.PrepSeq
{
  override def seqp: Boolean = true
  def concl: Seq = this
  def subtr: List[Tree] = Nil
  def comment: Comment = throw Typeerror(List("Seq.comment undefined"))
  override def prems: List[Seq] = List(this)
  override def premno: Int = 1
  def combine(no: Int, tree: Tree): Tree = if (no == 1) tree else fail
  override def nodecount: Int = 0
  override def interactioncount: Int = 0
  override def extra_used_of_tree: List[Proofextra] = Nil
  override def varsli(ginfos: List[Goalinfo]): List[Xov] = vars
  override def make_macro: Tree = this
  override def make_macro_plus(com: Comment): Tree = this
  def treepath_to_prem(no: Int): Treepath = if (no == 1) Treepath(Nil) else fail

  def fmas: List[Expr] = ant ::: suc
  /** the free variables */
  def vars: List[Xov] = fmas.flatMap(_.vars).distinct
  override def cursig(sht: Currentsig): Currentsig = fmas.foldLeft(sht)((csig, e) => e.cursig(csig))
  def currentsig: Currentsig = cursig(Currentsig.empty_currentsig)
  def mapFmas(f: Expr => Expr): Seq = Seq(ant.map(f), suc.map(f))
  /** the sequent without numeral expressions */
  def remnumexpr: Seq = mapFmas(_.remnumexpr)

  /** the sequent as one formula, universally closed over vl */
  def seq_to_fma(vl: List[Xov]): Expr =
    mkall(vl, FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_conjunction(ant), FormulaFct.mkrawdisjunction(suc)))

  /* ---------- formula positions ---------- */

  private def side(loc: Fmaloc): List[Expr] = if (loc.leftlocp) ant else suc
  private def with_side(loc: Fmaloc, fmas: List[Expr]): Seq = if (loc.leftlocp) Seq(fmas, suc) else Seq(ant, fmas)
  private def checked(fpos: Fmapos): List[Expr] = {
    val fmas = side(fpos.theloc)
    if (fpos.thepos < 1 || fpos.thepos > fmas.length) fail else fmas
  }

  def select_fpos(fpos: Fmapos): Expr = checked(fpos)(fpos.thepos - 1)
  def remove_fpos(fpos: Fmapos): Seq = {
    val fmas = checked(fpos)
    with_side(fpos.theloc, fmas.take(fpos.thepos - 1) ::: fmas.drop(fpos.thepos))
  }
  /** the formula at fpos replaced by fma in its place */
  def set_fpos(fpos: Fmapos, fma: Expr): Seq = with_side(fpos.theloc, checked(fpos).updated(fpos.thepos - 1, fma))
  /** the formula at fpos removed and fma put in front of its side (the rules reduce in front) */
  def repl(fpos: Fmapos, fma: Expr): Seq = {
    val rest = remove_fpos(fpos)
    rest.with_side(fpos.theloc, fma :: rest.side(fpos.theloc))
  }
  /** as repl, with the variables vl1 renamed to vl2 in the other formulas */
  def repl_and_rename(fpos: Fmapos, fma: Expr, vl1: List[Xov], vl2: List[Xov]): Seq = {
    val rest = if (vl1.isEmpty) remove_fpos(fpos) else remove_fpos(fpos).mapFmas(_.replace(vl1, vl2, false))
    rest.with_side(fpos.theloc, fma :: rest.side(fpos.theloc))
  }
  /** the formula the argument's position selects; fails for an argument without position */
  def get_rulearg_fma(arg: Rulearg): Expr =
    if (arg.fmaposargp || arg.fmafmaposargp || arg.annotationruleargp || arg.whileinvariantargp ||
        arg.whileinvariantextargp) select_fpos(arg.thefmapos)
    else fail

  def enumerate_left_fmas(p: Expr => Boolean): List[(Expr, Fmapos)] =
    ant.zipWithIndex.collect { case (e, i) if p(e) => (e, Fmapos(Leftloc, i + 1)) }
  def enumerate_right_fmas(p: Expr => Boolean): List[(Expr, Fmapos)] =
    suc.zipWithIndex.collect { case (e, i) if p(e) => (e, Fmapos(Rightloc, i + 1)) }
  def enumerate_fmas(p: Expr => Boolean): List[(Expr, Fmapos)] = enumerate_left_fmas(p) ::: enumerate_right_fmas(p)

  /**
   * The terms and atomic formulas of the sequent (each once), outside in; with freep only those
   * without variables bound inside the sequent.
   */
  def atexprs_of_seq(freep: Boolean): List[Expr] = {
    def atexprs(e: Expr, bound: List[Xov]): List[Expr] = {
      val inner = e.subpexprs_bound.collect { case (sub: Expr, b) => atexprs(sub, b ::: bound) }.flatten
      val atomic = e.typ != GlobalSig.bool_type || e.atfmap
      if (atomic && !(freep && e.vars.exists(bound.contains))) e :: inner else inner
    }
    fmas.flatMap(atexprs(_, Nil)).distinct
  }

  /* ---------- use as simplifier rule ---------- */

  private def literalp(e: Expr): Boolean = e match { case Neg(a) => a.atfmap; case _ => e.atfmap }
  private def preconditions: List[Expr] = if (suc.isEmpty) ant.dropRight(1) else ant
  private def conclusion: Option[Expr] =
    if (suc.length == 1) Some(suc.head) else if (suc.isEmpty && ant.nonEmpty) Some(ant.last) else None

  /**
   * Whether the sequent is usable as a simplifier rule: as one at all (one conclusion, the rest
   * preconditions), as a rewrite rule (an equation or equivalence whose left side is no variable
   * and binds all variables of its right side and of the preconditions) and as a weak rule (a
   * literal conclusion); the last component lists the reasons against.
   */
  def good_as_simp_rule: (Boolean, Boolean, Boolean, List[String]) = conclusion match {
    case None => (false, false, false, List("the sequent has more than one conclusion"))
    case Some(c) =>
      val (rewp, why) = c match {
        case Eq(l, r) => rewritep(l, r)
        case Equiv(l, r) => rewritep(l, r)
        case _ => (false, List("the conclusion is no equation or equivalence"))
      }
      val weakp = literalp(c) || rewp
      (true, rewp, weakp, why ::: (if (weakp) Nil else List("the conclusion is no literal")))
  }
  private def rewritep(l: Expr, r: Expr): (Boolean, List[String]) =
    if (l.xovp) (false, List("the left side is a variable"))
    else if ((r :: preconditions).exists(_.vars.exists(x => !l.vars.contains(x))))
      (false, List("the left side does not contain all variables"))
    else (true, Nil)
  /** literals only, and the conclusion has no variable the preconditions lack */
  def good_as_forward_rule: Boolean = conclusion match {
    case Some(c) => preconditions.nonEmpty && (c :: preconditions).forall(literalp) &&
      c.vars.forall(x => preconditions.exists(_.vars.contains(x)))
    case None => false
  }
  /** a formula to cut with: some precondition */
  def good_as_cut_rule: Boolean = ant.nonEmpty
  /** preconditions, and conclusions that are literals */
  def good_as_elim_rule: Boolean = ant.nonEmpty && suc.nonEmpty && suc.forall(literalp)

  /**
   * The predicate logic test on this goal: closed when it is an axiom (a formula on both sides,
   * true in the succedent or false in the antecedent). Returns the tree, the simplifier rules
   * used, the goal info, and the formulas forwarded and equations dropped (none here).
   */
  def predlogic_test(ginfo: Goalinfo, sysinfo: Systeminfo): (Tree, List[Csimprule], Goalinfo, List[Expr], List[Expr]) = {
    val axiomp = suc.exists(_.truep) || ant.exists(_.falp) || ant.exists(suc.contains)
    (if (axiomp) Vtree(this, Nil, Cosicomment.system_comment("axiom", 0, Nil).copy(cominfo = ginfo)) else this,
     Nil, ginfo, Nil, Nil)
  }
}
