package kiv.lemmabase

import kiv.expr.{Expr, Op}
import kiv.prog.Procdecl
import kiv.project.Unitname
import kiv.proof.{Proofinfo, Seq, Tree}
import kiv.signature.Currentsig
import kiv.simplifier.SeqWithFeatures
import kiv.smt.{KIVLemmaName, SMTInfo}
import kiv.spec.Gen
import kiv.util.KivType
import zentelio.util.Basicfuns.fail
import zentelio.util.{Primitive, Typeerror}

/** The kind of a lemma: axiom, theorem to prove, proof obligation, lemma of the SMT translation. */
abstract class Lemmatype extends KivType {
  def axiomp: Boolean = false
  def obligationlemmap: Boolean = false
}
/** an axiom of the specification (needs no proof) */
case object Axiomlemma extends Lemmatype { override def axiomp: Boolean = true }
/** a theorem, proved in the unit */
case object Theoremlemma extends Lemmatype
/** a lemma the SMT translation generated */
case object SMTlemma extends Lemmatype

/**
 * A lemma of a lemma base: its name, statement, kind and comment; the reasons why its proof is
 * invalid (none: valid); its simplifier features (also "copied" for a copied lemma); its history
 * (what happened, when); the lemmas its proof uses; whether a proof exists, in which files, with
 * its size and open main goals; the proof and its info when they are loaded; the SMT information.
 */
case class Lemmainfo0(lemmaname: String, lemmagoal: Lemmagoal, lemmatype: Lemmatype, lemmacomment: String,
                      validity: List[Validstate], simpfeatures: List[String], histinfo: List[(String, Long)],
                      usedlemmas: List[String], proofexistsp: Boolean, prooffilename: String,
                      infofilename: String, proofsteps: Int, useractions: Int, maingoals: List[Seq],
                      optproof: Option[Tree], optproofinfo: Option[Proofinfo], smtinfos: List[SMTInfo])
  extends KivType
  with kiv.latex.LatexPrintLemmainfo
  with kiv.spec.MorphismFctLemmainfo
  with kiv.signature.CurrentsigLemmainfo
{
  /** the proof, the proof info is held in memory */
  def proofstoredp: Boolean = optproof.isDefined
  def infosstoredp: Boolean = optproofinfo.isDefined
  def lemmaproof: Tree = optproof.getOrElse(throw Typeerror(List("No proof of " + lemmaname + " in memory")))
  def lemmaproofinfo: Proofinfo = optproofinfo.getOrElse(throw Typeerror(List("No proof info of " + lemmaname + " in memory")))
  def thelemma: Seq = lemmagoal.thegoalseq

  def is_axiom: Boolean = lemmatype.axiomp
  def mustbeprovedp: Boolean = lemmatype.obligationlemmap
  def is_copied_lemma: Boolean = simpfeatures.contains("copied")
  def is_simprule: Boolean = simpfeatures.exists(Lemmainfo.globalsimpfeatures.contains)
  def is_localsimprule: Boolean = simpfeatures.exists(Lemmainfo.localsimpfeatures.contains)
  /** no reason against the proof */
  def strongvalidp: Boolean = validity.isEmpty
  /** the proof itself still holds; only lemmas or simplifier rules it uses have changed */
  def weakvalidp: Boolean = validity.forall(v => v.usedchangedp || v.simpchangedp)
  /** a complete and valid proof exists */
  def provedp: Boolean = proofexistsp && maingoals.isEmpty && strongvalidp

  def otherDependencies: List[KIVLemmaName] = smtinfos.flatMap(_.otherDependencies).distinct

  def setSimpfeatures(features: List[String]): Lemmainfo0 = copy(simpfeatures = features)
  def set_thelemma(seq: Seq): Lemmainfo0 = lemmagoal match {
    case g: Seqgoal => copy(lemmagoal = g.copy(goalseq = seq))
    case _ => copy(lemmagoal = Seqgoal(seq))
  }
  def set_thedecllemma(expr: Expr, procdecl: Procdecl): Lemmainfo0 = copy(lemmagoal = Declarationgoal(expr, procdecl))
  def set_thegenlemma(gen: Gen): Lemmainfo0 = lemmagoal match {
    case g: Gengoal => copy(lemmagoal = g.copy(goalgen = gen))
    case _ => copy(lemmagoal = Gengoal(gen))
  }
  def set_thenoethlemma(op: Op): Lemmainfo0 = lemmagoal match {
    case g: Noethgoal => copy(lemmagoal = g.copy(goalnoeth = op))
    case _ => copy(lemmagoal = Noethgoal(op))
  }
  /** the sequent and the SMT patterns with f applied to every formula */
  def applySeqandSMTInfo(f: Expr => Expr): Lemmainfo0 =
    if (!lemmagoal.seqgoalp) this
    else set_thelemma(thelemma.mapFmas(f)).copy(smtinfos = smtinfos.map(_.applyExprFun(f)))

  def set_proof_in_lemmainfo(tree: Tree): Lemmainfo0 = copy(optproof = Some(tree))
  def set_proofinfo_in_lemmainfo(info: Proofinfo): Lemmainfo0 = copy(optproofinfo = Some(info))

  /** the proof invalid because the lemma name it uses has changed */
  def add_to_invalid_usedchanged(name: String): Lemmainfo0 = validity.find(_.usedchangedp) match {
    case Some(old) => copy(validity = validity.map(v => if (v eq old) Usedchanged(Primitive.adjoin(name, old.theusedchanged)) else v))
    case None => copy(validity = validity :+ Usedchanged(List(name)))
  }

  /** the features of newlinfo that are no simplifier features (e.g. "copied"), and its SMT information */
  def update_special_features(newlinfo: Lemmainfo0): Lemmainfo0 = {
    def simpp(f: String) = SeqWithFeatures.allsimpfeatures.contains(f)
    copy(simpfeatures = (simpfeatures.filter(simpp) ::: newlinfo.simpfeatures.filterNot(simpp)).distinct,
         smtinfos = newlinfo.smtinfos)
  }

  /** the lemma, the lemmas it uses and the invalidity entries renamed by rens (old name, new name) */
  def change_linfos_intern_apply_renaming(rens: List[(String, String)]): Lemmainfo0 = {
    def ren(name: String) = rens.find(_._1 == name).map(_._2).getOrElse(name)
    val newname = ren(lemmaname)
    copy(lemmaname = newname, usedlemmas = usedlemmas.map(ren),
         validity = validity.map(v => if (v.usedchangedp) Usedchanged(v.theusedchanged.map(ren)) else v),
         prooffilename = if (newname == lemmaname) prooffilename else Lemmainfo.standard_prooffilename(newname),
         infofilename = if (newname == lemmaname) infofilename else Lemmainfo.standard_infofilename(newname))
  }

  /** the lemma with the reason why its statement does not fit the signature csig; fails if it fits */
  def check_siginvalid_lemmainfo_fail(unit_name: Unitname, csig: Currentsig): (Lemmainfo0, String) = {
    val vars = if (lemmagoal.seqgoalp) thelemma.vars else Nil
    val (okp, reason) = currentsig.csigs_over_csig_reasonp(vars, csig)
    if (okp) fail else (this, reason)
  }
}

object Lemmainfo0 {
  /** a new lemma without proof, with the standard proof file names */
  def mk_lemmainfo(name: String, goal: Lemmagoal, ltype: Lemmatype, comment: String): Lemmainfo0 =
    Lemmainfo0(name, goal, ltype, comment, Nil, Nil, Nil, Nil, false, Lemmainfo.standard_prooffilename(name),
               Lemmainfo.standard_infofilename(name), 0, 0, Nil, None, None, Nil)
  /** a lemma the SMT translation generated */
  def mk_smt_lemmainfo(name: String, seq: Seq): Lemmainfo0 = mk_lemmainfo(name, Seqgoal(seq), SMTlemma, "")
}

/** Lemma histories and feature names. */
object Lemmainfo {
  /** the simplifier features of global and of local simplifier rules */
  val localsimpfeatures: List[String] = SeqWithFeatures.allsimpfeatures.filter(_.startsWith("l"))
  val globalsimpfeatures: List[String] = SeqWithFeatures.allsimpfeatures.filterNot(localsimpfeatures.contains)

  def standard_prooffilename(name: String): String = name + kiv.fileio.GlobalFileDirNames.proof_string
  def standard_infofilename(name: String): String = name + kiv.fileio.GlobalFileDirNames.proof_info_string

  /** the history with the event what noted now */
  def update_lemma_history(hist: List[(String, Long)], what: String): List[(String, Long)] =
    hist :+ (what, System.currentTimeMillis)
}

/** A list of lemmas, with the functions on it. */
case class LemmainfoList(lemmainfolist: List[Lemmainfo0])
  extends ChangeLemmainfoList with kiv.latex.LatexHistoryLemmainfoList
{
  /** the lemma name; fails if there is none */
  def get_lemma(name: String): Lemmainfo0 = lemmainfolist.find(_.lemmaname == name).getOrElse(fail)
  /** the lemmas with the lemma name replaced by linfo */
  def subst_linfo(name: String, linfo: Lemmainfo0): List[Lemmainfo0] =
    lemmainfolist.map(l => if (l.lemmaname == name) linfo else l)
  /** the lemmas whose proofs use one of names */
  def directly_usedby_lemmas(names: List[String]): List[String] =
    lemmainfolist.filter(_.usedlemmas.exists(names.contains)).map(_.lemmaname)
  def lemmanames: List[String] = lemmainfolist.map(_.lemmaname)
  def unproved_linfos: List[Lemmainfo0] = lemmainfolist.filter(l => !l.is_axiom && !l.provedp)
  def axiom_linfos: List[Lemmainfo0] = lemmainfolist.filter(_.is_axiom)
}

object LemmainfoList {
  implicit def toLemmainfoList(lemmas: List[Lemmainfo0]): LemmainfoList = LemmainfoList(lemmas)
}

/** Lemmas that are variants of a lemma: its name, the variant's name and statement. */
case class LemmaVariant(lemmaname: String, variantname: String, variantseq: Seq) extends KivType

/** What a heuristic notes on the lemmas of a specification. */
abstract class Extralemmabase extends KivType with kiv.spec.SpecsFctExtralemmabase {
  def noextralemmabasep: Boolean = false
  /** the less predicates, size functions and constructors of the specification */
  def prdslot: List[Op] = Nil
  def sizeslot: List[Op] = Nil
  def constrslot: List[Op] = Nil
}
/** the less predicates, size functions and constructors the heuristics use; specheuno: a version */
case class Specheuinfo(override val prdslot: List[Op], override val sizeslot: List[Op],
                       override val constrslot: List[Op], specheuno: Int) extends Extralemmabase
