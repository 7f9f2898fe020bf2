package kiv.dataasm

import kiv.expr._
import kiv.parser.Machine1
import kiv.proof.Seq
import kiv.prog._
import kiv.signature.{Csignature, GlobalSig}
import kiv.spec._
import kiv.util.KivType
import zentelio.util.Typeerror

/** The kind of a data ASM: sequential or concurrent (operations of several threads interleave),
  * its invariants (to be proved) and established invariants (already proved), the submachines whose
  * operations run atomically, and for concurrent machines an extra rely and guarantee. */
case class DataASMType(isConcurrent: Boolean, invariants: List[NamedExpr], establishedInvariants: List[NamedExpr],
                       atomicsubmachines: List[Symbol], optrely: Option[Expr], optguarantee: Option[Expr]) extends KivType {
  def isSubmachineAtomic(name: Symbol): Boolean = atomicsubmachines.contains(name)
  def apply_mapping(mapping: Mapping, genvars: List[Xov], actvars: List[Xov], hmap: Sigmap): DataASMType =
    DataASMType(isConcurrent, invariants.map(_.apply_mapping(mapping, genvars, actvars)),
      establishedInvariants.map(_.apply_mapping(mapping, genvars, actvars)), atomicsubmachines,
      optrely.map(_.apply_mapping_expr_simple(mapping, genvars, actvars)), optguarantee.map(_.apply_mapping_expr_simple(mapping, genvars, actvars)))
  def apply_morphism(morphism: Morphism): DataASMType = morphism.ap_any(this).asInstanceOf[DataASMType]
}
object DataASMType {
  /** a formula over a step (x before, x' after) as a formula over the final state with the initial
    * values as old variables: x' becomes x and x becomes OldXov(x) */
  def toPrePostFormula(fma: Expr): Expr = {
    val free = fma.free
    SymTransform.map_any(fma, {
      case Prime(x) => x
      case x: Xov if free.contains(x) => OldXov(x)
      case op: NumOp => op
      case ty: Type => ty
    }).asInstanceOf[Expr]
  }
}

/** What may crash and how the machine recovers: the recovery procedure (if any) and what holds
  * after a crash. */
case class CrashSpecification(recoveryproc: Option[ProcRestricted], crashpred: Expr) extends KivType {
  def apply_mapping(mapping: Mapping, genvars: List[Xov], actvars: List[Xov], hmap: Sigmap): CrashSpecification =
    CrashSpecification(recoveryproc.map(pr => ProcRestricted(MappingFct.map_proc(pr.proc, hmap), pr.restriction.apply_mapping_expr_simple(mapping, genvars, actvars))),
      crashpred.apply_mapping_expr_simple(mapping, genvars, actvars))
  def apply_morphism(morphism: Morphism): CrashSpecification =
    CrashSpecification(recoveryproc.map(_.ap_morphism(morphism)), crashpred.apply_morphism(morphism))
}

/** Selects which invariants RGIDefinitions collects: all of them. */
case object AllFormulas

/** Invariant, rely and guarantee of data ASMs. The invariant of a machine is the conjunction of its
  * own invariants and those of its submachines. The rely (environment steps, from the primed to the
  * double-primed state) and the guarantee (own steps, from the unprimed to the primed state) keep
  * the invariant, and include the given ones of the machine type. */
object RGIDefinitions {
  def namedInvariants(dataasmtype: DataASMType, submachines: List[Machine1], formulas: AllFormulas.type): List[NamedExpr] =
    dataasmtype.invariants ++ dataasmtype.establishedInvariants ++ submachines.flatMap(_.invariantTheorems)
  def invariants(dataasmtype: DataASMType, submachines: List[Machine1], formulas: AllFormulas.type): List[Expr] =
    namedInvariants(dataasmtype, submachines, formulas).map(_.expr).distinct
  def invariant(dataasmtype: DataASMType, submachines: List[Machine1], formulas: AllFormulas.type): Expr =
    FormulaFct.mk_t_f_conjunction(invariants(dataasmtype, submachines, formulas))

  /** fma with the state variables replaced by f */
  private def onstate(fma: Expr, state: List[Xov], f: Xov => Expr): Expr =
    SymTransform.map_any(fma, {
      case x: Xov if state.contains(x) => f(x)
      case op: NumOp => op
      case ty: Type => ty
    }).asInstanceOf[Expr]
  private def keeps(spec: OOSpec, before: Xov => Expr, after: Xov => Expr): Expr = {
    val inv = spec.invariant
    val st = spec.globalFullState
    FormulaFct.mk_t_f_imp(onstate(inv, st, before), onstate(inv, st, after))
  }
  def rely(spec: OOSpec): Expr =
    FormulaFct.mk_t_f_con(keeps(spec, Prime(_), Dprime(_)), spec.dataasmtype.optrely.getOrElse(GlobalSig.true_op))
  def unquantifiedGuarantee(spec: OOSpec): Expr =
    FormulaFct.mk_t_f_con(keeps(spec, x => x, Prime(_)), spec.dataasmtype.optguarantee.getOrElse(GlobalSig.true_op))
  /** the guarantee for every thread */
  def guarantee(spec: OOSpec): Expr = spec.threadid match {
    case Some(tid) => ExprConstrs.mkall(List(tid), unquantifiedGuarantee(spec))
    case None => unquantifiedGuarantee(spec)
  }
}

/** How a procedure may be moved over the steps of other threads (reduction). */
sealed abstract class Mover extends KivType
case object LeftMover extends Mover
case object RightMover extends Mover
case object BothMover extends Mover
case object NoMover extends Mover

/** A reduction: steps that may be moved as mover says. */
abstract class Reduction extends KivType
/** all steps of the procedure proc move as mover says */
case class ProcedureReduction(mover: Mover, proc: Proc) extends Reduction

/** The sort of the owners of memory with the operations that say who may read and write it and
  * what the environment may do. */
case class OwnerSort(owner: Type, readp: Op, writep: Op, rely: Op) extends KivType with ApplyMappingOwnerSort with ApplyMorphismOwnerSort

/** Construction of data ASM specifications. */
object OOSpecConstrs {
  /** the procedures that can run concurrently with others: none in a sequential machine, else the
    * operations except initialisation and recovery, whose bodies are not one atomic step (only the
    * interface operations when interfaceonly) */
  def find_concurrent_procs(decllist: List[Opdeclaration0], dataasmtype: DataASMType, initproc: ProcRestricted,
                            recoveryproc: Option[ProcRestricted], interfaceonly: Boolean): List[Proc] =
    if (!dataasmtype.isConcurrent) Nil
    else decllist.filter(d => (d.isInterface || (!interfaceonly && (d.isInternal || d.isAuxiliary))) &&
        d.declprocdecl.proc != initproc.proc && !recoveryproc.exists(_.proc == d.declprocdecl.proc) &&
        !d.declprocdecl.prog.isInstanceOf[Atomic])
      .map(_.declprocdecl.proc)

  /** the call of the declared procedure with its formal parameters */
  def formal_call(pd: Procdecl): Call = Call(pd.proc, Apl(pd.fpl.fvalueparams, pd.fpl.fvarparams, pd.fpl.foutparams))

  /** the proof obligations: initialisation establishes the invariant, every other operation keeps it */
  def invariant_obligations(specname: String, decllist: List[Opdeclaration0], inv: Expr, initproc: ProcRestricted): List[Theorem] =
    if (inv.truep) Nil
    else decllist.map { d =>
      val call = formal_call(d.declprocdecl)
      val name = d.declprocdecl.proc.procsym.name
      if (d.declprocdecl.proc == initproc.proc)
        Theorem(name + "-establishes-invariant", Seq(List(initproc.restriction), List(Boxe(call, inv, Nil))), Nil, specname)
      else Theorem(name + "-keeps-invariant", Seq(List(inv, d.pre), List(Boxe(call, inv, Nil))), Nil, specname)
    }

  def mkdataasmspec(specname: String, name: Symbol, asmtypeparams: List[TyOv], speclist: List[Spec], usedsubmachines: List[Symbol],
                    csignature: Csignature, axiomlist: List[Theorem], theoremlist: List[Theorem], obligations: List[Theorem],
                    derivedtheoremlist: List[DerivedTheorem], lemmavariantlist: List[kiv.lemmabase.LemmaVariant],
                    contracttheoremlist: List[ContractTheorem], options: List[DataASMOption], threadid: Option[Xov], state: List[Xov],
                    localstate: List[Xov], ghoststate: List[Xov], initproc: ProcRestricted, dataasmtype: DataASMType,
                    crash: CrashSpecification, rawdeclswithassertionslist: List[OpdeclsWithAssertions],
                    extralabassertions: List[LabelRangedAssertions0], speccomment: String, oldspec: Option[OOSpec],
                    check: Boolean): Spec = {
    val available = speclist.flatMap(_.availablesubmachines).distinct
    val missing = usedsubmachines.filterNot(n => available.exists(_.name == n))
    if (missing.nonEmpty) throw Typeerror("data ASM " + name.name + " uses unknown submachines " + missing.map(_.name).mkString(", "))
    val decllist = rawdeclswithassertionslist.flatMap(_.opdeclarationlist)
    if (!decllist.exists(d => d.decltype.isInstanceOf[InitializationOperation] && d.declprocdecl.proc == initproc.proc))
      throw Typeerror("data ASM " + name.name + ": no initialization operation " + initproc.proc.procsym.name)
    if (check) Specs.check_or_fail(CheckEnrGenDataspec.check_enrichedspec(speclist, csignature.csigtosig, Nil, axiomlist, theoremlist,
      decllist, None, true), "type error in data ASM " + specname)
    val labassertions = rawdeclswithassertionslist.flatMap(_.labassertions) ::: extralabassertions
    val (_, annotations, labels) = Specs.declarations_and_annotations(specname, speclist, decllist, labassertions)
    val used = available.filter(m => usedsubmachines.contains(m.name))
    val inv = RGIDefinitions.invariant(dataasmtype, used, AllFormulas)
    val obls = if (obligations.nonEmpty) obligations else invariant_obligations(specname, decllist, inv, initproc)
    val p = Specs.spec_parts(speclist, csignature.csigtosig, Nil, axiomlist, decllist, labels)
    DataASMSpec8(specname, name, asmtypeparams, speclist, available, usedsubmachines, csignature, axiomlist, theoremlist, options,
      threadid, state, localstate, ghoststate, dataasmtype, crash, rawdeclswithassertionslist, decllist, annotations, speccomment,
      obls, Nil, Nil, Nil, lemmavariantlist, contracttheoremlist, derivedtheoremlist, p.specparamsignature, p.specparamaxioms,
      p.specparamdecls, p.specsignature, p.specgens, p.specaxioms, p.specdecls, p.speclabels)
  }
}

/** Renaming of the state variables and the name of a data ASM. */
object Renaming {
  trait RenamingASM { self: DataASMSpec8 =>
    /** the machine named newname with the state variables renamed */
    def renameASM(newname: Symbol, stateRenaming: List[(Xov, Xov)]): DataASMSpec8 = {
      val m = Morphism(stateRenaming.map { case (x, y) => Varren(x, y) })
      val xs = (l: List[Xov]) => l.map(m.ap_xov)
      copy(name = newname, threadid = threadid.map(m.ap_xov), state = xs(state), localstate = xs(localstate), ghoststate = xs(ghoststate),
        dataasmtype = dataasmtype.apply_morphism(m), crash = crash.apply_morphism(m),
        rawdeclswithassertionslist = rawdeclswithassertionslist.map(dw => dw.copy(opdeclarationlist = dw.opdeclarationlist.map(_.apply_morphism(m)))),
        decllist = decllist.map(_.apply_morphism(m)))
    }
  }
  def mkdataasmrenamingspec(specname: String, basespecs: List[Spec], originalASM: OOSpec, stateRenaming: List[(Xov, Xov)],
                            asmNameRenaming: Symbol): Spec = originalASM match {
    case d: DataASMSpec8 =>
      val unknown = stateRenaming.map(_._1).filterNot(d.globalFullState.contains)
      if (unknown.nonEmpty) throw Typeerror("renaming of " + d.name.name + ": no state variables " + unknown.map(_.xovsym.name).mkString(", "))
      DataASMRenamingSpec(specname, basespecs, originalASM, d.renameASM(asmNameRenaming, stateRenaming), stateRenaming, asmNameRenaming)
    case _ => throw Typeerror("renaming: " + originalASM.specname + " is not a data ASM specification")
  }
}
