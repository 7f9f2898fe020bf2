package kiv.smt

import kiv.expr.Type

/** Type members used by the SMT translation's messages. */
trait SMTType { self: Type =>
  /** the type as the SMT translation names it in messages, e.g. nat × nat → bool */
  def pp_type: String = ToolBox.typeName(this)
}
