/*
 * Matching and instantiation for operation patterns and exception-handler patterns, written as
 * traits that refer to themselves through a self-type of PatOp or PatExceptionHandler. A fixed
 * operation (PatOp1) matches only an equal operation, and an Opmv binds its symbol to the object
 * operation. A handler pattern matches an OpHandler by matching its operation first and then its
 * program. The comp_ traits wrap patmatch and apply_patmatch as function values.
 */
package kiv.mvmatch

import kiv.expr.Op
import kiv.prog.{ExceptionHandler, OpHandler}
import kiv.util.KivType
import zentelio.util.Basicfuns.fail

/** Instantiation of operation patterns. */
trait ApplyPatMatchPatOp { self: PatOp =>
  def apply_patmatch(mt: MVMatch): Op = self match {
    case PatOp1(op) => op
    // The value bound to the metavariable must be an Op, otherwise instantiation fails.
    case mv: Opmv => mv.bound(mt) match {
      case op: Op => op
      case _ => fail
    }
  }
}
trait CompApplyPatMatchPatOp { self: PatOp =>
  def comp_apply_patmatch: MVMatch => Op = (mt: MVMatch) => self.apply_patmatch(mt)
}
/** Matching of operation patterns. */
trait PatMatchingPatOp { self: PatOp =>
  def patmatch(obj: Op, mt: MVMatch): MVMatch = self match {
    case PatOp1(op) => if (op == obj) mt else fail
    // Every Opmv match goes through mt.bind with the object operation, so the match decides what
    // happens when the symbol is already bound.
    case Opmv(sym) => mt.bind(sym, obj)
  }
}
trait CompPatMatchingPatOp { self: PatOp =>
  def comp_patmatch: (Op, MVMatch) => MVMatch = (obj: Op, mt: MVMatch) => self.patmatch(obj, mt)
}

/** A pattern for the handler of the exception op. */
case class PatOpHandler(patop: PatOp, patprog: PatPExpr) extends PatExceptionHandler with PatCompound

/** Instantiation of handler patterns. */
trait ApplyPatMatchPatExceptionHandler { self: PatExceptionHandler =>
  def apply_patmatch(mt: MVMatch): ExceptionHandler = self match {
    case PatOpHandler(patop, patprog) => OpHandler(patop.apply_patmatch(mt), patprog.apply_patmatch(mt))
    case _ => fail
  }
}
trait CompApplyPatMatchPatExceptionHandler { self: PatExceptionHandler =>
  def comp_apply_patmatch: MVMatch => ExceptionHandler = (mt: MVMatch) => self.apply_patmatch(mt)
}
/** Matching of handler patterns. */
trait PatMatchingPatExceptionHandler { self: PatExceptionHandler =>
  def patmatch(obj: ExceptionHandler, mt: MVMatch): MVMatch = (self, obj) match {
    // The pattern's operation is matched before the handler program, and any other pairing of
    // pattern and handler fails.
    case (PatOpHandler(patop, patprog), OpHandler(op, prog)) => patprog.patmatch_pexpr(prog, patop.patmatch(op, mt))
    case _ => fail
  }
}
trait CompPatMatchingPatExceptionHandler { self: PatExceptionHandler =>
  def comp_patmatch: (ExceptionHandler, MVMatch) => MVMatch =
    (obj: ExceptionHandler, mt: MVMatch) => self.patmatch(obj, mt)
}
