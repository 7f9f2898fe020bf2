package kiv.printer

import kiv.expr.{NumOp, PExpr, Type}
import zentelio.printer.{Prepenv, Prepobj}
import zentelio.util.KivType

/** Expressions and programs print in the concrete syntax. */
trait PrepPExpr extends KivType { self: PExpr =>
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = PrepFct.pexpr(pe, List(pos), this)
}

/** Types print as nat, list(elem), nat × nat → bool. */
trait PrepType extends KivType { self: Type =>
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = PrepFct.prep_type(pe, List(pos), this)
}

/** An operation prints as its symbol. */
trait PrepNumOp extends KivType { self: NumOp =>
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = PrepFct.opname(pe, List(pos), this)
}
