package kiv.parser

import kiv.prog.Proc
import kiv.util.KivType
import zentelio.printer.{Location, StringAndLocation, SymbolAndLocation, ZeroLocation}

/** A parsed expression or program, before its symbols are resolved and its types inferred
  * (Elaborate turns it into an Expr, a Prog or a pattern). Each keeps the source location. */
abstract class PrePExpr extends KivType {
  /** an expression (a term or formula), not a program */
  def preexprp: Boolean = false
  def loc: Location
}

object PrePExpr {
  /** the location spanning all the given ones */
  def locs(ls: List[Location]): Location = ls.foldLeft(ZeroLocation: Location)(_ ++ _)
}

/** A parsed term or formula. */
abstract class PreExpr extends PrePExpr {
  override def preexprp = true
}

/** A parsed variable, with an optional type annotation. */
abstract class PreAnyXov extends PreExpr {
  def name: StringAndLocation
  def optpretype: Option[PreType]
  def loc: Location = name.loc
  def sym: Symbol = Symbol(name.str)
}
/** a variable of the signature */
case class PreXov(name: StringAndLocation, optpretype: Option[PreType]) extends PreAnyXov
/** a variable introduced by its declaration (a parameter, a let or a quantifier): its type is the
  * annotation, or that of the signature's variable of the same name, or inferred */
case class PreNewXov(name: StringAndLocation, optpretype: Option[PreType]) extends PreAnyXov

/** an operation symbol; overloaded symbols are resolved by the types */
case class PreOp(symloc: SymbolAndLocation, optpretype: Option[PreType] = None) extends PreExpr {
  def loc: Location = symloc.loc
}
/** a metavariable ($phi, $alpha, $vl ...) */
case class PreMv(symloc: SymbolAndLocation) extends PreExpr {
  def loc: Location = symloc.loc
}
/** a natural number literal; its type is nat unless the annotation or the context say int */
case class PreNumnat(n: BigInt, optpretype: Option[PreType], loc: Location) extends PreExpr
/** a character literal 'c' */
case class PreNumchar(strloc: StringAndLocation) extends PreExpr { def loc: Location = strloc.loc }
/** a string literal "s" */
case class PreNumstring(strloc: StringAndLocation) extends PreExpr { def loc: Location = strloc.loc }

/** an application f(a1, ..., an), also infix, prefix, postfix and method application */
case class AnyPreAp(fct: PrePExpr, args: List[PrePExpr]) extends PreExpr {
  def loc: Location = PrePExpr.locs(fct.loc :: args.map(_.loc))
}
/** all vl. fma, ex vl. fma, lambda vl. body (kind "all", "ex", "lambda") */
case class PreBinder(kind: String, vl: List[PrePExpr], body: PrePExpr, loc: Location) extends PreExpr
/** a temporal or state operator with its arguments (kind "next" \X, "wnext" \W, "always" \G,
  * "eventually" \F, "pex" \E, "pall" \A, "until", "unless", "sustains", "star", "tlprefix", "last",
  * "blocked", "lastexc", "prime", "dprime") */
case class PreTl(kind: String, args: List[PrePExpr], loc: Location) extends PreExpr
/** [prog] fma, <prog> fma, <|prog|> fma (kind "box", "dia", "sdia"), with an exception list */
case class PreModal(kind: String, prog: PrePExpr, fma: PrePExpr, exceptions: List[PrePExpr], loc: Location)
  extends PreExpr
/** [: vl | prog], [: vl | rely, guar, inv, prog] fma and <: vl | rely, guar, inv, run, prog :> fma
  * (kind "varprog", "rgbox", "rgdia"); args are rely, guar, inv (and run) */
case class PreRgmodal(kind: String, vl: List[PrePExpr], args: List[PrePExpr], prog: PrePExpr,
                      optfma: Option[PrePExpr], exceptions: List[PrePExpr], loc: Location) extends PreExpr

/** A parsed program. */
abstract class PreProg extends PrePExpr

/** skip, abort, blocked (kind "skip", "abort", "blocked") */
case class PreAtomProg(kind: String, loc: Location) extends PreProg
/** if test then prog1 [else prog2] (if* when iftok is "if*") */
case class PreIf(iftok: StringAndLocation, test: PrePExpr, thentok: StringAndLocation, thenprog: PrePExpr,
                 optelsetok: Option[StringAndLocation], optelseprog: Option[PrePExpr]) extends PreProg {
  def loc: Location = PrePExpr.locs(iftok.loc :: test.loc :: thenprog.loc :: optelseprog.map(_.loc).toList)
}
/** while test do prog (while* when whiletok is "while*") */
case class PreWhile(whiletok: StringAndLocation, test: PrePExpr, dotok: StringAndLocation, body: PrePExpr)
  extends PreProg {
  def loc: Location = whiletok.loc ++ test.loc ++ body.loc
}
/** let vdl in prog (let* when lettok is "let*") */
case class PreLet(lettok: StringAndLocation, prevdl: PreVdl, intok: StringAndLocation, body: PrePExpr)
  extends PreProg {
  def loc: Location = lettok.loc ++ body.loc
}
/** prog1; prog2 */
case class PreComp(prog1: PrePExpr, prog2: PrePExpr) extends PreProg {
  def loc: Location = prog1.loc ++ prog2.loc
}
/** x1 := t1, ..., xn := tn */
case class PreParasg1(asgs: List[PreAsg]) extends PreProg {
  def loc: Location = PrePExpr.locs(asgs.flatMap(a => List(a.lhs.loc, a.rhs.loc)))
}
/** return [label] [expr] */
case class PreReturnProg(returntok: StringAndLocation, optlabel: Option[StringAndLocation], optexpr: Option[PrePExpr],
                         annotations: List[PrePExpr]) extends PreProg {
  def loc: Location = PrePExpr.locs(returntok.loc :: optexpr.map(_.loc).toList)
}
/** proc(values; vars; outs) */
case class PreCall(optlabel: Option[StringAndLocation], preproc: PreProc, preapl: PreApl) extends PreProg {
  def loc: Location = PrePExpr.locs(preproc.loc :: preapl.all.map(_.loc))
}
/** a call of a procedure that is not declared yet */
case class PrePrecall(symloc: SymbolAndLocation, preapl: PreApl) extends PreProg {
  def loc: Location = PrePExpr.locs(symloc.loc :: preapl.all.map(_.loc))
}
/** [PL fma]: a step given by a formula */
case class PreExprprog(fma: PrePExpr, loc: Location) extends PreProg
/** await fma */
case class PreAwait(fma: PrePExpr, loc: Location) extends PreProg
/** when prog */
case class PreWhen(prog: PrePExpr, loc: Location) extends PreProg
/** {prog} star */
case class PrePstar(prog: PrePExpr, loc: Location) extends PreProg
/** label ::- prog: a labelled component of an interleaving */
case class PreLabeled(label: PrePExpr, prog: PrePExpr) extends PreProg {
  def loc: Location = label.loc ++ prog.loc
}
/** an interleaving prog1 op prog2, op one of \|| \<|| \||> \<||b \||b> \||nf \<||nf \||nf> \<||nfb \||nfb> */
case class PreIntPar(op: String, prog1: PrePExpr, prog2: PrePExpr) extends PreProg {
  def loc: Location = prog1.loc ++ prog2.loc
}
/** choose vl with bxp in prog [ifnone prog2]; choose* when itlp */
case class PreChoose(vl: List[PrePExpr], bxp: PrePExpr, prog: PrePExpr, optprog2: Option[PrePExpr], itlp: Boolean,
                     loc: Location) extends PreProg
/** atomic (bxp) { prog } */
case class PreAtomic(bxp: PrePExpr, prog: PrePExpr, loc: Location) extends PreProg
/** prog1 or prog2: a nondeterministic choice (or* when itlp) */
case class PrePor(itlp: Boolean, prog1: PrePExpr, prog2: PrePExpr) extends PreProg {
  def loc: Location = prog1.loc ++ prog2.loc
}
/** an assertion of an annotation: its kind (invariant, assume invariant, call, skip call, cut), scope,
  * formulas (the invariant and its bound, or the cut formula) and exception specifications */
case class PreAssertion(kind: String, scope: kiv.prog.AssertionScope, fmas: List[PrePExpr], excs: List[PrePExpr]) extends KivType
/** [label:] /*@ assertions @*/ [prog] */
case class PreAnnotated(optlabel: Option[StringAndLocation], assertions: List[PreAssertion], optprog: Option[PrePExpr],
                        loc: Location) extends PreProg
/** a program in braces (kept to allow { await φ; α }) */
case class PreBlock(prog: PrePExpr, loc: Location) extends PreProg

/** lhs := rhs */
case class PreAsg(lhs: PreExpr, rhs: PrePExpr) extends KivType
/** a variable declaration x = t of a let */
case class PreVardecl(prexov: PreExpr, preterm: PrePExpr) extends KivType
/** the declarations of a let */
abstract class PreVdl extends KivType {
  def vardecls: List[PreVardecl]
}
case class PreVdl1(vardecls: List[PreVardecl]) extends PreVdl
/** a metavariable for the declarations of a let ($vdl) */
case class PreVdlmv(symloc: SymbolAndLocation) extends PreVdl { def vardecls: List[PreVardecl] = Nil }

/** actual parameters: values; vars; outs */
case class PreApl(values: List[PrePExpr], vars: List[PrePExpr], outs: List[PrePExpr]) extends KivType {
  def all: List[PrePExpr] = values ::: vars ::: outs
}
/** formal parameters: value, var and out parameters */
case class PreFpl(vals: List[PreAnyXov], vars: List[PreAnyXov], outs: List[PreAnyXov]) extends KivType
/** a procedure of the signature at its place in the text; precallp when it is called before its
  * declaration was read */
case class PreProc(proc: Proc, loc: Location, precallp: Boolean) extends KivType
/** a procedure declaration proc(fpl) { body } */
case class PreProcdecl(preproc: PreProc, prefpl: PreFpl, body: PrePExpr) extends KivType
