package kiv.prog

import kiv.expr.PExpr

// Mapping precall to call
trait PrecalltocallPExpr { self: PExpr => 
  /**
   * Each PExpr kind supplies this mapping and returns a PExpr, so Apl can rebuild with it.
   */
  def precall_to_call(call_li: List[Call], dataasmContext: Option[(String, Boolean)]): PExpr
}
