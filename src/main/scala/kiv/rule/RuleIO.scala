package kiv.rule

import kiv.expr.Expr
import kiv.gui.OutputFunctions.{format_fmas, print_buttonlist}
import zentelio.util.Basicfuns.fail

/**
 * Choosing the formula a rule is applied to. Positions count from 1. With one candidate it is
 * taken, with several the user chooses, with none the choice fails.
 */
object RuleIO {

  /** the position of the candidate chosen among the (formula, position) pairs */
  private def choose[A](cands: List[(Expr, A)], rulename: String): A =
    if (cands.isEmpty) fail
    else if (cands.length == 1) cands.head._2
    else cands(print_buttonlist(rulename, rulename + " for which formula?", format_fmas(cands.map(_._1)))._1 - 1)._2

  /** a formula of fmas that satisfies pred */
  def get_position(fmas: List[Expr], rulename: String, pred: Expr => Boolean): Int =
    choose(fmas.zipWithIndex.filter(p => pred(p._1)).map(p => (p._1, p._2 + 1)), rulename)

  /** a formula of fmas whose test succeeds, with the test's result */
  def get_position_testres(fmas: List[Expr], rulename: String, test: Expr => Testresult): (Int, Testresult) = {
    val cands = fmas.zipWithIndex.flatMap { case (fma, i) =>
      val res = zentelio.util.Basicfuns.orl(test(fma), Notestres)
      if (res == Notestres) Nil else List((fma, (i + 1, res)))
    }
    choose(cands, rulename)
  }

  /** a formula of the sequent ant |- suc satisfying pred; succedent positions follow the antecedent ones */
  def get_position_both(ant: List[Expr], suc: List[Expr], rulename: String, pred: (Fmaloc, Expr) => Boolean): Int = {
    val cands = ant.map((Leftloc: Fmaloc, _)) ::: suc.map((Rightloc: Fmaloc, _))
    choose(cands.zipWithIndex.filter { case ((loc, fma), _) => pred(loc, fma) }.map { case ((_, fma), i) => (fma, i + 1) },
           rulename)
  }
}
