package kiv.spec

import kiv.expr._
import kiv.prog._
import kiv.signature.Signature
import zentelio.util.Primitive.detunion

/* Morphisms and mappings on declarations, signatures and sequents. */

trait ApplyMorphismVdecl { self: Vdecl =>
  def apply_morphism(morphism: Morphism): Vdecl = morphism.ap_any(this).asInstanceOf[Vdecl]
}
/** Vdecls are mapped with the programs that contain them (MappingFct). */
trait ApplyMappingVdecl { self: Vdecl => }

trait ApplyMorphismMethodType { self: MethodType =>
  def apply_morphism(morphism: Morphism): MethodType = morphism.ap_any(this).asInstanceOf[MethodType]
}
trait ApplyMappingMethodType { self: MethodType =>
  def ap_hmap(sortmap: Sortmap): MethodType = MappingFct.map_methodtype(this, sortmap)
}

trait ApplyMorphismProcdecl { self: Procdecl =>
  def apply_morphism(morphism: Morphism): Procdecl = morphism.ap_any(this).asInstanceOf[Procdecl]
}
/** Procedure declarations under morphisms: see ApplyMorphismProcdecl. */
trait MorphismFctProcdecl { self: Procdecl => }
trait ApplyMappingProcdecl { self: Procdecl =>
  private def mapped(hmap: Sigmap, body: PExpr): Procdecl = {
    val mapvars = (xs: List[Xov]) => xs.flatMap(MappingFct.map_xov(_, hmap))
    val nproc = MappingFct.map_proc(proc, hmap)
    val nfpl = Fpl(mapvars(fpl.fvalueparams), mapvars(fpl.fvarparams), mapvars(fpl.foutparams))
    if ((nproc eq proc) && nfpl == fpl && (body eq prog)) this else Procdecl(nproc, nfpl, body)
  }
  def ap_simplehmap(hmap: Sigmap): Procdecl = mapped(hmap, prog.ap_simplehmap_pexpr(hmap))
  def ap_hmap(hmap: Sigmap): Procdecl = mapped(hmap, prog.ap_hmap_pexpr(hmap))
  /** the goal of a declaration lemma (expr about this declaration) under the mapping */
  def apply_mapping_procdecl(expr: Expr, mapping: Mapping, gspec: Spec, avars: List[Xov]): kiv.lemmabase.Lemmagoal = {
    val hmap = mapping.toSigMap(detunion(allvars, expr.allvars), gspec.specvars, avars)
    if (ApplyMapping.is_simple_hmap(hmap, mapping.progopli)) kiv.lemmabase.Declarationgoal(expr.ap_simplehmap_fma(hmap), ap_simplehmap(hmap))
    else kiv.lemmabase.Declarationgoal(expr.ap_hmap_fma(hmap), ap_hmap(hmap))
  }
}

trait ApplyMorphismAnydeclaration { self: Anydeclaration =>
  def apply_morphism(morphism: Morphism): Anydeclaration = morphism.ap_any(this).asInstanceOf[Anydeclaration]
}
/** Checks of declarations for renamed and actualized specifications: none beyond the signature. */
trait CheckRenactspecAnydeclaration { self: Anydeclaration => }

/** Options have no symbols, so mappings and morphisms leave them unchanged. */
trait ApplyMappingDataASMOption { self: DataASMOption =>
  def apply_mapping(hmap: Sigmap): DataASMOption = this
}
trait ApplyMorphismDataASMOption { self: DataASMOption =>
  def apply_morphism(morphism: Morphism): DataASMOption = this
}
trait ApplyMappingTerminationCriterion { self: TerminationCriterion => }
trait ApplyMorphismTerminationCriterion { self: TerminationCriterion => }

/** Morphisms and mappings of signatures. */
trait ApplyMorphismSignature { self: Signature =>
  def apply_morphism(morphism: Morphism, avars: List[Xov]): Signature = {
    val nsorts = sortlist.map(so => morphism.symrenlist.collectFirst {
      case sr: Sortren if sr.sort == so && sr.rentype.tyapp => sr.rentype.tyco
    }.getOrElse(so))
    Signature(nsorts.distinct, oplist.map(morphism.ap_op).distinct, proclist.map(morphism.ap_proc).distinct,
      varlist.map(morphism.ap_xov).distinct)
  }
  /** the signature under the mapping: mapped sorts and operations are replaced by the symbols they
    * are mapped to; variables get their mapped variables (clashing with none of avars) */
  def apply_mapping(mapping: Mapping, avars: List[Xov]): Signature = {
    val hmap = mapping.toSigMap(varlist, Nil, avars)
    val mappedsorts = mapping.symmaplist.collect { case sm: Sortsymmap => sm.sort }
    val sorts = sortlist.filterNot(mappedsorts.contains).map(so => mapping.symrenlist.collectFirst {
      case sr: Sortren if sr.sort == so && sr.rentype.tyapp => sr.rentype.tyco
    }.getOrElse(so)) ::: mapping.symmaplist.collect { case sm: Sortsymmap => sm.maptypelist.flatMap(_.sorts_of_type) }.flatten
    val ops = oplist.filter(op => mapping.opmap(op).isEmpty).flatMap(MappingFct.map_op(_, hmap))
    Signature(sorts.distinct, ops.distinct, proclist.map(MappingFct.map_proc(_, hmap)).distinct,
      varlist.flatMap(MappingFct.map_xov(_, hmap)).distinct)
  }
  def apply_mapping_topsig(mapping: Mapping, avars: List[Xov]): Signature = apply_mapping(mapping, avars)
}

/** Morphisms and mappings of sequents. */
trait ApplyMorphismSeq { self: kiv.proof.Seq =>
  def apply_morphism(morphism: Morphism): kiv.proof.Seq = {
    val nant = SymTransform.smap(ant, (e: Expr) => e.apply_morphism(morphism))
    val nsuc = SymTransform.smap(suc, (e: Expr) => e.apply_morphism(morphism))
    if ((nant eq ant) && (nsuc eq suc)) this else kiv.proof.Seq(nant, nsuc)
  }
}
trait ApplyMappingSeq { self: kiv.proof.Seq =>
  /** the axiom under the mapping: its formulas mapped, with the restrictions of the mapped sorts of
    * its free variables as premises */
  def apply_mapping_axiom(mapping: Mapping, genvars: List[Xov], actvars: List[Xov]): List[kiv.proof.Seq] = {
    val fmas = ant ::: suc
    val hmap = mapping.toSigMap(fmas.flatMap(_.allvars).distinct, genvars, actvars)
    val simple = ApplyMapping.is_simple_hmap(hmap, mapping.progopli)
    val restr = MappingFct.restriction(fmas.flatMap(_.free).distinct, hmap)
    val restrs = if (restr.truep) Nil else List(restr)
    List(kiv.proof.Seq(restrs ::: ant.map(MappingFct.hmap_fma(_, hmap, simple)), suc.map(MappingFct.hmap_fma(_, hmap, simple))))
  }
}
