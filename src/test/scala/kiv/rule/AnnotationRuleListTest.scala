package kiv.rule

import kiv.fileio.file
import kiv.kivstate.GuiSession._
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}

/** A theorem of list-append with an annotated while loop, read from the specification file: its
  * proof offers "annotation right", which applies the invariant rule of the annotation. */
object AnnotationRuleListTest {
  val startdir: String = file.current_directory
  var loop: Thread = null

  @BeforeClass def start(): Unit = {
    val project = newProject("kivannot")
    edit(specfile(project, "list-append"))(_.replace("end specification",
      "    inv-loop : [while l1 = nil do { /*@ invariant l1 = nil ∨ l1 = cons(x, nil) @*/ ; l1 := cons(x, l1) }]" +
      " (l1 = cons(x, nil));\nend specification"))
    loop = startKIV()
    selectProject()
    openListAppend()
  }

  @AfterClass def stop(): Unit = stopKIV(loop, startdir)
}

class AnnotationRuleListTest {
  @Test def annotationRightAppliesTheInvariantRule(): Unit = {
    selectLemma("inv-loop")
    click("Proof", "Begin Proof")
    waitFor(strategyShown && rules.nonEmpty)
    assertTrue(rules.toString, rules.contains("annotation right"))
    val before = goals
    assertEquals(List("1: |- [while l1 = nil do { /*@ invariant l1 = nil or l1 = cons(x, nil) @*/ ; l1 := cons(x, l1) }]" +
                      " (l1 = cons(x, nil))"), before.map(_.replaceAll("\\s+", " ")))
    onEDT(win.proofpanel.rulelist.setSelectedValue("annotation right", false))
    onEDT(win.proofpanel.applybutton.doClick())
    waitFor(goals != before)
    // the invariant holds initially, is kept by the body, and gives the postcondition at the exit
    val inv = "l1 = nil or l1 = cons(x, nil)"
    assertEquals(List("1: |- " + inv, "2: " + inv + ", l1 = nil |- [l1 := cons(x, l1)] (" + inv + ")",
                      "3: " + inv + ", not l1 = nil |- l1 = cons(x, nil)"), goals.map(_.replaceAll("\\s+", " ")))
  }
}
