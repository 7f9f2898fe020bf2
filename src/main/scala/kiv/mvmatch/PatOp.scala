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
