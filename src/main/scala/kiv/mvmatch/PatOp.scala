package kiv.mvmatch

import kiv.util.KivType
import kiv.expr.Op

// Pattern for Operatorexpressions
sealed abstract class PatOp extends KivType
                     with ApplyPatMatchPatOp with CompApplyPatMatchPatOp
                     with PatMatchingPatOp with CompPatMatchingPatOp with Pat[Op]
{
  /**
   * Both flags stay false for every pattern that does not override them.
   */
  def patop1p = false
  def opmvp = false
}

/** The pattern that matches just the operation op. */
case class PatOp1(op: Op) extends PatOp {
  override def patop1p = true
}

/** A metavariable for an operation. */
case class Opmv(mvsym: Symbol) extends PatOp with Metavar {
  override def opmvp = true
}
