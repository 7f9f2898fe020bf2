package kiv.scalaparse

import kiv.parser.Parse
import org.junit.Assert._
import org.junit.Test
import zentelio.printer.ZeroLocation
import zentelio.util.Parsererror

/** A Scala def read as a procedure declaration. */
class ParsescaladefTest {
  private def parser(): Parse =
    Parse.parse_prespec("specification procedures SWAP(Nat; Nat; Nat); end specification", Nil)._2

  /** a value, a Ref (var) and an Out parameter, as the same procedure in the program syntax */
  @Test def valueRefOutParameters(): Unit = {
    val pa = parser()
    val pre = parsescaladef.parse_scaladef("def SWAP(a: Nat, r: Ref[Nat], o: Out[Nat]) { o = r; r = a }", ZeroLocation, pa)
    assertEquals(pa.parse_procdecls_string("SWAP(a; r; o) { o := r; r := a }"), List(pa.preprocdeclToProcdecl(pre)))
  }

  @Test def modifiersAndDefaultValuesAreRejected(): Unit = {
    def error(str: String): String =
      try { parsescaladef.parse_scaladef(str, ZeroLocation, parser()); "parsed" }
      catch { case e: Parsererror => e.errorstringlist.mkString }
    assertEquals("No modifiers allowed for parameter of def", error("private def SWAP(a: Nat, r: Ref[Nat], o: Out[Nat]) { o = a }"))
    assertEquals("No default value allowed for parameter of def", error("def SWAP(a: Nat = 0, r: Ref[Nat], o: Out[Nat]) { o = a }"))
  }

  /** an empty block is skip, as "{ }" in the program syntax */
  @Test def emptyBlockIsSkip(): Unit = {
    val pa = parser()
    val pre = parsescaladef.parse_scaladef("def SWAP(a: Nat, r: Ref[Nat], o: Out[Nat]) { }", ZeroLocation, pa)
    assertEquals(pa.parse_procdecls_string("SWAP(a; r; o) { }"), List(pa.preprocdeclToProcdecl(pre)))
  }
}
