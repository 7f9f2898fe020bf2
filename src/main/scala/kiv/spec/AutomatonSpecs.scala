/*
 * Holds the data of automaton specifications and of refinements between them as immutable case
 * classes that extend Spec. An automaton keeps its labelled operations in groups, each group
 * paired with the invariants for its labels. Its state is derived from its variable lists, not
 * stored. Renaming either kind of spec with setSpecname returns a new copy and leaves the receiver
 * unchanged. A refinement wraps two AutomatonProofs2 values and serves the abstract one as its
 * export and the concrete one as its import.
 */
package kiv.spec

import kiv.expr._
import kiv.lemmabase.LemmaVariant
import kiv.parser.Machine1
import kiv.proof.Seq
import kiv.prog._
import kiv.signature.{Csignature, Signature}

/** Labelled operations of an automaton with the invariants that hold at their labels. */
case class LabopdeclsWithInvariants(labopdecllist: List[LabOpdecl], labinvariants: List[Expr])

/** An automaton: a machine whose threads run labelled operations; its program counters and actions
  * are data types of their own specifications (pcSpec, actionSpec). */
case class AutomatonSpec9(override val specname: String, asmname: Symbol, override val speclist: List[Spec],
                          override val availablesubmachines_direct: List[Machine1], override val csignature: Csignature,
                          override val cgenlist: List[Gen], override val axiomlist: List[Theorem], override val theoremlist: List[Theorem],
                          options: List[DataASMOption], globalstatevars: List[Xov], localstatevars: List[Xov], internalvars: List[Xov],
                          ownthreadvar: Option[Xov], extlabels: List[Op], specialpredicateactions: List[(Op, Expr)], initpred: Expr,
                          labopdecllistWA: List[LabopdeclsWithInvariants], override val decllist: List[Anydeclaration], optrely: Option[Expr],
                          override val speccomment: String, actionsort: Type, pcSpec: Spec, pcsort: Type,
                          override val annotations: List[LabelAssertions2], override val labassertions: List[LabelRangedAssertions0],
                          actionSpec: Spec, override val obligations: List[Theorem], override val gentheoremlist: List[Theorem],
                          override val lemmavariantlist: List[LemmaVariant], override val contracttheoremlist: List[ContractTheorem],
                          override val derivedtheoremlist: List[DerivedTheorem], invariants: List[Expr],
                          override val specparamsignature: Signature, override val specparamaxioms: List[Seq], override val specparamdecls: List[Anydeclaration],
                          override val specsignature: Signature, override val specgens: List[Gen], override val specaxioms: List[Seq],
                          override val specdecls: List[Anydeclaration], override val speclabels: List[LabelVars1]) extends Spec {
  /**
   * Global state variables come first, then local ones. The internal variables and the optional
   * own-thread variable are left out of the state.
   */
  override def state: List[Xov] = globalstatevars ::: localstatevars
  /**
   * Inside the copy arguments, specname still means this spec's current name, so the label
   * assertions in annotations are renamed from the old name to the new one. The labassertions list
   * is copied unchanged.
   */
  def setSpecname(name: String): Spec = copy(specname = name,
    annotations = SpecAssertions.rename_spec_labassertions(annotations, specname, name))
}

/** A refinement of the automaton of abstractspec by that of concretespec: the abstraction
  * formulas, the mapping of labels and of actions. */
case class AutomatonRefinement2(override val specname: String, abstractspec: AutomatonProofs2, concretespec: AutomatonProofs2,
                                override val speclist: List[Spec], override val decllist: List[Anydeclaration], override val speccomment: String,
                                override val csignature: Csignature, override val cgenlist: List[Gen], override val axiomlist: List[Theorem],
                                override val theoremlist: List[Theorem], abstractions: List[Expr], labelmapping: List[(Op, Op)],
                                actionmapping: List[(Op, Op)], override val obligations: List[Theorem], override val gentheoremlist: List[Theorem],
                                override val annotations: List[LabelAssertions2], override val labassertions: List[LabelRangedAssertions0],
                                override val lemmavariantlist: List[LemmaVariant],
                                override val specparamsignature: Signature, override val specparamaxioms: List[Seq], override val specparamdecls: List[Anydeclaration],
                                override val specsignature: Signature, override val specgens: List[Gen], override val specaxioms: List[Seq],
                                override val specdecls: List[Anydeclaration], override val speclabels: List[LabelVars1]) extends Spec {
  /**
   * The abstract automaton is the interface the refinement offers to users.
   */
  override def exportspec: Spec = abstractspec
  /**
   * The concrete automaton is the one the refinement builds on.
   */
  override def importspec: Spec = concretespec
  /**
   * Only the name changes here, unlike AutomatonSpec9.setSpecname. The annotations keep their
   * labels under the old name.
   */
  def setSpecname(name: String): Spec = copy(specname = name)
}
