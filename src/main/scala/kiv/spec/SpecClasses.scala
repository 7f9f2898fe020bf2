/*
 * Defines the concrete kinds of specification as case classes extending Spec, each holding its
 * parts as constructor fields that override the empty defaults in Spec. Most kinds also store the
 * aggregated spec parts (specsignature, specgens, specaxioms and the others) as fields, which
 * replaces the defaults in Spec that fold over speclist. BasicSpec3, DataASMReductionSpec6,
 * ReducedDataASMSpec and DataASMRenamingSpec keep those folds. A few members are derived instead
 * of stored: generation clauses come from data sort definitions, and state, declarations or
 * machines come from a wrapped data ASM. setSpecname always returns a copy, and the kinds that
 * carry annotations also rename the specification inside those labelled assertions.
 */
package kiv.spec

import kiv.dataasm.{DataASMType, Reduction}
import kiv.expr._
import kiv.lemmabase.LemmaVariant
import kiv.parser.Machine1
import kiv.proof.Seq
import kiv.prog._
import kiv.signature.{Csignature, Signature}

/* The kinds of specifications. The constructors that check and build them are in SpecConstrs. */

/** A specification of sorts, operations and axioms without subspecifications. */
case class BasicSpec3(override val specname: String, override val csignature: Csignature, override val cgenlist: List[Gen],
                      override val axiomlist: List[Theorem], override val theoremlist: List[Theorem],
                      override val speccomment: String) extends Spec {
  /**
   * BasicSpec3 has no subspecifications, so the default folds in Spec reduce to its own parts.
   * With speclist empty, specsignature is signature, specgens is cgenlist, and specaxioms is the
   * sequents of axiomlist, since genaxiomlist stays empty. Renaming only swaps the name, because
   * annotations are empty by default.
   */
  def setSpecname(name: String): Spec = copy(specname = name)
}

/** A data specification: data types over the subspecifications. */
case class BasicdataSpec4(override val specname: String, override val speclist: List[Spec], override val datasortdeflist: List[Datasortdef],
                          override val varcommentlist: List[(Xov, String)], sizefctcommentlist: List[(Op, String)],
                          lessprdcommentlist: List[(Op, String)], override val speccomment: String,
                          override val csignature: Csignature, override val genaxiomlist: List[Theorem],
                          override val specparamsignature: Signature, override val specparamaxioms: List[Seq], override val specparamdecls: List[Anydeclaration],
                          override val specsignature: Signature, override val specgens: List[Gen], override val specaxioms: List[Seq],
                          override val specdecls: List[Anydeclaration], override val speclabels: List[LabelVars1]) extends Spec {
  /**
   * The generation clauses are not stored but rebuilt by DataspecConstrs.gens_of_datasortdefs on
   * every call, so a copy with a different datasortdeflist gets matching own clauses. specgens is
   * a separate stored field.
   */
  override def cgenlist: List[Gen] = DataspecConstrs.gens_of_datasortdefs(datasortdeflist)
  /**
   * Only the name changes. Every stored part, including the aggregated spec fields, is kept as is,
   * and there are no annotations to rename.
   */
  def setSpecname(name: String): Spec = copy(specname = name)
}

/** A generic specification: a parameter specification, used specifications and an enrichment. */
case class GenSpec4(override val specname: String, parameterspec: Spec, usedspeclist: List[Spec], override val speclist: List[Spec],
                    override val csignature: Csignature, override val cgenlist: List[Gen], override val axiomlist: List[Theorem],
                    override val theoremlist: List[Theorem], override val rawdecllist: List[Anydeclaration],
                    override val decllist: List[Anydeclaration], override val annotations: List[LabelAssertions2],
                    override val labassertions: List[LabelRangedAssertions0], override val speccomment: String,
                    override val gentheoremlist: List[Theorem],
                    override val specparamsignature: Signature, override val specparamaxioms: List[Seq], override val specparamdecls: List[Anydeclaration],
                    override val specsignature: Signature, override val specgens: List[Gen], override val specaxioms: List[Seq],
                    override val specdecls: List[Anydeclaration], override val speclabels: List[LabelVars1]) extends Spec {
  /**
   * The argument list is evaluated before the copy is made, so specname there is still the old
   * name. rename_spec_labassertions therefore receives the annotations together with the old and
   * the new name, and the copy gets the result. The aggregated speclabels field, whose LabelVars1
   * entries also carry a specname, is copied unchanged.
   */
  def setSpecname(name: String): Spec = copy(specname = name,
    annotations = SpecAssertions.rename_spec_labassertions(annotations, specname, name))
}

/** A specification with parameters, used specifications, data types, signature, axioms and declarations. */
case class ComplexSpec4(override val specname: String, parameterspeclist: List[Spec], override val speclist: List[Spec],
                        extintusedspeclist: List[ExtIntSpec], override val datasortdeflist: List[Datasortdef],
                        override val varcommentlist: List[(Xov, String)], sizefctcommentlist: List[(Op, String)],
                        lessprdcommentlist: List[(Op, String)], override val csignature: Csignature, override val cgenlist: List[Gen],
                        override val axiomlist: List[Theorem], override val theoremlist: List[Theorem],
                        override val rawdecllist: List[Anydeclaration], override val decllist: List[Anydeclaration],
                        override val annotations: List[LabelAssertions2], override val labassertions: List[LabelRangedAssertions0],
                        override val speccomment: String, override val gentheoremlist: List[Theorem], override val genaxiomlist: List[Theorem],
                        override val specparamsignature: Signature, override val specparamaxioms: List[Seq], override val specparamdecls: List[Anydeclaration],
                        override val specsignature: Signature, override val specgens: List[Gen], override val specaxioms: List[Seq],
                        override val specdecls: List[Anydeclaration], override val speclabels: List[LabelVars1]) extends Spec {
  /**
   * Same renaming as in GenSpec4: the old name is read from this instance and passed with the new
   * one to rename_spec_labassertions. All other fields, such as extintusedspeclist and
   * rawdecllist, are copied unchanged.
   */
  def setSpecname(name: String): Spec = copy(specname = name,
    annotations = SpecAssertions.rename_spec_labassertions(annotations, specname, name))
}

/** A generic data specification: data types over a parameter specification. */
case class GendataSpec5(override val specname: String, parameterspec: Spec, usedspeclist: List[Spec], override val speclist: List[Spec],
                        override val datasortdeflist: List[Datasortdef], override val varcommentlist: List[(Xov, String)],
                        sizefctcommentlist: List[(Op, String)], lessprdcommentlist: List[(Op, String)], override val speccomment: String,
                        override val csignature: Csignature, override val genaxiomlist: List[Theorem],
                        override val specparamsignature: Signature, override val specparamaxioms: List[Seq], override val specparamdecls: List[Anydeclaration],
                        override val specsignature: Signature, override val specgens: List[Gen], override val specaxioms: List[Seq],
                        override val specdecls: List[Anydeclaration], override val speclabels: List[LabelVars1]) extends Spec {
  /**
   * As in BasicdataSpec4, the own generation clauses are derived from datasortdeflist on each
   * call, while genaxiomlist is a stored field.
   */
  override def cgenlist: List[Gen] = DataspecConstrs.gens_of_datasortdefs(datasortdeflist)
  /**
   * A plain copy with the new name; parameterspec and usedspeclist are kept.
   */
  def setSpecname(name: String): Spec = copy(specname = name)
}

/** An enrichment of specifications by signature, axioms, theorems and declarations. */
case class EnrichedSpec4(override val specname: String, override val speclist: List[Spec], override val availablesubmachines_direct: List[Machine1],
                         override val csignature: Csignature, override val cgenlist: List[Gen], override val axiomlist: List[Theorem],
                         override val theoremlist: List[Theorem], override val rawdecllist: List[Anydeclaration],
                         override val decllist: List[Anydeclaration], override val annotations: List[LabelAssertions2],
                         override val labassertions: List[LabelRangedAssertions0], override val speccomment: String,
                         override val gentheoremlist: List[Theorem],
                         override val specparamsignature: Signature, override val specparamaxioms: List[Seq], override val specparamdecls: List[Anydeclaration],
                         override val specsignature: Signature, override val specgens: List[Gen], override val specaxioms: List[Seq],
                         override val specdecls: List[Anydeclaration], override val speclabels: List[LabelVars1]) extends Spec {
  /**
   * Renames the specification in the annotations as well. availablesubmachines_direct is a stored
   * field here, so the machines offered to users of this specification do not depend on speclist
   * and survive the copy unchanged.
   */
  def setSpecname(name: String): Spec = copy(specname = name,
    annotations = SpecAssertions.rename_spec_labassertions(annotations, specname, name))
}

/** A specification of proof rules: rule operations and rules over the subspecifications. */
case class RuleSpec5(override val specname: String, override val speclist: List[Spec], override val csignature: Csignature,
                     ruleopcommentlist: List[(Op, String)], override val varcommentlist: List[(Xov, String)], rulelist: List[Rulespecrule],
                     override val speccomment: String, override val axiomlist: List[Theorem], override val theoremlist: List[Theorem],
                     override val specparamsignature: Signature, override val specparamaxioms: List[Seq], override val specparamdecls: List[Anydeclaration],
                     override val specsignature: Signature, override val specgens: List[Gen], override val specaxioms: List[Seq],
                     override val specdecls: List[Anydeclaration], override val speclabels: List[LabelVars1]) extends Spec {
  /**
   * A copy with the new name. rulelist and ruleopcommentlist are kept, and since no annotations
   * exist, nothing else is relabelled.
   */
  def setSpecname(name: String): Spec = copy(specname = name)
}

/** An abstract state machine: the procedure asmproc runs the rule asmruleproc from initpred until finalpred. */
case class ASMSpec4(override val specname: String, asmproc: Proc, override val speclist: List[Spec],
                    override val availablesubmachines_direct: List[Machine1], override val csignature: Csignature, inputvarlist: List[Xov],
                    statevarlist: List[Xov], initpred: Expr, finalpred: Expr, asmruleproc: Proc,
                    override val rawdecllist: List[Anydeclaration], override val decllist: List[Anydeclaration],
                    override val annotations: List[LabelAssertions2], override val labassertions: List[LabelRangedAssertions0],
                    override val speccomment: String,
                    override val specparamsignature: Signature, override val specparamaxioms: List[Seq], override val specparamdecls: List[Anydeclaration],
                    override val specsignature: Signature, override val specgens: List[Gen], override val specaxioms: List[Seq],
                    override val specdecls: List[Anydeclaration], override val speclabels: List[LabelVars1]) extends Spec {
  /**
   * Only statevarlist counts as the machine state; inputvarlist is not part of it.
   */
  override def state: List[Xov] = statevarlist
  /**
   * Renaming also relabels the annotations, reading the old name from this instance before the
   * copy. asmproc and asmruleproc are kept unchanged.
   */
  def setSpecname(name: String): Spec = copy(specname = name,
    annotations = SpecAssertions.rename_spec_labassertions(annotations, specname, name))
}

/** A data ASM with reductions (procedures that may be moved when reasoning about interleavings). */
case class DataASMReductionSpec6(override val specname: String, override val speclist: List[Spec], dataasm: Spec,
                                 override val varcommentlist: List[(Xov, String)], override val csignature: Csignature,
                                 inlinecalls: List[Proc], reductions: List[Reduction], options: List[DataASMOption],
                                 override val theoremlist: List[Theorem], override val obligations: List[Theorem],
                                 override val labassertions: List[LabelRangedAssertions0], override val speccomment: String) extends Spec {
  /**
   * The directly available machines are taken from the wrapped dataasm, not from speclist. This
   * class is not an OOSpec, so Spec.availablesubmachines falls through to this member, and users
   * of this specification see the machines the data ASM reaches directly.
   */
  override def availablesubmachines_direct: List[Machine1] = dataasm.availablesubmachines_direct
  /**
   * Only the name changes; dataasm, reductions, inlinecalls and obligations are kept.
   */
  def setSpecname(name: String): Spec = copy(specname = name)
}

/** A data ASM with its procedures reduced to atomic steps. */
case class ReducedDataASMSpec(override val specname: String, override val speclist: List[Spec], override val varcommentlist: List[(Xov, String)],
                              dataasm: OOSpec, dataasmtype: DataASMType, options: List[DataASMOption],
                              contractrestatements: List[Theorem], override val theoremlist: List[Theorem],
                              override val labassertions: List[LabelRangedAssertions0], override val speccomment: String) extends Spec {
  /**
   * Declarations come from the wrapped data ASM. Spec.rawdecllist defaults to decllist, so the raw
   * declarations also follow dataasm. The default specdecls fold starts from these declarations
   * before merging those of speclist.
   */
  override def decllist: List[Anydeclaration] = dataasm.decllist
  /**
   * The state variables are the data ASM's own, so this specification and dataasm report the same
   * state.
   */
  override def state: List[Xov] = dataasm.state
  /**
   * A copy with the new name. dataasm and dataasmtype are kept, so declarations and state remain
   * those of the same data ASM.
   */
  def setSpecname(name: String): Spec = copy(specname = name)
}

/** A data ASM with renamed state variables and machine name. */
case class DataASMRenamingSpec(override val specname: String, basespecs: List[Spec], originalASM: OOSpec, renamedASM: OOSpec,
                               stateRenaming: List[(Xov, Xov)], asmNameRenaming: Symbol) extends Spec {
  /**
   * basespecs serve as the subspecifications. Because the aggregated spec parts are not
   * overridden, specsignature, specaxioms, specdecls and the others are folded over basespecs on
   * each call.
   */
  override def speclist: List[Spec] = basespecs
  /**
   * Declarations are those of renamedASM, not originalASM. specdecls therefore starts from the
   * renamed declarations and only then merges the declarations of basespecs.
   */
  override def decllist: List[Anydeclaration] = renamedASM.decllist
  /**
   * The state is the renamed one taken from renamedASM; stateRenaming is not consulted here.
   */
  override def state: List[Xov] = renamedASM.state
  /**
   * Delegates to renamedASM instead of the default, which would collect the machines of basespecs
   * through availablesubmachines_direct. Users of this specification therefore see the machines
   * offered by the renamed data ASM.
   */
  override def availablesubmachines: List[Machine1] = renamedASM.availablesubmachines
  /**
   * Only specname changes; originalASM, renamedASM and both renamings are kept.
   */
  def setSpecname(name: String): Spec = copy(specname = name)
}

/** A generic specification actualized by a morphism. */
case class ActualizedSpec5(override val specname: String, genspec: Spec, override val actualspeclist: List[Spec],
                           override val speclist: List[Spec], morphism: Morphism, override val speccomment: String,
                           override val axiomlist: List[Theorem],
                           override val specparamsignature: Signature, override val specparamaxioms: List[Seq], override val specparamdecls: List[Anydeclaration],
                           override val specsignature: Signature, override val specgens: List[Gen], override val specaxioms: List[Seq],
                           override val specdecls: List[Anydeclaration], override val speclabels: List[LabelVars1]) extends Spec {
  /**
   * A copy with the new name. genspec, morphism and actualspeclist are kept, and there are no
   * annotations to relabel.
   */
  def setSpecname(name: String): Spec = copy(specname = name)
}

/** A generic specification instantiated by a mapping. */
case class InstantiatedSpec5(override val specname: String, parameterspeclist: List[Spec], genspec: Spec,
                             override val actualspeclist: List[Spec], override val speclist: List[Spec],
                             override val mapping: Mapping, override val speccomment: String,
                             override val csignature: Csignature, override val axiomlist: List[Theorem],
                             override val theoremlist: List[Theorem], override val decllist: List[Anydeclaration],
                             override val cgenlist: List[Gen], override val annotations: List[LabelAssertions2],
                             override val labassertions: List[LabelRangedAssertions0], override val gentheoremlist: List[Theorem],
                             override val specparamsignature: Signature, override val specparamaxioms: List[Seq], override val specparamdecls: List[Anydeclaration],
                             override val specsignature: Signature, override val specgens: List[Gen], override val specaxioms: List[Seq],
                             override val specdecls: List[Anydeclaration], override val speclabels: List[LabelVars1]) extends Spec {
  /**
   * Renames the annotations like the other annotated kinds. mapping is a stored field here, so
   * Spec.mapping, which otherwise throws a Typeerror, returns the instantiating mapping, and the
   * copy keeps it.
   */
  def setSpecname(name: String): Spec = copy(specname = name,
    annotations = SpecAssertions.rename_spec_labassertions(annotations, specname, name))
}

/** A specification renamed by a morphism. */
case class RenamedSpec5(override val specname: String, basespec: Spec, override val speclist: List[Spec], morphism: Morphism,
                        override val speccomment: String, override val axiomlist: List[Theorem],
                        override val specparamsignature: Signature, override val specparamaxioms: List[Seq], override val specparamdecls: List[Anydeclaration],
                        override val specsignature: Signature, override val specgens: List[Gen], override val specaxioms: List[Seq],
                        override val specdecls: List[Anydeclaration], override val speclabels: List[LabelVars1]) extends Spec {
  /**
   * Only the name changes; basespec and morphism are kept, so the renaming still applies to the
   * same base.
   */
  def setSpecname(name: String): Spec = copy(specname = name)
}
