package kiv.rule

import kiv.expr.Expr
import kiv.proof.Seq
import kiv.util.KivType
import zentelio.util.Basicfuns.fail

/** The side of a sequent a formula sits on. */
sealed abstract class Fmaloc extends KivType {
  def leftlocp: Boolean = false
  def rightlocp: Boolean = false
}
/** the antecedent */
case object Leftloc extends Fmaloc { override def leftlocp = true }
/** the succedent */
case object Rightloc extends Fmaloc { override def rightlocp = true }

/**
 * The position of a formula in a sequent: its side and its place there, counted from 1.
 * The selectors fail when the position is outside the sequent.
 */
case class Fmapos(theloc: Fmaloc, thepos: Int) extends KivType {

  private def side(seq: Seq): List[Expr] = if (theloc.leftlocp) seq.ant else seq.suc

  /** the formulas before and after the position on its side, and the formula itself */
  private def split(seq: Seq): (List[Expr], Expr, List[Expr]) = {
    val fmas = side(seq)
    if (thepos < 1 || thepos > fmas.length) fail
    (fmas.take(thepos - 1), fmas(thepos - 1), fmas.drop(thepos))
  }

  /** the formula at this position and the antecedent and succedent without it */
  def get_fma_and_rest(seq: Seq): (Expr, List[Expr], List[Expr]) = {
    val (before, fma, after) = split(seq)
    if (theloc.leftlocp) (fma, before ::: after, seq.suc) else (fma, seq.ant, before ::: after)
  }

  /**
   * The formula at this position; each side as the parts before and after the place where new
   * formulas go: the position itself on the formula's side, the front of the other side.
   */
  def get_any_fma_and_rest(seq: Seq): (Expr, (List[Expr], List[Expr]), (List[Expr], List[Expr])) = {
    val (before, fma, after) = split(seq)
    if (theloc.leftlocp) (fma, (before, after), (Nil, seq.suc)) else (fma, (Nil, seq.ant), (before, after))
  }
}
