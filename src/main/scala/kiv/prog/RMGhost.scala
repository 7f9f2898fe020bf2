/*
 * Declares ghost-variable removal: a sealed class that rebuilds calls, and traits for exception
 * specifications and program expressions.
 */
package kiv.prog

import kiv.expr.{Xov, PExpr, OpExceptionSpecification}

sealed abstract class RmGhostProcType() {
  def mkRmGhostCall(originalCall: Call, ghostvars: List[Xov], rmGhostProcTypes: Map[Proc, RmGhostProcType]): Prog;
}

trait rmghostOpExceptionSpecification {
  self: OpExceptionSpecification =>
  /**
   * Keeps op and rebuilds only the formula through rmghostCons.
   */
  def rmghost(ghostvars: List[Xov]): OpExceptionSpecification = OpExceptionSpecification(op, fma.rmghostCons(ghostvars))

}

trait rmghostPExpr {self: PExpr =>
  /**
   * Abstract; the map supplies each procedure's RmGhostProcType.
   */
  def rmGhost(ghostvars : List[Xov], rmGhostProcTypes: Map[Proc, RmGhostProcType]) : PExpr;
  
}
