package kiv.smt

import kiv.communication.SelectDialog
import kiv.gui.{BasicIO, DialogFct}
import kiv.kivstate.Devinfo
import kiv.lemmabase.{Instlemmabase, Speclemmabase}
import kiv.proof.Seq
import kiv.spec.Spec
import zentelio.util.Basicfuns.fail

/**
 * The commands "SMT Check" and "SMT Satisfiable?" of an open unit. The goal is the current goal of
 * the current proof, else a lemma of the unit (the one selected in the summary, else one the user
 * chooses). The lemmas of the unit's base other than the goal's lemma and the axioms of the specs
 * below the unit are the axioms; the answer of the solver and the lemmas it used are shown.
 */
object SMTCheck {
  /** milliseconds the solver may take */
  val timeout_ms = 10000

  /** the goal with its lemma's name: the current proof goal, else the lemma selected (or chosen) */
  def smt_goal(devinfo: Devinfo, selected: Option[String]): (String, Seq) = {
    val ui = devinfo.get_unitinfo
    val sys = ui.unitinfosysinfo
    val prems = ui.unitinfoctree.prems
    if (sys.current_proofp && sys.currentgoal >= 1 && sys.currentgoal <= prems.length)
      (sys.proofname, prems(sys.currentgoal - 1))
    else {
      val names = ui.unitinfobase.thelemmas.map(_.lemmaname)
      if (names.isEmpty) BasicIO.print_error_fail("The unit has no lemmas.")
      val name = selected.filter(names.contains).orElse(DialogFct.ask(SelectDialog, "SMT", "Which lemma?", names))
        .getOrElse(fail)
      (name, ui.unitinfobase.thelemmas.find(_.lemmaname == name).get.thelemma)
    }
  }

  /** the specs below spec, each once */
  def subspecs(spec: Spec): List[Spec] =
    spec.speclist.flatMap(s => s :: subspecs(s)).foldLeft(List[Spec]())((l, s) =>
      if (l.exists(_.specname == s.specname)) l else l :+ s)

  /** the lemma bases of the specs below the unit: those the unit knows, else their axioms */
  def speclemmabases(devinfo: Devinfo): List[Speclemmabase] = {
    val known = devinfo.devinfosysinfo.sysdatas.speclemmabases
    if (known.nonEmpty) known
    else subspecs(devinfo.devinfounit).map(s => {
      val base = Devinfo.new_lemmabase(s, devinfo.devinfobase.lemmadir)
      Speclemmabase(s.specname, List(Instlemmabase(s.specname, base.copy(thelemmas = base.thelemmas.filter(_.is_axiom)),
        Nil, Nil, Nil, Nil, Nil, false, None, None)))
    })
  }

  /** the answer as the dialog shows it: the result, then the used lemmas (lemmas of other specs
    * with their spec's name) */
  def result_text(goalname: String, sat: Boolean, out: SolverOutput, specname: String): String = {
    val answer = out.result match {
      case SolverResult.Valid => "is valid."
      case SolverResult.Invalid => "is not valid."
      case SolverResult.Sat => "is satisfiable."
      case SolverResult.Unsat => "is not satisfiable."
      case SolverResult.Unknown => "could not be decided (" + out.message + ")."
      case SolverResult.Timeout => "could not be decided in " + timeout_ms / 1000 + " seconds."
      case _ => "could not be checked: " + out.message
    }
    val used = out.usedLemmas.collect { case KIVLemmaName(s, _, l) => if (s == specname) l else s + ": " + l }.distinct
    (if (sat) "The statement of " else "The goal ") + goalname + " " + answer +
      (if (out.proved) "\nUsed lemmas: " + (if (used.isEmpty) "none" else used.mkString(", ")) else "")
  }

  /** the solvers in the order they are tried: CVC4 first, since its finite model search finds
    * counter examples that Z3 misses (both run as programs, see SMTLibSolver) */
  val solvertypes: List[SMTSolver.SolverType.Value] = List(SMTSolver.SolverType.CVC4, SMTSolver.SolverType.Z3)

  /** runs the check (validity, or with sat the satisfiability of the goal's formula) with each solver
    * on the machine until one decides it, and shows the answer; the state is unchanged */
  def devinput_smt_check(devinfo: Devinfo, selected: Option[String], sat: Boolean): Devinfo = {
    val (name, goal) = smt_goal(devinfo, selected)
    val available = solvertypes.filter(SolverFactory.available)
    if (available.isEmpty)
      BasicIO.print_error_fail("No SMT solver found: install cvc4 or z3, or set " +
        kiv.config.environment.KIV_LIBCVC4JAVA_PATH + " or " + kiv.config.environment.KIV_LIBZ3JAVA_PATH + ".")
    val spec = devinfo.devinfounit
    val bases = speclemmabases(devinfo)
    val undecided = Set(SolverResult.Unknown, SolverResult.Timeout, SolverResult.Error)
    // an error of the translation (a goal or lemma beyond first-order logic) ends the command with
    // the loop's error dialog
    val (solvertype, out) = available.foldLeft[Option[(SMTSolver.SolverType.Value, SolverOutput)]](None)((prev, st) =>
      if (prev.exists(p => !undecided.contains(p._2.result))) prev
      else {
        DialogFct.write_status("Running " + st.toString.toLowerCase + " on " + name + " ...")
        val alg = Algorithm.initialize(devinfo, SolverFactory(st), devinfo.devinfodvg, spec.specname, spec,
                                       devinfo.devinfobase, bases)
        Some((st, if (sat) alg.checkSatisfiability(st.toString, goal.seq_to_fma(Nil), name, List(name), Set(), Set(), timeout_ms)._2
                  else alg.checkValidity(st.toString, goal, name, List(name), None, Set(), timeout_ms)._2))
      }).get
    DialogFct.write_status("")
    BasicIO.print_info(if (sat) "SMT Satisfiable?" else "SMT Check",
                       result_text(name, sat, out, spec.specname) + "\n(" + solvertype.toString.toLowerCase + ")")
    devinfo
  }
}
