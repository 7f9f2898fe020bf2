package kiv.smt

import kiv.config
import kiv.expr.{All, Ap, Ex, Expr, InstOp, Op, TyCo, Xov}
import kiv.expr.FormulaPattern.{Eq, Equal, Equiv, Imp}
import kiv.kivstate.Devinfo
import kiv.lemmabase.{Lemmabase, Lemmainfo0, SMTlemma, SpeclemmabaseList, Speclemmabase}
import kiv.printer.Prettyprint
import kiv.project.Devgraph
import kiv.proof.Seq
import kiv.proof.TreeConstrs.mkseq
import kiv.signature.GlobalSig.{and_rop, eq_rop, equiv_rop, false_rop, imp_rop, ite_rop, not_rop, or_rop, true_op, true_rop}
import kiv.smt.NonfreeDatatypeConverter.eqOpSymbol
import kiv.spec.Spec
import kiv.util.{GenericEdge, MultiGraph}
import zentelio.util.{Typeerror, Usererror}
import zentelio.util.ScalaExtensions.SetExtensions

object Algorithm {
  /**
   * Array instances are checked first, since they must already be removed by the earlier phases.
   */
  def checkFOL(spec: ExportSpec) = {
    //Check that no Array instances occur anymore
    if (spec.arrayInstances.nonEmpty) throw Usererror("checkFOL finds Array instances: " + (spec.arrayInstances))
    val nonFolOp = spec.uninterpretedOps find (op => !ToolBox.isFOL(op.typ))
    // Collects every lemma of every specification and instance that is not first-order; distinct
    // avoids counting a lemma shared by several bases twice.
    val nonFolAx = SpeclemmabaseList.toSpeclemmabaseList(spec.allspecbases).extract(
      (x: Lemmainfo0, specname: String, instname: String) =>
        if (ToolBox.isFOL(x.thelemma)) Nil else List(x.thelemma)).flatten.distinct
    val nonFolDt = spec.dataTypes.flatMap(_.getOps).find(op => !ToolBox.isFOL(op.typ))
    // Errors name the first non-FOL operation, the count and first non-FOL axiom, then the first
    // non-FOL datatype op.
    if (nonFolOp.isDefined)
      throw Usererror("checkFOL finds:Operation is not FOL: " + nonFolOp.get + ":" + nonFolOp.get.typ.pp_type)
    if (nonFolAx.nonEmpty)
      throw Usererror(
        "checkFOL finds " + nonFolAx.length + " axioms that are not FOL. " + "First is : " + Prettyprint.xpp(nonFolAx.head))
    if (nonFolDt.isDefined) throw Usererror("checkFOL finds Data type: " + nonFolDt.get)
  }

  /**
   * Precomputes an algorithm instance which can be used to call several SMT solvers on FOL problems belonging
   * to the same proof node.
   * @param devinfo The development information of the proof node
   * @param solver The SMT solver that should be called
   * @param devgraph The development graph
   * @param specname The name of the specification
   * @param topspec The top specification
   * @param base The lemma base of the goal
   * @param speclemmabases A list of (specification, lemma base) pairs, one for each specification the proof 
   * node depends on
   * @return An algorithm object which can be used to call the SMT solver
   */
  def initialize(devinfo: Devinfo, solver: SMTSolver, devgraph: Devgraph, specname: String, topspec: Spec,
                 base: Lemmabase, speclemmabases: List[Speclemmabase]): Algorithm = {
    // Spec phases run in a fixed order, and each phase's returned state is later reused on the
    // goal in applySMTSolver. Reordering phases here without doing the same there leaves the goal
    // encoded differently from the lemmas.
    val spec0 = ExportSpec(specname, topspec, base, speclemmabases, devgraph)
    val spec1 = RelevanceFilter(spec0, solver)
    val spec2 = FunctionModificationConverter(spec1)
    val (spec3, lambdaState) = LambdaLifter(spec2)
    val (spec4, arrayState) = ArrayConverter(spec3, solver)
    val spec5 = ListConverter(spec4, solver)
    val (spec6, opMap) = SetConverter(spec5, solver)
    // Must agree with the matching switch in applySMTSolver.
    val spec7 = if(config.smt.expandFunctionEquality()) ExtensionalityReplacer(spec6) else spec6
    val (spec8, folTransformerState) = FOLTransformer(spec7)
    
    val (spec9, nonfreeDatatypeConverterState, newDatatypeEdges) =
      NonfreeDatatypeConverter(spec8, config.smt.nonfreeToFreeDatatypes(), config.smt.equalityPredicateConversion())
    // The chosen nat converter's state is reused for goals, so the switch must not change between
    // initialize and applySMTSolver.
    val (spec10, natConverterState, _) = if(config.smt.useNewNatConverter())
                                           NatConverter2(spec9, solver, newDatatypeEdges)
                                         else
                                           NatConverter(spec9, solver, newDatatypeEdges)
                                              
    val spec11 = IntConverter(spec10, solver)
    
    // Free datatypes are converted only when the solver lacks native support; the flag tells the
    // converter whether it has it.
    val spec12 = FreeDatatypeConverter(spec11, solver.features.contains(SMTSolver.Features.FreeDatatypes))
    val spec13 = if(config.smt.equalityPredicateConversion()) EqualityPredicateConverter(spec12) else spec12
    val (spec14, patternState) = PatternInference(spec13)
    // Rejects the problem early if any phase left a non-first-order operation, axiom or datatype.
    checkFOL(spec14)
    new Algorithm(solver, spec14, lambdaState, arrayState, opMap, folTransformerState, 
        nonfreeDatatypeConverterState, natConverterState, patternState, devgraph)
  } 
  
  
  /**
   * Computes the set of sorts and operations of a problem by traversing the sort/operation graph starting
   * from the goal operations.
   * @param goalOps The operations of the goal
   * @param sortOpGraph The graph connecting sorts and operations
   * @return A pair of the set of relevant sorts and the set of relevant uninterpreted operations
   */
  private def filterSortsOps(goalOps: Set[Op], sortOpGraph: MultiGraph[SortOpNode, SortOpEdge]) = {
    // Boolean connectives are not traversal start points, and ops without a node in the graph are
    // skipped.
    val initialNodes = (goalOps --excludedBooleanOps).map(OpNode(_)).filter(sortOpGraph.getNodes contains _)
    

    // Sorts and ops reachable from the goal ops along graph edges form the relevant signature.
    val reachableNodes = sortOpGraph.reachableNodes(initialNodes)
    (reachableNodes.filterType[SortNode].map(_.sort), 
     reachableNodes.filterType[OpNode].map(_.op))
  }
  private class SortOpNode
  private case class OpNode(op: Op) extends SortOpNode
  private case class SortNode(sort: TyCo) extends SortOpNode
  //represents an edge from an operation to a sort or to another operation and the other way round
  private case class SortOpEdge(override val source: SortOpNode, override val target: SortOpNode) extends GenericEdge[SortOpNode]
  
  /**
   * Same operations that getOps removes below.
   */
  private val excludedBooleanOps = Set(true_rop, false_rop, and_rop, or_rop, equiv_rop, 
                                       imp_rop, not_rop, ite_rop, eq_rop)

  
  /**
   * Matches a sequent with exactly one succedent formula that is an equation, an equivalence or an
   * eqOpSymbol application, optionally under an implication. It yields the left-hand operations
   * and every other operation used.
   */
  object WeakRewriteRuleEq {
    def unapply(sequent: Seq): Option[(Set[Op],Set[Op])] = {
      if(sequent.suc.size != 1) return None
      // The succedent is either an implication sucprecond -> rewrite or the rewrite itself
      val (sucprecond, rewrite) = (sequent.suc.head : @unchecked) match {
          case Imp(pre, rew) => (pre, rew)
          case _ => (true_op, sequent.suc.head)
      }
      val (lhsOps, rhsOps) = rewrite match {
        case Equal(e0, e1) => (getOps(e0), getOps(e1))
        case Equiv(e0, e1) => (getOps(e0), getOps(e1))
        case Ap(InstOp(Op(`eqOpSymbol`, _, _, _), _), e0 :: e1 :: Nil) => (getOps(e0), getOps(e1))
        case _ => return None
      }
      
      // For a ⊢ p → f(x) = g(y), the result is ({f}, ops of a ++ ops of p ++ {g}), with boolean
      // connectives removed.
      Some((lhsOps, sequent.ant.flatMap(getOps(_)).toSet ++ getOps(sucprecond) ++ rhsOps)) 
    }
  }

  private def getOps(seq: Seq): Set[Op] = {
    var ops : Set[Op] = Set()
    for (e <- seq.ant ++ seq.suc) {
      ops = ops ++ getOps(e)
    }
    ops
  }

  // Operations of an expression without the boolean connectives
  private def getOps(expr: Expr): Set[Op] = {
    // Connectives are removed so only user operations remain.
    val boolOps = List(true_rop, false_rop, and_rop, or_rop, equiv_rop, imp_rop, not_rop, ite_rop, eq_rop)
    getOpsWithBool(expr) -- boolOps
  }

  /**
   * Only quantifiers, applications and instantiated ops are searched; any other expression form
   * contributes no operations.
   */
  def getOpsWithBool(expr: Expr): Set[Op] = expr match {
    case All(_, fma) => getOpsWithBool(fma)
    case Ex(_, fma) => getOpsWithBool(fma)
    case Ap(fct, termlist) => getOpsWithBool(fct) ++ termlist.flatMap(e => getOpsWithBool(e))
    case InstOp(op: Op, _) => Set(op)
    case _ => Set()
  }
}

/**
 * An object of this class can be used to call an SMT solver several times on FOL problems, which
 * contain the same lemmas and datatypes.
 * @param solver The SMT solver to be called
 * @param spec The lemmas, datatypes etc. the problems may contain
 * @param lambdaState The state of the LambdaLifter phase
 * @param arrayState The state of the ArrayConverter phase
 * @param opMap The map of transformed operations from the SetConverter phase
 * @param folTransformerState The state of the FOLTransformer phase
 * @param nonfreeDatatypeConverterState The state of the NonfreeDatatypeConverter phase
 * @param natConverterState The state of the NatConverter phase
 * @param patternState The state of the PatternInference phase
 */
class Algorithm (private val solver: SMTSolver, 
                         val spec: ExportSpec, 
                         val lambdaState : LambdaLifter.State,
                         private val arrayState : ArrayConverter.State,
                         private val opMap : collection.mutable.Map[Op, (Op, Op)],
                         private val folTransformerState: FOLTransformer.State,
                         private val nonfreeDatatypeConverterState : NonfreeDatatypeConverter.State,
                          private val natConverterState: NatConverter.State,
                         private val patternState : PatternInference.State, 
                         private val devgraph: Devgraph) {

  /**
   * Checks whether the sequent logically follows from the lemmas, using an SMT solver.
   * @param solvername The name of the SMT solver
   * @param sequent The goal
   * @param goalname A name for the goal
   * @return The string output and the output of the SMT solver, the axioms and datatypes of the problem
   * and the uninterpreted sorts and ops occurring in the problem
   */
  def checkValidity(solvername : String, sequent: Seq, goalname: String, cyclicLemmas : List[String], 
                    debugfile : Option[String], runtimeOptions: Set[SMTSolver.RuntimeOptions.Type],
                    timeout : Int = 0) =
    // Validity mode: no extra variables are added to the goal.
    applySMTSolver(solvername, sequent, goalname, cyclicLemmas, debugfile, false, runtimeOptions, Set(), timeout)

  /**
   * Checks the conjunction of formulas for satisfiability, using an SMT solver
   * @param solvername The name of the SMT solver
   * @param e The conjunction of formulas
   * @param goalname A name used for outputting debug information
   * @return The output generated by the SMT solver
   */
  def checkSatisfiability(solvername : String, e : Expr, goalname : String, 
                          cyclicLemmas : List[String],
                          runtimeOptions : Set[SMTSolver.RuntimeOptions.Type], 
                          vars : Set[Xov] = Set(), timeout : Int = 0) = {
    // The formula becomes the sole succedent of a sequent without antecedent.
    applySMTSolver(solvername, mkseq(Nil, List(e)), goalname, cyclicLemmas, None, true, runtimeOptions, vars, timeout)
  }
  
  /**
   * A lemma is dropped if it is itself cyclic, or if the first SMT info lists a dependency in the
   * same specification that is cyclic. Lemmas without SMT infos are kept unless named cyclic.
   */
  private def filterCyclic(linfo : Lemmainfo0, spec_name : String, cyclicLemmas : List[String]) : List[Lemmainfo0] = {
    if(cyclicLemmas.contains(linfo.lemmaname)) Nil
    else if(linfo.smtinfos.isEmpty) List(linfo)
    else {
      val otherdeps = linfo.smtinfos.head.otherDependencies.filter(_.specname == spec_name).map(_.lemmaname)
      if(zentelio.util.Primitive.disjoint(otherdeps, cyclicLemmas)) List(linfo) 
      else {
        System.err.println("Warning: Filtering interal lemma "+linfo.lemmaname+" due to " +
                           "cyclic dependencies (should this happen???)")
        Nil
      }
    }
  }
  
  private def applySMTSolver(solvername : String,
                           goalsequent: Seq, 
                           goalname: String, 
                           cyclicLemmas : List[String],
                           debugfile : Option[String],
                           checkSAT : Boolean, 
                           runtimeOptions : Set[SMTSolver.RuntimeOptions.Type],
                           vars : Set[Xov],
                           timeout : Int) = {  
    // x = x is trivially true, so these antecedents change no meaning. They only make each
    // requested variable occur in the problem that goes through the phases.
    val newVarsEq = (for(xov <- vars) yield Eq(xov, xov)).toList
    val newSequent = mkseq(goalsequent.ant ::: newVarsEq, goalsequent.suc)
    val goalState0 = GoalTransformationState(newSequent)
    val goalState1 = FunctionModificationConverter(goalState0)
    val goalState2 = LambdaLifter(goalState1, lambdaState)
    // ArrayConverter and SetConverter run on the goal only when the solver has the matching
    // feature, while the spec phases always run.
    val goalState3 = if(solver.features.contains(SMTSolver.Features.UnconstrainedArrays)) ArrayConverter(goalState2, arrayState) else goalState2
    val goalState4 = ListConverter(goalState3)
    val goalState5 = if(solver.features.contains(SMTSolver.Features.Sets)) SetConverter(goalState4, opMap) else goalState4
    // These config switches must read the same as during initialize, or the goal and spec
    // encodings differ.
    val goalState6 = if(config.smt.expandFunctionEquality()) ExtensionalityReplacer.apply(goalState5) else goalState5
    val goalState7 = FOLTransformer(goalState6, folTransformerState)
    val goalState8 = NonfreeDatatypeConverter(goalState7, nonfreeDatatypeConverterState)
    val goalState9 = if(config.smt.useNewNatConverter()) NatConverter2(goalState8, natConverterState)
                       else NatConverter(goalState8, natConverterState)
    val goalState10 = IntConverter(goalState9, solver)
    val goalState11 = if(config.smt.equalityPredicateConversion()) EqualityPredicateConverter(goalState10) else goalState10
    val goalState = PatternInference(goalState11, patternState)
    
    // Axioms the goal phases produce must be SMT lemmas with no dependencies and a name containing
    // a space. They are filed under "the goal" so the unsat-core mapping below can drop them.
    val goalStateaxioms = goalState.axioms map (x => 
      if(x.lemmatype != SMTlemma) throw Typeerror("Internal error: Non-SMT-Lemma generated from goal")
      else if(x.otherDependencies != Nil) throw Typeerror("Internal error: Goal generated Dependencies")
      else if(!x.lemmaname.contains(' ')) throw Typeerror("Internal error: Goal creates external lemmaname")  
      else (KIVLemmaName("the goal", "", x.lemmaname), x))
      
    val filteredUninterpretedSorts = spec.uninterpretedSorts ++ goalState.sorts
    val filteredUninterpretedOps = spec.uninterpretedOps ++ goalState.ops

    // Only the first instance base of the top specification is filtered for cyclic lemmas. head
    // throws if allspecbases or its speclbbases is empty.
    val topspecbase = spec.allspecbases.head
    val specname = topspecbase.speclbname
    val topinstbase = topspecbase.speclbbases.head
    val topbase = topinstbase.instlbbase 
    val filteredtopbase = topbase.copy(thelemmas = topbase.thelemmas.flatMap(filterCyclic(_, specname, cyclicLemmas))) 
    val filteredtopspecbase = topspecbase.copy(speclbbases = List(topinstbase.copy(instlbbase = filteredtopbase)))
    val filteredaxiombases = filteredtopspecbase :: spec.allspecbases.tail
    val specaxioms = SpeclemmabaseList.toSpeclemmabaseList(filteredaxiombases).extract((linfo, specname, instname) => 
      (KIVLemmaName(specname, instname, linfo.lemmaname), linfo))
    
    val filteredAxioms = goalStateaxioms ++ specaxioms
    
    val filteredDataTypes = spec.dataTypes
    
    val filteredUnconstrainedArrayInstances = spec.unconstrainedArrayInstances
    val filteredListInstances = spec.listInstances
    val filteredSetInstances = spec.setInstances
    
    
    // The debug file is written before the FOL check, so it exists even when the goal is rejected.
    if(debugfile.nonEmpty) {
      SMTlib.createSMTlibFile(solvername, debugfile.get, filteredUninterpretedSorts.toList, filteredUninterpretedOps,
                              filteredDataTypes, filteredUnconstrainedArrayInstances, filteredListInstances,
                              filteredSetInstances, specaxioms, goalState.axioms, goalState.goal,
                              solver.features.contains(SMTSolver.Features.Sequences))
    } 
    
    if(!ToolBox.isFOL(goalState.goal)) {
      throw Usererror("Goal is not FOL: " + Prettyprint.xpp(goalState.goal))
    }
    
    // For satisfiability the goal sequent (formula in the succedent, no antecedent besides the
    // variable equations) is turned into a single formula.
    val (stringOutput, solverOutput) = if(checkSAT) {
      solver.checkSatisfiability(goalState.goal.seq_to_fma(Nil), goalname, filteredUninterpretedSorts,
                                 filteredUninterpretedOps, filteredAxioms, filteredDataTypes,
                                 filteredUnconstrainedArrayInstances, filteredListInstances,
                                 filteredSetInstances, runtimeOptions, timeout)
    } else {
      // checkValidity always passes an empty variable set, so this holds on that path.
      assert(vars.isEmpty)
      solver.checkValidity(goalState.goal, goalname, filteredUninterpretedSorts,
                           filteredUninterpretedOps, filteredAxioms,
                           filteredDataTypes,
                           filteredUnconstrainedArrayInstances, filteredListInstances,
                           filteredSetInstances, runtimeOptions, timeout)
    }
    
    // Solver-reported names are mapped back to lemmas: goal axioms and empty-named axioms are
    // dropped, and names without a space are returned as they are. Names with a space are replaced
    // by their recorded dependencies; there find(...).get throws if the name is not among
    // filteredAxioms.
    val newUnsatCoreParts =
      solverOutput.usedLemmas.flatMap {
        case kivlemname @ KIVLemmaName(spec, inst, lemname) =>
          if(spec=="the goal") Nil                                  //Goal does not appear in original lemma list
          else if(lemname=="") Nil                                  //Datatype or other automatically introduced axiom.
          else if(!lemname.contains(' ')) List(kivlemname)          //For normal axioms, return them
          else {                                                    //otherwise, return dependencies
            filteredAxioms.find(_._1 == kivlemname).get._2.otherDependencies
          }
        case _ => throw Typeerror("Property returned by UnsatCore is not a used lemma")
      }
    
    (stringOutput, solverOutput.copy(usedLemmas = newUnsatCoreParts), filteredAxioms, filteredDataTypes, 
        filteredUninterpretedSorts, filteredUninterpretedOps) 
  }

}
