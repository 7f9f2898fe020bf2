package kiv.smt

import kiv.config
import kiv_mmt.smtexchange._
import kiv.smt.SMTSolver.SolverType
import kiv.smt.solver.{CVC4Java, Z3Java}
import zentelio.util.Usererror

object SMTSolver {

  object SolverType extends Enumeration {
    val Z3, CVC4 = Value
  }

  /** what a solver knows natively */
  object Features extends Enumeration {
    val FreeDatatypes, UnconstrainedArrays, Sets, Sequences = Value
  }

  /** options of one solver call: no unsat core (all axioms count as used), a model when satisfiable */
  object RuntimeOptions extends Enumeration {
    type Type = Value
    val NoUnsatCore, ProduceModel = Value
  }

}

// In a perfect world everything in here would be private and only the SMTTranslation would use it.
trait SMTSolver {

  val version: String

  val solverType: SolverType.Value

  val features: Set[SMTSolver.Features.Value]

  /**
   * Checks whether the axioms imply the goal (timeout in milliseconds, 0 for none); gives the
   * dialog with the solver as text and the solver's output.
   */
  def checkValidity(goal: kiv.proof.Seq, goalname: String, sorts: Set[kiv.expr.TyCo], ops: Set[kiv.expr.Op],
                    axioms: List[(KIVLemmaName, kiv.lemmabase.Lemmainfo0)], dataTypes: List[AnyDatatype],
                    unconstrainedArrayInstances: List[ArrayInstance], listInstances: List[ListInstance],
                    setInstances: List[SetInstance], runtimeOptions: Set[SMTSolver.RuntimeOptions.Type],
                    timeout: Int): (String, SolverOutput)

  /** Checks whether the formula is satisfiable together with the axioms (see checkValidity). */
  def checkSatisfiability(fma: kiv.expr.Expr, goalname: String, sorts: Set[kiv.expr.TyCo], ops: Set[kiv.expr.Op],
                          axioms: List[(KIVLemmaName, kiv.lemmabase.Lemmainfo0)], dataTypes: List[AnyDatatype],
                          unconstrainedArrayInstances: List[ArrayInstance], listInstances: List[ListInstance],
                          setInstances: List[SetInstance], runtimeOptions: Set[SMTSolver.RuntimeOptions.Type],
                          timeout: Int): (String, SolverOutput)

  /**
   * start a new SMT solver instance
   * @param solvername fancy name for references in error messages
   */
  def makeSMTSolver(solvername: String): Unit

  /**
   * terminate the SMT solver instance
   */
  def stop(): Unit

  /**
   * execute a "low level" SMT exchange term
   * @param term The term that is sent to the SMT solver
   * @return the result of the exchange is either:
   *         - A sequence of terms which are returned by the solver
   *         - An error occured while processing the request (i.e. in Z3: "unsupported")
   *         - An error occured which kills the connection
   */
  def sendExchangeTerm(term: Term): Either[Seq[Term], Either[String, String]]

  /**
   * Yields Some(true) for sat and Some(false) for unsat; "unknown", any other reply or an error
   * yields None.
   */
  def check(): Option[Boolean] = {
    val answer = sendExchangeTerm(App(Symbol("check-sat")))
    answer match {
      // Only a reply that is exactly one bare symbol is interpreted.
      case Left(Seq(App(Symbol(sat), Nil, Nil))) => sat match {
        case "sat" => Some(true)
        case "unsat" => Some(false)
        case _ => None
      }
      case _ => None
    }
  }

  def setSolverOption(option: (String, String)): Boolean = {
    // The option name gets a leading colon, so ("timeout", "1000") sends (set-option :timeout
    // 1000).
    val answer =  sendExchangeTerm(App(Symbol("set-option"), List(App(Symbol(":" + option._1)), App(Symbol(option._2)))))
    answer match {
      // Any single bare symbol reply counts as success, whatever its text.
      case Left(Seq(App(Symbol(sat), Nil, Nil))) => true
      case _ => false
    }
  }

  def resetAssertions() = {
    sendExchangeTerm(App(Symbol("reset-assertions")))
  }

}

object SolverFactory {
  def apply(solverType: SMTSolver.SolverType.Value): SMTSolver = {
    // Availability is checked first, so a missing library gives a user error naming the
    // environment variable to set.
    if (!available(solverType))
      throw Usererror(List("Could not find " +
        solverType.toString + ". Set environment variable " +
        (solverType match {
          case SolverType.Z3 => config.environment.KIV_LIBZ3JAVA_PATH.toString
          case SolverType.CVC4 => config.environment.KIV_LIBCVC4JAVA_PATH.toString
        })))
    solverType match {
      // Each call for a given type returns the same object.
      case SolverType.Z3 => Z3Java
      case SolverType.CVC4 => CVC4Java
    }
  }

  def available(solverType: SMTSolver.SolverType.Value): Boolean = solverType match {
    case SolverType.Z3 => Z3Java.checkAvailability
    case SolverType.CVC4 => CVC4Java.checkAvailability

  }
}
