/*
 * Builds expressions, programs and sequents directly with constructors and the mk helpers, and
 * compares Prettyprint.pp output with the expected concrete syntax. The private helpers give Nat
 * variables and applications of predefined operators. Some tests set
 * GlobalOptions.param_default_line_width, which is global mutable state, so printed line breaks
 * depend on the last value set; the width test sets it back to 80.
 */
package kiv.printer

import kiv.expr._
import kiv.expr.Exprfuns._
import kiv.prog._
import kiv.proof.Seq
import kiv.signature.GlobalSig._
import kiv.util.GlobalOptions
import org.junit.Assert._
import org.junit.Test

/** Expressions, programs and sequents built with the program's constructors print in its concrete syntax. */
class PrettyprintTest {
  private def nat(name: String) = Xov(Symbol(name), nat_type, false)
  private val (x, y, z) = (nat("x"), nat("y"), nat("z"))
  private val b = Xov(Symbol("b"), bool_type, false)
  private def less(p: Expr, q: Expr) = Ap(nat_less_op, List(p, q))
  private def plus(p: Expr, q: Expr) = Ap(nat_add_op, List(p, q))
  private def minus(p: Expr, q: Expr) = Ap(nat_psub_op, List(p, q))
  private def times(p: Expr, q: Expr) = Ap(nat_mult_op, List(p, q))

  @Test def formulaWithQuantifierAndTemporalOperator(): Unit =
    assertEquals("all x. x < y -> \\G x = x + y", Prettyprint.pp(All(List(x), mkimp(less(x, y), Alw(mkeq(x, plus(x, y)))))))

  @Test def rgBoxOverProgram(): Unit = {
    val prog = Comp(Parasg1(List(Asg(x, y))),
      Comp(If0(less(x, y), Parasg1(List(Asg(y, x))), Some(Skip), unit_type, None),
        Comp(While(less(x, y), Parasg1(List(Asg(x, Ap(nat_succ_op, List(x)))))),
          Let(List(Vardecl(z, plus(x, y))), Parasg1(List(Asg(x, z))), unit_type, None))))
    // A wide line keeps the long rg box on one line; the setting stays in force for tests run
    // after this one.
    GlobalOptions.param_default_line_width = 200
    // The successor operation prints as "x +1", with no space before the 1.
    assertEquals("[: x, y | x' = x, y' = y, x < y + z, x := y; if x < y then y := x else skip; " +
      "while x < y do x := x +1; let z = x + y in x := z] (x = y)",
      Prettyprint.pp(Rgbox0(List(x, y), mkeq(Prime(x), x), mkeq(Prime(y), y), less(x, plus(y, z)), prog, mkeq(x, y), Nil)))
  }

  @Test def sequent(): Unit =
    assertEquals("x < y, b |- \\F b, ex z. z = x", Prettyprint.pp(Seq(List(less(x, y), b), List(Ev(b), Ex(List(z), mkeq(z, x))))))

  @Test def bracketsFollowPrecedenceAndAssociativity(): Unit = {
    assertEquals("(x + y) * z", Prettyprint.pp(times(plus(x, y), z)))
    assertEquals("x + y * z", Prettyprint.pp(plus(x, times(y, z))))
    // Subtraction groups to the left, so only the right-nested form needs brackets.
    assertEquals("x - (y - z)", Prettyprint.pp(minus(x, minus(y, z))))
    assertEquals("x - y - z", Prettyprint.pp(minus(minus(x, y), z)))
    assertEquals("not (b and b)", Prettyprint.pp(mkneg(mkcon(b, b))))
    assertEquals("(b or b) and b", Prettyprint.pp(mkcon(mkdis(b, b), b)))
  }

  @Test def linesBreakAtTheWidthSetting(): Unit = {
    // reduceRight nests to the right: x1 = x + y and (x2 = x + y and (... x6 = x + y)), which is
    // too long for 40 columns.
    val long = (1 to 6).map(i => mkeq(nat("x" + i), plus(x, y))).reduceRight(mkcon)
    GlobalOptions.param_default_line_width = 200
    assertFalse(Prettyprint.pp(long).contains("\n"))
    GlobalOptions.param_default_line_width = 40
    val lines = Prettyprint.pp(long).split("\n")
    // Restored before the asserts, so a failed assert does not leave width 40 in place for other
    // tests.
    GlobalOptions.param_default_line_width = 80
    assertTrue(lines.length > 1)
    assertTrue(lines.forall(_.length <= 40))
  }

  /** a let binds its variables in its body, not in its initializers */
  @Test def substitutionReachesLetInitializersOnly(): Unit = {
    val let1 = Let(List(Vardecl(x, plus(x, z))), Parasg1(List(Asg(z, x))), unit_type, None)
    // Replacing x by y changes the initializer x + z to y + z and the postcondition to y = z,
    // while the body's x stays bound by the let.
    assertEquals("[let x = y + z in z := x] (y = z)", Prettyprint.pp(Boxe(let1, mkeq(x, z), Nil).replace(List(x), List(y), false)))
    val let2 = Let(List(Rvardecl(x)), Parasg1(List(Asg(z, x))), unit_type, None)
    // A random initializer prints as "?" and holds nothing to substitute.
    assertEquals("[let x = ? in z := x] (y = z)", Prettyprint.pp(Boxe(let2, mkeq(x, z), Nil).replace(List(x), List(y), false)))
  }

  /** a let or choose whose variable would capture the substituted variable is renamed: to n, or
    * n0, n1, ... if the session's signature has an n of another type */
  @Test def substitutionRenamesCapturingProgramBinders(): Unit = {
    def assertRenamed(expected: String, prog: Prog): Unit = {
      // z is replaced by x; a binder named x would capture the incoming x, so it must be renamed.
      val got = Prettyprint.pp(Boxe(prog, mkeq(x, y), Nil).replace(List(z), List(x), false))
      assertTrue(got, got.matches(expected))
    }
    // The backreference \1 requires the same fresh name in the binder and in every use in the
    // body.
    assertRenamed("\\[let (n[0-9]*) = x in y := \\1 \\+ x\\] \\(x = y\\)",
      Let(List(Vardecl(x, z)), Parasg1(List(Asg(y, plus(x, z)))), unit_type, None))
    assertRenamed("\\[choose (n[0-9]*) with \\1 < x in y := \\1\\] \\(x = y\\)",
      Choose(List(x), less(x, z), Parasg1(List(Asg(y, x))), Abort))
  }
}
