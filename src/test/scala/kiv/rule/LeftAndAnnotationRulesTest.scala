package kiv.rule

import java.util.concurrent.LinkedBlockingQueue

import kiv.communication.{Event, TheEventQueue}
import kiv.expr.{Boxe, ExceptionSpecification, Expr, PExpr, Xov}
import kiv.fileio.file
import kiv.kivstate.{Devinfo, Goalstate, GuiSession}
import kiv.parser.Parse
import kiv.printer.Prettyprint.pp
import kiv.prog._
import kiv.proof.{GoalinfoFct, Seq}
import kiv.signature.GlobalSig.{nat_type, true_op, unit_type}
import org.junit.Assert._
import org.junit.{After, Before, Test}

/** Rules applied to goals a theorem cannot give (a program formula in the antecedent, an
  * annotation), in a proof of the unit list of list-modules2: the left rules, and "annotation
  * right" on a loop whose body starts with an invariant annotation; an invariant in scope is used
  * by "invariant right", with one out of scope the rule is not offered. */
class LeftAndAnnotationRulesTest {
  private val startdir = file.current_directory
  private var devinfo: Devinfo = null
  private val pa = Parse.predef_parser()
  pa.add_parser_entry(Xov(Symbol("x"), nat_type, true), false)

  @Before def openUnit(): Unit = {
    devinfo = GuiSession.openListUnit("annproject", new LinkedBlockingQueue[Event]())
  }
  @After def close(): Unit = { TheEventQueue.uninit(); file.current_directory = startdir }

  private def fma(s: String): Expr = pa.parse_fma_string(s)
  /** the proof of a goal begun */
  private def goal(d: Devinfo) = d.set_devinfosysinfo(d.devinfosysinfo.copy(proofname = "goal", currentgoal = 1, sysstate = Goalstate(false)))
  /** the new goals of the rule applied to the antecedent's formula, None when not applicable */
  private def left(rulename: String, phis: String*): Option[List[String]] = {
    val seq = Seq(phis.toList.map(fma), Nil)
    val gi = GoalinfoFct.init_new_maininfo(phis.length, 1, 0)
    val rule = KivRules.get_rule(rulename, KivRules.rules)
    val testres = rule.check(seq, gi, goal(devinfo))
    if (testres == Notestres) None
    else Some(rule.interactiveApply(seq, gi, testres, goal(devinfo)).redtree.prems.map(t => pp(t.concl)))
  }

  @Test def leftRulesApplyToTheirStatements(): Unit = {
    assertEquals(None, left("split left", "x = 0"))
    // a box: it does not terminate, or it runs to a new x = N, or it exits by an exception
    assertEquals(Some(List("not \\<| x := 1\\|> (true; default: true) |- ", "\\< x := 1\\> (x = N) and N = 1 |- ",
                           "\\< x := 1\\> (false; default: x = N) |- ")), left("split left", "[x := 1] (x = 1)"))
    assertEquals(Some(List("(not blocked and x' = x) and [: x | x := 1] |- ")), left("tl skip left", "[: x | skip; x := 1]"))
    assertEquals(Some(List("(not blocked and x' = x) and [: x | abort] |- ")), left("tl abort left", "[: x | abort]"))
    assertEquals(None, left("tl skip left", "[: x | abort]"))
    // split left takes the formula its test accepts: the box, not the diamond whose value can be read off
    val box = pp(Boxe(fma("[x := 1; x := 2] true").prog, true_op, ExceptionSpecification.default_box))
    assertEquals(Some(List("not \\<| x := 1\\|> (true; default: true), \\< x := 1\\> (x = 1) |- ",
                           "\\< x := 1\\> (x = N) and [N := 2] true, \\< x := 1\\> (x = 1) |- ",
                           "\\< x := 1\\> (false; default: x = N), \\< x := 1\\> (x = 1) |- ")),
                 left("split left", "\\< x := 1\\> (x = 1)", box))
    // an rg box steps over skip: its step keeps the full guarantee, the invariant included
    def oneLine(s: String) = s.replaceAll("\\s+", " ").replace("( ", "(").replace(" )", ")").trim
    assertEquals(Some(List("((not blocked and x' = x) and \\X [: x | skip; x := 1] -> x' = x + 0 and (x = 0 -> x' = 0)) " +
                           "and ((not blocked and x' = x) and x' = x and (x' = 0 -> x'' = 0) " +
                           "-> [: x | x' = x, x' = x + 0, x = 0, x := 1] (x = 1)) |-")),
                 left("tl skip left", "[: x | x' = x, x' = x + 0, x = 0, skip; x := 1] (x = 1)").map(_.map(oneLine)))
  }

  @Test def whenRightRecordsThePositionOfItsFormula(): Unit = {
    val seq = Seq(Nil, List(fma("x = 0"), fma("\\< when { x := 1 or x := 2 }; skip \\> (x = 1)")))
    val gi = GoalinfoFct.init_new_maininfo(0, 1, 1)
    val res = WhenRightRule.noninteractiveApply(seq, gi, Oktestres, goal(devinfo), Fmaposarg(Fmapos(Rightloc, 2)))
    assertEquals(Fmaposrestarg(Fmapos(Rightloc, 2)), res.redrestarg)
    assertEquals(List(2), WhenRightRule.update(res.redtree, gi, res.redrestarg).map(_.sucmainfmano))
  }
  private val step = fma("[x := x + 1] true").prog
  private def annotated(a: Assertion, p: PExpr): PExpr = Comp(Annotated(None, None, List(a), None), p)
  /** the new goals of annotation right on x = 0 |- [prog] x = 3, None when it is not applicable */
  private def annotation_right(prog: PExpr): Option[List[String]] = {
    val seq = Seq(List(fma("x = 0")), List(Boxe(prog, fma("x = 3"), Nil)))
    val gi = GoalinfoFct.init_new_maininfo(1, 1, 1)
    val d = goal(devinfo)
    val rule = KivRules.get_rule("annotation right", KivRules.rules)
    val testres = rule.check(seq, gi, d)
    if (testres == Notestres) None else {
      val res = rule.interactiveApply(seq, gi, testres, d)
      assertEquals(res.redtree.prems.length, rule.update(res.redtree, gi, res.redrestarg).length)
      Some(res.redtree.prems.map(t => pp(t.concl)))
    }
  }

  @Test def annotationRightUsesTheRuleItsAssertionChooses(): Unit = {
    // while x < 3 do { invariant x < 4; x := x + 1 }
    def loop(scope: AssertionScope) = While(fma("x < 3"), annotated(InvariantAssertion(scope, fma("x < 4"), Nil, None), step))
    assertEquals(Some(List("x = 0 |- x < 4", "x < 4, x < 3 |- [x := x + 1] (x < 4)", "x < 4, not x < 3 |- x = 3")),
                 annotation_right(loop(UniversalScope)))
    assertEquals(None, annotation_right(loop(ProofScope(List("other")))))
    // { skip call } inc(; x); x := x + 1: x may have any value after the call, x = 0 held before
    val inc = Proc(Symbol("inc"), MethodType(Nil, List(nat_type), Nil, unit_type, Static))
    val x = Xov(Symbol("x"), nat_type, true)
    assertEquals(Some(List("N = 0 |- [x := x + 1] (x = 3)")), annotation_right(annotated(SkipCallAssertion(UniversalScope), Comp(Call(inc, Apl(Nil, List(x), Nil)), step))))
  }

  @Test def anInvariantBeforeAStarLoopIsDiscarded(): Unit =
    // invariant right takes only a while loop: the annotation is dropped
    assertEquals(Some(List("x = 0 |- [while* x < 3 do x := x + 1] (x = 3)")),
      annotation_right(annotated(InvariantAssertion(UniversalScope, fma("x < 4"), Nil, None), Itlwhile(fma("x < 3"), step))))
}
