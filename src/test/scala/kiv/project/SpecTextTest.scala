package kiv.project

import kiv.spec.{BasicdataSpec4, ComplexSpec4}
import org.junit.Assert._
import org.junit.Test
import zentelio.util.Usererror

/** Specification texts turned into specs: the kind by the text, axioms apart from theorems, and
  * a used spec that is not below the spec, a renamed symbol the renamed spec lacks. */
class SpecTextTest {
  val nattext = "data specification\n  data nat = zero | succ(pred : nat);\n  variables i : nat;\nend data specification\n"
  val addtext = "specification\n  using nat;\n  functions add : nat × nat → nat;\n  variables j : nat;\n" +
    "  axioms add-zero : add(i, zero) = i;\n  theorems add-comm : add(i, j) = add(j, i);\nend specification\n"

  @Test def dataTextGivesDataSpecOtherTextsComplexSpecs(): Unit = {
    val nat = SpecText.spec_of_text("nat", nattext, Nil)
    assertTrue(nat.isInstanceOf[BasicdataSpec4])
    assertEquals(List("pred-succ"), nat.genaxiomlist.map(_.theoremname))
    val add = SpecText.spec_of_text("add", addtext, List("nat" -> nat))
    assertTrue(add.isInstanceOf[ComplexSpec4])
    assertEquals(List(nat), add.speclist)
    assertEquals((List("add-zero"), List("add-comm")), (add.axiomlist.map(_.theoremname), add.theoremlist.map(_.theoremname)))
    assertEquals(Set("zero", "succ", "pred", "add"), add.specsignature.oplist.map(_.opsym.name).toSet)
  }

  /** the graph has nat-basic below add, the text uses nat */
  @Test(expected = classOf[Usererror]) def usedSpecMustBeBelow(): Unit =
    SpecText.spec_of_text("add", addtext, List("nat-basic" -> SpecText.spec_of_text("nat-basic", nattext, Nil)))

  /** a morphism may rename only symbols of the spec it renames */
  @Test(expected = classOf[Usererror]) def renamedSymbolMustBeInBaseSpec(): Unit = {
    val add = SpecText.spec_of_text("add", addtext, List("nat" -> SpecText.spec_of_text("nat", nattext, Nil)))
    SpecText.spec_of_text("times", "rename add by morphism (op add -> plus, op mult -> times)", List("add" -> add))
  }
}
