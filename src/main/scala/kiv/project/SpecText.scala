package kiv.project

import kiv.expr.{Op, TyCo, Type, Xov}
import kiv.parser._
import kiv.proof.Seq
import kiv.prog.Declaration
import kiv.signature.{Csignature, GlobalSig}
import kiv.spec._
import zentelio.util.Usererror

/** Specification texts (the file specification.utf8 of a spec's folder, syntax in
  * kiv.parser.SpecGrammar) turned into specifications. */
object SpecText {
  /** the specification specname of the text; subspecs are the specifications below it in the
    * development graph, by name: those the text uses become its subspecifications. The procedure
    * declarations of a last section "declarations" (as in a module text) become its declarations. */
  def spec_of_text(specname: String, text: String, subspecs: List[(String, Spec)]): Spec = {
    val (spectext, decltext) = text match {
      case declsection(before, ds, end) => (before + end, ds)
      case _ => (text, "")
    }
    val (prespec, pa) = Parse.parse_prespec(spectext, subspecs)
    prespec_to_spec(specname, prespec, pa, subspecs,
      pa.parse_procdecls_string(decltext).map(pd => Declaration(pd.proc.procsym.name, pd, "")))
  }
  private val declsection = "(?s)(.*?)\\bdeclarations\\b(.*)(\\bend\\s+(?:data\\s+|generated\\s+)?specification\\s*)".r

  /** the specification of a parsed text; pa is the parser that read it (its signature holds the
    * declarations). A data specification with only data types and variables is a data spec, any
    * other text a complex spec over the used specifications. */
  def prespec_to_spec(specname: String, prespec: PreSpec, pa: Parse, subspecs: List[(String, Spec)],
                      decls: List[Declaration]): Spec = {
    val used = prespec.usedspecs.map(sl => subspecs.find(_._1 == sl.sym.name).map(_._2).getOrElse(
      throw Usererror("The specification " + specname + " uses " + sl.sym.name + ", which is not below it in the development graph.")))
    prespec match {
      case m: PreMorphismSpec => return morphism_spec(specname, m, used.head, used.tail)
      case _ =>
    }
    val presig = prespec.presignature
    val vars = presig.vardeflist.map(v => (sigxov(pa, v), v.comment.str))
    val csig = Csignature(presig.tycodeflist.map(t => (sigtyco(pa, t), t.comment.str)),
      (presig.opdeflist ::: presig.popdeflist).map(o => (pa.makeparsedop(o.opdefsym, pa.pretypetotype(o.pretype)), o.comment.str)),
      presig.procdeflist.map(p => (pa.mkparsedproc(p.symloc.sym, Some(p.symloc.loc)), p.comment.str)), vars, Nil)
    val (axioms, theorems) = prespec.preaxioms.map(ax =>
      (Theorem(ax.name.str, Seq(Nil, List(pa.prefma_to_fma(ax.prefma))), Nil, ax.comment.str), ax.theoremp)).partition(!_._2)
    val (dataspec, comment) = prespec match {
      case d: PreGenDataspec => (d, d.speccomment)
      case c: PreComplexSpec => (c.preGenDataSpec, c.speccomment)
    }
    val dsds = dataspec.predatasortdeflist.map(datasortdef(pa, _, dataspec.freep))
    val onlydatap = prespec.isInstanceOf[PreGenDataspec] && csig.sortcommentlist.isEmpty && csig.opcommentlist.isEmpty &&
      csig.proccommentlist.isEmpty && prespec.preaxioms.isEmpty
    if (onlydatap) DataspecConstrs.mkbasicdataspec(specname, used, dsds, vars, Nil, Nil, comment)
    else ComplexspecConstr.mkcomplexspec(specname, Nil, used.map(ExtIntSpec(_, false)), dsds, vars, Nil, Nil, csig, Nil,
      axioms.map(_._1), theorems.map(_._1), decls, comment, Nil)
  }

  /** a renamed spec (rename) or actualized spec (actualize) with the morphism of the text: sorts,
    * operations and variables of the base spec to those of the same name in the actual specs, or
    * else to new ones (with the renamed sorts in their types) */
  private def morphism_spec(specname: String, m: PreMorphismSpec, base: Spec, actuals: List[Spec]): Spec = {
    val basesig = base.specsignature
    val actsig = Specs.sig_union(actuals.map(_.specsignature))
    def missing(kind: String, sl: zentelio.printer.SymbolAndLocation): Nothing =
      throw Usererror("The specification " + base.specname + " has no " + kind + " " + sl.sym.name + ".")
    val sortrens = m.renamings.collect { case ("sort", from, to) =>
      val tyco = basesig.sortlist.find(_.tycosym == from.sym).getOrElse(missing("sort", from))
      if (tyco.arity != 0) throw Usererror("Only sorts without parameters can be renamed: " + from.sym.name + ".")
      Sortren(Type.mktyap(tyco, Nil), Type.mktyap(actsig.sortlist.find(_.tycosym == to.sym).getOrElse(TyCo(to.sym, 0)), Nil))
    }
    val sortmorph = Morphism(sortrens)
    val others = m.renamings.collect {
      case ("op", from, to) =>
        val op = basesig.oplist.find(_.opsym == from.sym).getOrElse(missing("operation", from))
        val ty = sortmorph.ap_type(op.typ)
        Opren(op, actsig.oplist.find(o => o.opsym == to.sym && o.typ == ty).getOrElse(Op(to.sym, ty, op.prio, None)))
      case ("var", from, to) =>
        val x = basesig.varlist.find(_.xovsym == from.sym).getOrElse(missing("variable", from))
        val ty = sortmorph.ap_type(x.typ)
        Varren(x, actsig.varlist.find(y => y.xovsym == to.sym && y.typ == ty).getOrElse(Xov(to.sym, ty, x.flexiblep)))
    }
    val morphism = Morphism(sortrens ::: others)
    if (m.kind == "rename") CheckRenActspec.mkrenamedspec(specname, base, morphism, m.speccomment)
    else CheckRenActspec.mkactualizedspec(specname, base, actuals, morphism, m.speccomment)
  }

  private def sigtyco(pa: Parse, t: PreSigTyCo): TyCo =
    pa.sigentries(t.symloc.sym).collectFirst { case c: TyCo if c.arity == t.arity => c }.getOrElse(t.create_tyco_entry)

  private def sigxov(pa: Parse, v: PreSigVar): Xov = {
    val ty = pa.pretypetotype(v.pretype)
    pa.sigentries(v.symloc.sym).collectFirst { case x: Xov if x.typ == ty => x }.getOrElse(Xov(v.symloc.sym, ty, v.flexiblep))
  }

  /** a data type definition with the operations the parser declared for it */
  private def datasortdef(pa: Parse, d: PreDatasortdef, freep: Boolean): Datasortdef = {
    val sty = pa.pretypetotype(PreTyAp(PreTyCo(d.sortsymloc, d.typeparams.length), d.typeparams.map(PreTyOv(_))))
    def op(sym: Symbol, argtys: List[Type], resty: Type): Op =
      pa.makeparsedop(sym, if (argtys.isEmpty) resty else Type.mkfuntype(argtys, resty))
    Datasortdef(sty, d.preconstrdefs.map { c =>
      val seltys = c.preseldefs.map(s => pa.pretypetotype(s.pretype))
      Constructordef(op(c.symloc.sym, seltys, sty), "",
        c.preseldefs.zip(seltys).map { case (s, ty) => Selectordef(op(s.symloc.sym, List(sty), ty), "") },
        c.opttest.map(t => op(t.sym, List(sty), GlobalSig.bool_type)), "")
    }, freep)
  }
}
