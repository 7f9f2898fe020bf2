/*
 * Lifts lambda expressions out of formulas by replacing each one with a fresh named function
 * applied to its free variables, plus a defining equation lemma. Phase 1 rewrites every
 * specification base with one shared LambdaFunctionStore, appends each base's definitions to that
 * base, and exports all created functions as uninterpreted operations. The returned State carries
 * the store into phase 2. Phase 2 rewrites the goal and returns it with its own functions and
 * definitions.
 */
package kiv.smt

import kiv.lemmabase._
import kiv.expr._
import kiv.proof.TreeConstrs
import kiv.smt.ToolBox._

object LambdaLifter
{
  case class State(lambdas : LambdaFunctionStore)

  /* Phase 1 (functions) */

  private def remLambdaSubExprs(lambdas : LambdaFunctionStore)(e : Expr) : Expr =
  {
    def replaceFun(lambdas : LambdaFunctionStore) : PartialFunction[Expr, Expr] =
    {
      case Lambda(vl, e) =>
        val lambda = Lambda(vl, e)
        val freeVars = lambda.free
        // With free variables the function is curried. For λ y. x + y with free x of type int, the
        // type is int → (the lambda's type), and the lambda becomes OpAp(fun, [x]).
        val funType = if (freeVars.isEmpty) lambda.typ else Type.mkfuntype(freeVars.map(_.typ), lambda.typ)
        val fun = lambdas.add(lambda, funType)
        if (freeVars.isEmpty) fun.toInstOp // TODO Does this occur?
        else OpAp(fun, freeVars)
    }
    replaceHOL(e, replaceFun(lambdas))
  }

  // TODO Does this work at all?
  def removeLambdas(base : Lemmabase, lambdas : LambdaFunctionStore) : Lemmabase =
  {
    // List containing all lambda lifting definitions. They are added to the current lemma base
    lambdas.resetnewLambdaDefs()

    // Resetting newlambdas first means only the lambdas met in this base are extracted as its
    // definitions.
    val newbase0 = base.mapBase(_.applySeqandSMTInfo(remLambdaSubExprs(lambdas)))
    val lambdadefs = lambdas.extractLambdaDefs
    newbase0.copy(thelemmas = newbase0.thelemmas ++ lambdadefs)
  }

  def apply(exportSpec : ExportSpec) : (ExportSpec, State) =
  {
    val lambdas = new LambdaFunctionStore
    val newSpecbases = exportSpec.allspecbases.mapBases(removeLambdas(_, lambdas))
    val lambdaops = lambdas.extractLambdaOps
    val newexportSpec = exportSpec.copy(allspecbases = newSpecbases, uninterpretedOps = exportSpec.uninterpretedOps ++ lambdaops)
    (newexportSpec, State(lambdas))
  }

  /* Phase 2 (goal) */

  def apply(goalState : GoalTransformationState, state : State) : GoalTransformationState =
  {
    // The result is built only from the goal and the lambda results, so the goal state must not
    // yet hold axioms or ops.
    assert(goalState.axioms.isEmpty && goalState.ops.isEmpty)

    // Only the counter is copied, so names continue after those from phase 1 while the lambda map
    // starts empty.
    val newlambdas = new LambdaFunctionStore(state.lambdas)
    val newGoal = goalState.goal.mapFmas(remLambdaSubExprs(newlambdas))
    val lambdadefs = newlambdas.extractLambdaDefs
    val lambdaops = newlambdas.extractLambdaOps
    GoalTransformationState(newGoal, lambdaops, lambdadefs)
  }
}

class LambdaFunctionStore(var counter : Int = 0, val lambdas : collection.mutable.Map[Lambda, Op] = collection.mutable.Map.empty)
{
  def this(lambdas : LambdaFunctionStore) = this(lambdas.counter)
  val newlambdas : collection.mutable.Map[Lambda, Op] = collection.mutable.Map.empty

  /**
   * Equal lambdas share one operation, and a lambda not yet known gets the next counter name.
   */
  def add(lambda : Lambda, typ : Type) : Op =
  {
    val optlambdaop = lambdas.get(lambda)
    if (optlambdaop.isEmpty)
    {
      val lambdaop = OpXovConstrs.mkcachedop(Symbol(getNewFunctionName), typ, 0, None)
      lambdas += (lambda -> lambdaop)
      newlambdas += (lambda -> lambdaop)
      lambdaop
    }
    else
    {
      // Already known lambdas are recorded as new as well, so their definitions are extracted again
      newlambdas += (lambda -> optlambdaop.get)
      optlambdaop.get
    }
  }

  private def getNewFunctionName : String =
  {
    val name = "λ" + counter
    counter += 1
    name
  }

  def resetnewLambdaDefs(): Unit =
  { newlambdas.clear() }

  def extractLambdaDefs : List[Lemmainfo0] =
    newlambdas.toList.map
    { case (lambda, op) =>
      val freeXovs = lambda.free
      val vlXovs = lambda.vl
      // For op λ0 with free x and parameter y this yields λ0(x)(y) = body, and without free
      // variables λ0(y) = body.
      val lambdadefLhs = if (freeXovs.isEmpty) OpAp(op, vlXovs) else Ap(OpAp(op, freeXovs), vlXovs)
      val lambdadef = FormulaPattern.Eq(lambdadefLhs, lambda.lambdaexpr)
      create_smt_linfo("λ " + op.opsym.name + "-def", TreeConstrs.mkseq(Nil, List(lambdadef)))
    }

  /**
   * Covers every lambda ever added to this store, not only those added since the last reset.
   */
  def extractLambdaOps : Set[Op] = lambdas.values.toSet
}
