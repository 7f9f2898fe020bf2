package kiv.smt

import kiv.expr.{Op, TyAp, TyCo}
import kiv.lemmabase.{Instlemmabase, Lemmabase, Lemmainfo0, Speclemmabase}
import kiv.project.Devgraph
import kiv.proof.Seq
import kiv.smt.ToolBox._
import kiv.spec.{Datasortdef, Spec}

/**
 * A specification as the SMT translation sees it: the lemma bases (the top specification's first),
 * the sorts and operations without a built-in meaning, and the datatypes and instances of library
 * specifications that a solver may know natively. Every phase of Algorithm maps one ExportSpec to
 * the next.
 */
case class ExportSpec(allspecbases: List[Speclemmabase],
                      uninterpretedSorts: Set[TyCo],
                      uninterpretedOps: Set[Op],
                      dataTypes: List[AnyDatatype],
                      arrayInstances: List[ArrayInstance],
                      unconstrainedArrayInstances: List[ArrayInstance],
                      listInstances: List[ListInstance],
                      setInstances: List[SetInstance])

object ExportSpec {
  /**
   * Exports the lemmas the proof node may use: the lemma base base of the specification specname
   * (it comes first) and the bases of the specifications below it. Only lemmas of predicate logic
   * are kept. The sorts and operations are those the lemmas use, without bool and the logical
   * connectives. The free data types (of sorts without parameters) of topspec and the specs below it are
   * exported as datatypes: a solver knows that their constructors are distinct and injective.
   */
  def apply(specname: String, topspec: Spec, base: Lemmabase, speclemmabases: List[Speclemmabase],
            devgraph: Devgraph): ExportSpec = {
    val (own, others) = speclemmabases.partition(_.speclbname == specname)
    val top = own.headOption match {
      case Some(sb) if sb.speclbbases.nonEmpty =>
        sb.copy(speclbbases = sb.speclbbases.head.copy(instlbbase = base) :: sb.speclbbases.tail)
      case _ =>
        Speclemmabase(specname, List(Instlemmabase(specname, base, Nil, Nil, Nil, Nil, Nil, false, None, None)))
    }
    val bases = (top :: others).mapBases(b => b.copy(thelemmas = b.thelemmas.filter(plLemma)))
    val fmas = bases.extract((l: Lemmainfo0, _: String, _: String) => seqFmas(l.thelemma)).flatten
    val ops = fmas.flatMap(opsOf).toSet -- logicalOps
    val sorts = fmas.flatMap(typesOf).flatMap(sortsOfType).toSet
    val datatypes = (topspec :: SMTCheck.subspecs(topspec)).flatMap(_.datasortdeflist).collect {
      case Datasortdef(TyAp(tyco, Nil), cs, true) =>
        FreeDatatype(tyco, cs.map(c => DatatypeConstructor(c.constructorop, c.selectorlist.map(_.selectorop))))
    }
    ExportSpec(bases, sorts, ops, datatypes, Nil, Nil, Nil, Nil)
  }
}

/**
 * A goal on its way through the goal phases of Algorithm: the goal, the operations and sorts the
 * phases introduced for it and the axioms they generated (SMT lemmas whose names contain a space).
 */
case class GoalTransformationState(goal: Seq, ops: Set[Op] = Set(), axioms: List[Lemmainfo0] = Nil,
                                   sorts: Set[TyCo] = Set())
