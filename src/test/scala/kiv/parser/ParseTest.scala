/*
 * Checks the parser and printer against the pattern strings that the temporal-logic rule sources
 * pass to parse_patexpr and parse_patprog, and against procedure, specification and syntax-error
 * texts. The companion object finds those strings by parsing the rule sources with scalameta. It
 * then parses each string once, lazily, and keeps either the pattern or the exception thrown, so
 * both pattern tests share one parse pass. The round-trip test binds each pattern's metavariables
 * to fixed variables and programs, prints the result and parses the printed text again. The other
 * tests build a parser from a specification text and check what it yields, or check where and how
 * a syntax error is reported.
 */
package kiv.parser

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths}

import scala.meta._

import kiv.expr.Xov
import kiv.mvmatch._
import kiv.printer.Prettyprint
import kiv.prog.{Asg, Parasg1, Procdecl, Vardecl}
import kiv.signature.GlobalSig
import org.junit.Assert._
import org.junit.Test
import zentelio.printer.Location
import zentelio.util.Parsererror

/** The pattern strings of the temporal-logic rules, a procedure text, a specification text and a
  * syntax error, as the program reads them. */
object ParseTest {
  /**
   * Reads the whole file as UTF-8; the paths used with it are relative, so they resolve against
   * the working directory and the tests must run from the project root.
   */
  def source(path: String): String = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)

  /**
   * Rebuilds a string from a literal or a chain of "+" concatenations, e.g. "a" + "b" + "c" parses
   * as ("a" + "b") + "c" and gives "abc"; any other argument fails the collection with an
   * AssertionError.
   */
  private def literal(t: Term): String = t match {
    case Lit.String(s) => s
    case Term.ApplyInfix.After_4_6_0(a, Term.Name("+"), _, Term.ArgClause.Initial(List(b), _)) => literal(a) + literal(b)
    case _ => throw new AssertionError("not a string literal: " + t)
  }

  /** every parse_patexpr / parse_patprog string of the eight rule files: (file, program pattern?, text) */
  lazy val patterns: List[(String, Boolean, String)] =
    // Each entry names a rule source under src/main/scala/kiv/tl; the name is kept with every
    // pattern so a failure reports the file it came from.
    List("ExcITL", "ITL", "Nfpar", "Prop", "Rgboxdia", "RgboxdiaNfpar", "RgboxdiaWfpar", "Wfpar").flatMap { f =>
      // collect visits every tree node, so matching calls nested inside other expressions are
      // found too.
      source("src/main/scala/kiv/tl/" + f + ".scala").parse[Source].get.collect {
        // Only one-argument calls match; the callee may be a bare name or a selection such as
        // Parse.parse_patprog, and the flag is true only when the callee text ends with
        // parse_patprog.
        case Term.Apply.After_4_6_0(fn, Term.ArgClause.Initial(List(arg), _)) if fn match {
          case Term.Name(n) => n.startsWith("parse_pat")
          case Term.Select(_, Term.Name(n)) => n.startsWith("parse_pat")
          case _ => false
        } => (f, fn.toString.endsWith("parse_patprog"), literal(arg))
      }
    }

  /**
   * The two parsers give different pattern types, hence the result type Any.
   */
  def parse_pattern(progp: Boolean, text: String): Any =
    if (progp) Parse.parse_patprog(text) else Parse.parse_patexpr(text)

  /**
   * A failure is stored as a value instead of thrown, so one bad pattern does not hide the others
   * and the failure list can report them all at once.
   */
  lazy val parsed: List[(String, Boolean, String, Any)] = patterns.map { case (f, progp, text) =>
    (f, progp, text, try parse_pattern(progp, text) catch { case e: Exception => e })
  }
}

class ParseTest {
  import ParseTest._

  @Test def everyTlPatternParses(): Unit = {
    // The lower bound catches the collector silently finding few strings, for instance if the rule
    // files stop calling the parser in a form the match above recognises.
    assertTrue("only " + patterns.length + " pattern strings found", patterns.length >= 600)
    val failed = parsed.collect { case (f, _, text, e: Exception) => f + ": " + text.trim + "\n  " + e }
    assertTrue(failed.mkString("\n"), failed.isEmpty)
  }

  /** the metavariables of each pattern are bound to ground parts, the expression is printed and read again */
  @Test def tlPatternsRoundTripThroughPp(): Unit = {
    // The predefined signature must hold boolvar, boolvar0 and boolvar1 as variables; .get fails
    // otherwise.
    val sig = Parse.predef_parser()
    def xov(name: String) = sig.sigentries(Symbol(name)).collectFirst { case x: Xov => x }.get
    val (b, b0, b1) = (xov("boolvar"), xov("boolvar0"), xov("boolvar1"))
    // Walks all case-class fields through productIterator; lists and options are Products as well,
    // so metavariables inside them are reached.
    def mvs(x: Any): List[Metavar] = x match {
      case m: Metavar => List(m)
      case p: Product => p.productIterator.toList.flatMap(mvs)
      case _ => Nil
    }
    def ground(pat: Any): Option[Any] = {
      // Each distinct metavariable is bound once: boolean expression metavariables to boolvar,
      // other expression, term and variable metavariables to boolvar1, program kinds to
      // one-assignment parallel programs, Eslmv to the empty list; any other kind is left unbound.
      val mt = mvs(pat).distinct.foldLeft(MVMatch(Map())) { (mt, mv) => mv match {
        case Exprmv(sym, ty) => mt.bind(sym, if (ty == GlobalSig.bool_type) b else b1)
        case m: Termmv => mt.bind(m.mvsym, b1)
        case m: Xmv => mt.bind(m.mvsym, b1)
        case m: Vlmv => mt.bind(m.mvsym, List(b0))
        case m: Progmv => mt.bind(m.mvsym, Parasg1(List(Asg(b, GlobalSig.true_op))))
        case m: Parasgmv => mt.bind(m.mvsym, Parasg1(List(Asg(b0, GlobalSig.false_op))))
        case m: Vdlmv => mt.bind(m.mvsym, List(Vardecl(b0, GlobalSig.true_op)))
        case m: Eslmv => mt.bind(m.mvsym, Nil)
        case _ => mt
      }}
      // Application throws when a binding does not fit or a metavariable stays unbound; such
      // patterns yield None and are left out of the round trip.
      try Some(pat match { case p: PatExpr => p.apply_patmatch(mt); case p: PatProg => p.apply_patmatch(mt) })
      catch { case _: Exception => None }
    }
    val grounds = parsed.flatMap { case (f, progp, text, pat) => ground(pat).map((f, progp, text, _)) }
    // Below 600 collected patterns, so some may fail to instantiate, but at least 550 must.
    assertTrue("only " + grounds.length + " patterns instantiated", grounds.length >= 550)
    for ((f, progp, text, e) <- grounds) {
      val printed = Prettyprint.pp(e)
      // The printed text must parse back to an equal value, so printer and parser have to agree on
      // brackets, precedence and separators.
      assertEquals(f + ": " + text.trim + "\nprinted: " + printed, e, parse_pattern(progp, printed))
    }
  }

  /** the procedure text of parsescaladef.main over the signature of its project's spec */
  @Test def maxcutTextTypesToProcdecl(): Unit = {
    // Uses the first val named origstr whose right side is a plain string literal; .head fails if
    // there is none.
    val origstr = source("src/main/scala/kiv/scalaparse/parsescaladef.scala").parse[Source].get.collect {
      case Defn.Val(_, List(scala.meta.Pat.Var(Term.Name("origstr"))), _, Lit.String(s)) => s
    }.head
    val spectext = source("src/test/resources/projects/verifythis2019/Challenge1/specs/VerifyThis1-testmethodfix/specification.utf8")
    // The second element of the result is the parser that knows the specification's symbols; the
    // procedure text must be read with it.
    val pa = Parse.parse_prespec(spectext, Nil)._2
    // The "declarations " prefix makes the goal_other entry read the text as a declaration
    // section; the cast fails on any other result.
    val pd = pa.parse(GeneratedParser.AltGoals.goal_other, "declarations " + origstr).asInstanceOf[PreProcdecl]
    val decl: Procdecl = pa.preprocdeclToProcdecl(pd)
    assertEquals("MAXCUT", decl.proc.procsym.name)
    assertEquals(List("x"), decl.fpl.fvalueparams.map(_.xovsym.name))
    assertEquals(Nil, decl.fpl.fvarparams)
    assertEquals(List("cut"), decl.fpl.foutparams.map(_.xovsym.name))
    assertEquals(List(decl), pa.parse_procdecls_string(Prettyprint.pp(decl)))
  }

  @Test def specWithEachSection(): Unit = {
    val elem = kiv.project.SpecText.spec_of_text("elem", "specification sorts elem; end specification", Nil)
    val text = """specification "finite sets"
      |  using elem;
      |  sorts set "sets of elements";
      |  data list = nil | cons(hd : elem, tl : list);
      |  constants ∅ : set;
      |  functions ins : elem × set → set;
      |            toset : list → set postfix;
      |  predicates mem : elem × set prio 6;
      |  variables a, b : elem; s : set; l : list;
      |  axioms
      |    mem-ins : a mem ins(b, s) <-> a = b or a mem s;
      |    toset-cons : cons(a, l) toset = ins(a, l toset) "by its elements";
      |end specification
      |""".stripMargin
    val (pre, pa) = Parse.parse_prespec(text, List(("elem", elem)))
    val spec = pre.asInstanceOf[PreComplexSpec]
    val sig = spec.presignature
    assertEquals("finite sets", spec.speccomment)
    assertEquals(List("elem"), spec.usedspecs.map(_.sym.name))
    assertEquals(List("set" -> "sets of elements"), sig.tycodeflist.map(t => t.symloc.sym.name -> t.comment.str))
    assertEquals(List("list"), spec.preGenDataSpec.predatasortdeflist.map(_.sortsymloc.sym.name))
    assertEquals(List("nil", "cons"), spec.preGenDataSpec.predatasortdeflist.head.preconstrdefs.map(_.symloc.sym.name))
    // Functions written without prio are expected at 0, and the postfix toset at 1.
    assertEquals(List("∅" -> 0, "ins" -> 0, "toset" -> 1), sig.opdeflist.map(o => o.symloc.sym.name -> o.prio))
    assertEquals(List("mem" -> 6), sig.popdeflist.map(o => o.symloc.sym.name -> o.prio))
    assertEquals(List("a", "b", "s", "l"), sig.vardeflist.map(_.symloc.sym.name))
    assertEquals(List("mem-ins", "toset-cons"), spec.preaxioms.map(_.name.str))
    assertEquals("by its elements", spec.preaxioms(1).comment.str)
    assertEquals(List("a mem ins(b, s) <-> a = b or a mem s", "cons(a, l) toset = ins(a, l toset)"),
      spec.preaxioms.map(ax => Prettyprint.pp(pa.prefma_to_fma(ax.prefma))))
  }

  @Test def syntaxErrorNamesItsPlace(): Unit = {
    try { Parse.parse_patexpr("$phi and\n  ($psi or )"); fail("parsed") }
    catch {
      case e: Parsererror =>
        assertEquals(Some((1, 11)), e.loc.map(l => (l.line, l.column)))
        assertTrue(e.toString, e.toString.contains("line 2, column 12"))
    }
  }

  /** the separator of an if-then-else as the printer writes it (⊃), and a text that ends too early */
  @Test def unicodeIteSeparatorAndEndOfText(): Unit = {
    // The printer's ⊃ and the :: separator must give the same pattern, also under a box.
    assertEquals(Parse.parse_patexpr("($phi :: $psi; $chi)"), Parse.parse_patexpr("($phi \u2283 $psi; $chi)"))
    assertEquals(Parse.parse_patexpr("[$alpha] ($phi :: $psi; $chi)"), Parse.parse_patexpr("[$alpha] ($phi \u2283 $psi; $chi)"))
    // Both texts stop where a formula or a type is still expected.
    for (text <- List("all x,", "all x :"))
      try { Parse.parse_patexpr(text); fail("parsed " + text) }
      catch { case e: Parsererror => assertTrue(e.toString, e.toString.contains("at the end of the text")) }
  }

  @Test def boundVariablesShadowOperationsAndCallsInstantiateResults(): Unit = {
    val text = """specification
      |  constants c : Bool;
      |  procedures idp(A) : A;
      |             f(Bool) : Nat;
      |             h(Nat);
      |  variables m, n : Nat;
      |end specification
      |""".stripMargin
    val pa = Parse.parse_prespec(text, Nil)._2
    val cvar = Xov(Symbol("c"), GlobalSig.bool_type, false)
    // c is a constant of the specification, yet the quantifier binds a variable c that shadows it.
    assertEquals(kiv.expr.Ex(List(cvar), cvar), pa.parse_fma_string("ex c. c"))
    def asg(call: String) = {
      // Takes the left side n from parsing "n := 0", then places the call, parsed as a program
      // expression, on the right side; @unchecked silences the refutable-pattern warning.
      val PreParasg1(List(PreAsg(lhs, _))) = pa.parse(GeneratedParser.AltGoals.goal_prog, "n := 0"): @unchecked
      PreParasg1(List(PreAsg(lhs, pa.parse(GeneratedParser.AltGoals.goal_prog, call).asInstanceOf[PrePExpr])))
    }
    // idp returns its type parameter A, and the call must still elaborate so that it can be
    // assigned to the Nat n.
    assertEquals("n := idp(m)", Prettyprint.pp(pa.elab_prog(asg("idp(m)"), Map())))
    assertEquals("n := f([h(m)] true)", Prettyprint.pp(pa.elab_prog(asg("f([h(m)] true)"), Map())))
  }
}
