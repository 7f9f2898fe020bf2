package kiv.mvmatch

import kiv.expr.{Expr, Xov}
import kiv.heuristic.PatternEntry
import kiv.instantiation.Substlist
import kiv.proof.Seq
import kiv.prog.{Apl, Rvardecl, Vardecl, Vdecl}
import kiv.signature.CurrentsigPatSeq
import kiv.tl.Tlseq
import kiv.util.KivType
import zentelio.util.Basicfuns.fail

/** A pattern for sequents: patterns for the antecedent and the succedent formulas (formula-list
  * metavariables stand for any part of them). */
case class PatSeq(patant: List[PatExpr], patsuc: List[PatExpr]) extends KivType
  with ApplyPatMatchPatSeq
  with CompApplyPatMatchPatSeq
  with PatMatchingPatSeq
  with CurrentsigPatSeq
  with PatCompound
  with Pat[Seq]

/** A pattern for the state of a temporal-logic rule: its environment and its formula. */
case class PatTlseq(pattlseq_env: PatExpr, pattlseq_expr: PatExpr) extends KivType
  with ApplyPatMatchPatTlseq
  with PatMatchingPatTlseq
  with PatCompound
  with Pat[Tlseq]

/** A pattern for a variable declaration of a let. */
sealed abstract class PatVdecl extends KivType with CompApplyPatMatchPatVdecl with PatCompound with Pat[Vdecl] {
  def apply_patmatch(mt: MVMatch): Vdecl = comp_apply_patmatch(mt)
}
case class PatVardecl(xvar: PatExpr, term: PatPExpr) extends PatVdecl {
  def patmatch(obj: Vdecl, mt: MVMatch): MVMatch = obj match {
    case Vardecl(x, t) => term.patmatch_pexpr(t, xvar.patmatch(x, mt))
    case _ => fail
  }
}
case class PatRvardecl(xvar: PatExpr) extends PatVdecl {
  def patmatch(obj: Vdecl, mt: MVMatch): MVMatch = obj match {
    case Rvardecl(x) => xvar.patmatch(x, mt)
    case _ => fail
  }
}

/** A pattern for the actual parameters of a call. */
case class PatApl(patavalueparams: List[PatPExpr], patavarparams: List[PatExpr], pataoutparams: List[PatExpr])
  extends KivType with PatMatchingPatApl with PatCompound with Pat[Apl] {
  def patmatch(obj: Apl, mt: MVMatch): MVMatch = patmtch(obj, mt)
  def apply_patmatch(mt: MVMatch): Apl =
    Apl(PatMatching.inst_list(patavalueparams, mt).asInstanceOf[List[kiv.expr.PExpr]],
        PatMatching.inst_list(patavarparams, mt).asInstanceOf[List[Expr]],
        PatMatching.inst_list(pataoutparams, mt).asInstanceOf[List[Expr]])
}

/** A pattern for a substitution: variables and the terms that replace them. */
case class PatSubstlist(patsuvarlist: List[PatExpr], patsutermlist: List[PatExpr])
  extends KivType with PatMatchingPatSubstlist with PatCompound with Pat[Substlist] {
  def apply_patmatch(mt: MVMatch): Substlist =
    Substlist(PatMatching.inst_list(patsuvarlist, mt).map { case x: Xov => x; case _ => fail },
              PatMatching.inst_list(patsutermlist, mt).asInstanceOf[List[Expr]])
  /** the substitution checked against a (new) lemma sequent: all its variables must occur there */
  def adjust_substlist(seq: Seq, entry: PatternEntry): Either[String, PatSubstlist] = {
    val seqvars = seq.vars
    val missing = patsuvarlist.collect { case x: Xov if !seqvars.contains(x) => x }
    if (missing.isEmpty) Right(this)
    else Left("The variables " + missing.map(_.xovsym.name).mkString(", ") + " of the substitution do not occur in the lemma")
  }
  /** the variables vars replaced by the metavariables mvs */
  def mvtise(vars: List[Xov], mvs: List[Xov]): PatSubstlist = {
    def mvt(p: PatExpr): PatExpr = p match {
      case x: Xov if vars.contains(x) => mvs(vars.indexOf(x))
      case _ => p
    }
    PatSubstlist(patsuvarlist.map(mvt), patsutermlist.map(mvt))
  }
  def fpatsubstlist: String =
    patsuvarlist.zip(patsutermlist).map { case (v, t) => v.toString + " -> " + t.toString }.mkString(", ")
}

/** The rule argument of a heuristic pattern entry. */
trait PatRulearg {
  /** the argument with the variables vars replaced by the metavariables mvs */
  def mvtise_patspec(vars: List[Xov], mvs: List[Xov]): PatRulearg = this
  /** the argument as text */
  def fpatrulearg: String = ""
}

/** The argument of "apply lemma" in a pattern entry: the lemma (of a spec instance), its sequent and
  * the substitution. */
case class PatApplyLemmaarg(patapplylemmaoptspecinst: Option[(String, String)], patapplylemmaname: String,
                            patapplylemmaseq: Seq, patapplylemmasulist: PatSubstlist) extends KivType with PatRulearg {
  override def mvtise_patspec(vars: List[Xov], mvs: List[Xov]): PatRulearg =
    copy(patapplylemmasulist = patapplylemmasulist.mvtise(vars, mvs))
  override def fpatrulearg: String =
    patapplylemmaoptspecinst.map(si => si._1 + "[" + si._2 + "].").getOrElse("") + patapplylemmaname +
      (if (patapplylemmasulist.patsuvarlist.isEmpty) "" else " with " + patapplylemmasulist.fpatsubstlist)
}

/** The argument of "apply rewrite lemma" in a pattern entry. */
case class PatRewritearg(patrewriteoptspecinst: Option[(String, String)], patrewritelemmaname: String,
                         patrewritelemmaseq: Seq, patrewritesulist: PatSubstlist) extends KivType with PatRulearg {
  override def mvtise_patspec(vars: List[Xov], mvs: List[Xov]): PatRulearg =
    copy(patrewritesulist = patrewritesulist.mvtise(vars, mvs))
  override def fpatrulearg: String =
    patrewriteoptspecinst.map(si => si._1 + "[" + si._2 + "].").getOrElse("") + patrewritelemmaname +
      (if (patrewritesulist.patsuvarlist.isEmpty) "" else " with " + patrewritesulist.fpatsubstlist)
}
