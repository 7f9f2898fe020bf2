/*
 * Prints annotated programs covering each assertion kind, the scopes, a bound, a label and an
 * annotated statement, parses the output and expects the same program back. The exact printed form
 * of the while loop is also pinned down. A malformed annotation must raise a Parsererror that
 * names the assertion.
 */
package kiv.parser

import kiv.expr.{Expr, Xov}
import kiv.printer.Prettyprint.pp
import kiv.prog._
import kiv.signature.GlobalSig.nat_type
import org.junit.Assert._
import org.junit.Test
import zentelio.util.Parsererror

/** Annotated programs as the printer writes them are read back by the parser: each assertion kind,
  * the scopes, a bound, a label and an annotated statement. */
class AnnotationSyntaxTest {
  private val pa = Parse.predef_parser()
  pa.add_parser_entry(Xov(Symbol("x"), nat_type, true), false)
  private def fma(s: String): Expr = pa.parse_fma_string(s)

  @Test def printedAnnotationsReadBack(): Unit = {
    val step = pa.parse_prog_string("x := x + 1")
    val asserts = List(InvariantAssertion(UniversalScope, fma("x < 4"), Nil, Some(pa.parse_expr_string("x + 1"))),
                       AssumeInvariantAssertion(ProofScope(List("p1", "p2")), fma("x < 5"), Nil, None),
                       CallAssertion(SpecScope(List("s"))), SkipCallAssertion(UniversalScope), CutAssertion(UniversalScope, fma("x = 0")))
    val progs = List(While(fma("x < 3"), Comp(Annotated(None, None, asserts, None), step)),
                     Annotated(Some("l"), None, List(CutAssertion(UniversalScope, fma("x = 0"))), Some(step)))
    // The printed text doubles as the failure message when the round trip differs.
    for (p <- progs) assertEquals(pp(p), p, pa.parse_prog_string(pp(p)))
    // Whitespace runs are collapsed before comparing, so line breaks the printer inserts do not
    // matter.
    assertEquals("while x < 3 do { /*@ invariant x < 4 bound x + 1; proofs(p1, p2) assume invariant x < 5; specs(s) call; " +
                 "skip call; cut x = 0 @*/ ; x := x + 1 }", pp(progs.head).replaceAll("\\s+", " "))
    val e = assertThrows(classOf[Parsererror], () => pa.parse_prog_string("/*@ invariant x < 4; loop @*/ skip"))
    // The error text must mention the invariant assertion it failed in.
    assertTrue(e.toString, e.toString.contains("Assertion (invariant"))
  }
}
