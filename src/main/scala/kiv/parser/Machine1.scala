package kiv.parser

import kiv.dataasm._
import kiv.expr.{TyOv, Xov}
import kiv.prog._
import kiv.spec._
import kiv.util.KivType
import zentelio.util.Primitive.{detunion, detunion_eq}

/** A (sub)machine as a data ASM specification makes it available to the machines using it: its
  * declarations, thread id, crash behaviour, machine type, its state (state, local and ghost
  * variables), options and its own submachines. */
case class Machine1(name: Symbol, asmtypeparams: List[TyOv], decllist: List[Opdeclaration0], threadid: Option[Xov],
                    crash: CrashSpecification, dataasmtype: DataASMType, state: List[Xov], localstate: List[Xov],
                    ghoststate: List[Xov], options: List[DataASMOption], availablesubmachines: List[Machine1],
                    usedsubmachines: List[Symbol])
  extends KivType
  with ApplyMappingMachine1
  with ApplyMorphismMachine1
{
  /** the submachines without repetitions, in order of first occurrence */
  def submachines: List[Machine1] = availablesubmachines.distinct

  /** the initialisation procedures first, then the recovery procedures, then the interface
    * operations in declaration order */
  def interface: List[Proc] = {
    val inits = decllist.filter(_.decltype.isInstanceOf[InitializationOperation])
    val recs = decllist.filter(_.decltype.isInstanceOf[RecoveryOperation])
    (inits ::: recs ::: decllist.filter(_.isInterface)).map(_.declprocdecl.proc).distinct
  }

  def localState: List[Xov] = state
  def localGhostState: List[Xov] = ghoststate
  def localFullState: List[Xov] = detunion_eq(localState, localGhostState)
  def localFullStateWithoutTid: List[Xov] = localFullState.filterNot(threadid.toSet)
  def globalSubState: List[Xov] = submachines.flatMap(m => detunion_eq(m.localState, m.globalSubState))
  def globalSubGhostState: List[Xov] = submachines.flatMap(m => detunion_eq(m.localGhostState, m.globalSubGhostState))
  def globalSubFullState: List[Xov] = submachines.flatMap(m => detunion_eq(m.localFullState, m.globalSubFullState))
  def globalSubFullStateWithoutTid: List[Xov] =
    submachines.flatMap(m => detunion_eq(m.localFullStateWithoutTid, m.globalSubFullStateWithoutTid))

  /** the direct submachines first, then those reachable through them */
  def getAvailablesubmachinesRecursively: List[Machine1] =
    detunion(availablesubmachines, availablesubmachines.flatMap(_.getAvailablesubmachinesRecursively))

  /** the machine's invariants and established invariants, then those of its submachines */
  def invariantTheorems: List[NamedExpr] =
    dataasmtype.invariants ++ dataasmtype.establishedInvariants ++ submachines.flatMap(_.invariantTheorems)
}
