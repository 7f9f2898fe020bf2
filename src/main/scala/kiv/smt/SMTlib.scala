package kiv.smt

import kiv.expr.{Op, TyCo}
import kiv.lemmabase.Lemmainfo0
import kiv.proof.Seq

import java.io.{File, PrintWriter}

/** SMT-LIB files of problems, for looking at a translation or giving it to a solver by hand. */
object SMTlib {
  /**
   * Writes the validity problem of goal (with the spec's and the goal's axioms) to file, in the form
   * Algorithm sends it to the solver solvername. Arrays, lists and sets are declared through their
   * operations; sequences tells whether the solver would have had native sequences.
   */
  def createSMTlibFile(solvername: String, file: String, sorts: List[TyCo], ops: Set[Op],
                       dataTypes: List[AnyDatatype], uArrays: List[ArrayInstance], lists: List[ListInstance],
                       sets: List[SetInstance], specaxioms: List[(KIVLemmaName, Lemmainfo0)],
                       goalaxioms: List[Lemmainfo0], goal: Seq, sequences: Boolean): Unit = {
    val instanceOps = (uArrays ++ lists ++ sets).flatMap(_.getOps)
    val axioms = goalaxioms.map(l => (KIVLemmaName("the goal", "", l.lemmaname), l.thelemma)) ++
      specaxioms.map { case (n, l) => (n, l.thelemma) }
    val problem = SMTTranslation.problem(sorts, ops ++ instanceOps, dataTypes, axioms, Left(goal), true, false)
    val out = new PrintWriter(new File(file), "UTF-8")
    try {
      out.println("; problem for " + solvername + (if (sequences) " (with sequences)" else ""))
      out.print(problem.script)
      out.println("(get-unsat-core)")
    } finally out.close()
  }
}
