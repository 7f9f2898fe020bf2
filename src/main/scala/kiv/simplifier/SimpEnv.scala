package kiv.simplifier

import kiv.expr.{Expr, Op}
import kiv.expr.FormulaFct._
import kiv.expr.Exprfuns.mkneg
import kiv.kivstate.{Options, Systeminfo}
import kiv.proof.{Goalinfo, Seq, Text, Tree}
import kiv.proof.TreeConstrs.mkvtree
import kiv.rewrite.{ACIList, InstallCode}
import kiv.rule.{Notestres, Oktestres, Testresult}
import kiv.signature.GlobalSig
import kiv.util.KivType

/** A lemma sequent with the simplifier features it is used with. */
case class SeqWithFeatures(seq: Seq, features: List[String]) extends KivType
object SeqWithFeatures {
  /** the features that make a lemma a simplifier rule (weak, strong and all; l: local) */
  val allsimpfeatures: List[String] = List("ws", "lws", "ss", "lss", "as", "las")
}

/** the selector operations with the terms they select from */
case class Selvarterm(selops: List[Op], selterms: List[Expr]) extends KivType
/** the forward rules of a unit */
case class Forwardrules(fwrules: List[Seq]) extends KivType {
  /** the forward rules are used as they are: nothing is to be compiled for a new signature */
  def maybe_install_forward_functions: Unit = InstallCode.fw_currsig_changed = false
}
/** the rewrite (simplifier) rules of a unit and its AC operations */
case class Dsimplist(simprules: List[Seq], acilist: ACIList) extends KivType {
  def maybe_install_rewrite_functions: Unit = InstallCode.rw_currsig_changed = false
}
/** the simplifier data of a unit */
case class Datasimpstuff(dsimplist: Dsimplist, forwardrules: Forwardrules, selvt: Selvarterm) extends KivType
object Datasimpstuff {
  val empty_datasimpstuff: Datasimpstuff =
    Datasimpstuff(Dsimplist(Nil, ACIList.empty_acilist), Forwardrules(Nil), Selvarterm(Nil, Nil))
}
/** the forward rules and the formulas already forwarded on a goal */
case class Forwardsimpinfo(theforwardrules: Forwardrules, alreadyforwardedfmas: List[Expr]) extends KivType

/** A sequent prepared for the simplifier: its formulas without repetitions. */
case class Structseq(ant: List[Expr], suc: List[Expr]) extends KivType with SimpAllEnvStructseq
/** a structured sequent with the goal info of its goal */
case class StructseqWithFmainfos(structseq: Structseq, goalinfo: Goalinfo) extends KivType

/** What one run of the simplifier used and forwarded. */
class SimpUsedEnv(var alreadyforwarded: List[Expr], val firstround: Boolean, val selvt: Selvarterm, val withCC: Boolean) {
  var rulesprinted: Boolean = false
  var usedrules: List[Csimprule] = Nil

  /** the sequent structured for the simplifier; None when it is an axiom (closed at once) */
  def seqToStructseq(seq: Seq, dlp: Boolean): Option[Structseq] =
    if (PLSimplifier.axiomp(seq.ant, seq.suc)) None else Some(Structseq(seq.ant.distinct, seq.suc.distinct))

  /** as seqToStructseq, with the goal info; with donotclosep an axiom is structured too */
  def seqToStructseqWithFmainfos(seq: Seq, ginfo: Goalinfo, donotclosep: Boolean, el_quantp: Boolean,
                                 preferseqvarsp: Boolean): Option[StructseqWithFmainfos] =
    if (!donotclosep && PLSimplifier.axiomp(seq.ant, seq.suc)) None
    else Some(StructseqWithFmainfos(Structseq(seq.ant.distinct, seq.suc.distinct), ginfo))
}
object SimpUsedEnv {
  def emptySimpUsedEnv(alreadyforwarded: List[Expr], firstround: Boolean, selvt: Selvarterm, withCC: Boolean): SimpUsedEnv =
    new SimpUsedEnv(alreadyforwarded, firstround, selvt, withCC)
}

/**
 * Simplifying one formula of the structured sequent (in the antecedent if antep) against the
 * other formulas: a subformula that is one of them becomes true (antecedent) or false
 * (succedent), and the connectives are simplified.
 */
case class SimpExpEnv(structseq: Structseq, antep: Boolean, discardp: Boolean, firstp: Boolean, checkp: Boolean,
                      depth: Int, simpusedenv: SimpUsedEnv, optcc: Option[Any]) {
  def simplify_expr0_check(phi: Expr, inseqs: List[Expr]): Expr = {
    def without(l: List[Expr]): List[Expr] = { val i = l.indexOf(phi); if (i < 0) l else l.take(i) ::: l.drop(i + 1) }
    val trues = (if (antep) without(structseq.ant) else structseq.ant) ::: inseqs
    val falses = if (antep) structseq.suc else without(structseq.suc)
    PLSimplifier.simp_in_context(phi, trues, falses)
  }
}

/** Propositional reasoning: formulas are built with the connectives from atoms. */
object PLSimplifier {
  /** more atoms than this are not searched through */
  val maxatoms = 16

  private def connectivep(e: Expr): Boolean = e.negp || e.conp || e.disp || e.impp || e.equivp

  /** the atoms of a formula: its subformulas below the connectives */
  def pl_atoms(e: Expr): List[Expr] =
    if (connectivep(e)) e.termlist.flatMap(pl_atoms).distinct else if (e.truep || e.falp) Nil else List(e)

  /** the value under a partial assignment of the atoms (None: not determined) */
  def pl_eval(e: Expr, asg: Map[Expr, Boolean]): Option[Boolean] =
    if (e.truep) Some(true)
    else if (e.falp) Some(false)
    else if (e.negp) pl_eval(e.fma, asg).map(!_)
    else if (e.conp || e.disp || e.impp) {
      val a = pl_eval(e.fma1, asg).map(v => if (e.impp) !v else v)
      val b = pl_eval(e.fma2, asg)
      val dominant = !e.conp
      if (a.contains(dominant) || b.contains(dominant)) Some(dominant)
      else if (a.isDefined && b.isDefined) Some(!dominant) else None
    }
    else if (e.equivp) for (a <- pl_eval(e.fma1, asg); b <- pl_eval(e.fma2, asg)) yield a == b
    else asg.get(e)

  private def satisfiable(fmas: List[Expr], atoms: List[Expr], asg: Map[Expr, Boolean]): Boolean = {
    val vals = fmas.map(pl_eval(_, asg))
    if (vals.contains(Some(false))) false
    else if (vals.forall(_.contains(true))) true
    else atoms match {
      case a :: rest => satisfiable(fmas, rest, asg + (a -> true)) || satisfiable(fmas, rest, asg + (a -> false))
      case Nil => false
    }
  }

  /** ant |- suc holds propositionally (false when it has too many atoms to search) */
  def pl_valid(ant: List[Expr], suc: List[Expr]): Boolean = {
    val fmas = ant ::: suc.map(mkneg)
    val atoms = fmas.flatMap(pl_atoms).distinct
    atoms.length <= maxatoms && !satisfiable(fmas, atoms, Map())
  }

  /** an axiom: false on the left, true on the right, or a formula on both sides */
  def axiomp(ant: List[Expr], suc: List[Expr]): Boolean =
    ant.exists(_.falp) || suc.exists(_.truep) || ant.exists(suc.contains)

  /** the formula with the subformulas known true or false replaced and the connectives simplified */
  def simp_in_context(e: Expr, trues: List[Expr], falses: List[Expr]): Expr = {
    def simp(f: Expr): Expr =
      if (trues.contains(f)) GlobalSig.true_op
      else if (falses.contains(f)) GlobalSig.false_op
      else if (f.negp) mk_t_f_neg(simp(f.fma))
      else if (f.conp) mk_t_f_con(simp(f.fma1), simp(f.fma2))
      else if (f.disp) mk_t_f_dis(simp(f.fma1), simp(f.fma2))
      else if (f.impp) mk_t_f_imp(simp(f.fma1), simp(f.fma2))
      else f
    simp(e)
  }

  /** whether the propositional part of the sequent implies phi (the other arguments are not needed for that) */
  def testSeqImpliesPhi(seq: Seq, phi: Expr, simpstuff: Datasimpstuff, opts: Options, fwinfo: Forwardsimpinfo,
                        dlprogp: Boolean): Testresult =
    if (pl_valid(seq.ant, phi :: seq.suc)) Oktestres else Notestres
}

extension (tree: Tree) {
  /**
   * The predicate logic test of a goal: a propositionally valid goal is closed. The result is the
   * tree, the simplifier rules used, the goal info, the formulas forwarded and the equations dropped.
   */
  def predlogic_test(ginfo: Goalinfo, sysinfo: Systeminfo): (Tree, List[Csimprule], Goalinfo, List[Expr], List[Expr]) = {
    val seq = tree.concl_2
    if (PLSimplifier.pl_valid(seq.ant, seq.suc)) (mkvtree(seq, Nil, Text("pl-simplify")), Nil, ginfo, Nil, Nil)
    else (tree, Nil, ginfo, Nil, Nil)
  }
}
