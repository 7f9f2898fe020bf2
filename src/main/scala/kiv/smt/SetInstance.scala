/*
 * Records a set sort, its element type and the operations that stand for the set functions.
 */
package kiv.smt

import kiv.expr.{Op, TyCo, Type}

case class SetInstance(instname: String, sort: TyCo, elem: Type, empty: Op, insert: Op,
                       cardinality: Op, subset: Op, elemof: Op, one: Op, union: Op, unionOps: Option[UnionOps])
  extends AnyDatatype {
  /**
   * Leaves out one and union; the ops of unionOps are added only when it is present.
   */
  override def getOps: Set[Op] = Set(empty, insert, cardinality, subset, elemof).union(if (unionOps.nonEmpty) unionOps.get.ops else Set())
}
