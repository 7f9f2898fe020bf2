/*
 * Sealed base for termination criteria, giving defaults that subclasses may override.
 */
package kiv.spec

import kiv.expr._
import kiv.signature._

sealed abstract class TerminationCriterion extends ApplyMappingTerminationCriterion with ApplyMorphismTerminationCriterion {
  /**
   * Defaults claim no deadlock or lock freedom, and the runs predicate is false.
   */
  def deadlockFreep : Boolean = false
  def lockFreep : Boolean = false
  def runsPred : Expr = GlobalSig.false_op
}
