/*
 * Bundles a specification's symbols by kind and adds a way to merge two lemma bases' heuristic
 * slots. HeapOps keeps four operators that are renamed together, so all four are always translated
 * alike.
 */
package kiv.spec

import kiv.expr._
import kiv.prog._
import kiv.lemmabase.{Extralemmabase, Specheuinfo}
import zentelio.util.Primitive

case class TopSpecSymbols(tycolist : List[TyCo],
                          tyovlist : List[TyOv],
                          constlist : List[Op],
                          fctlist : List[Op],
                          prdlist : List[Op],
                          varlist : List[Xov],
                          proclist : List[Proc],
                          partialfctlist : List[Op],
                          partialprdlist : List[Op])

case class HeapOps(emptyOp : Op,
                   empOp : Op,
                   mapletOp : Op,
                   separationOp : Op
                  ) {
  /**
   * Builds a new HeapOps with each operator translated by the morphism, keeping field order.
   */
  def apply_morphism(mo : Morphism) : HeapOps =
    HeapOps(emptyOp.ap_morphism_op(mo),
      empOp.ap_morphism_op(mo),
      mapletOp.ap_morphism_op(mo),
      separationOp.ap_morphism_op(mo))

  /**
   * Like apply_morphism, but each operator goes through ap_hmap_op_simple with the signature map.
   */
  def apply_mapping(hmap : Sigmap) : HeapOps =
    HeapOps(emptyOp.ap_hmap_op_simple(hmap),
      empOp.ap_hmap_op_simple(hmap),
      mapletOp.ap_hmap_op_simple(hmap),
      separationOp.ap_hmap_op_simple(hmap))
}

/**
 * The self-type lets this trait be mixed only into an Extralemmabase, which supplies the slots
 * read below.
 */
trait SpecsFctExtralemmabase { this: Extralemmabase =>

  /**
   * Combines the prd, size and constr slots pairwise with Primitive.detunion_eq, this base's slot
   * first; the fourth argument is fixed at 0.
   */
  def union_specheuinfo(spechinf2:Extralemmabase):Extralemmabase =
    Specheuinfo(Primitive.detunion_eq(this.prdslot, spechinf2.prdslot),
      Primitive.detunion_eq(this.sizeslot, spechinf2.sizeslot),
      Primitive.detunion_eq(this.constrslot, spechinf2.constrslot),0)

}
