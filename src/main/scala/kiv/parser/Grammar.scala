package kiv.parser

import kiv.expr.NumOp
import kiv.prog.{ProofScope, SpecScope, UniversalScope}
import zentelio.printer.{Location, StringAndLocation, SymbolAndLocation, ZeroLocation}
import zentelio.util.Parsererror

/** The concrete syntax, read by recursive descent into pre-expressions. Infix operations take
  * their binding strength from the signature (|prio|, left associative when prio is negative);
  * not, the temporal prefix operators \X \W \G \F \E \A and quantifiers are prefix; x.f, x.f(args),
  * postfix operations, ' and star are postfix.
  *
  * Formulas: all vl. φ, ex vl. φ, lambda vl. t, (φ :: ψ1; ψ2) (if-then-else), [prog] φ,
  * \< prog \> φ, \<| prog \|> φ, [: vl | prog], [: vl | rely, guar, inv, prog] (φ; excs),
  * \<: vl | rely, guar, inv, run, prog \> (φ; excs), φ until ψ, φ unless ψ, φ -+-> ψ, Last,
  * blocked, Lastexc(ops), tlprefix(φ, ψ).
  * Programs: skip, abort, pblocked, x := t, ... , p1; p2, if[*] ε then p1 [else p2],
  * while[*] ε do p, let[*] x = t, ... in p, choose[*] vl with ε in p [ifnone p2],
  * atomic (ε) { p }, await ε, { p } [star], [PL φ], return [t], proc(values; vars; outs),
  * [label:] /*@ assertions @*/ [p], label ::- p, and the interleavings \|| \<|| \||> \<||b \||b> and their nf variants. */
class Grammar(text: String, pa: Parse) {
  private val toks = Lexer.tokenize(text)
  private var pos = 0

  def peek: Token = toks(pos)
  def peekat(k: Int): Token = toks(math.min(pos + k, toks.length - 1))
  def next(): Token = { val t = toks(pos); if (pos < toks.length - 1) pos += 1; t }
  def atend: Boolean = peek.kind == Token.EOF
  def is(s: String): Boolean = peek.is(s)
  def accept(s: String): Boolean = if (is(s)) { next(); true } else false
  def expect(s: String): Token =
    if (is(s)) next() else fail("\"" + s + "\" expected")
  def fail(msg: String): Nothing =
    throw Parsererror(msg + (if (atend) " at the end of the text" else " at \"" + peek.text + "\""), peek.loc)
  def expect_end(): Unit = if (!atend) fail("End of text expected")
  private def sal(t: Token) = StringAndLocation(t.text, t.loc)
  private def syl(t: Token) = SymbolAndLocation(Symbol(t.text), t.loc)
  /** the next token stands right after the previous one */
  private def adjacent: Boolean = pos > 0 && toks(pos - 1).end == peek.loc.position

  /** the same symbols written in Unicode */
  private val unicode = Map("∧" -> "and", "∨" -> "or", "¬" -> "not", "→" -> "->", "↔" -> "<->", "⊃" -> "::")
  private def symtext(t: Token): String = unicode.getOrElse(t.text, t.text)
  /** the separator of an if-then-else, :: or ⊃ (a symbol, not a string) */
  private def itesep: Boolean = peek.kind == Token.Sym && symtext(peek) == "::"

  private def ops(name: String): List[NumOp] = pa.sig_ops(Symbol(name))
  private val tlprefix = Map("\\X" -> "next", "\\W" -> "wnext", "\\G" -> "always", "\\F" -> "eventually",
    "\\E" -> "pex", "\\A" -> "pall")
  private val tlinfix = Map("until" -> 6, "unless" -> 6, "-+->" -> 2)
  private val NOTPREC = 5

  /** the number of arguments of an operation */
  private def arity(op: NumOp): Int = if (op.typ.funtypep) op.typ.typelist.length else 0
  /** an infix operation: prio other than 0 (function), -1 (prefix) and 1 with one argument (postfix) */
  private def infixop(op: NumOp): Boolean = op.prio != 0 && op.prio != -1 && !(op.prio == 1 && arity(op) == 1)

  /** binding strength and right associativity of an infix symbol, if it is one */
  def infix(t: Token): Option[(Int, Boolean)] = {
    if (t.kind != Token.Ident && t.kind != Token.Sym) None
    else {
      val s = symtext(t)
      tlinfix.get(s).map(p => (p, true)).orElse(
        ops(s).collect { case op if infixop(op) => op.prio }.headOption.map(p => (math.abs(p), p > 0)))
    }
  }
  private def postfixop(t: Token): Boolean =
    (t.kind == Token.Sym || t.kind == Token.Ident) && ops(t.text).exists(op => op.prio == 1 && arity(op) == 1) &&
      infix(t).isEmpty && !t.is(".")
  private def prefixop(t: Token): Boolean =
    (t.kind == Token.Sym || t.kind == Token.Ident) && ops(symtext(t)).exists(op => op.prio == -1)

  // ------------------------------------------------------------------ expressions

  def parse_expr(minprec: Int = 0): PrePExpr = {
    var left = parse_unary()
    var go = true
    while (go) {
      infix(peek) match {
        case Some((p, rassoc)) if p >= minprec && !(symtext(peek) == "or" && (peekat(1).is("*") || asgrhs && assignment_follows)) =>
          val t = next()
          val right = parse_expr(if (rassoc) p else p + 1)
          val s = symtext(t)
          left = s match {
            case "until" => PreTl("until", List(left, right), t.loc)
            case "unless" => PreTl("unless", List(left, right), t.loc)
            case "-+->" => PreTl("sustains", List(left, right), t.loc)
            case _ => AnyPreAp(PreOp(SymbolAndLocation(Symbol(s), t.loc)), List(left, right))
          }
        case _ => go = false
      }
    }
    left
  }

  /** prefix operators, binders and modalities; then a primary with its postfix operators */
  def parse_unary(): PrePExpr = {
    val t = peek
    val s = symtext(t)
    if (s == "not") { next(); AnyPreAp(PreOp(SymbolAndLocation(Symbol("not"), t.loc)), List(parse_expr(NOTPREC))) }
    else if (t.kind == Token.Sym && tlprefix.contains(t.text)) { next(); PreTl(tlprefix(t.text), List(parse_expr(NOTPREC)), t.loc) }
    else if (t.kind == Token.Ident && (s == "all" || s == "ex" || s == "lambda") && peekat(1).kind != Token.Sym) {
      next()
      val vl = parse_vl(".")
      expect(".")
      val body = parse_expr()
      PreBinder(s, vl, body, t.loc ++ body.loc)
    }
    else if (t.is("[")) {
      next()
      val p = parse_prog()
      expect("]")
      val (f, excs) = parse_modal_fma()
      PreModal("box", p, f, excs, t.loc ++ f.loc)
    }
    else if (t.is("\\<") || t.is("\\<|")) {
      next()
      val p = parse_prog()
      expect(if (t.is("\\<")) "\\>" else "\\|>")
      val (f, excs) = parse_modal_fma()
      PreModal(if (t.is("\\<")) "dia" else "sdia", p, f, excs, t.loc ++ f.loc)
    }
    else if (t.is("[:")) parse_rg("[:", "]", t)
    else if (t.is("\\<:")) parse_rg("\\<:", "\\>", t)
    else if (prefixop(t)) {
      next()
      AnyPreAp(PreOp(SymbolAndLocation(Symbol(s), t.loc)), List(parse_unary()))
    }
    else parse_postfix(parse_primary())
  }
  /** [: vl | prog] and [: vl | rely, guar, inv, prog] fma, \<: vl | rely, guar, inv, run, prog \> fma */
  private def parse_rg(open: String, close: String, t: Token): PrePExpr = {
    next()
    val vl = parse_vl("|")
    expect("|")
    var items = List(parse_prog())
    while (accept(",")) items = items :+ parse_prog()
    val endtok = expect(close)
    val args = items.init; val prog = items.last
    if (open == "[:" && args.isEmpty) PreRgmodal("varprog", vl, Nil, prog, None, Nil, t.loc ++ endtok.loc)
    else {
      val (f, excs) = parse_modal_fma()
      PreRgmodal(if (open == "[:") "rgbox" else "rgdia", vl, args, prog, Some(f), excs, t.loc ++ f.loc)
    }
  }
  /** the formula after a modality, possibly with exceptions: (φ; excs) */
  private def parse_modal_fma(): (PrePExpr, List[PrePExpr]) =
    if (is("(")) {
      val t = next()
      val e = parse_expr()
      if (itesep) { val ite = parse_ite_tail(e, t); (parse_postfix(ite), Nil) }
      else if (accept(";")) {
        var excs = List(parse_exception())
        while (accept(",")) excs = excs :+ parse_exception()
        expect(")")
        (e, excs)
      } else { expect(")"); (parse_postfix(e), Nil) }
    } else (parse_unary(), Nil)

  /** an exception specification: $esl, or op : φ (default : φ for all other exceptions) */
  private def parse_exception(): PrePExpr =
    if (peek.kind == Token.Mv) PreMv(syl(next()))
    else {
      val t = next()
      val c = expect(":")
      AnyPreAp(PreOp(SymbolAndLocation(Symbol(":"), c.loc)), List(PreOp(syl(t)), parse_expr()))
    }

  /** (c :: a; b) after its condition, at the separator (itesep) */
  private def parse_ite_tail(c: PrePExpr, open: Token): PrePExpr = {
    val t = next()
    val a = parse_expr()
    expect(";")
    val b = parse_expr()
    expect(")")
    AnyPreAp(PreOp(SymbolAndLocation(Symbol(":"), t.loc)), List(c, a, b))
  }

  /** a list of variables (or metavariables) up to the token stop */
  def parse_vl(stop: String): List[PrePExpr] = {
    if (is(stop)) Nil
    else {
      var vl = List(parse_var())
      while (accept(",")) vl = vl :+ parse_var()
      vl
    }
  }
  /** a variable, possibly with a type: x, x : type, $vl */
  def parse_var(): PrePExpr = {
    val t = next()
    t.kind match {
      case Token.Mv => PreMv(syl(t))
      case Token.Ident =>
        val optty = if (is(":") && !is("::")) { next(); Some(parse_type()) } else None
        if (Sigmvtype.is_possible_xov(pa.sigtype(t.text))) PreXov(sal(t), optty) else PreNewXov(sal(t), optty)
      case _ => if (t.kind != Token.EOF) pos -= 1; fail("Variable expected")
    }
  }

  def parse_primary(): PrePExpr = {
    val t = next()
    t.kind match {
      case Token.Num => PreNumnat(BigInt(t.text), None, t.loc)
      case Token.Str => PreNumstring(sal(t))
      case Token.Mv => PreMv(syl(t))
      case Token.EOF => fail("Expression expected")
      case Token.Sym if t.is("(") =>
        val e = parse_expr()
        if (itesep) parse_ite_tail(e, t)
        else { expect(")"); e }
      case Token.Sym if t.is("[]") => PreOp(SymbolAndLocation(Symbol("[]"), t.loc))
      case _ =>
        val s = symtext(t)
        s match {
          case "Last" => PreTl("last", Nil, t.loc)
          case "blocked" => PreTl("blocked", Nil, t.loc)
          case "Lastexc" =>
            expect("(")
            val args = if (is(")")) Nil else parse_args()
            val e = expect(")")
            PreTl("lastexc", args, t.loc ++ e.loc)
          case "tlprefix" if is("(") =>
            next()
            val args = parse_args()
            val e = expect(")")
            PreTl("tlprefix", args, t.loc ++ e.loc)
          case _ if t.kind == Token.Ident || t.kind == Token.Sym && (ops(s).nonEmpty || unicode.contains(t.text)) =>
            val st = pa.sigtype(s)
            if (st == Sigmvtype.XOV) PreXov(StringAndLocation(s, t.loc), None)
            else if (Sigmvtype.is_possible_op(st)) PreOp(SymbolAndLocation(Symbol(s), t.loc))
            else if (t.kind == Token.Ident && st != Sigmvtype.SORT) PreNewXov(StringAndLocation(s, t.loc), None)
            else { pos -= 1; fail("Unknown symbol") }
          case _ => pos -= 1; fail("Expression expected")
        }
    }
  }

  def parse_args(): List[PrePExpr] = {
    var args = List(parse_expr())
    while (accept(",")) args = args :+ parse_expr()
    args
  }

  /** applications f(args), method and postfix operations x.f(args), x.f, x +1, primes and star */
  def parse_postfix(e0: PrePExpr): PrePExpr = {
    var e = e0
    var go = true
    while (go) {
      val t = peek
      if (t.is("(")) {
        next()
        val args = if (is(")")) Nil else parse_args()
        expect(")")
        e = AnyPreAp(e, args)
      }
      else if (t.is(".") && peekat(1).kind == Token.Ident && ops(peekat(1).text).nonEmpty) {
        next()
        val f = next()
        val op = PreOp(syl(f))
        if (is("(") && adjacent) {
          next()
          val args = if (is(")")) Nil else parse_args()
          expect(")")
          e = AnyPreAp(op, e :: args)
        } else e = AnyPreAp(op, List(e))
      }
      else if (t.is("'")) { next(); e = PreTl("prime", List(e), e.loc ++ t.loc) }
      else if (t.is("''")) { next(); e = PreTl("dprime", List(e), e.loc ++ t.loc) }
      else if (t.is("star")) { next(); e = PreTl("star", List(e), e.loc ++ t.loc) }
      else if (postfixop(t)) { next(); e = AnyPreAp(PreOp(syl(t)), List(e)) }
      else go = false
    }
    e
  }

  // ------------------------------------------------------------------ programs

  private val progend = Set("}", "]", ")", "\\>", "\\|>", "else", "ifnone", "in", "")
  private def at_progend: Boolean = atend || progend(peek.text) && peek.kind == Token.Sym ||
    (peek.kind == Token.Ident && (peek.text == "else" || peek.text == "ifnone"))

  /** p1; p2; ... (a trailing ; is allowed) */
  def parse_prog(): PrePExpr = {
    val p = parse_par()
    if (is(";") && !at_progend_after_semicolon) { next(); PreComp(p, parse_prog()) }
    else { if (is(";")) next(); p }
  }
  private def at_progend_after_semicolon: Boolean = {
    val t = peekat(1)
    t.kind == Token.EOF || (t.kind == Token.Sym && progend(t.text)) || t.is("else") || t.is("ifnone")
  }

  private def intparop(t: Token): Boolean = t.kind == Token.Sym && t.text.startsWith("\\") && t.text.contains("||")

  /** interleavings and choices (or, or*), left associative */
  def parse_par(): PrePExpr = {
    var left = parse_lab()
    var go = true
    while (go) {
      if (intparop(peek)) {
        val op = next().text
        left = PreIntPar(op, left, parse_lab())
      } else if (symtext(peek) == "or") {
        next()
        val itlp = star()
        left = PrePor(itlp, left, parse_lab())
      } else go = false
    }
    left
  }

  def parse_lab(): PrePExpr = {
    val s = parse_stmt()
    if (accept("::-")) PreLabeled(s, parse_stmt()) else s
  }

  private def star(): Boolean = if (is("*") && adjacent) { next(); true } else false

  def parse_stmt(): PrePExpr = {
    val t = peek
    if (t.is("/*@")) parse_annotated(None)
    else if (t.kind == Token.Ident && peekat(1).is(":") && peekat(2).is("/*@")) { next(); next(); parse_annotated(Some(sal(t))) }
    else if (t.kind == Token.Ident) t.text match {
      case "skip" => next(); PreAtomProg("skip", t.loc)
      case "abort" => next(); PreAtomProg("abort", t.loc)
      case "pblocked" => next(); PreAtomProg("blocked", t.loc)
      case "if" =>
        next()
        val iftok = if (star()) StringAndLocation("if*", t.loc) else sal(t)
        val test = parse_expr()
        val thentok = expect("then")
        val p1 = parse_lab()
        if (is("else")) {
          val elsetok = next()
          PreIf(iftok, test, sal(thentok), p1, Some(sal(elsetok)), Some(parse_lab()))
        } else PreIf(iftok, test, sal(thentok), p1, None, None)
      case "while" =>
        next()
        val wtok = if (star()) StringAndLocation("while*", t.loc) else sal(t)
        val test = parse_expr()
        val dotok = expect("do")
        PreWhile(wtok, test, sal(dotok), parse_lab())
      case "let" =>
        next()
        val ltok = if (star()) StringAndLocation("let*", t.loc) else sal(t)
        val vdl = if (peek.kind == Token.Mv) PreVdlmv(syl(next())) else {
          var vds = List(parse_vardecl())
          while (accept(",")) vds = vds :+ parse_vardecl()
          PreVdl1(vds)
        }
        val intok = expect("in")
        PreLet(ltok, vdl, sal(intok), parse_lab())
      case "choose" =>
        next()
        val itlp = star()
        val vl = parse_vl("with")
        expect("with")
        val bxp = parse_expr()
        expect("in")
        val p = parse_lab()
        val p2 = if (accept("ifnone")) Some(parse_lab()) else None
        PreChoose(vl, bxp, p, p2, itlp, t.loc ++ p.loc)
      case "atomic" =>
        next()
        expect("(")
        val bxp = parse_expr()
        expect(")")
        expect("{")
        val p = parse_prog()
        val e = expect("}")
        PreAtomic(bxp, p, t.loc ++ e.loc)
      case "when" =>
        next()
        val p = parse_lab()
        PreWhen(p, t.loc ++ p.loc)
      case "await" =>
        next()
        val f = parse_expr()
        PreAwait(f, t.loc ++ f.loc)
      case "return" =>
        next()
        val e = if (at_progend || is(";")) None else Some(parse_expr())
        PreReturnProg(sal(t), None, e, Nil)
      case name if pa.sigtype(name) == Sigmvtype.PROC && peekat(1).is("(") =>
        next()
        val preproc = pa.mkparsedpreproc(syl(t))
        val (vals, vars, outs, semis) = parse_apl()
        if (semis) PreCall(None, preproc, PreApl(vals, vars, outs))
        else pa.mk_call(None, preproc, vals)
      case _ => parse_simple_stmt()
    }
    else if (t.is("{")) {
      next()
      val p = if (is("}")) PreAtomProg("skip", t.loc) else parse_prog()
      val e = expect("}")
      if (is("star")) { val s = next(); PrePstar(p, t.loc ++ s.loc) } else PreBlock(p, t.loc ++ e.loc)
    }
    else if (t.is("[") && peekat(1).is("PL")) {
      next(); next()
      val f = parse_expr()
      val e = expect("]")
      PreExprprog(f, t.loc ++ e.loc)
    }
    else parse_simple_stmt()
  }

  /** [label:] /*@ assertion; ... @*/ [prog], each assertion [proofs(names)|specs(names)] followed by
    * invariant φ [bound t] [exceptions op: φ, ...], assume invariant ..., call, skip call or cut φ */
  private def parse_annotated(label: Option[StringAndLocation]): PrePExpr = {
    val t = expect("/*@")
    def names(): List[String] = { expect("("); var ns = List(next().text); while (accept(",")) ns = ns :+ next().text; expect(")"); ns }
    def assertion(): PreAssertion = {
      val scope = if (accept("proofs")) ProofScope(names()) else if (accept("specs")) SpecScope(names()) else UniversalScope
      def inv(kind: String) = {
        expect("invariant")
        val f = parse_expr()
        val bound = if (accept("bound")) List(parse_expr()) else Nil
        var excs = List[PrePExpr]()
        if (accept("exceptions")) { excs = List(parse_exception()); while (accept(",")) excs = excs :+ parse_exception() }
        PreAssertion(kind, scope, f :: bound, excs)
      }
      if (is("invariant")) inv("invariant")
      else if (accept("assume")) inv("assume invariant")
      else if (accept("call")) PreAssertion("call", scope, Nil, Nil)
      else if (accept("skip")) { expect("call"); PreAssertion("skip call", scope, Nil, Nil) }
      else if (accept("cut")) PreAssertion("cut", scope, List(parse_expr()), Nil)
      else fail("Assertion (invariant, assume invariant, call, skip call, cut) expected")
    }
    var asserts = List(assertion())
    while (accept(";")) asserts = asserts :+ assertion()
    val e = expect("@*/")
    val optprog = if (at_progend || is(";")) None else Some(parse_lab())
    PreAnnotated(label, asserts, optprog, t.loc ++ optprog.map(_.loc).getOrElse(e.loc))
  }

  /** (values; vars; outs), (values; vars) or (values); semis tells whether the sections are given */
  private def parse_apl(): (List[PrePExpr], List[PrePExpr], List[PrePExpr], Boolean) = {
    expect("(")
    def section(): List[PrePExpr] = if (is(";") || is(")")) Nil else parse_args()
    val vals = section()
    if (accept(";")) {
      val vars = section()
      val outs = if (accept(";")) section() else Nil
      expect(")")
      (vals, vars, outs, true)
    } else { expect(")"); (vals, Nil, Nil, false) }
  }

  private def parse_vardecl(): PreVardecl = {
    val x = parse_var()
    expect("=")
    PreVardecl(x.asInstanceOf[PreExpr], parse_expr())
  }

  /** assignments x := t, y := u, or an expression (a metavariable, a label, a call of an unknown
    * procedure: a precall) */
  private def parse_simple_stmt(): PrePExpr = {
    val t = peek
    if (t.kind == Token.Ident && peekat(1).is("(") && pa.sigtype(t.text) == Sigmvtype.UNKNOWN) {
      next()
      val (vals, vars, outs, _) = parse_apl()
      PrePrecall(syl(t), PreApl(vals, vars, outs))
    } else {
      val e = parse_expr()
      if (is(":=")) {
        var asgs = List(parse_asg_rhs(e))
        while (is(",") && assignment_follows) { next(); asgs = asgs :+ parse_asg_rhs(parse_expr()) }
        PreParasg1(asgs)
      } else e
    }
  }
  /** an assignment's right side is read: "or" before another assignment is a choice of programs */
  private var asgrhs = false
  private def parse_asg_rhs(lhs: PrePExpr): PreAsg = {
    expect(":=")
    lhs match {
      case l: PreExpr =>
        val outer = asgrhs
        asgrhs = true
        try PreAsg(l, parse_expr()) finally asgrhs = outer
      case _ => fail("Left hand side of an assignment expected")
    }
  }
  private val asgstops = Set(",", ";", ":=", "]", "}", "\\>", "\\|>", "then", "do", "in", "else", "or")
  /** after a comma (or an "or"): another assignment x := ... follows */
  private def assignment_follows: Boolean = {
    var k = 1
    var depth = 0
    while (peekat(k).kind != Token.EOF && !(depth == 0 && asgstops(peekat(k).text) && peekat(k).kind != Token.Str)) {
      if (peekat(k).is("(")) depth += 1
      if (peekat(k).is(")")) depth -= 1
      if (depth < 0) return false
      k += 1
    }
    peekat(k).is(":=")
  }

  // ------------------------------------------------------------------ types

  /** t1 × ... × tn → t, (t1 × t2) tuples, sort, tyco(t1, ..., tn); written also with * and -> */
  def parse_type(): PreType = {
    val first = parse_prodtype()
    if (is("->") || is("→")) {
      next()
      val res = parse_type()
      PreFuntype(first, res)
    } else if (first.length == 1) first.head
    else PreTuptype(first)
  }
  private def parse_prodtype(): List[PreType] = {
    var tys = List(parse_atomtype())
    while (is("×") || is("*")) { next(); tys = tys :+ parse_atomtype() }
    tys
  }
  private def parse_atomtype(): PreType = {
    if (accept("(")) {
      val t = parse_type()
      val ty = if (is(",")) { var ts = List(t); while (accept(",")) ts = ts :+ parse_type(); PreTuptype(ts) } else t
      expect(")")
      ty
    } else {
      val t = next()
      if (t.kind != Token.Ident) { if (t.kind != Token.EOF) pos -= 1; fail("Type expected") }
      if (is("(") && adjacent) {
        next()
        var args = List(parse_type())
        while (accept(",")) args = args :+ parse_type()
        expect(")")
        PreTyAp(PreTyCo(syl(t), args.length), args)
      } else if (pa.sigtype(t.text) == Sigmvtype.SORT || !kiv.signature.GlobalSig.global_tyovs.contains(t.text))
        PreTyAp(PreTyCo(syl(t), 0), Nil)
      else PreTyOv(syl(t))
    }
  }
}
