package kiv.rewrite

import kiv.expr.Op
import kiv.util.KivType

/**
 * The operations the rewriter treats as associative and commutative (acops), and those of them
 * that are also idempotent (idempotentops).
 */
case class ACIList(acops: List[Op], idempotentops: List[Op]) extends KivType {
  def acp(op: Op): Boolean = acops.contains(op)
  def idempotentp(op: Op): Boolean = idempotentops.contains(op)
}

object ACIList {
  val empty_acilist: ACIList = ACIList(Nil, Nil)
}

/** The rewriter's continuations (Cont); they need nothing beyond Cont itself yet. */
trait MtermFctCont { self: Cont => }
