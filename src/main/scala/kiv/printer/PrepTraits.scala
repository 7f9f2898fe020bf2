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

/** A sequent prints as ant1, ..., antn |- suc1, ..., sucm (⊦ in X mode). */
trait PrepSeq extends KivType { self: kiv.proof.Seq =>
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = {
    import PrepFct._
    def side(fmas: List[kiv.expr.Expr], i: Int) =
      enum(pe, List(i), "", ", ", "", zentelio.printer.Printmodes.list_print_no, elems(fmas, (f: kiv.expr.Expr, l: List[Int]) => pexpr(pe, l, f)))
    line(pe, List(pos), List("", kw(pe, " |- ", " \u22a6 "), ""), List(side(ant, 0), side(suc, 1)))
  }
}
