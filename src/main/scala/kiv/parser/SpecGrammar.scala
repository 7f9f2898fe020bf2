package kiv.parser

import kiv.expr.{Op, TyCo, Type, Xov}
import kiv.prog.{Proc, Static}
import kiv.signature.GlobalSig
import zentelio.printer.{StringAndLocation, SymbolAndLocation, ZeroLocation}
import zentelio.util.Parsererror

/** Specification texts, sequents and procedure declarations. A specification reads
  * {{{
  *   [data | generated] specification
  *     using spec1, spec2;
  *     sorts elem, list(1) "comment";
  *     constants c : elem;
  *     functions f : elem × elem → elem prio 9;   (prio 9 left; also prefix, postfix, method)
  *     predicates p : elem × elem;
  *     procedures MAXCUT(list; ; list);
  *     variables x, y : elem; X : elem flexible;
  *     data list = [] | + (first : elem, rest : list) prio 9;
  *     axioms ax1 : p(x, y) -> p(y, x); ...
  *   end [data | generated] specification
  * }}}
  * or, for a spec renamed or actualized by a morphism,
  * {{{
  *   rename list-append by morphism (sort elem -> nat, op append -> app, var x -> n) "comment"
  *   actualize list-append with nat by morphism (sort elem -> nat)
  * }}}
  * Each declaration enters the parser's signature as it is read, so later parts can use it. */
object SpecGrammar {

  private val sections = Set("using", "sorts", "constants", "functions", "predicates", "procedures", "variables",
    "data", "axioms", "theorems", "end")

  private def sal(t: Token) = StringAndLocation(t.text, t.loc)
  private def syl(t: Token) = SymbolAndLocation(Symbol(t.text), t.loc)

  /** ant1, ..., antn |- suc1, ..., sucm */
  def parse_sequent(g: Grammar): (List[PrePExpr], List[PrePExpr]) = {
    def fmas(): List[PrePExpr] = if (g.is("|-") || g.is("⊦") || g.atend) Nil else g.parse_args()
    val ant = fmas()
    if (!g.accept("|-")) g.expect("⊦")
    (ant, fmas())
  }

  /** proc(values; vars; outs) body ... up to the end of the text (the sections as in a call) */
  def parse_procdecls(g: Grammar, pa: Parse): List[PreProcdecl] = {
    var decls = List[PreProcdecl]()
    while (!g.atend) {
      val t = g.next()
      if (t.kind != Token.Ident) g.fail("Procedure name expected")
      val preproc = PreProc(pa.mkparsedproc(Symbol(t.text), Some(t.loc)), t.loc, false)
      g.expect("(")
      def section(): List[PreAnyXov] = if (g.is(";") || g.is(")")) Nil else g.parse_vl(";").map {
        case x: PreAnyXov => x
        case x => throw Parsererror("Parameter expected", x.loc)
      }
      val vals = section()
      val (vars, outs) = if (g.accept(";")) {
        val vs = section(); (vs, if (g.accept(";")) section() else Nil)
      } else (Nil, Nil)
      g.expect(")")
      val body = g.parse_stmt()
      g.accept(";")
      decls = decls :+ PreProcdecl(preproc, PreFpl(vals, vars, outs), body)
    }
    decls
  }

  private def comment(g: Grammar): StringAndLocation =
    if (g.peek.kind == Token.Str) sal(g.next()) else StringAndLocation("", ZeroLocation)

  /** a specification; see above */
  def parse_spec(str: String, pa: Parse): PreSpec = {
    val g = new Grammar(str, pa)
    if (g.is("rename") || g.is("actualize")) return parse_morphism_spec(g)
    val kind = if (g.is("data") || g.is("generated")) g.next().text else ""
    g.expect("specification")
    val speccomment = if (g.peek.kind == Token.Str) g.next().text else ""
    var used = List[SymbolAndLocation]()
    var presig = PreSignature.empty
    var datadefs = List[PreDatasortdef]()
    var axioms = List[PreAxiom]()
    while (!g.is("end") && !g.atend) {
      val sect = g.next()
      if (sect.kind != Token.Ident || !sections(sect.text)) throw Parsererror("Section of a specification expected", sect.loc)
      def items(f: => Unit): Unit = while (!(g.peek.kind == Token.Ident && sections(g.peek.text)) && !g.atend) { f; g.expect(";") }
      sect.text match {
        case "using" =>
          used = used ::: parse_names(g)
          g.expect(";")
        case "sorts" => items {
          val names = parse_sortnames(g)
          val c = comment(g)
          names.foreach { case (sl, n) =>
            pa.add_parser_entry(TyCo(sl.sym, n), true)
            presig = presig ++ PreSignature(List(PreSigTyCo(sl, n, c)), List((sl, c.str)), Nil, Nil, Nil, Nil, Nil)
          }
        }
        case "constants" | "functions" | "predicates" => items {
          val names = parse_opnames(g)
          g.expect(":")
          val ty0 = g.parse_type()
          val ty = if (sect.text == "predicates") ty0 match {
            case PreTuptype(ts) => PreFuntype(ts, booltype)
            case t => PreFuntype(List(t), booltype)
          } else ty0
          // a method x.f(y) is a function, a unary one a postfix operation
          val prio = if (!g.accept("method")) parse_prio(g) else ty match {
            case PreFuntype(List(_), _) => 1
            case _ => 0
          }
          val c = comment(g)
          names.foreach { sl =>
            val d = PreSigOp(sl, ty, prio, c)
            pa.add_parser_entry(Op(sl.sym, pa.pretypetotype(ty), prio, None), true)
            presig = presig ++ (if (sect.text == "predicates") PreSignature(Nil, Nil, Nil, Nil, Nil, List(d), Nil)
                                else PreSignature(Nil, Nil, List(d), Nil, Nil, Nil, Nil))
          }
        }
        case "procedures" => items {
          val name = g.next()
          g.expect("(")
          def tys(): List[PreType] = if (g.is(";") || g.is(")")) Nil else {
            var ts = List(g.parse_type()); while (g.accept(",")) ts = ts :+ g.parse_type(); ts }
          val vals = tys()
          val (vars, outs) = if (g.accept(";")) { val vs = tys(); (vs, if (g.accept(";")) tys() else Nil) } else (Nil, Nil)
          g.expect(")")
          val res = if (g.accept(":")) g.parse_type() else PreTyAp(PreTyCo(SymbolAndLocation(GlobalSig.unitsym, ZeroLocation), 0), Nil)
          val c = comment(g)
          val pmt = PreMethodType(vals, vars, outs, res, Static)
          pa.add_parser_entry(Proc(Symbol(name.text), pa.premethodtypetotype(pmt)), true)
          presig = presig ++ PreSignature(Nil, Nil, Nil, List(PreSigProc(syl(name), pmt, c)), Nil, Nil, Nil)
        }
        case "variables" => items {
          val names = parse_names(g)
          g.expect(":")
          val ty = g.parse_type()
          val flex = g.accept("flexible")
          val c = comment(g)
          names.foreach { sl =>
            pa.add_parser_entry(Xov(sl.sym, pa.pretypetotype(ty), flex), true)
            presig = presig ++ PreSignature(Nil, Nil, Nil, Nil, List(PreSigVar(sl, ty, flex, c)), Nil, Nil)
          }
        }
        case "data" => items { datadefs = datadefs :+ parse_datadef(g, pa) }
        case "axioms" | "theorems" => items {
          val name = g.next()
          g.expect(":")
          val fma = g.parse_expr()
          axioms = axioms :+ PreAxiom(sal(name), fma, comment(g), sect.text == "theorems")
        }
      }
    }
    g.expect("end")
    if (kind != "") g.expect(kind)
    g.expect("specification")
    g.expect_end()
    val dataspec = PreGenDataspec(used, datadefs, kind != "generated", PreSignature.empty, Nil, speccomment)
    if (kind == "data" || kind == "generated") dataspec.copy(presignature = presig, preaxioms = axioms)
    else PreComplexSpec(used, dataspec, presig, axioms, speccomment)
  }

  /** rename base by morphism (sort s -> t, op f -> g, var x -> y) ["comment"] or
    * actualize generic with actual1, actual2 by morphism (...) ["comment"] */
  private def parse_morphism_spec(g: Grammar): PreSpec = {
    val kind = g.next().text
    val base = syl(g.next())
    val actuals = if (kind == "actualize") { g.expect("with"); parse_names(g) } else Nil
    g.expect("by")
    g.expect("morphism")
    g.expect("(")
    var rens = List[(String, SymbolAndLocation, SymbolAndLocation)]()
    while (!g.is(")")) {
      val k = g.next()
      if (!Set("sort", "op", "var")(k.text)) throw Parsererror("sort, op or var expected", k.loc)
      val from = syl(g.next())
      if (!g.accept("->")) g.expect("→")
      val to = syl(g.next())
      rens = rens :+ ((k.text, from, to))
      if (!g.is(")")) g.expect(",")
    }
    g.expect(")")
    val c = if (g.peek.kind == Token.Str) g.next().text else ""
    g.expect_end()
    PreMorphismSpec(kind, base, actuals, rens, c)
  }

  private val booltype: PreType = PreTyAp(PreTyCo(SymbolAndLocation(GlobalSig.boolsym, ZeroLocation), 0), Nil)

  private def parse_names(g: Grammar): List[SymbolAndLocation] = {
    var ns = List(syl(g.next()))
    while (g.accept(",")) ns = ns :+ syl(g.next())
    ns
  }
  /** sort names with their arity: elem, list(1) */
  private def parse_sortnames(g: Grammar): List[(SymbolAndLocation, Int)] = {
    def one(): (SymbolAndLocation, Int) = {
      val n = syl(g.next())
      if (g.accept("(")) { val a = g.next().text.toInt; g.expect(")"); (n, a) } else (n, 0)
    }
    var ns = List(one())
    while (g.accept(",")) ns = ns :+ one()
    ns
  }
  /** operation names: identifiers, symbols or quoted strings (". ( . )") */
  private def parse_opnames(g: Grammar): List[SymbolAndLocation] = {
    def one(): SymbolAndLocation = { val t = g.next(); if (t.kind == Token.EOF) g.fail("Name expected"); syl(t) }
    var ns = List(one())
    while (g.accept(",")) ns = ns :+ one()
    ns
  }
  /** prio n [left] (infix; left associative: negative), prefix or postfix; none: a function */
  private def parse_prio(g: Grammar): Int =
    if (g.accept("prio")) {
      val neg = g.accept("-")
      val n = g.next().text.toInt
      if (neg || g.accept("left")) -n else n
    }
    else if (g.accept("prefix")) -1
    else if (g.accept("postfix")) 1
    else 0

  /** sort = constr | constr(sel : type, ...) [with test] [prio n] | ... */
  private def parse_datadef(g: Grammar, pa: Parse): PreDatasortdef = {
    val sortname = syl(g.next())
    val params = if (g.accept("(")) { val ps = parse_names(g); g.expect(")"); ps } else Nil
    pa.add_parser_entry(TyCo(sortname.sym, params.length), true)
    val sorttype: PreType = PreTyAp(PreTyCo(sortname, params.length), params.map(PreTyOv(_)))
    g.expect("=")
    def constr(): PreConstrdef = {
      val name = syl(g.next())
      val sels = if (g.accept("(")) {
        var ss = List[PreSeldef]()
        while (!g.is(")")) {
          val sel = syl(g.next()); g.expect(":"); ss = ss :+ PreSeldef(sel, g.parse_type()); g.accept(",")
        }
        g.expect(")")
        ss
      } else Nil
      val test = if (g.accept("with")) Some(syl(g.next())) else None
      val prio = parse_prio(g)
      PreConstrdef(name, sels, test, prio)
    }
    var cs = List(constr())
    while (g.accept("|")) cs = cs :+ constr()
    val c = comment(g)
    val sty = pa.pretypetotype(sorttype)
    cs.foreach { cd =>
      val ctype = if (cd.preseldefs.isEmpty) sty else Type.mkfuntype(cd.preseldefs.map(s => pa.pretypetotype(s.pretype)), sty)
      pa.add_parser_entry(Op(cd.symloc.sym, ctype, cd.prio, None), true)
      cd.preseldefs.foreach(s =>
        pa.add_parser_entry(Op(s.symloc.sym, Type.mkfuntype(List(sty), pa.pretypetotype(s.pretype)), 1, None), true))
      cd.opttest.foreach(t => pa.add_parser_entry(Op(t.sym, Type.mkfuntype(List(sty), GlobalSig.bool_type), 1, None), true))
    }
    PreDatasortdef(sortname, params, cs, c)
  }
}
