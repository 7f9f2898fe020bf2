/*
 * Maps an actual parameter list through a Sigmap. Each value parameter is detupled into as many
 * parameters as its mapped type has components, which can yield extra variable declarations. Var
 * and out parameters are flat-mapped, and ap_hmap also joins the optional programs they produce
 * into one compound.
 */
package kiv.spec

import kiv.prog._
import kiv.expr._
import zentelio.util.Primitive

trait ApplyMappingApl { this: Apl =>

  def ap_simplehmap(hmap : Sigmap) : (List[Vardecl], Apl) = {
    val svdvalpms = avalueparams map (v => v.ap_simplehmap_pexpr(hmap) detuple (v.typ.ap_hmap(hmap.sortmap).length, hmap))
    val (svds, svalpms) = (svdvalpms flatMap (_._1), svdvalpms flatMap (_._2))
    val svarpms = Primitive.FlatMapCopy((e: Expr) => e ap_simplehmap hmap, avarparams)
    val soutpms = Primitive.FlatMapCopy((e: Expr) => e ap_simplehmap hmap, aoutparams)
    // When no declarations arose and all three lists are equal to the originals, the same Apl is
    // returned instead of a copy.
    if (svds.isEmpty && avalueparams == svalpms && avarparams == svarpms && aoutparams == soutpms) (Nil, this) else (svds, Apl(svalpms, svarpms, soutpms))
  }

  def ap_hmap(hmap : Sigmap) : (Option[PExpr], List[Vardecl], Apl) = {
    val svdvalpms = avalueparams map (v => v.ap_hmap_pexpr(hmap) detuple (v.typ.ap_hmap(hmap.sortmap).length, hmap))
    val (svds, svalpms) = (svdvalpms flatMap (_._1), svdvalpms flatMap (_._2))
    val mapvarp = avarparams map (_ ap_hmap hmap) 
    // Each mapped var parameter gives an optional program and a list of expressions; the lists are
    // concatenated and the programs combined with mk_compound.
    val (svarpms, mapprg2) = (Primitive.FlatMapCopy((m: (Option[PExpr], List[Expr])) => m._2, mapvarp), ApplyMapping.mk_compound(Primitive.fsts(mapvarp)))
    val mapoutp = aoutparams map (_ ap_hmap hmap)
    val (soutpms, mapprg3) = (Primitive.FlatMapCopy((m: (Option[PExpr], List[Expr])) => m._2, mapoutp), ApplyMapping.mk_compound(Primitive.fsts(mapoutp)))
    (ApplyMapping.mkcompound(mapprg2,mapprg3), svds, if (avalueparams == svalpms && avarparams == svarpms && aoutparams == soutpms) this else Apl(svalpms, svarpms, soutpms))
  }

}
