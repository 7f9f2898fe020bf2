package kiv.parser

import kiv.expr._
import kiv.prog.{MethodType, Proc, Procdecl}
import kiv.signature.{GlobalSig, Parsersig, SigdefConstrsParserActions, Sigentry, Signature}
import kiv.spec.Spec
import zentelio.printer.{Location, StringAndLocation, SymbolAndLocation}
import zentelio.util.{Parsererror, Typeerror}

/** What a call of Parse.parse reads. */
case class ParseGoal(name: String)

/** The goals of the parser. goal_other reads a text that starts with a keyword naming what follows:
  * declarations, expression (or formula), program, sequent, type or a specification. */
object GeneratedParser {
  object AltGoals {
    val goal_other = ParseGoal("other")
    val goal_expr = ParseGoal("expression")
    val goal_prog = ParseGoal("program")
    val goal_seq = ParseGoal("sequent")
    val goal_type = ParseGoal("type")
    val goal_declarations = ParseGoal("declarations")
    val goal_spec = ParseGoal("specification")
  }
}

/** A parser with its signature: the symbols it knows (sorts, operations with their priorities,
  * procedures, variables and the metavariables) and the used specifications (by name). The
  * keyword tokens are words that are keywords of the text besides the built-in ones. */
class Parse(val keywordtokens: List[String], val usedspecs: Map[String, Spec], initsig: Parsersig)
  extends SigdefConstrsParserActions
  with ParseElaborate
{
  private var psig: Parsersig = initsig

  def parser_sig(): Parsersig = psig

  /** the entries of the signature with this symbol, then the metavariables */
  def sigentries(sym: Symbol): List[Sigentry] = psig.csig.getOrDefault(sym, Nil) ::: GlobalSig.kept_mv_entries(sym)

  /** what the name stands for (see Sigmvtype) */
  def sigtype(name: String): Int = Sigmvtype.of_entries(sigentries(Symbol(name)))

  // ------------------------------------------------------------ the signature

  /** the predefined signature only */
  def reset_parsersignature: Unit = psig = GlobalSig.empty_parsersig()

  /** adds an entry; with checkp an entry that clashes with one there is a Signatureerror */
  def add_parser_entry[A <: Sigentry](entry: A, checkp: Boolean): A =
    if (checkp) GlobalSig.add_csig_entry(entry, psig.csig).getOrElse(
      throw zentelio.util.Signatureerror(List("The symbol " + entry.entrysym.name + " clashes with a symbol of the signature")))
    else { GlobalSig.add_csig_entry_unchecked(entry, psig.csig); GlobalSig.add_cached_entry(entry) }

  /** adds the sorts, operations, procedures and (with varsp) variables of the signature */
  def addparsersig(sig: Signature, checkp: Boolean, varsp: Boolean): Unit =
    (sig.sortlist ::: sig.oplist ::: sig.proclist ::: (if (varsp) sig.varlist else Nil)).foreach(add_parser_entry(_, checkp))

  /** adds the signatures of the specifications with their variables */
  def addparserspeclistsig(specs: List[Spec], checkp: Boolean): Unit =
    specs.foreach(sp => addparsersig(sp.specsignature, checkp, true))

  // ------------------------------------------------------------ entries by symbol

  def makeparsedop(sym: Symbol, typ: Type): Op =
    sigentries(sym).collectFirst { case op: Op if op.typ == typ => op }.getOrElse(
      throw Typeerror("No operation " + sym.name + " : " + typ.ppty + " in the signature"))

  def mkparsedproc(sym: Symbol, optloc: Option[Location] = None): Proc =
    sigentries(sym).collectFirst { case p: Proc => p }.getOrElse(
      throw Parsererror("No procedure " + sym.name + " in the signature", optloc))

  def mkparsedxov(sym: Symbol): Xov =
    sigentries(sym).collectFirst { case x: Xov => x }.getOrElse(
      throw Typeerror("No variable " + sym.name + " in the signature"))

  /** the type the pretype stands for; a name that is no sort is a type variable if it is one */
  def pretypetotype(pt: PreType): Type = pt match {
    case PreTyAp(PreTyCo(symloc, n), args) =>
      sigentries(symloc.sym).collectFirst { case c: TyCo if c.arity == n => c } match {
        case Some(c) => resolve(Type.mktyap(c, args.map(pretypetotype)), Map())
        case None if n == 0 && GlobalSig.global_tyovs.contains(symloc.sym.name) => Type.mktyov(symloc.sym)
        case None => throw Typeerror("Unknown sort " + symloc.sym.name + (if (n > 0) " with " + n + " arguments" else ""), symloc.loc)
      }
    case PreTyOv(symloc) => Type.mktyov(symloc.sym)
    case PreFuntype(args, res) => Type.mkfuntype(args.map(pretypetotype), pretypetotype(res))
    case PreTuptype(tys) => Type.mktuptype(tys.map(pretypetotype))
    case _ => throw Typeerror("Unknown type", pt.loc)
  }

  def premethodtypetotype(pm: PreMethodType): MethodType =
    MethodType(pm.valueparams.map(pretypetotype), pm.varparams.map(pretypetotype), pm.outparams.map(pretypetotype),
      pretypetotype(pm.resulttype), pm.thisparam)

  // ------------------------------------------------------------ pre-expression constructors

  def mk_op(name: String, loc: Location): PreOp = PreOp(SymbolAndLocation(Symbol(name), loc))
  /** a variable of the signature */
  def mkparsedprexov(strloc: StringAndLocation, optpretype: Option[PreType]): PreExpr = PreXov(strloc, optpretype)
  /** a variable that its declaration introduces */
  def newprexov(strloc: StringAndLocation, optpretype: Option[PreType]): PreExpr = PreNewXov(strloc, optpretype)
  def mkparsedpreproc(symloc: SymbolAndLocation): PreProc =
    PreProc(mkparsedproc(symloc.sym, Some(symloc.loc)), symloc.loc, false)
  /** a call with the arguments in one list: they are split into value, var and out parameters by
    * the procedure's type */
  def mk_call(optlabel: Option[StringAndLocation], preproc: PreProc, args: List[PrePExpr]): PrePExpr = {
    val mt = preproc.proc.proctype
    val nv = mt.mvalueparams.length
    val nvar = mt.mvarparams.length
    if (args.length != nv + nvar + mt.moutparams.length)
      throw Parsererror("Wrong number of arguments for " + preproc.proc.procsym.name, preproc.loc)
    val (vals, rest) = args.splitAt(nv)
    val (vars, outs) = rest.splitAt(nvar)
    PreCall(optlabel, preproc, PreApl(vals, vars, outs))
  }
  def mk_numnat(n: BigInt, optpretype: Option[PreType], loc: Location): PrePExpr = PreNumnat(n, optpretype, loc)
  def mk_numchar(strloc: StringAndLocation): PrePExpr = PreNumchar(strloc)
  def mk_numstring(strloc: StringAndLocation): PrePExpr = PreNumstring(strloc)

  // ------------------------------------------------------------ parsing

  def preprocdeclToProcdecl(pd: PreProcdecl): Procdecl = elab_procdecl(pd)

  /** reads the text as the goal says; goal_other reads the leading keyword first */
  def parse(goal: ParseGoal, str: String): Any = {
    val g = new Grammar(str, this)
    val name = if (goal.name != "other") goal.name
    else if (g.is("specification") || g.is("data") || g.is("generated")) "specification"
    else {
      val t = g.next()
      t.text match {
        case "declarations" | "declaration" => "declarations"
        case "expression" | "formula" | "term" => "expression"
        case "program" => "program"
        case "sequent" => "sequent"
        case "type" => "type"
        case _ => throw Parsererror("Unknown kind of text " + t.text, t.loc)
      }
    }
    val res: Any = name match {
      case "expression" => g.parse_expr()
      case "program" => g.parse_prog()
      case "type" => g.parse_type()
      case "sequent" => SpecGrammar.parse_sequent(g)
      case "declarations" =>
        val decls = SpecGrammar.parse_procdecls(g, this)
        if (decls.length == 1) decls.head else decls
      case "specification" => return SpecGrammar.parse_spec(str, this)
      case _ => throw Parsererror("Unknown parse goal " + goal.name)
    }
    g.expect_end()
    res
  }

  /** a term or formula of the signature */
  def parse_expr_string(str: String): Expr =
    elab_expr(parse(GeneratedParser.AltGoals.goal_expr, str).asInstanceOf[PrePExpr], Map(), None)
  /** a formula of the signature */
  def parse_fma_string(str: String): Expr =
    elab_expr(parse(GeneratedParser.AltGoals.goal_expr, str).asInstanceOf[PrePExpr], Map(), Some(GlobalSig.bool_type))
  /** a parsed formula (an axiom of a parsed specification) type checked */
  def prefma_to_fma(pre: PrePExpr): Expr = elab_expr(pre, Map(), Some(GlobalSig.bool_type))
  /** a program of the signature */
  def parse_prog_string(str: String): PExpr =
    elab_prog(parse(GeneratedParser.AltGoals.goal_prog, str).asInstanceOf[PrePExpr], Map())
  /** a type of the signature */
  def parse_type_string(str: String): Type = pretypetotype(parse(GeneratedParser.AltGoals.goal_type, str).asInstanceOf[PreType])
  /** a sequent ant |- suc of formulas of the signature */
  def parse_seq_string(str: String): kiv.proof.Seq = {
    val (ant, suc) = parse(GeneratedParser.AltGoals.goal_seq, str).asInstanceOf[(List[PrePExpr], List[PrePExpr])]
    kiv.proof.TreeConstrs.mkseq(ant.map(elab_expr(_, Map(), Some(GlobalSig.bool_type))),
      suc.map(elab_expr(_, Map(), Some(GlobalSig.bool_type))))
  }
  /** the procedure declarations of the text (without the keyword) */
  def parse_procdecls_string(str: String): List[Procdecl] =
    SpecGrammar.parse_procdecls(new Grammar(str, this), this).map(elab_procdecl)
}

object Parse {
  /** set while Scala definitions are read (kiv.scalaparse) */
  var scalaparse: Boolean = false

  /** a parser over the current signature */
  def current_parser(): Parse = new Parse(Nil, Map(), GlobalSig.readcurrentsig().toParsersig(Nil))
  /** a parser over the predefined signature */
  def predef_parser(): Parse = new Parse(Nil, Map(), GlobalSig.empty_parsersig())

  /** a pattern: an expression with metavariables ($phi, $alpha, $vl ...) over the predefined
    * signature */
  def parse_patexpr(str: String): kiv.mvmatch.PatExpr = {
    val pa = predef_parser()
    pa.elab_patexpr(pa.parse(GeneratedParser.AltGoals.goal_expr, str).asInstanceOf[PrePExpr])
  }
  /** a program pattern */
  def parse_patprog(str: String): kiv.mvmatch.PatProg = {
    val pa = predef_parser()
    pa.elab_patprog(pa.parse(GeneratedParser.AltGoals.goal_prog, str).asInstanceOf[PrePExpr])
  }

  /** a specification text; the used specifications are given with their names. Gives the parsed
    * specification and the parser whose signature has its declarations. */
  def parse_prespec(str: String, subspecs: List[(String, Spec)]): (PreSpec, Parse) = {
    val pa = new Parse(Nil, subspecs.toMap, GlobalSig.empty_parsersig())
    pa.addparserspeclistsig(subspecs.map(_._2), false)
    (SpecGrammar.parse_spec(str, pa), pa)
  }
}
