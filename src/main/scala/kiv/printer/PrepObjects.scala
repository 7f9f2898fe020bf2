/*
 * Turns KIV programs, declarations, procedure types, rule arguments and specifications into
 * Prepobj trees for the zentelio printer. Each public prep takes the Prepenv, the container, the
 * position and the object, and builds its result with line, enum, node or mkprepobj under the link
 * List(pos), while child objects get their own index links. Simple forms delegate to pexpr or
 * prep_vdecl. The specification preps gather their parts as a list, through asmspec_parts or
 * locally, and fill pads or trims that list to the parameter count of the spec's template.
 */
package kiv.printer

/* The preps of the KIV classes that print through a function of kiv.printer (their own prep
   overrides call these): programs, declarations, procedure types, rule arguments and specs. */

import kiv.expr._
import kiv.prog._
import kiv.rule.RgProgramAbstraction
import kiv.spec.{AutomatonProofs2, ClassSpec1, DataASMRefinementSpec7, DataASMSpec8, ProcOrProgMapping, Spec}
import kiv.signature.GlobalSig
import zentelio.printer._
import zentelio.printer.Printmodes._
import PrepFct._

/**
 * These objects print as plain expressions or declarations, so they only pass the position as a
 * one-element link to the shared printer functions.
 */
def prep_forall(pe: Prepenv, container: Any, pos: Int, x: Forall): Prepobj = pexpr(pe, List(pos), x)
def prep_returnprog(pe: Prepenv, container: Any, pos: Int, x: ReturnProg0): Prepobj = prep_returnprog_h(pe, List(pos), x)
def prep_choose(pe: Prepenv, container: Any, pos: Int, x: Choose): Prepobj = pexpr(pe, List(pos), x)
def prep_parasg1(pe: Prepenv, container: Any, pos: Int, x: Parasg1): Prepobj = pexpr(pe, List(pos), x)
def prep_vardecl(pe: Prepenv, container: Any, pos: Int, x: Vardecl): Prepobj = prep_vdecl(pe, List(pos), x)
def prep_rvardecl(pe: Prepenv, container: Any, pos: Int, x: Rvardecl): Prepobj = prep_vdecl(pe, List(pos), x)
/** x := ? */
def prep_rasg(pe: Prepenv, container: Any, pos: Int, x: Rasg): Prepobj =
  // The variable is the only child, at link 0, and " := ?" follows it.
  line(pe, List(pos), List("", " := ?"), List(pexpr(pe, List(0), x.vari)))

/** catch op { prog } */
def prep_handler(pe: Prepenv, container: Any, pos: Int, x: ExceptionHandler): Prepobj =
  // The operation is child 0 and the body child 1; the body is printed at seqlev inside the
  // braces.
  line(pe, List(pos), List("catch ", " { ", " }"), List(opname(pe, List(0), x.op), progsub(pe, List(1), x.prog, seqlev)))

/** name(values; vars; outs) { body } */
def prep_procdecl(pe: Prepenv, container: Any, pos: Int, x: Procdecl): Prepobj = {
  // The head carries the link Nil, so only its inner parts are addressable: the procedure name at
  // 0 and the formal parameter list at 1.
  val head = line(pe, Nil, List("", "", ""), List(name(pe, List(0), x.proc.procsym.name), prep_special(pe, List(1), x.fpl)))
  val bodyp = x.prog match {
    // A Comp body is flattened by seqelems into one "; "-separated block in braces. Any other
    // program is wrapped in braces as a single statement.
    case c: Comp => enum(pe, List(2), "{ ", "; ", " }", list_print_no, seqelems(pe, c))
    case p => wrap(pe, progsub(pe, List(2), p, seqlev), "{ ", " }")
  }
  // The separator strings put exactly one space between the head and the body.
  line(pe, List(pos), List("", " ", ""), List(head, bodyp))
}

/** value parameter types : var parameter types [: out parameter types] [-> result type] */
def prep_methodtype(pe: Prepenv, container: Any, pos: Int, x: MethodType): Prepobj = {
  def types(li: List[Type], i: Int) =
    // kw chooses " * " in the normal mode and "×" in the other. Each type's link is its index j
    // inside the enum at link i.
    enum(pe, List(i), "", kw(pe, " * ", " \u00d7 "), "", list_print_no, li.zipWithIndex.map { case (t, j) => prep_type(pe, List(j), t) })
  // The out-parameter group appears only when there are out parameters, and the result type only
  // when it is not the unit type.
  val outs = if (x.moutparams.isEmpty) Nil else List(types(x.moutparams, 2))
  val res = if (x.resulttype == GlobalSig.unit_type) Nil else List(prep_type(pe, List(3), x.resulttype))
  // strs must have one more element than there are children. With outs and a result this gives "",
  // " : ", " : ", " -> ", "" around four children. With neither it gives "", " : ", "" around the
  // value and var groups.
  val strs = "" :: " : " :: (if (outs.isEmpty) Nil else List(" : ")) ::: (if (res.isEmpty) Nil else List(kw(pe, " -> ", " \u2192 "))) ::: List("")
  line(pe, List(pos), strs, types(x.mvalueparams, 0) :: types(x.mvarparams, 1) :: outs ::: res)
}

/** the kind of scope and its fields */
def prep_assertscope(pe: Prepenv, container: Any, pos: Int, x: AssertionScope): Prepobj =
  // A scope without factors prints as its bare class name. Otherwise it prints as ClassName(f1,
  // f2), with each factor going through the generic any.
  if (x.factors.isEmpty) str(pe, List(pos), x.simpleClassName)
  else enum(pe, List(pos), x.simpleClassName + "(", ", ", ")", list_print_no, elems(x.factors, (f: Any, l: List[Int]) => any(pe, l, f)))

/** [pre: .., rely: .., guar: .., inv: .., run: .., post: ..] */
def prep_rg_prog_abs(pe: Prepenv, container: Any, pos: Int, x: RgProgramAbstraction): Prepobj =
  // The six expressions are printed in a fixed order with links 0 to 5, each at listlev, into the
  // slots of rg_prog_abs_printinfo.
  node(pe, List(pos), KIVPrepenvConst.rg_prog_abs_printinfo.printstrings, normal_print_no,
       List(x.pre, x.rely, x.guar, x.inv, x.run, x.post).zipWithIndex.map { case (e, i) => sub(pe, List(i), e, listlev) })

/** concrete procedure -> its abstract counterpart */
def prep_procorprogmapping(pe: Prepenv, container: Any, pos: Int, x: ProcOrProgMapping): Prepobj = {
  // concreteProc is removed from the factors by reference identity, and the others keep their
  // original index as their link. For factors (c, a, b) where c is concreteProc, a and b print
  // with links 1 and 2.
  val fields = x.factors.zipWithIndex.filter { case (f, _) => !(f.asInstanceOf[AnyRef] eq x.concreteProc) }
  val rest = fields.map { case (f, i) => any(pe, List(i), f) }
  // A single remaining factor is used directly. Several are joined by spaces in an enum with the
  // link Nil.
  val rhs = rest match {
    case List(one) => one
    case _ => enum(pe, Nil, "", " ", "", list_print_no, rest)
  }
  // The template strings pass through esc before use, and concreteProc is the left child at link
  // 0.
  node(pe, List(pos), KIVPrepenvConst.opprocrepPrintinfo.printstrings.map(esc(pe, _)), normal_print_no,
       List(any(pe, List(0), x.concreteProc), rhs))
}

/** the names of specs */
private def specnames(pe: Prepenv, link: List[Int], info: Printinfo, specs: List[Spec]): Prepobj =
  // Each spec is printed only as its specname.
  pe.mkprepobj(link, info, elems(specs, (s: Spec, l: List[Int]) => str(pe, l, s.specname)))

private def keylist[A](pe: Prepenv, link: List[Int], info: Printinfo, li: List[A]): Prepobj =
  // Each element is printed by the generic any, so every list entry uses its own prep.
  pe.mkprepobj(link, info, elems(li, (x: A, l: List[Int]) => any(pe, l, x)))

private def xovs(pe: Prepenv, link: List[Int], info: Printinfo, vl: List[Xov]): Prepobj =
  // Each variable prints as "name : type;", with the name at link 0 and its type at link 1.
  pe.mkprepobj(link, info, elems(vl, (x: Xov, l: List[Int]) => line(pe, l, List("", " : ", ";"), List(pexpr(pe, List(0), x), prep_type(pe, List(1), x.typ)))))

/** the parts of a data ASM or class specification, in the layout of its template (one part a line) */
private def asmspec_parts(pe: Prepenv, x: DataASMSpec8 | ClassSpec1): List[Prepobj] = {
  import KIVPrepenvConst._
  // Both spec classes give the same seventeen fields, so a single body builds the parts for either
  // one.
  val (specname, sym, typarams, speclist, usedsubs, state, localstate, ghoststate, options, axioms, theorems, decls,
       obligations, freeaxioms, genaxioms, gentheorems, comment) = x match {
    case s: DataASMSpec8 => (s.specname, s.name, s.asmtypeparams, s.speclist, s.usedsubmachines, s.state, s.localstate, s.ghoststate,
                             s.options, s.axiomlist, s.theoremlist, s.decllist, s.obligations, s.freeaxiomlist, s.genaxiomlist,
                             s.gentheoremlist, s.speccomment)
    case s: ClassSpec1 => (s.specname, s.name, s.asmtypeparams, s.speclist, s.usedsubmachines, s.state, s.localstate, s.ghoststate,
                           s.options, s.axiomlist, s.theoremlist, s.decllist, s.obligations, s.freeaxiomlist, s.genaxiomlist,
                           s.gentheoremlist, s.speccomment)
  }
  // The head is at link 1. With type parameters, the name is at 0 and the parenthesised parameter
  // list at 2.
  val head =
    if (typarams.isEmpty) name(pe, List(1), sym.name)
    else line(pe, List(1), List("", "", ""), List(name(pe, List(0), sym.name),
              enum(pe, List(2), "(", ", ", ")", list_print_no, elems(typarams, (t: TyOv, l: List[Int]) => prep_type(pe, l, t)))))
  // The order of this list fills the template slots in turn. The links are fixed numbers (3, 5,
  // 11, …) and do not follow list positions. The comment slot holds an empty object when there is
  // no comment.
  List(head,
       specnames(pe, List(3), usingPrintinfo, speclist),
       pe.mkprepobj(List(5), gen_list_printinfo("submachines ", ", ", ";", list_print_no),
                    elems(usedsubs, (s: Symbol, l: List[Int]) => name(pe, l, s.name))),
       xovs(pe, List(11), statevarlist_printinfo, state),
       xovs(pe, List(12), localstatevarlist_printinfo, localstate),
       xovs(pe, List(13), ghoststate_printinfo, ghoststate),
       keylist(pe, List(9), automaton_options_printinfo, options),
       keylist(pe, List(17), decllist_printinfo, decls),
       keylist(pe, List(7), axiomlist_printinfo, axioms),
       keylist(pe, List(21), gen_list_printinfo("free axioms ", ";", ";", keylistnl_print_no), freeaxioms),
       keylist(pe, List(22), gen_list_printinfo("generated axioms ", ";", ";", keylistnl_print_no), genaxioms),
       keylist(pe, List(8), theoremlist_printinfo, theorems),
       keylist(pe, List(23), gen_list_printinfo("generated theorems ", ";", ";", keylistnl_print_no), gentheorems),
       keylist(pe, List(20), gen_list_printinfo("obligations ", ";", ";", keylistnl_print_no), obligations),
       if (comment.isEmpty) empty(pe, List(19)) else str(pe, List(19), "/* " + comment + " */"))
}

/** fills a template of n parameters with the given parts and empty ones */
private def fill(pe: Prepenv, parts: List[Prepobj], n: Int): List[Prepobj] =
  // Fifteen parts with n = 17 get two empty objects appended. With n = 13, only the first thirteen
  // parts are kept.
  parts.take(n) ::: List.fill(math.max(0, n - parts.length))(empty(pe, Nil))

def prep_dataasmspec(pe: Prepenv, container: Any, pos: Int, x: DataASMSpec8): Prepobj = {
  val info = KIVPrepenvConst.dataasmspecPrintinfo
  // A template of k strings encloses k − 1 parameters, which is why n is the string count minus
  // one.
  pe.mkprepobj(List(pos), info, fill(pe, asmspec_parts(pe, x), info.printstrings.length - 1))
}

def prep_classspec(pe: Prepenv, container: Any, pos: Int, x: ClassSpec1): Prepobj = {
  val info = KIVPrepenvConst.classspecPrintInfo
  pe.mkprepobj(List(pos), info, fill(pe, asmspec_parts(pe, x), info.printstrings.length - 1))
}

def prep_automatonproofs(pe: Prepenv, container: Any, pos: Int, x: AutomatonProofs2): Prepobj = {
  // The base line and the theorem list are joined into one enum with the link Nil, and that enum
  // fills the template's single parameter.
  val content = enum(pe, Nil, "", "", "", list2_print_no,
                     List(line(pe, List(1), List("base ", ";"), List(str(pe, Nil, x.basespec.specname))),
                          keylist(pe, List(2), KIVPrepenvConst.theoremlist_printinfo, x.theoremlist)))
  pe.mkprepobj(List(pos), KIVPrepenvConst.automatonproofsprintinfo, List(content))
}

def prep_dataasmrefinementspec(pe: Prepenv, container: Any, pos: Int, x: DataASMRefinementSpec7): Prepobj = {
  import KIVPrepenvConst._
  val info = dataasmrefspecprintinfo
  // Some prints the key, the expression and ";". None leaves an empty object at the same link, so
  // the number of parts stays the same.
  def opt(e: Option[Expr], i: Int, key: String) = e match {
    case Some(f) => line(pe, List(i), List(key, ";"), List(sub(pe, List(0), f, 0)))
    case None => empty(pe, List(i))
  }
  val parts = List(
    line(pe, List(1), List("export ", ";"), List(str(pe, Nil, x.exportspec.specname))),
    line(pe, List(2), List("import ", ";"), List(str(pe, Nil, x.importspec.specname))),
    specnames(pe, List(13), usingPrintinfo, x.speclist),
    keylist(pe, List(3), gen_list_printinfo("refinement ", "", "", keylist_print_no), x.procmapping),
    line(pe, List(4), List("abstraction relation ", ";"), List(sub(pe, List(0), x.abstraction, 0))),
    opt(x.internalequivalence, 5, "internal equivalence "),
    opt(x.crashrestriction, 6, "crash restriction "),
    keylist(pe, List(16), decllist_printinfo, x.decllist),
    keylist(pe, List(9), theoremlist_printinfo, x.theoremlist),
    keylist(pe, List(8), gen_list_printinfo("obligations ", ";", ";", keylistnl_print_no), x.obligations),
    if (x.speccomment.isEmpty) empty(pe, List(19)) else str(pe, List(19), "/* " + x.speccomment + " */"))
  // The parts are padded or trimmed to the template's parameter count, in the same way as for the
  // ASM specs.
  pe.mkprepobj(List(pos), info, fill(pe, parts, info.printstrings.length - 1))
}
