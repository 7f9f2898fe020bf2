package kiv.parser

import kiv.expr.{NumOp, TyCo, Xov}
import kiv.prog.Proc
import kiv.signature.Sigentry

/** What a symbol stands for in the parser's signature (Parse.sigtype). An operation is prefix
  * (prio 0 or -1: f(x), not x), infix (x + y), postfix (x.f or x f, prio 1 with one argument) or a
  * method (x.f(y): a function of two or more arguments). */
object Sigmvtype {
  val UNKNOWN = 0
  val SORT = 1
  val XOV = 2
  val OP = 3
  val PROC = 4
  val MV = 5
  /** a variable and an operation */
  val XOVOP = 6
  val INFIX = 7
  val POSTFIX = 8
  val METHOD = 9
  /** operations of several kinds */
  val OPS = 10

  def is_possible_op(t: Int): Boolean = t == OP || t == XOVOP || t == INFIX || t == POSTFIX || t == METHOD || t == OPS
  /** (a variable may share its name with a postfix operation or a method) */
  def is_possible_method(t: Int): Boolean = t == METHOD || t == OPS || t == XOVOP
  def is_possible_postfix(t: Int): Boolean = t == POSTFIX || t == OPS || t == XOVOP
  def is_possible_xov(t: Int): Boolean = t == XOV || t == XOVOP
  def is_possible_sort(t: Int): Boolean = t == SORT

  /** the kind of an operation by its priority and arity: a prefix function of two or more
    * arguments may also be written as a method x.f(y) */
  def optype(op: NumOp): Int = {
    val n = if (op.typ.funtypep) op.typ.typelist.length else 0
    if (op.prio == 1 && n == 1) POSTFIX
    else if (op.prio == 0 && n >= 2) METHOD
    else if (op.prio == 0 || op.prio == -1) OP
    else INFIX
  }

  /** the kind of a symbol with these entries (metavariables are the entries of no other kind) */
  def of_entries(entries: List[Sigentry]): Int = {
    val xovp = entries.exists(_.isInstanceOf[Xov])
    val opkinds = entries.collect { case op: NumOp => optype(op) }.distinct
    val opkind = if (opkinds.isEmpty) UNKNOWN else if (opkinds.length == 1) opkinds.head else OPS
    if (xovp && opkind != UNKNOWN) XOVOP
    else if (xovp) XOV
    else if (opkind != UNKNOWN) opkind
    else if (entries.exists(_.isInstanceOf[Proc])) PROC
    else if (entries.exists(_.isInstanceOf[TyCo])) SORT
    else if (entries.nonEmpty) MV
    else UNKNOWN
  }
}
