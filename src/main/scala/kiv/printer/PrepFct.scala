/*
 * Turns KIV expressions, programs, types and assertions into Prepobj layout trees for the printer,
 * in Normal, X or Html mode as the Prepenv says. prep_lev dispatches to prep_expr or prep_prog.
 * Each returns its layout with its binding level, and sub or progsub compare that level with what
 * the parent's place needs, adding parentheses or braces when it is lower. Each child gets a link,
 * the path of field and element indices from its parent's term to its own, which the printer uses
 * to find subterms. Anything not matched here is handed back to the Prepenv (pe(0, x) or
 * prep_ppl_obj) with its link put back.
 */
package kiv.printer

import kiv.expr._
import kiv.prog._
import kiv.signature.GlobalSig
import zentelio.printer._
import zentelio.printer.PrepMode._
import zentelio.printer.Printmodes._
import zentelio.util.{KivFont, MoreStringFct}

/** Layout trees (Prepobjs) of expressions, programs and types in the concrete syntax.
  *
  * Each expression has a binding level; an operand whose level is below the one its place needs
  * is put in parentheses (programs in braces). Levels: atoms 1000, postfix operators 950, prefix
  * operators, modalities and temporal prefixes 900, an infix operation with priority p 10*|p|
  * (so = is 50, and 40, or 30, -> 20, <-> 10), not 45, until/unless/sustains 5, binders (all, ex,
  * lambda) 2, if-then-else (φ :: ψ1; ψ2) 0. Programs: statements 1000, compound statements with
  * a body at the end 300, parallel and nondeterministic choice 150, sequences 100. */
object PrepFct {

  /**
   * Atoms have the highest level, so no minlev used in this object (at most postfixlev) ever puts
   * them in parentheses.
   */
  val atomlev = 1000
  val postfixlev = 950
  val prefixlev = 900
  /**
   * The operand of not needs notlev + 1, so not a = b prints bare (50), while not (a and b) keeps
   * its parentheses (40 < 46).
   */
  val notlev = 45
  /**
   * Both operands of until, unless and sustains need prefixlev, so a nested until, an infix
   * operation or a binder inside one is always parenthesized.
   */
  val tlinfixlev = 5
  /**
   * Infix operands need at least binderlev + 1 and a binder body only binderlev - 1, so a binder
   * inside an operator is bracketed but its own body reaches as far right as possible.
   */
  val binderlev = 2
  /** the level of an operand inside brackets, separated by commas */
  val listlev = 10

  val stmlev = 1000
  val bodylev = 300
  val parlev = 150
  /**
   * Sequence elements need parlev + 1, so an or or a parallel composition inside a sequence is put
   * in braces, while compound statements (bodylev) are not.
   */
  val seqlev = 100

  // ---------------------------------------------------------------- basic layouts

  def xmodep(pe: Prepenv): Boolean = pe.mode != Normal
  /** a keyword in ASCII or in Unicode (X and Html mode) */
  def kw(pe: Prepenv, ascii: String, x: String): String = esc(pe, if (xmodep(pe)) x else ascii)
  /** a fixed string, escaped in Html mode */
  def esc(pe: Prepenv, s: String): String = if (pe.mode == Html) MoreStringFct.escape_lsgt(s) else s
  /** a symbol converted as Prepenv.prep_string_full does */
  def conv(pe: Prepenv, s: String): String = pe.mode match {
    // X mode hands the symbol to the Prepenv's X conversion; Html mode also escapes the angle
    // brackets of the converted text.
    case X => pe.string_to_x(s)
    case Html => MoreStringFct.escape_lsgt(pe.string_to_x(s))
    // In Normal mode a pure ASCII symbol is kept as it is and any other is converted to an ASCII
    // spelling.
    case _ => if (s.forall(_ < '\u0080')) s else KivFont.convertToPureAscii(s)
  }

  /**
   * Changes p in place and returns the same object, so a layout made by the Prepenv can be given
   * the link its place needs.
   */
  def relink(p: Prepobj, link: List[Int]): Prepobj = { p.link = link; p }
  /** a string as it is (escaped in Html mode) */
  def str(pe: Prepenv, link: List[Int], s: String): Prepobj = pe.mkprepobj(link, gen_symbol_printinfo(esc(pe, s)), Nil)
  /** a name or symbol */
  def name(pe: Prepenv, link: List[Int], s: String): Prepobj = pe.mkprepobj(link, gen_symbol_printinfo(conv(pe, s)), Nil)
  def node(pe: Prepenv, link: List[Int], strs: List[String], mode: Int, kids: List[Prepobj]): Prepobj =
    pe.mkprepobj(link, Printinfo(strs, false, mode), kids)
  /** a list: opener, separator, closer */
  def enum(pe: Prepenv, link: List[Int], open: String, sep: String, close: String, mode: Int, kids: List[Prepobj]): Prepobj =
    // The true flag makes the three strings opener, separator and closer, however many kids there
    // are.
    pe.mkprepobj(link, Printinfo(List(open, sep, close), true, mode), kids)
  /** kids in one line, strs around and between them (one string more than kids) */
  def line(pe: Prepenv, link: List[Int], strs: List[String], kids: List[Prepobj]): Prepobj = node(pe, link, strs, normal_print_no, kids)
  /** encloses a layout in open/close; the enclosing object takes over its link */
  def wrap(pe: Prepenv, p: Prepobj, open: String, close: String): Prepobj = {
    val link = p.link
    // The link is read first and then cleared, so the path is counted once, on the wrapper, and
    // not again on the inner object.
    p.link = Nil
    node(pe, link, List(open, close), normal_print_no, List(p))
  }
  def paren(pe: Prepenv, p: Prepobj): Prepobj = wrap(pe, p, "(", ")")
  def brace(pe: Prepenv, p: Prepobj): Prepobj = wrap(pe, p, "{ ", " }")
  /**
   * An empty string that still takes up a link, used where an optional part is absent so the other
   * links stay in place.
   */
  def empty(pe: Prepenv, link: List[Int]): Prepobj = str(pe, link, "")
  /** the elements of a list at links List(i) */
  def elems[A](li: List[A], f: (A, List[Int]) => Prepobj): List[Prepobj] = li.zipWithIndex.map { case (x, i) => f(x, List(i)) }
  def commalist[A](pe: Prepenv, link: List[Int], li: List[A], f: (A, List[Int]) => Prepobj): Prepobj =
    // Without brackets: the caller puts the list where the brackets are, as params and rgboxdia
    // do.
    enum(pe, link, "", ", ", "", list_print_no, elems(li, f))
  def xovlist(pe: Prepenv, link: List[Int], vl: List[Xov]): Prepobj =
    commalist(pe, link, vl, (x: Xov, l: List[Int]) => name(pe, l, x.xovsym.name))
  /** any object: the KIV objects printed here, others by the Prepenv */
  def any(pe: Prepenv, link: List[Int], x: Any): Prepobj = x match {
    // Expressions and programs are tried before types and the special objects; anything else goes
    // to the Prepenv with its link replaced.
    case e: PExpr => pexpr(pe, link, e)
    case t: Type => prep_type(pe, link, t)
    case _ if specialp(x) => prep_special(pe, link, x)
    case _ => relink(pe.prep_ppl_obj(null, 0, x), link)
  }

  // ---------------------------------------------------------------- objects without a prep

  /** the objects that KIVPrepenv prints with prep_special */
  def specialp(x: Any): Boolean = x match {
    // Exactly the cases prep_special knows; any reports these to it before falling back to the
    // Prepenv.
    case _: Proc | _: Apl | _: Fpl | _: TyCo | _: Asg | _: MatchCase | _: ExceptionSpecification | _: NumOp => true
    case _ => false
  }

  def prep_special(pe: Prepenv, link: List[Int], x: Any): Prepobj = x match {
    case p: Proc => name(pe, link, p.procsym.name)
    case a: Apl => params(pe, link, a.avalueparams, a.avarparams, a.aoutparams)
    case f: Fpl => params(pe, link, f.fvalueparams, f.fvarparams, f.foutparams)
    case tc: TyCo => name(pe, link, tc.tycosym.name)
    case op: NumOp => opname(pe, link, op)
    // The right-hand side needs listlev, so inside a parallel assignment a, b := c, d each value
    // is bracketed only if it would read badly between commas.
    case Asg(x1, t) => line(pe, link, List("", " := ", ""), List(pexpr(pe, List(0), x1), sub(pe, List(1), t, listlev)))
    case MatchCase(pat, p) => line(pe, link, List("case ", esc(pe, " => "), ""),
                                   List(pexpr(pe, List(0), pat), progsub(pe, List(1), p, seqlev)))
    case OpExceptionSpecification(op, fma) =>
      line(pe, link, List("", ": ", ""), List(opname(pe, List(0), op), sub(pe, List(1), fma, listlev)))
    case DefaultExceptionSpecification(fma) => line(pe, link, List("default: ", ""), List(sub(pe, List(0), fma, listlev)))
    case _ => relink(pe.prep_ppl_obj(null, 0, x), link)
  }

  def opname(pe: Prepenv, link: List[Int], op: NumOp): Prepobj =
    // Number symbols are printed through str, so they are escaped but never converted like other
    // names.
    if (op.numstringp) str(pe, link, op.opsym.name) else name(pe, link, op.opsym.name)

  /** actual or formal parameters: values; vars; outs (the semicolons only where needed) */
  def params(pe: Prepenv, link: List[Int], vals: List[PExpr], vars: List[PExpr], outs: List[PExpr]): Prepobj = {
    def plist(li: List[PExpr], l: List[Int]) = commalist(pe, l, li, (e: PExpr, l1: List[Int]) => sub(pe, l1, e, listlev))
    // With only value parameters each one is linked as 0 :: List(i), the same path 0, i that plist
    // gives it in the other two branches.
    if (vars.isEmpty && outs.isEmpty) enum(pe, link, "(", ", ", ")", list_print_no, elems(vals, (e: PExpr, l: List[Int]) => sub(pe, 0 :: l, e, listlev)))
    else if (outs.isEmpty) line(pe, link, List("(", "; ", ")"), List(plist(vals, List(0)), plist(vars, List(1))))
    else line(pe, link, List("(", "; ", "; ", ")"), List(plist(vals, List(0)), plist(vars, List(1)), plist(outs, List(2))))
  }

  // ---------------------------------------------------------------- types

  def prep_type(pe: Prepenv, link: List[Int], ty: Type): Prepobj = ty match {
    case TyOv(sym) => name(pe, link, sym.name)
    case TyAp(tyco, args) =>
      // Argument types sit at link 1, i and the result at 1, n - 1, so the function type's
      // arguments come first in its type list and its result last.
      if (ty.funtypep) {
        val argps = ty.typelist.zipWithIndex.map { case (t, i) =>
          val p = prep_type(pe, List(1, i), t)
          // A function or tuple argument is bracketed, as in (a → b) × c → d; the result is not,
          // so arrows nest to the right.
          if (t.funtypep || t.tupletypep()) paren(pe, p) else p }
        val argp = enum(pe, Nil, "", kw(pe, " * ", " \u00d7 "), "", list_print_no, argps)
        line(pe, link, List("", kw(pe, " -> ", " \u2192 "), ""), List(argp, prep_type(pe, List(1, args.length - 1), ty.typ)))
      } else if (ty.tupletypep()) {
        // A tuple type prints as (a × b); its links match the function case, field 1 then element
        // i.
        enum(pe, link, "(", kw(pe, " * ", " \u00d7 "), ")", list_print_no,
             args.zipWithIndex.map { case (t, i) => prep_type(pe, List(1, i), t) })
      } else if (args.isEmpty) name(pe, link, tyco.tycosym.name)
      else line(pe, link, List("", "", ""), List(name(pe, List(0), tyco.tycosym.name),
        enum(pe, List(1), "(", ", ", ")", list_print_no, args.zipWithIndex.map { case (t, i) => prep_type(pe, List(i), t) })))
    case _ => relink(pe(0, ty), link)
  }

  // ---------------------------------------------------------------- expressions and programs

  /** the layout of e at link */
  def pexpr(pe: Prepenv, link: List[Int], e: PExpr): Prepobj = prep_lev(pe, link, e)._1

  /** e at link, in parentheses if its level is below minlev */
  def sub(pe: Prepenv, link: List[Int], e: PExpr, minlev: Int): Prepobj = {
    val (p, lev) = prep_lev(pe, link, e)
    // At or above minlev the layout is printed bare; otherwise programs go in braces and other
    // expressions in parentheses.
    if (lev >= minlev) p else if (e.progp) brace(pe, p) else paren(pe, p)
  }
  /** a program at link, in braces if its level is below minlev */
  def progsub(pe: Prepenv, link: List[Int], e: PExpr, minlev: Int): Prepobj = {
    val (p, lev) = prep_lev(pe, link, e)
    if (lev >= minlev) p else if (e.progp) brace(pe, p) else paren(pe, p)
  }
  /** the body of a compound statement: a sequence of statements in braces */
  def body(pe: Prepenv, link: List[Int], e: PExpr): Prepobj = e match {
    // A sequence as a body gets one set of braces around all its flattened statements, not braces
    // around each nested Comp.
    case c: Comp => enum(pe, link, "{ ", "; ", " }", list_print_no, seqelems(pe, c))
    case _ => progsub(pe, link, e, bodylev)
  }

  def prep_lev(pe: Prepenv, link: List[Int], e: PExpr): (Prepobj, Int) = e match {
    case ex: Expr => prep_expr(pe, link, ex)
    case p: Prog => prep_prog(pe, link, p)
    // A procedure applied as an expression prints as its name followed by its parameters and
    // counts as an atom.
    case PAp(proc, apl) =>
      (line(pe, link, List("", "", ""), List(name(pe, List(0), proc.procsym.name), prep_special(pe, List(1), apl))), atomlev)
    case _ => (relink(pe(0, e), link), atomlev)
  }

  private def binary_chain(e: Expr, op: NumOp, leftp: Boolean): List[Expr] = e match {
    // Only applications of the same operator, with an identical symbol and the same priority, are
    // flattened; a different operator of equal level stays one element.
    case Ap(InstOp(op1, _), List(a, b)) if (op1.opsym eq op.opsym) && op1.prio == op.prio =>
      // Left association descends only into the left argument: with left-associative -, (a - b) -
      // c gives List(a, b, c), but a - (b - c) gives List(a, b - c).
      if (leftp) binary_chain(a, op, leftp) :+ b else a :: binary_chain(b, op, leftp)
    case _ => List(e)
  }

  /** the number of argument places (dots) of a mixfix symbol such as ". ( . )", or -1 */
  def mixfix_holes(sym: String): Int =
    // Example: ". ( . )" has a space and two dots, so 2; "." is too short and "a.b" has no space,
    // so both give -1.
    if (sym.length > 1 && sym.contains(' ') && sym.contains('.')) sym.count(_ == '.') else -1

  def prep_expr(pe: Prepenv, link: List[Int], e: Expr): (Prepobj, Int) = e match {
    case Xov(sym, _, _) => (name(pe, link, sym.name), atomlev)
    case InstOp(op, _) => (opname(pe, link, op), atomlev)
    case Ap(fct, args) => prep_ap(pe, link, e, fct, args)
    case Lambda(vl, b) => binder(pe, link, kw(pe, "lambda ", "\u03bb "), vl, b)
    case All(vl, b) => binder(pe, link, kw(pe, "all ", "\u2200 "), vl, b)
    case Ex(vl, b) => binder(pe, link, kw(pe, "ex ", "\u2203 "), vl, b)
    // the default exceptions of a box or diamond are not written
    case Boxe(p, f, excs) =>
      // A box or diamond whose exceptions are exactly the default ones prints no exception list;
      // for the strong diamond the exceptions are always printed.
      boxdia(pe, link, KIVPrepenvConst.boxprintinfo, p, f, if (excs == ExceptionSpecification.default_box) Nil else excs)
    case Diae(p, f, excs) =>
      boxdia(pe, link, if (xmodep(pe)) KIVPrepenvConst.diaprintinfo_x else KIVPrepenvConst.diaprintinfo, p, f,
             if (excs == ExceptionSpecification.default_dia) Nil else excs)
    case Sdiae(p, f, excs) =>
      boxdia(pe, link, pe.mode match { case X => KIVPrepenvConst.sdiaprintinfo_x case Html => KIVPrepenvConst.sdiaprintinfo_html
                                       case _ => KIVPrepenvConst.sdiaprintinfo }, p, f, excs)
    case Rgbox0(vl, r, g, i, p, f, excs) =>
      // For the box the program is field 4 and the formula field 5; for the diamond, which also
      // has a run formula, they are 5 and 6.
      rgboxdia(pe, link, "[: ", "] ", vl, List(r, g, i), p, post(pe, List(5), f, excs, prefixlev), 4)
    case Rgdia0(vl, r, g, i, run, p, f, excs) =>
      rgboxdia(pe, link, kw(pe, "\\<: ", "\u27e8: "), kw(pe, " \\> ", "\u27e9 "), vl, List(r, g, i, run), p, post(pe, List(6), f, excs, prefixlev), 5)
    // The variables are at link 0 and the program at link 1, bracketed only if below seqlev.
    case Varprogexpr(vl, p) =>
      (node(pe, link, KIVPrepenvConst.varprogexprprintinfo.printstrings, line_print_no,
            List(xovlist(pe, List(0), vl), progsub(pe, List(1), p, seqlev))), atomlev)
    // The operand needs notlev, so \G not a prints bare but \G (a and b) keeps its parentheses.
    case Alw(f) => tlprefix(pe, link, kw(pe, "\\G ", "\u25a1 "), f)
    case Ev(f) => tlprefix(pe, link, kw(pe, "\\F ", "\u25c7 "), f)
    case Snx(f) => tlprefix(pe, link, kw(pe, "\\X ", "\u25cb "), f)
    case Wnx(f) => tlprefix(pe, link, kw(pe, "\\W ", "\u25cf "), f)
    case Pall(f) => tlprefix(pe, link, "\\A ", f)
    case Pex(f) => tlprefix(pe, link, "\\E ", f)
    // The operand of star needs postfixlev, so anything but an atom or a postfix form is bracketed
    // first.
    case Star(f) => (line(pe, link, List("", " star"), List(sub(pe, List(0), f, postfixlev))), postfixlev)
    case Until(a, b) => tlinfix(pe, link, " until ", a, b)
    case Unless(a, b) => tlinfix(pe, link, " unless ", a, b)
    case Sustains(a, b) => tlinfix(pe, link, " -+-> ", a, b)
    case Tlprefix(a, b) =>
      (line(pe, link, List("tlprefix(", ", ", ")"), List(sub(pe, List(0), a, listlev), sub(pe, List(1), b, listlev))), atomlev)
    case Laststep => (str(pe, link, "Last"), atomlev)
    case Blocked => (str(pe, link, "blocked"), atomlev)
    case LastExc(excs) =>
      (enum(pe, link, "Lastexc(", ", ", ")", list_print_no, elems(excs, (x: Expr, l: List[Int]) => sub(pe, 0 :: l, x, listlev))), atomlev)
    // Priming and old print their variable with pexpr, with no brackets at all.
    case Prime(x) => (line(pe, link, List("", "'"), List(pexpr(pe, List(0), x))), atomlev)
    case Dprime(x) => (line(pe, link, List("", "''"), List(pexpr(pe, List(0), x))), atomlev)
    case OldXov(x) => (line(pe, link, List("old(", ")"), List(pexpr(pe, List(0), x))), atomlev)
    case _ => (relink(pe(0, e), link), atomlev)
  }

  /** [: vl | R, G, I, α] φ and <: vl | R, G, I, Run, α :> φ (with abbreviate_rgi: [: ... | α] φ); the
    * program is field progpos, vl and the formulas the fields before it */
  def rgboxdia(pe: Prepenv, link: List[Int], open: String, close: String, vl: List[Xov], fmas: List[Expr], p: PExpr,
               postp: Prepobj, progpos: Int): (Prepobj, Int) = {
    val progp = progsub(pe, List(progpos), p, seqlev)
    val inner =
      // With abbreviate_rgi the variables and the R, G, I (and Run) formulas are hidden and only
      // the program is printed.
      if (pe.abbreviate_rgi) line(pe, Nil, List("... | ", ""), List(progp))
      else node(pe, Nil, List("", " | ", ""), line_print_no,
                List(xovlist(pe, List(0), vl),
                     enum(pe, Nil, "", ", ", "", list_print_no,
                          fmas.zipWithIndex.map { case (e, i) => sub(pe, List(i + 1), e, listlev) } :+ progp)))
    (node(pe, link, List(open, close, ""), boxdia_print_no, List(inner, postp)), prefixlev)
  }

  def binder(pe: Prepenv, link: List[Int], key: String, vl: List[Xov], b: Expr): (Prepobj, Int) =
    (line(pe, link, List(key, ". ", ""), List(xovlist(pe, List(0), vl), sub(pe, List(1), b, binderlev - 1))), binderlev)

  def tlprefix(pe: Prepenv, link: List[Int], key: String, f: Expr): (Prepobj, Int) =
    (line(pe, link, List(key, ""), List(sub(pe, List(0), f, notlev))), prefixlev)

  def tlinfix(pe: Prepenv, link: List[Int], key: String, a: Expr, b: Expr): (Prepobj, Int) =
    (enum(pe, link, "", esc(pe, key), "", infixl_print_no, List(sub(pe, List(0), a, prefixlev), sub(pe, List(1), b, prefixlev))),
     tlinfixlev)

  /** the formula after a box or diamond; with exceptions (φ; e1, ...) */
  def post(pe: Prepenv, link: List[Int], f: Expr, excs: List[ExceptionSpecification], minlev: Int = notlev): Prepobj =
    // Callers pass a nonempty link, since link.init and link.last are used when there are
    // exceptions.
    if (excs.isEmpty) sub(pe, link, f, minlev)
    else line(pe, Nil, List("(", "; ", ")"),
              List(sub(pe, link, f, listlev), commalist(pe, link.init :+ (link.last + 1), excs, (x: ExceptionSpecification, l: List[Int]) => prep_special(pe, l, x))))

  def boxdia(pe: Prepenv, link: List[Int], pi: Printinfo, p: PExpr, f: Expr, excs: List[ExceptionSpecification]): (Prepobj, Int) =
    (node(pe, link, pi.printstrings, boxdia_print_no, List(progsub(pe, List(0), p, seqlev), post(pe, List(1), f, excs, prefixlev))), prefixlev)

  /** an application */
  def prep_ap(pe: Prepenv, link: List[Int], e: Expr, fct: Expr, args: List[Expr]): (Prepobj, Int) = {
    // Arguments are linked 1, i: field 1 of the application is its argument list, element i.
    def arg(i: Int, minlev: Int): Prepobj = sub(pe, List(1, i), args(i), minlev)
    def funap(fp: Prepobj): (Prepobj, Int) =
      (line(pe, link, List("", "", ""),
            List(fp, enum(pe, List(1), "(", ", ", ")", list_print_no, args.indices.toList.map(i => sub(pe, List(i), args(i), listlev))))),
       atomlev)
    fct match {
      case InstOp(op, _) =>
        val sym = op.opsym.name
        val n = args.length
        val prio = op.prio
        // The conditional prints as (φ :: a; b) and counts as an atom, because it brings its own
        // parentheses.
        if ((op.opsym eq GlobalSig.itesym) && n == 3)
          (line(pe, link, List("(", " " + conv(pe, "::") + " ", "; ", ")"), List(arg(0, listlev), arg(1, listlev), arg(2, listlev))), atomlev)
        else if ((op.opsym eq GlobalSig.tupconstrsym) && n >= 2)
          (enum(pe, link, "(", ", ", ")", list_print_no, args.indices.toList.map(i => arg(i, listlev))), atomlev)
        else if ((op.opsym eq GlobalSig.modfunsym) && n == 3)
          (line(pe, link, List("", "(", "; ", ")"), List(arg(0, postfixlev), arg(1, listlev), arg(2, listlev))), atomlev)
        else if (prio == 0 && n > 0 && mixfix_holes(sym) == n) {
          // Splitting ". ( . )" at the dots with limit -1 keeps the empty first piece: pieces "",
          // "(", ")" give a(b).
          val pieces = sym.split("\\.", -1).toList.map(_.trim)
          // When the symbol starts with a hole the first argument needs postfixlev, so x + y is
          // bracketed in front of the rest.
          val kids = args.indices.toList.map(i => arg(i, if (i == 0 && pieces.head == "") postfixlev else listlev))
          (line(pe, link, pieces.map(conv(pe, _)), kids), atomlev)
        }
        else if (n == 2 && prio != 0) {
          val leftp = prio < 0
          // Example: prio -9 is left associative with level 90; prio 5 is right associative with
          // level 50.
          val lev = 10 * math.abs(prio)
          val chain = binary_chain(e, op, leftp)
          val last = chain.length - 1
          val kids = chain.zipWithIndex.map { case (x, i) =>
            // Each element keeps the argument position it had in its own application: on a left
            // chain the first is at 1, 0 and all later ones at 1, 1.
            val l = if (leftp) (if (i == 0) List(1, 0) else List(1, 1)) else (if (i == last) List(1, 1) else List(1, 0))
            // Only the element on the associative side may have the operator's own level; with
            // prio -9 in a - b - c, a needs 90 while b and c need 91.
            val minlev = if ((leftp && i == 0) || (!leftp && i == last)) lev else lev + 1
            sub(pe, l, x, math.max(minlev, binderlev + 1)) }
          (enum(pe, link, "", " " + conv(pe, sym) + " ", "", if (leftp) infixl_print_no else infixr_print_no, kids),
           if (lev <= notlev) lev else math.max(lev, notlev + 1))
        }
        else if (n == 1 && prio == 1)
          (line(pe, link, List("", " " + conv(pe, sym)), List(arg(0, postfixlev))), postfixlev)
        else if (n == 1 && prio == -1) {
          // Not gets notlev and its operand notlev + 1, so a double negation prints not (not a);
          // other prefix operators use prefixlev for both.
          val notp = op.opsym eq GlobalSig.notsym
          (line(pe, link, List(conv(pe, sym) + " ", ""), List(arg(0, if (notp) notlev + 1 else prefixlev))),
           if (notp) notlev else prefixlev)
        }
        else funap(opname(pe, List(0), op))
      // When the function is not an operation it needs postfixlev, so a lambda in function place
      // is bracketed before its arguments.
      case _ => funap(sub(pe, List(0), fct, postfixlev))
    }
  }

  /** the statements of a sequence */
  def seqelems(pe: Prepenv, c: Comp): List[Prepobj] = {
    def flat(p: PExpr, link: List[Int]): List[(PExpr, List[Int])] = p match {
      // Nested sequences are flattened on both sides, with link steps 0 and 1: Comp(Comp(a, b), c)
      // gives a at 0, 0, b at 0, 1 and c at 1.
      case Comp(a, b) => flat(a, link :+ 0) ::: flat(b, link :+ 1)
      case _ => List((p, link))
    }
    flat(c, Nil).map { case (p, l) => progsub(pe, l, p, parlev + 1) }
  }

  def kwstar(pe: Prepenv, key: String, starp: Boolean): String = if (starp) key + "* " else key + " "

  def prep_prog(pe: Prepenv, link: List[Int], p: Prog): (Prepobj, Int) = p match {
    case Skip => (str(pe, link, "skip"), stmlev)
    case Abort => (str(pe, link, "abort"), stmlev)
    case Pblocked => (str(pe, link, "pblocked"), stmlev)
    // A sequence without braces has seqlev; a place that needs more, such as a parallel operand,
    // adds the braces.
    case c: Comp => (enum(pe, link, "", "; ", "", list_print_no, seqelems(pe, c)), seqlev)
    // Each assignment is linked 0 :: List(i), field 0 then element i, and printed through
    // prep_special.
    case Parasg1(asgs) => (commalist(pe, link, asgs, (a: Assign, l: List[Int]) => any(pe, 0 :: l, a)), stmlev)
    case If0(b, p1, op2, _, _) => prep_if(pe, link, "if ", b, p1, op2)
    case Itlif0(b, p1, op2, _, _, _) => prep_if(pe, link, "if* ", b, p1, op2)
    case While(b, p1) => (line(pe, link, List("while ", " do ", ""), List(sub(pe, List(0), b, listlev), body(pe, List(1), p1))), bodylev)
    case Itlwhile(b, p1) => (line(pe, link, List("while* ", " do ", ""), List(sub(pe, List(0), b, listlev), body(pe, List(1), p1))), bodylev)
    case Loop(p1, cxp) => (line(pe, link, List("loop ", " times ", ""), List(body(pe, List(0), p1), sub(pe, List(1), cxp, listlev))), stmlev)
    case Let(vdl, p1, _, _) => prep_let(pe, link, "let ", vdl, p1)
    case Itllet(vdl, p1, _, _, _) => prep_let(pe, link, "let* ", vdl, p1)
    case Choose(vl, b, p1, p2) => prep_choose_h(pe, link, "choose ", vl, b, p1, p2)
    case Itlchoose(vl, b, p1, p2) => prep_choose_h(pe, link, "choose* ", vl, b, p1, p2)
    case Forall(vl, b, p1, fair) =>
      // None prints forall, Some(true) forall* and Some(false) forall*nf.
      val key = fair match { case None => "forall " case Some(true) => "forall* " case Some(false) => "forall*nf " }
      (line(pe, link, List(key, " with ", " do ", ""), List(xovlist(pe, List(0), vl), sub(pe, List(1), b, listlev), body(pe, List(2), p1))),
       bodylev)
    case Call(proc, apl) => (line(pe, link, List("", "", ""), List(any(pe, List(0), proc), any(pe, List(1), apl))), stmlev)
    case Bcall(proc, apl, cxp) =>
      (line(pe, link, List("bcall(", ") ", "", ""), List(sub(pe, List(2), cxp, listlev), any(pe, List(0), proc), any(pe, List(1), apl))), stmlev)
    case Precall(sym, apl) => (line(pe, link, List("", "", ""), List(name(pe, List(0), sym.name), any(pe, List(1), apl))), stmlev)
    case Por(p1, p2) => progbinary(pe, link, " or ", p1, p2)
    case Itlpor(p1, p2) => progbinary(pe, link, " or* ", p1, p2)
    case Spar(p1, p2) => progbinary(pe, link, " ||s ", p1, p2)
    case Apar(p1, p2) => progbinary(pe, link, " ||a ", p1, p2)
    case Rpar(p1, p2) => progbinary(pe, link, " ||r ", p1, p2)
    case IntPar(l1, p1, l2, p2, fair, prec) =>
      // The operator is built from the precedence and fairness: an unfair PrecRight gives \||nf>,
      // a fair PrecLeftBlocked gives \<||b.
      val nf = if (fair) "" else "nf"
      val op = prec match {
        case PrecSame => "\\||" + nf
        case PrecLeft => "\\<||" + nf
        case PrecRight => "\\||" + nf + ">"
        case PrecLeftBlocked => "\\<||" + nf + "b"
        case PrecRightBlocked => "\\||" + nf + "b>"
      }
      (line(pe, link, List("", " ::- ", " " + esc(pe, op) + " ", " ::- ", ""),
            List(sub(pe, List(0), l1, prefixlev), progsub(pe, List(1), p1, bodylev), sub(pe, List(2), l2, prefixlev),
                 progsub(pe, List(3), p2, bodylev))), parlev)
    case Await(b) => (line(pe, link, List("await ", ""), List(sub(pe, List(0), b, listlev))), bodylev)
    case When(p1) => (line(pe, link, List("when ", ""), List(body(pe, List(0), p1))), bodylev)
    case Atomic(olabel, b, p1) =>
      // The optional label is field 0, so the condition is at link 1 and the program at 2,
      // bracketed only below seqlev.
      val key = "atomic " + olabel.map(_ + " ").getOrElse("") + "("
      (line(pe, link, List(key, ") { ", " }"), List(sub(pe, List(1), b, listlev), progsub(pe, List(2), p1, seqlev))), stmlev)
    case Pstar(p1) => (line(pe, link, List("{", "} star"), List(progsub(pe, List(0), p1, seqlev))), stmlev)
    case Exprprog(f) => (line(pe, link, List("[PL ", "]"), List(sub(pe, List(0), f, binderlev))), stmlev)
    case TryCatch(e1, handlers) =>
      (line(pe, link, List("try ", "", ""),
            List(body(pe, List(0), e1), enum(pe, List(1), " ", " ", "", list_print_no, elems(handlers, (h: ExceptionHandler, l: List[Int]) => any(pe, l, h))))),
       stmlev)
    case Throw0(op, _) => (line(pe, link, List("throw ", ""), List(opname(pe, List(0), op))), stmlev)
    case Labeled3(label, _, _, _, oprog) =>
      // The program of a labelled statement is field 4; when absent an empty layout takes that
      // link.
      val pp = oprog.map(q => progsub(pe, List(4), q, bodylev)).getOrElse(empty(pe, List(4)))
      (line(pe, link, List(esc(pe, label) + ": ", ""), List(pp)), bodylev)
    case Annotated(olabel, _, assertions, oprog) =>
      val pp = oprog.map(q => progsub(pe, List(3), q, bodylev)).getOrElse(empty(pe, List(3)))
      (line(pe, link, List(olabel.map(l => esc(pe, l) + ": ").getOrElse("") + "/*@ ", " @*/ ", ""),
            List(enum(pe, List(2), "", "; ", "", list_print_no, elems(assertions, (a: Assertion, l: List[Int]) => prep_assertion(pe, l, a))), pp)),
       bodylev)
    case ReturnAsg(ox, b) => ox match {
      case Some(x) => (line(pe, link, List("", " := ", ""), List(pexpr(pe, List(0), x), progsub(pe, List(1), b, listlev))), stmlev)
      // Without a target the returned program is printed alone, with its own layout and level.
      case None => prep_lev(pe, link, b)
    }
    case r: ReturnProg0 => (prep_returnprog_h(pe, link, r), stmlev)
    case MatchProg(x, cases) =>
      (line(pe, link, List("match ", " ", ""),
            List(pexpr(pe, List(0), x), enum(pe, List(1), "{ ", "; ", " }", list_print_no, elems(cases, (c: MatchCase, l: List[Int]) => any(pe, l, c))))),
       stmlev)
    case _ => (relink(pe(0, p), link), stmlev)
  }

  /** an assertion as the parser reads it: [proofs(names) | specs(names)] followed by invariant φ [bound t]
    * [exceptions op: φ, ...], assume invariant ..., call, skip call or cut φ (contracts print generically) */
  def prep_assertion(pe: Prepenv, link: List[Int], a: Assertion): Prepobj = {
    def scoped(scope: AssertionScope, key: String, parts: List[Prepobj], strs: List[String]): Prepobj = {
      val pre = scope match {
        // The scope becomes a prefix such as proofs(a, b) ; the default scope adds nothing.
        case ProofScope(ns) => ns.mkString("proofs(", ", ", ") ")
        case SpecScope(ns) => ns.mkString("specs(", ", ", ") ")
        case _ => ""
      }
      // With no parts the assertion is one string; otherwise line needs one string more than
      // parts, which strs must supply.
      if (parts.isEmpty) str(pe, link, pre + key) else line(pe, link, (pre + key) :: strs, parts)
    }
    def inv(scope: AssertionScope, key: String, f: Expr, excs: List[ExceptionSpecification], bound: Option[Expr]) = {
      val b = bound.map(t => sub(pe, List(3), t, listlev)).toList
      val e = if (excs.isEmpty) Nil else List(enum(pe, List(2), "", ", ", "", list_print_no, elems(excs, (x: ExceptionSpecification, l: List[Int]) => any(pe, l, x))))
      // Strings come out as key, then " bound " if there is a bound, then " exceptions " if there
      // are exceptions, then an empty closer: always one more than the parts.
      scoped(scope, key, sub(pe, List(1), f, listlev) :: b ::: e, b.map(_ => " bound ") ::: e.map(_ => " exceptions ") ::: List(""))
    }
    a match {
      case InvariantAssertion(scope, f, excs, bound) => inv(scope, "invariant ", f, excs, bound)
      case AssumeInvariantAssertion(scope, f, excs, bound) => inv(scope, "assume invariant ", f, excs, bound)
      case CallAssertion(scope) => scoped(scope, "call", Nil, Nil)
      case SkipCallAssertion(scope) => scoped(scope, "skip call", Nil, Nil)
      case CutAssertion(scope, f) => scoped(scope, "cut ", List(sub(pe, List(1), f, listlev)), List(""))
      case _ => any(pe, link, a)
    }
  }

  def progbinary(pe: Prepenv, link: List[Int], op: String, p1: PExpr, p2: PExpr): (Prepobj, Int) =
    (enum(pe, link, "", op, "", infixl_print_no, List(progsub(pe, List(0), p1, bodylev), progsub(pe, List(1), p2, bodylev))), parlev)

  def prep_if(pe: Prepenv, link: List[Int], key: String, b: Expr, p1: PExpr, op2: Option[PExpr]): (Prepobj, Int) = op2 match {
    case None => (line(pe, link, List(key, " then ", ""), List(sub(pe, List(0), b, listlev), body(pe, List(1), p1))), bodylev)
    case Some(p2) =>
      // A then-branch that is itself an if is always braced, even though body would leave it bare
      // at bodylev, so the else stays with the outer if.
      val then1 = p1 match { case _: AnyIf => brace(pe, pexpr(pe, List(1), p1)) case _ => body(pe, List(1), p1) }
      (line(pe, link, List(key, " then ", " else ", ""), List(sub(pe, List(0), b, listlev), then1, body(pe, List(2), p2))), bodylev)
  }

  def prep_let(pe: Prepenv, link: List[Int], key: String, vdl: List[Vdecl], p1: PExpr): (Prepobj, Int) =
    (line(pe, link, List(key, " in ", ""), List(commalist(pe, List(0), vdl, (v: Vdecl, l: List[Int]) => prep_vdecl(pe, l, v)), body(pe, List(1), p1))),
     bodylev)

  def prep_vdecl(pe: Prepenv, link: List[Int], v: Vdecl): Prepobj = v match {
    case Vardecl(x, t) => line(pe, link, List("", " = ", ""), List(pexpr(pe, List(0), x), sub(pe, List(1), t, listlev)))
    // A declaration with a random value prints as x = ?.
    case Rvardecl(x) => line(pe, link, List("", " = ?"), List(pexpr(pe, List(0), x)))
  }

  def prep_choose_h(pe: Prepenv, link: List[Int], key: String, vl: List[Xov], b: Expr, p1: PExpr, p2: PExpr): (Prepobj, Int) =
    // When the ifnone branch is abort it is left out; otherwise the branch is printed after ifnone
    // at link 3.
    if (p2 == Abort)
      (line(pe, link, List(key, " with ", " in ", ""), List(xovlist(pe, List(0), vl), sub(pe, List(1), b, listlev), body(pe, List(2), p1))), bodylev)
    else
      (line(pe, link, List(key, " with ", " in ", " ifnone ", ""),
            List(xovlist(pe, List(0), vl), sub(pe, List(1), b, listlev), body(pe, List(2), p1), body(pe, List(3), p2))), bodylev)

  def prep_returnprog_h(pe: Prepenv, link: List[Int], r: ReturnProg0): Prepobj = {
    // A label is appended after @, as in return@L; the returned expression is field 1.
    val key = "return" + r.returnlabel.map(l => "@" + l).getOrElse("")
    r.returnexpr match {
      case Some(e) => line(pe, link, List(key + " ", ""), List(sub(pe, List(1), e, listlev)))
      case None => str(pe, link, key)
    }
  }
}
