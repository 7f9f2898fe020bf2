/*
 * Runs an SMT-LIB 2 solver program as a child process and trades one command for one answer at a
 * time. run translates the problem with SMTTranslation.problem and starts a new process through
 * makeSMTSolver. It sends every command but the last check-sat and gives up at the first error or
 * timeout; after check-sat it asks for the unsat core, the model or the reason, depending on the
 * answer. A daemon thread parses the solver's output into a queue, and another collects its error
 * stream for messages. The process, writer, queue and deadline are shared state guarded by
 * synchronized, and Z3Java and CVC4Java only supply command lines and the version.
 */
package kiv.smt.solver

import kiv.config.environment
import kiv.expr.{Expr, Op, TyCo}
import kiv.lemmabase.Lemmainfo0
import kiv.smt._
import kiv.smt.SMTSolver.{RuntimeOptions, SolverType}
import kiv_mmt.smtexchange.{App, SExprReader, SList, StringLit, Term, Symbol => SSym}
import zentelio.util.Stoperror

import java.io.{File, IOException, InputStreamReader, OutputStreamWriter, Writer}
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}
import scala.jdk.CollectionConverters._

/**
 * A solver program that talks SMT-LIB 2 on its standard input and output. makeSMTSolver starts it
 * (print-success on, so each command gets one answer), sendExchangeTerm sends one command and reads
 * its answer, stop ends it. Each check runs in a solver of its own.
 * @param program the program's name; the environment variable envvar may give its file or folder
 */
abstract class SMTLibSolver(program: String, envvar: environment.Value) extends SMTSolver {
  /** the command line that starts the solver reading commands from standard input */
  def commandline(binary: String): List[String]
  /** the command line that makes the solver print its version */
  def versionline(binary: String): List[String]

  /** the solver program: the file the environment variable names (or program in that folder), else program */
  def binary: String = environment.get(envvar) match {
    // A folder gets program appended as a file inside it, any other value is taken as the file
    // itself, and with no value the bare name is left to the search path of ProcessBuilder.
    case Some(p) if new File(p).isDirectory => new File(p, program).getPath
    case Some(p) => p
    case None => program
  }

  /** the first line the solver prints for its version; empty when it cannot be run */
  protected def queryVersion(): String =
    try {
      // Only exit code 0 counts; the first non-blank output line is trimmed, and an IOException
      // gives the empty string, which checkAvailability reads as unavailable.
      val res = ProcessLauncher(versionline(binary), "", 10000)
      if (res.exit.contains(0)) res.output.find(_.trim.nonEmpty).getOrElse("").trim else ""
    } catch { case _: IOException => "" }

  def checkAvailability: Boolean = version.nonEmpty

  private var process: Option[Process] = None
  private var input: Writer = null
  /**
   * Holds Some(answer) per parsed answer and a final None once standard output ends.
   */
  private var answers: LinkedBlockingQueue[Option[Term]] = null
  private val errors = new StringBuffer
  /**
   * 0 means wait without limit; otherwise an absolute time in milliseconds for the whole current
   * run.
   */
  private var deadline: Long = 0
  private var sessionname = ""

  def makeSMTSolver(solvername: String): Unit = synchronized {
    // An earlier process is ended first, and errors is cleared so that messages belong to this
    // session only.
    stop()
    sessionname = solvername
    errors.setLength(0)
    val p = new ProcessBuilder(commandline(binary).asJava).start()
    process = Some(p)
    input = new OutputStreamWriter(p.getOutputStream, "UTF-8")
    val queue = new LinkedBlockingQueue[Option[Term]]()
    answers = queue
    val reader = new SExprReader(new InputStreamReader(p.getInputStream, "UTF-8"))
    val out = new Thread(() => {
      try { var t = reader.next(); while (t.isDefined) { queue.put(t); t = reader.next() } }
      catch { case _: IOException => }
      // Put after end of stream or an IOException, so a waiting take returns and the caller
      // reports that the solver stopped.
      queue.put(None)
    })
    val err = new Thread(() => {
      try { val r = new InputStreamReader(p.getErrorStream, "UTF-8"); var c = r.read()
            while (c != -1) { errors.append(c.toChar); c = r.read() } }
      catch { case _: IOException => }
    })
    // Daemon threads cannot keep the JVM alive if a solver hangs.
    out.setDaemon(true); err.setDaemon(true)
    out.start(); err.start()
    // With print-success every command gets an answer, e.g. success after declare-fun, so each
    // send takes exactly one queue element; this send takes the answer to the option itself.
    sendExchangeTerm(App(SSym("set-option"), List(App(SSym(":print-success")), App(SSym("true")))))
  }

  def stop(): Unit = synchronized {
    // Only the process is destroyed; the reader threads end once its streams close.
    process.foreach(_.destroy())
    process = None
  }

  /**
   * Left holds the answer, Right(Left) an error or unsupported reported by the solver,
   * Right(Right) a process that ended or timed out.
   */
  def sendExchangeTerm(term: Term): Either[Seq[Term], Either[String, String]] = synchronized {
    if (process.isEmpty) makeSMTSolver(sessionname)
    try {
      input.write(term.command + "\n")
      input.flush()
    } catch { case e: IOException => stop(); return Right(Right(program + " stopped: " + errors.toString.trim)) }
    val answer =
      try {
        // Example: with the deadline 5000 ms after the start and 3000 ms gone, poll waits at most
        // 2000 ms and returns null when time runs out; a past deadline is clamped to 0.
        if (deadline == 0) answers.take()
        else answers.poll(math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS)
      } catch { case _: InterruptedException => stop(); throw Stoperror }
    answer match {
      case null => stop(); Right(Right("timeout"))
      case None => stop(); Right(Right(program + " stopped: " + errors.toString.trim))
      // Matches the solver's (error "message") reply.
      case Some(SList(List(App(SSym("error"), Nil, Nil), StringLit(msg)))) => Right(Left(msg))
      case Some(App(SSym("unsupported"), Nil, Nil)) => Right(Left("unsupported"))
      case Some(t) => Left(Seq(t))
    }
  }

  def checkValidity(goal: kiv.proof.Seq, goalname: String, sorts: Set[TyCo], ops: Set[Op],
                    axioms: List[(KIVLemmaName, Lemmainfo0)], dataTypes: List[AnyDatatype],
                    unconstrainedArrayInstances: List[ArrayInstance], listInstances: List[ListInstance],
                    setInstances: List[SetInstance], runtimeOptions: Set[RuntimeOptions.Type],
                    timeout: Int): (String, SolverOutput) =
    // The operations of array, list and set instances are declared like the given operations.
    run(Left(goal), goalname, sorts, ops ++ (unconstrainedArrayInstances ++ listInstances ++ setInstances).flatMap(_.getOps),
        axioms, dataTypes, runtimeOptions, timeout)

  def checkSatisfiability(fma: Expr, goalname: String, sorts: Set[TyCo], ops: Set[Op],
                          axioms: List[(KIVLemmaName, Lemmainfo0)], dataTypes: List[AnyDatatype],
                          unconstrainedArrayInstances: List[ArrayInstance], listInstances: List[ListInstance],
                          setInstances: List[SetInstance], runtimeOptions: Set[RuntimeOptions.Type],
                          timeout: Int): (String, SolverOutput) =
    run(Right(fma), goalname, sorts, ops ++ (unconstrainedArrayInstances ++ listInstances ++ setInstances).flatMap(_.getOps),
        axioms, dataTypes, runtimeOptions, timeout)

  /** runs one problem in a new solver; the text returned is the dialog (commands and answers) */
  private def run(goal: Either[kiv.proof.Seq, Expr], goalname: String, sorts: Set[TyCo], ops: Set[Op],
                  axioms: List[(KIVLemmaName, Lemmainfo0)], dataTypes: List[AnyDatatype],
                  runtimeOptions: Set[RuntimeOptions.Type], timeout: Int): (String, SolverOutput) = synchronized {
    // Unsat cores are on unless NoUnsatCore is given; models are produced only when ProduceModel
    // is given.
    val cores = !runtimeOptions.contains(RuntimeOptions.NoUnsatCore)
    val models = runtimeOptions.contains(RuntimeOptions.ProduceModel)
    val validity = goal.isLeft
    val problem = SMTTranslation.problem(sorts, ops, dataTypes, axioms.map { case (n, l) => (n, l.thelemma) }, goal, cores, models)
    val transcript = new StringBuilder("; " + goalname + " with " + solverType + " " + version + "\n")
    // Records each command and, as a comment line after it, the answer or message.
    def send(t: Term): Either[Seq[Term], Either[String, String]] = {
      val a = sendExchangeTerm(t)
      transcript.append(t.command).append("\n; ").append(a match {
        case Left(ts) => ts.mkString(" ")
        case Right(Left(m)) => "error: " + m
        case Right(Right(m)) => m
      }).append('\n')
      a
    }
    def result(r: SolverResult.Value, used: List[SMTProperty], model: Option[String], msg: String) =
      (transcript.toString, SolverOutput(r, used, model, msg))
    try {
      makeSMTSolver(goalname)
      // One deadline covers every command of this run, not each command separately.
      deadline = if (timeout > 0) System.currentTimeMillis() + timeout else 0
      // init leaves out check-sat; the iterator is lazy, so collectFirst stops sending at the
      // first answer that is Right, whether an error or a stop.
      val failed = problem.commands.init.iterator.map(send).collectFirst { case Right(m) => m }
      failed match {
        case Some(Right("timeout")) => result(SolverResult.Timeout, Nil, None, "timeout")
        case Some(m) => result(SolverResult.Error, Nil, None, m.fold(identity, identity))
        case None => send(problem.commands.last) match {
          // For a validity check the goal was asserted negated, so unsat means the goal is valid.
          case Left(Seq(App(SSym("unsat"), Nil, Nil))) =>
            val used =
              // Without cores, or when the core is not a list, every label counts as used: the
              // axioms and the goal.
              if (!cores) problem.labels.values.toList
              else send(App(SSym("get-unsat-core"))) match {
                // Names in the core that are not labels of this problem are dropped.
                case Left(Seq(SList(labels))) => labels.collect { case App(SSym(l), Nil, Nil) => problem.labels.get(l) }.flatten
                case _ => problem.labels.values.toList
              }
            result(if (validity) SolverResult.Valid else SolverResult.Unsat, used.distinct, None, "unsat")
          case Left(Seq(App(SSym("sat"), Nil, Nil))) =>
            val model = if (!models) None else send(App(SSym("get-model"))) match {
              case Left(ts) => Some(ts.mkString("\n"))
              case _ => None
            }
            // sat in a validity check means the negated goal has a model, so the goal is invalid.
            result(if (validity) SolverResult.Invalid else SolverResult.Sat, Nil, model, "sat")
          // Any other answer to check-sat, such as unknown, leads to a request for the reason.
          case Left(_) =>
            val reason = send(App(SSym("get-info"), List(App(SSym(":reason-unknown"))))) match {
              case Left(ts) => ts.mkString(" ")
              case _ => "unknown"
            }
            result(SolverResult.Unknown, Nil, None, reason)
          case Right(Right("timeout")) => result(SolverResult.Timeout, Nil, None, "timeout")
          case Right(m) => result(SolverResult.Error, Nil, None, m.fold(identity, identity))
        }
      }
    } catch {
      // Covers, e.g., ProcessBuilder.start failing when the binary cannot be run.
      case e: IOException => result(SolverResult.Error, Nil, None, "cannot run " + binary + ": " + e.getMessage)
    } finally {
      // Resetting the deadline lets later calls to sendExchangeTerm outside run wait without
      // limit, and the process is ended after each check.
      deadline = 0
      stop()
    }
  }
}

/** Z3 (the program z3, found through KIV_LIBZ3JAVA_PATH or the search path). */
object Z3Java extends SMTLibSolver("z3", environment.KIV_LIBZ3JAVA_PATH) {
  val solverType: SolverType.Value = SolverType.Z3
  val features: Set[SMTSolver.Features.Value] = Set(SMTSolver.Features.FreeDatatypes)
  /**
   * -in makes z3 read its commands from standard input.
   */
  def commandline(binary: String): List[String] = List(binary, "-in", "-smt2")
  def versionline(binary: String): List[String] = List(binary, "-version")
  /**
   * Queried once when the object is initialized, so availability reflects that first query.
   */
  val version: String = queryVersion()
}

/** CVC4 (the program cvc4, found through KIV_LIBCVC4JAVA_PATH or the search path). */
object CVC4Java extends SMTLibSolver("cvc4", environment.KIV_LIBCVC4JAVA_PATH) {
  val solverType: SolverType.Value = SolverType.CVC4
  val features: Set[SMTSolver.Features.Value] = Set(SMTSolver.Features.FreeDatatypes)
  /** finite model finding: on quantified axioms over uninterpreted sorts it finds counter examples */
  def commandline(binary: String): List[String] = List(binary, "--lang=smt2", "--incremental", "--finite-model-find")
  def versionline(binary: String): List[String] = List(binary, "--version")
  val version: String = queryVersion()
}
