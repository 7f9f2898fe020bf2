/*
 * Evaluates the built-in operations on literal numerals. Each public method unpacks its arguments
 * with n or s, computes with BigInt or String, and wraps the result as a numeral of the nat, int,
 * string or char type, or as true or false. Unpacking fails on the wrong kind of numeral.
 */
package kiv.rewrite

import kiv.expr.{Expr, NumOp, Numint, Numstring}
import kiv.signature.GlobalSig
import zentelio.util.Basicfuns.fail

/** Evaluation of the predefined operations on numerals (natural numbers, integers, strings and
  * characters); an argument that is no numeral, or a result outside the domain, fails. */
object NumeralFct {
  private def n(op: NumOp): BigInt = op match { case Numint(v, _) => v; case _ => fail }
  private def s(op: NumOp): String = op match { case Numstring(v, _) => v; case _ => fail }
  private def bool(b: Boolean): Expr = if (b) GlobalSig.true_op else GlobalSig.false_op
  /**
   * The only range check for natural results, so natpred(0), natminus(3, 5) and int2nat(-1) fail
   * instead of giving a negative nat.
   */
  private def nat(v: BigInt): Expr = if (v < 0) fail else Numint(v, GlobalSig.nat_type).toInstOp
  private def int(v: BigInt): Expr = Numint(v, GlobalSig.int_type).toInstOp
  private def str(v: String): Expr = Numstring(v, GlobalSig.string_type).toInstOp
  private def chr(v: String): Expr = Numstring(v, GlobalSig.char_type).toInstOp

  /**
   * Shared by nat and int arguments, since both are compared only by their BigInt value.
   */
  def natinteq(a: NumOp, b: NumOp): Expr = bool(n(a) == n(b))
  def stringeq(a: NumOp, b: NumOp): Expr = bool(s(a) == s(b))
  def natsucc(a: NumOp): Expr = nat(n(a) + 1)
  def natpred(a: NumOp): Expr = nat(n(a) - 1)
  def natplus(a: NumOp, b: NumOp): Expr = nat(n(a) + n(b))
  def natminus(a: NumOp, b: NumOp): Expr = nat(n(a) - n(b))
  def natmult(a: NumOp, b: NumOp): Expr = nat(n(a) * n(b))
  /**
   * A zero divisor fails here; otherwise BigInt division truncates, which agrees with flooring for
   * non-negative naturals.
   */
  def natdiv(a: NumOp, b: NumOp): Expr = if (n(b) == 0) fail else nat(n(a) / n(b))
  def natmod(a: NumOp, b: NumOp): Expr = if (n(b) == 0) fail else nat(n(a) % n(b))
  def natpot(a: NumOp, b: NumOp): Expr = nat(n(a).pow(n(b).toInt))
  def natintls(a: NumOp, b: NumOp): Expr = bool(n(a) < n(b))
  def natintle(a: NumOp, b: NumOp): Expr = bool(n(a) <= n(b))
  def natintgr(a: NumOp, b: NumOp): Expr = bool(n(a) > n(b))
  def natintge(a: NumOp, b: NumOp): Expr = bool(n(a) >= n(b))
  def intsucc(a: NumOp): Expr = int(n(a) + 1)
  def intpred(a: NumOp): Expr = int(n(a) - 1)
  def intplus(a: NumOp, b: NumOp): Expr = int(n(a) + n(b))
  def intminus(a: NumOp, b: NumOp): Expr = int(n(a) - n(b))
  def intneg(a: NumOp): Expr = int(-n(a))
  def intmult(a: NumOp, b: NumOp): Expr = int(n(a) * n(b))
  /** division and modulo rounding toward negative infinity, so that 0 <= a % b < |b| for b > 0 */
  def intdiv(a: NumOp, b: NumOp): Expr = if (n(b) == 0) fail else int(floordiv(n(a), n(b)))
  def intmod(a: NumOp, b: NumOp): Expr = if (n(b) == 0) fail else int(n(a) - n(b) * floordiv(n(a), n(b)))
  /**
   * BigInt division truncates toward zero, so one is subtracted when there is a remainder and the
   * signs differ: x = -7, y = 2 gives q = -3, remainder -1, result -4, and intmod then gives -7 -
   * 2 * -4 = 1.
   */
  private def floordiv(x: BigInt, y: BigInt): BigInt = { val q = x / y; if ((x % y != 0) && ((x < 0) != (y < 0))) q - 1 else q }
  def intabs(a: NumOp): Expr = int(n(a).abs)
  def intpot(a: NumOp, b: NumOp): Expr = if (n(b) < 0) fail else int(n(a).pow(n(b).toInt))
  def stringappend(a: NumOp, b: NumOp): Expr = str(s(a) + s(b))
  /**
   * Scala's String comparison, lexicographic by character code, so "ab" < "abc" and "abc" < "abd".
   */
  def stringless(a: NumOp, b: NumOp): Expr = bool(s(a) < s(b))
  def rstring(a: NumOp): Expr = if (s(a).isEmpty) fail else str(s(a).tail)
  /**
   * The first character, as a one-character string of the char type.
   */
  def fchar(a: NumOp): Expr = if (s(a).isEmpty) fail else chr(s(a).take(1))
  def int2nat(a: NumOp): Expr = nat(n(a))
  def nat2int(a: NumOp): Expr = int(n(a))
}
