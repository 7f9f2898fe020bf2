/*
 * Defines specifications for object-oriented data ASMs and class specifications, plus
 * automaton-proof and data-ASM refinement specifications. OOSpec derives its procedure groups,
 * state variable views, invariants and rely/guarantee formulas from the declaration list and the
 * submachine list. Its concrete case classes supply the stored fields and their own way of
 * renaming the specification. The companion loaders rebuild ClassSpec1 and AutomatonProofs2 from
 * flat field arrays and recompute the values that are not stored.
 */
package kiv.spec

import kiv.expr._
import kiv.parser.Machine1
import kiv.prog._
import kiv.prog.SpecAssertions.{rename_spec_labassertions, rename_spec_labelrangedassertions}
import kiv.dataasm._
import kiv.lemmabase.LemmaVariant
import kiv.printer._
import kiv.proof.Seq
import zentelio.printer.{Location, Prepenv, Prepobj}
import kiv.signature.{Csignature, GlobalSig, Signature}
import zentelio.util.{KivType, Typeerror}
import zentelio.util.Primitive.{detdifference_eq, detintersection_eq, detunion, detunion_eq, detunionmap_eq}
import zentelio.util.ScalaExtensions._

/**
 * Shared base for DataASMSpec8 and ClassSpec1. Several members read decllist, including initproc,
 * which is evaluated eagerly. A subclass must therefore override decllist with real data, and that
 * data must contain an initialization operation or construction fails.
 */
sealed abstract class OOSpec extends Spec {
  val rawdeclswithassertionslist: List[OpdeclsWithAssertions]
  val dataasmtype: DataASMType
  val localstate: List[Xov]
  val ghoststate: List[Xov]
  val usedsubmachines: List[Symbol]
  val threadid: Option[Xov]
  val name: Symbol

  val asmtypeparams: List[TyOv]
  val crash: CrashSpecification
  val options: List[DataASMOption]

  /**
   * Every subclass shown overrides this with its constructor field, so the throw is only reached
   * by a subclass that lacks one.
   */
  override def decllist: List[Opdeclaration0] = throw Typeerror(List(simpleClassName + ".decllist undefined")) //should be redefined in subclasses
  /**
   * Flattens the declaration groups in list order, dropping their assertions.
   */
  override def rawdecllist: List[Opdeclaration0] = rawdeclswithassertionslist.flatMap(_.opdeclarationlist)
  override def labassertions: List[LabelRangedAssertions0] = rawdeclswithassertionslist.flatMap(_.labassertions)

  override def dataasmspecp = true

  def isSequential = !dataasmtype.isConcurrent
  def isConcurrent = dataasmtype.isConcurrent

  /**
   * Concatenates the machine's own invariants, its established invariants and then each
   * submachine's invariant theorems in submachine order, with no duplicate removal.
   */
  def invariantTheorems: List[NamedExpr] = dataasmtype.invariants ++ dataasmtype.establishedInvariants ++ submachines.flatMap(_.invariantTheorems)
  def namedInvariants: List[NamedExpr] = RGIDefinitions.namedInvariants(dataasmtype, submachines, AllFormulas)
  def invariants: List[Expr] = RGIDefinitions.invariants(dataasmtype, submachines, AllFormulas)
  def invariant: Expr = RGIDefinitions.invariant(dataasmtype, submachines, AllFormulas)
  /**
   * A sequential machine has no environment steps to constrain, so its rely is just the true
   * formula.
   */
  def rely: Expr = if(isConcurrent) RGIDefinitions.rely(this) else GlobalSig.true_op
  def guarantee: Expr = RGIDefinitions.guarantee(this)
  /**
   * Takes the guarantee before quantification and rewrites it through
   * DataASMType.toPrePostFormula.
   */
  def unquantifiedGuarantee: Expr = DataASMType.toPrePostFormula(RGIDefinitions.unquantifiedGuarantee(this))

  /**
   * Collects every theorem source of this spec in a fixed order (axioms, theorems, obligations,
   * derived, free, generated axioms, generated theorems). It then delegates to the general lookup
   * together with the imported speclist.
   */
  override def findBaseContract(baseContractName: String, specnameOpt: Option[String], extratheorems: List[Theorem],
                                baseContractNameLocOpt: Option[Location]): Theorem = {
    val potentialContracts = axiomlist ++ theoremlist ++ obligations ++ derivedtheoremlist.map(_.theorem) ++ freeaxiomlist ++ genaxiomlist ++ gentheoremlist
    findBaseContract(baseContractName, specnameOpt, potentialContracts, extratheorems, speclist, baseContractNameLocOpt)
  }

  /**
   * Takes the first declaration whose type is an InitializationOperation and whose body is a
   * Procdecl, and pairs that procedure with the operation's condition. It throws a Typeerror when
   * no such declaration exists.
   */
  private def getInitProc: ProcRestricted = decllist.collectFirst({
    case Opdeclaration0(_, Procdecl(proc, _, _), InitializationOperation(condition), _, _) => ProcRestricted(proc, condition)
  }).getOrElse(throw Typeerror("Internal error in OOSpec: initialization procedure not found"))

  /**
   * Computed once at construction, so a missing initialization operation makes the spec fail to
   * build rather than fail on later use.
   */
  val initproc: ProcRestricted = getInitProc

  /**
   * Returns the first declaration marked as a RecoveryOperation, or None. The cast cannot fail
   * because find kept only declarations of that type.
   */
  private def getRecoveryProc: Option[ProcRestricted] = {
    val opdecls = decllist.filterType[Opdeclaration0]
    val optrecdecl = opdecls find (opddl => opddl.decltype match {
      case _: RecoveryOperation => true
      case _ => false
    } )
    optrecdecl match {
      case Some(recdecl) =>
        Some(ProcRestricted(recdecl.declprocdecl.proc, recdecl.decltype.asInstanceOf[RecoveryOperation].condition))
      case None => None
    }
  }

  val recproc: Option[ProcRestricted] = getRecoveryProc

  /**
   * internal, auxiliary and generated each keep the procedures whose declaration carries the
   * matching flag, in declaration order.
   */
  def internal  = decllist.filterType[Opdeclaration0] filter (opddl => opddl.isInternal) map (opddl => opddl.declprocdecl.proc)
  def auxiliary  = decllist.filterType[Opdeclaration0] filter (opddl => opddl.isAuxiliary) map (opddl => opddl.declprocdecl.proc)
  /**
   * The match has a single variable pattern that always matches; it only prepends to the flagged
   * interface procedures. The order is the init procedure, then the recovery procedure if present,
   * then the rest. Example: init i, recovery r and flagged [a, b] give [i, r, a, b].
   */
  def interface  = decllist.filterType[Opdeclaration0] filter (opddl => opddl.isInterface) map (opddl => opddl.declprocdecl.proc) match {
    case iface => initproc.proc :: recproc.toList.map(_.proc) ::: iface
  }
  def generated  = decllist.filterType[Opdeclaration0] filter (opddl => opddl.isGenerated) map (opddl => opddl.declprocdecl.proc)
  /**
   * Auxiliary and generated procedures are not part of this list.
   */
  def procedures = interface ++ internal

  /**
   * Supplied by the subclass: DataASMSpec8 returns its state field, ClassSpec1 returns its single
   * state variable.
   */
  def localState: List[Xov]
  def localGhostState: List[Xov]
  /**
   * The global views merge a machine's own variables with those of its submachines through
   * detunion_eq. Results of different submachines are joined by flatMap, which concatenates them.
   */
  def globalState: List[Xov] = detunion_eq(localState, globalSubState)
  def globalSubState: List[Xov] = submachines.flatMap(subm => detunion_eq(subm.localState, subm.globalSubState))
  def globalGhostState: List[Xov] = detunion_eq(localGhostState, globalSubGhostState)
  def globalSubGhostState: List[Xov] = submachines.flatMap(subm => detunion_eq(subm.localGhostState, subm.globalSubGhostState))
  def localFullState: List[Xov] = detunion_eq(localState, localGhostState)
  def globalFullState: List[Xov] = detunion_eq(localFullState, globalSubFullState)
  def globalSubFullState: List[Xov] = submachines.flatMap(subm => detunion_eq(subm.localFullState, subm.globalSubFullState))
  /**
   * threadid.toSet is empty when there is no thread id, so nothing is removed in that case.
   */
  def localFullStateWithoutTid: List[Xov] = localFullState.filterNot(threadid.toSet)
  def globalFullStateWithoutTid: List[Xov] = detunion_eq(localFullStateWithoutTid, globalSubFullStateWithoutTid)
  def globalSubFullStateWithoutTid: List[Xov] = submachines.flatMap(subm => detunion_eq(subm.localFullStateWithoutTid, subm.globalSubFullStateWithoutTid))

  //This gives a list of available submachines without multiple occurences (and gives an order to the submachines).
  def submachines: List[Machine1] = {
    val usedSubmachines = availablesubmachines_direct
    usedSubmachines.distinct // !! distinct keeps the *first* occurrence, and removes later double occurrences
  }

  /**
   * The direct submachines followed by everything each of them makes available recursively, merged
   * with detunion.
   */
  def availableSubmachinesRecursively: List[Machine1] = detunion(availablesubmachines_direct,
    availablesubmachines_direct.flatMap(subm => subm.getAvailablesubmachinesRecursively))
  def submachineInterface: List[Proc] = submachines.flatMap(subm => subm.interface)
  /**
   * Only submachines that dataasmtype marks as atomic by name contribute their interface
   * procedures; the others contribute nothing.
   */
  def atomicSubmachineInterface: List[Proc] = submachines.flatMap(subm =>
    if(dataasmtype.isSubmachineAtomic(subm.name)) subm.interface
    else Nil)

  /**
   * Looks up by procedure equality; the .get throws NoSuchElementException when no declaration has
   * that procedure.
   */
  def declarationOf(proc: Proc): Opdeclaration0 = decllist.find(opdecl => opdecl.declprocdecl.proc == proc).get

  /**
   * atomicInterface and nonatomicInterface split the interface into the procedures not found, and
   * found, by find_concurrent_procs. Both use crash.recoveryproc rather than recproc, and each
   * call recomputes the search.
   */
  def atomicInterface: List[Proc] = detdifference_eq(interface, OOSpecConstrs.find_concurrent_procs(decllist, dataasmtype, initproc, crash.recoveryproc, true))
  def nonatomicInterface: List[Proc] = detintersection_eq(interface, OOSpecConstrs.find_concurrent_procs(decllist, dataasmtype, initproc, crash.recoveryproc, true))

  /**
   * Calculate specificiations for building aggregated reductions for transactions:
   * all interface procedures of atomic submachines.
   */
  override def aggregatedASMReductions: List[Reduction] = {
    val ownedSubProcs = atomicSubmachineInterface
    ownedSubProcs.map(proc => ProcedureReduction(BothMover, proc))
  }
}

/**
 * Stores every specification component directly as a field and adds ASM renaming through
 * Renaming.RenamingASM.
 */
case class DataASMSpec8 (override val specname: String, override val name: Symbol, override val asmtypeparams: List[TyOv], override val speclist: List[Spec], override val availablesubmachines_direct: List[Machine1], override val usedsubmachines: List[Symbol],
                         override val csignature: Csignature, override val axiomlist: List[Theorem], override val theoremlist: List[Theorem],
                         override val options: List[DataASMOption],
                         override val threadid: Option[Xov], override val state: List[Xov], override val localstate: List[Xov], override val ghoststate: List[Xov], override val dataasmtype: DataASMType,
                         override val crash: CrashSpecification, override val rawdeclswithassertionslist: List[OpdeclsWithAssertions],
                         override val decllist: List[Opdeclaration0], override val annotations: List[LabelAssertions2], override val speccomment: String,
			             override val obligations: List[Theorem], override val freeaxiomlist: List[Theorem], override val genaxiomlist: List[Theorem], override val gentheoremlist: List[Theorem],
                         override val lemmavariantlist: List[LemmaVariant], override val contracttheoremlist: List[ContractTheorem], override val derivedtheoremlist: List[DerivedTheorem],
                         override val specparamsignature: Signature, override val specparamaxioms: List[Seq], override val specparamdecls: List[Anydeclaration],
                         override val specsignature: Signature, override val specgens: List[Gen], override val specaxioms: List[Seq], override val specdecls: List[Anydeclaration], 
                         override val speclabels: List[LabelVars1]) extends OOSpec with Renaming.RenamingASM {

  /**
   * The parameter name shadows the machine symbol, so this.name keeps the ASM name while specname
   * changes. Spec-qualified labels are renamed in the annotations and inside each declaration
   * group's assertions. The flattened decllist is passed on unchanged.
   */
  override def setSpecname(name: String): Spec =
  { val a = rename_spec_labassertions(annotations,specname,name)
    val b = rawdeclswithassertionslist.map({case OpdeclsWithAssertions(opdL,labA) => OpdeclsWithAssertions(opdL,rename_spec_labelrangedassertions(labA, specname,name))})
    DataASMSpec8 (name,this.name,asmtypeparams,speclist,availablesubmachines_direct,usedsubmachines,
                  csignature,axiomlist,theoremlist,options,threadid,state,localstate, ghoststate,dataasmtype,
                  crash, b,decllist,a,speccomment,obligations,freeaxiomlist,genaxiomlist,gentheoremlist,
                  lemmavariantlist,contracttheoremlist,derivedtheoremlist,
                  specparamsignature,specparamaxioms,specparamdecls,specsignature,specgens,specaxioms,specdecls,speclabels) }

  /**
   * Exposes the state field as the local state; the separate localstate field plays no part in the
   * OOSpec state views.
   */
  def localState: List[Xov] = state
  def localGhostState: List[Xov] = ghoststate

  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = prep_dataasmspec(pe, container, pos, this)
}

/**
 * Has the same fields as DataASMSpec8 plus the data sort definitions and one state variable. It
 * does not mix in the ASM renaming trait.
 */
case class ClassSpec1 (override val specname: String, override val name: Symbol, override val asmtypeparams: List[TyOv], override val speclist: List[Spec], override val availablesubmachines_direct: List[Machine1], override val usedsubmachines: List[Symbol],
                       override val csignature: Csignature, override val axiomlist: List[Theorem], override val theoremlist: List[Theorem],
                       override val options: List[DataASMOption],
                       override val threadid: Option[Xov], override val state: List[Xov], override val localstate: List[Xov], override val ghoststate: List[Xov], override val dataasmtype: DataASMType,
                       override val crash: CrashSpecification, override val rawdeclswithassertionslist: List[OpdeclsWithAssertions],
                       override val decllist: List[Opdeclaration0], override val annotations: List[LabelAssertions2], override val speccomment: String,
                       override val obligations: List[Theorem], override val freeaxiomlist: List[Theorem], override val genaxiomlist: List[Theorem], override val gentheoremlist: List[Theorem],
                       override val lemmavariantlist: List[LemmaVariant], override val contracttheoremlist: List[ContractTheorem], override val derivedtheoremlist: List[DerivedTheorem],
                       override val specparamsignature: Signature, override val specparamaxioms: List[Seq], override val specparamdecls: List[Anydeclaration],
                       override val specsignature: Signature, override val specgens: List[Gen], override val specaxioms: List[Seq], override val specdecls: List[Anydeclaration], 
                       override val speclabels: List[LabelVars1],
                       override val datasortdeflist: List[Datasortdef],
                       statevar: Xov) extends OOSpec {

  override def classspecp = true

  /**
   * The whole class state is the single statevar, so the state list field does not enter the
   * OOSpec state views.
   */
  def localState: List[Xov] = statevar::Nil
  def localGhostState: List[Xov] = ghoststate

  /**
   * Renames labels as DataASMSpec8 does, but through copy, so every other field, decllist
   * included, is kept.
   */
  override def setSpecname(name: String): Spec =
  { val a = rename_spec_labassertions(annotations,specname,name);
    val b = rawdeclswithassertionslist.map({case OpdeclsWithAssertions(opdL,labA) => OpdeclsWithAssertions(opdL,rename_spec_labelrangedassertions(labA, specname,name))})
    copy(specname=name, annotations=a, rawdeclswithassertionslist=b) }

  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = prep_classspec(pe, container, pos, this)
}

object ClassSpec {
  /**
   * Returns the expected field count, 36, and a builder that reads indices 0 to 35 in constructor
   * order, skipping asmtypeparams. asmtypeparams is not stored; it is recomputed from the loaded
   * state and submachines.
   */
  def convertLoad(): (Int, Array[Any] => Any) = (36, (fields: Array[Any]) => {
    val specname = fields(0).asInstanceOf[String]
    val name = fields(1).asInstanceOf[Symbol]
    val speclist = fields(2).asInstanceOf[List[Spec]]
    val availablesubmachines_direct = fields(3).asInstanceOf[List[Machine1]]
    val usedsubmachines = fields(4).asInstanceOf[List[Symbol]]
    val csignature = fields(5).asInstanceOf[Csignature]
    val axiomlist = fields(6).asInstanceOf[List[Theorem]]
    val theoremlist = fields(7).asInstanceOf[List[Theorem]]
    val options = fields(8).asInstanceOf[List[DataASMOption]]
    val threadid = fields(9).asInstanceOf[Option[Xov]]
    val state = fields(10).asInstanceOf[List[Xov]]
    val localstate = fields(11).asInstanceOf[List[Xov]]
    val ghoststate = fields(12).asInstanceOf[List[Xov]]
    val dataasmtype = fields(13).asInstanceOf[DataASMType]
    val crash = fields(14).asInstanceOf[CrashSpecification]
    val rawdeclswithassertionslist = fields(15).asInstanceOf[List[OpdeclsWithAssertions]]
    val decllist = fields(16).asInstanceOf[List[Opdeclaration0]]
    val annotations = fields(17).asInstanceOf[List[LabelAssertions2]]
    val speccomment = fields(18).asInstanceOf[String]
    val obligations = fields(19).asInstanceOf[List[Theorem]]
    val freeaxiomlist = fields(20).asInstanceOf[List[Theorem]]
    val genaxiomlist = fields(21).asInstanceOf[List[Theorem]]
    val gentheoremlist = fields(22).asInstanceOf[List[Theorem]]
    val lemmavariantlist = fields(23).asInstanceOf[List[LemmaVariant]]
    val contracttheoremlist = fields(24).asInstanceOf[List[ContractTheorem]]
    val derivedtheoremlist = fields(25).asInstanceOf[List[DerivedTheorem]]
    val specparamsignature = fields(26).asInstanceOf[Signature]
    val specparamaxioms = fields(27).asInstanceOf[List[Seq]]
    val specparamdecls = fields(28).asInstanceOf[List[Anydeclaration]]
    val specsignature = fields(29).asInstanceOf[Signature]
    val specgens = fields(30).asInstanceOf[List[Gen]]
    val specaxioms = fields(31).asInstanceOf[List[Seq]]
    val specdecls = fields(32).asInstanceOf[List[Anydeclaration]]
    val speclabels = fields(33).asInstanceOf[List[LabelVars1]]
    val datasortdeflist = fields(34).asInstanceOf[List[Datasortdef]]
    val statevar = fields(35).asInstanceOf[Xov]

    // Resolves each used name to the first direct submachine with that name, keeping the order of
    // usedsubmachines. The .get throws when a name has no matching machine.
    val usedmachines = usedsubmachines.map(name => availablesubmachines_direct.find(m => m.name == name).get)

    // Merges the type variables in the types of all state, local and ghost variables with the type
    // parameters of the used machines. Example: a state variable of type list(α) and a used
    // machine with parameter β give [α, β].
    val asmtypeparams = detunion_eq(
      detunionmap_eq((x: Xov) => x.typ.vars_of_type, state ++ localstate ++ ghoststate),
      detunionmap_eq((m: Machine1) => m.asmtypeparams, usedmachines)
    )

    ClassSpec1(specname, name, asmtypeparams, speclist, availablesubmachines_direct, usedsubmachines, csignature,
               axiomlist, theoremlist,
               options,
               threadid, state, localstate, ghoststate, dataasmtype,
               crash, rawdeclswithassertionslist, decllist, annotations,
               speccomment, obligations, freeaxiomlist, genaxiomlist, gentheoremlist,
               lemmavariantlist, contracttheoremlist, derivedtheoremlist, specparamsignature, specparamaxioms,
               specparamdecls, specsignature, specgens, specaxioms, specdecls, speclabels, datasortdeflist, statevar)
  })
}

object AutomatonProofs1 {
  /**
   * Reads four stored fields and recomputes the annotations and label variables from the base spec
   * alone, passing empty extra lists. The first element returned by extractAnnotations is ignored.
   */
  def convertLoad(): (Int, Array[Any] => Any) = (4, (fields: Array[Any]) => {
    val specname = fields(0).asInstanceOf[String]
    val basespec = fields(1).asInstanceOf[Spec]
    val theoremlist = fields(2).asInstanceOf[List[Theorem]]
    val labassertions = fields(3).asInstanceOf[List[LabelRangedAssertions0]]
    val (_, annotations, speclabels) = SpecAssertions.extractAnnotations(specname, Nil, Nil, SpecAssertions.annotations_speclist(List(basespec)),
      SpecAssertions.labvars_speclist(List(basespec)))
    AutomatonProofs2(specname, basespec, theoremlist, labassertions, annotations, speclabels)
  })
}

//Automaton proofs over a base spec, with extracted annotations and labvars
case class AutomatonProofs2(override val specname: String,
                            basespec: Spec, override val theoremlist: List[Theorem], override val labassertions: List[LabelRangedAssertions0], override val annotations: List[LabelAssertions2], override val speclabels: List[LabelVars1]) extends Spec {
  override def automatonproofsp: Boolean = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = prep_automatonproofs(pe, container, pos, this)
  /**
   * Only the name changes; unlike the other specs, labels in the annotations are not renamed.
   */
  override def setSpecname(name: String): Spec = copy(specname = name)
  /**
   * The signature, generator, axiom, declaration and variable accessors all forward to the base
   * spec, so they follow it rather than stored copies.
   */
  override def availablesubmachines_direct: List[Machine1] = basespec.availablesubmachines_direct
  override def specaxioms: List[Seq] = basespec.specaxioms
  override def specsignature: Signature = basespec.specsignature
  override def specgens: List[Gen] = basespec.specgens
  override def specparamsignature: Signature = basespec.specparamsignature
  override def specparamdecls: List[Anydeclaration] = basespec.specparamdecls
  override def specparamaxioms: List[Seq] = basespec.specparamaxioms
  override def specdecls: List[Anydeclaration] = basespec.specdecls
  override def specvars: List[Xov] = basespec.specvars
}

/**
 * Relates an export and an import DataASMSpec8 through a procedure mapping and an abstraction
 * formula, with optional internal-equivalence and crash-restriction formulas.
 */
case class DataASMRefinementSpec7 (override val specname: String, override val exportspec: DataASMSpec8, override val importspec: DataASMSpec8, 
				   procmapping: List[ProcOrProgMapping], 
				   override val abstraction: Expr, internalequivalence: Option[Expr], crashrestriction: Option[Expr],
				   override val csignature: Csignature, override val obligations: List[Theorem], override val theoremlist: List[Theorem],
				   override val contracttheoremlist: List[ContractTheorem],
				   override val lemmavariantlist: List[LemmaVariant], override val gentheoremlist: List[Theorem],
				   override val speclist: List[Spec], override val availablesubmachines_direct: List[Machine1],
				   override val rawdecllist: List[Anydeclaration], override val decllist: List[Anydeclaration], 
				   override val annotations: List[LabelAssertions2], override val labassertions: List[LabelRangedAssertions0],
				   override val speccomment: String, override val specparamsignature: Signature, override val specparamaxioms: List[Seq], override val specparamdecls: List[Anydeclaration],
                   override val specsignature: Signature, override val specgens: List[Gen], override val specaxioms: List[Seq], override val specdecls: List[Anydeclaration], 
                   override val speclabels: List[LabelVars1]
				  ) extends  Spec {
  override def varcommentlist: List[(Xov, String)] = csignature.varcommentlist

  /**
   * Renames spec-qualified labels in both the annotations and the ranged label assertions before
   * copying with the new name.
   */
  override def setSpecname(name: String): Spec =
  { val a = rename_spec_labassertions(annotations,specname,name)
    val b = rename_spec_labelrangedassertions(labassertions,specname,name)
    copy(specname = name, annotations = a, labassertions = b) }

  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = prep_dataasmrefinementspec(pe, container, pos, this)

  override def dataasmrefinementspecp = true

  /**
   * Searches only this spec's obligations and theorems, and hands the lookup the export spec, the
   * import spec and then the imported specs.
   */
  override def findBaseContract(baseContractName: String, specnameOpt: Option[String], extratheorems: List[Theorem],
                                baseContractNameLocOpt: Option[Location]): Theorem = {
    val potentialContracts = obligations ++ theoremlist
    findBaseContract(baseContractName, specnameOpt, potentialContracts, extratheorems, exportspec :: importspec :: speclist, baseContractNameLocOpt)
  }
}

/**
 * Each predicate defaults to false, and the prep printer routine is shared by all mappings.
 */
sealed abstract class ProcOrProgMapping extends KivType {
  val concreteProc: Proc
  def procmappingp: Boolean = false
  def procmappingwithlpsp: Boolean = false
  def progmappingp: Boolean = false
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = prep_procorprogmapping(pe, container, pos, this)
}
