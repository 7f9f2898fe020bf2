package kiv.lemmabase

import kiv.expr.Xov
import kiv.lemmabase.LemmainfoList.toLemmainfoList
import kiv.proof.Seq
import kiv.signature.Signature
import kiv.spec.{Datasortdef, Mapping, Morphism, Spec}
import kiv.util.KivType
import zentelio.util.Basicfuns.fail

/** The lemma bases of a specification below the unit: one for each instance of it. */
case class Speclemmabase(speclbname: String, speclbbases: List[Instlemmabase]) extends KivType

/**
 * The lemma base of an instance of a specification: its name and lemmas, the signatures of the
 * specification and of its axioms, the axiom names, the recursive definitions, the morphisms and
 * mappings that made the instance from the specification, whether the axioms are used in
 * reductions, and the data type definitions and extension axioms when the instance has them.
 */
case class Instlemmabase(instlbname: String, instlbbase: Lemmabase, instlbtopsigs: List[Signature],
                         instlbaxsigs: List[Signature], instlbaxnas: List[String], instlbrecdefs: List[Recdef],
                         instlbmapmorphs: List[Mapmorph], useinaxredp: Boolean,
                         instlbdatasortdefsbag: Option[List[Datasortdef]], instlbextaxiomsbag: Option[List[Seq]])
  extends KivType with SpeclemmabaseFctInstlemmabase

/** A morphism or a mapping (with the generic specification and the actual variables) applied to a lemma base. */
sealed abstract class Mapmorph extends KivType
case class Mmorphism(morph: Morphism) extends Mapmorph
case class Mmapping(mapping: Mapping, gspec: Spec, avars: List[Xov]) extends Mapmorph

/** The lemma bases of the specifications below a unit, with the functions on them. */
case class SpeclemmabaseList(speclemmabaselist: List[Speclemmabase]) {
  /** f applied to every lemma of every instance, with the names of specification and instance */
  def extract[B](f: (Lemmainfo0, String, String) => B): List[B] =
    for (spb <- speclemmabaselist; ilb <- spb.speclbbases; l <- ilb.instlbbase.thelemmas)
      yield f(l, spb.speclbname, ilb.instlbname)
  def mapBases(f: Lemmabase => Lemmabase): List[Speclemmabase] =
    speclemmabaselist.map(spb => spb.copy(speclbbases = spb.speclbbases.map(ilb => ilb.copy(instlbbase = f(ilb.instlbbase)))))
  def get_all_lemmagoals_from_specbases: List[Lemmagoal] = extract((l, _, _) => l.lemmagoal).distinct

  private def instbases(spec: String): List[Instlemmabase] =
    speclemmabaselist.find(_.speclbname == spec).getOrElse(fail).speclbbases
  /** the sequent of the lemma name of instance inst of specification spec, with the instance's name */
  def get_speclemma_plus(spec: String, inst: String, name: String): (Seq, String) = {
    val ilb = instbases(spec).find(_.instlbname == inst).getOrElse(fail)
    (ilb.instlbbase.theseqlemmas.get_lemma(name).thelemma, ilb.instlbname)
  }
  /** as get_speclemma_plus; the instance "" stands for the first instance that has the lemma */
  def get_speclemma_plus_nullinstok(spec: String, inst: String, name: String): (Seq, String) =
    if (inst.nonEmpty) get_speclemma_plus(spec, inst, name)
    else instbases(spec).find(_.instlbbase.theseqlemmas.exists(_.lemmaname == name)) match {
      case Some(ilb) => (ilb.instlbbase.theseqlemmas.get_lemma(name).thelemma, ilb.instlbname)
      case None => fail
    }

  /**
   * For each used lemma (specification, instance, name, statement): whether the name is still
   * there, whether the statement is still there (under any name), and whether the lemma of that
   * name still has that statement.
   */
  def compute_spec_lem_statusstar(lemmas: List[(String, String, String, Lemmagoal)])
      : List[((String, String, String, Lemmagoal), Boolean, Boolean, Boolean)] =
    lemmas.map { case lem@(spec, inst, name, goal) =>
      val linfos = speclemmabaselist.filter(_.speclbname == spec).flatMap(_.speclbbases)
        .filter(_.instlbname == inst).flatMap(_.instlbbase.thelemmas)
      val named = linfos.find(_.lemmaname == name)
      (lem, named.isDefined, linfos.exists(_.lemmagoal == goal), named.exists(_.lemmagoal == goal))
    }
}

object SpeclemmabaseList {
  implicit def toSpeclemmabaseList(bases: List[Speclemmabase]): SpeclemmabaseList = SpeclemmabaseList(bases)
}

/** Names of instance lemma bases. */
object Speclemmabasefct {
  /** the name of the instance inst after the morphism or mapping name */
  def concat_name(name: String, inst: String): String = if (inst.isEmpty) name else name + "-" + inst
}
