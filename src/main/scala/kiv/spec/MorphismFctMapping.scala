package kiv.spec

import kiv.expr._
import kiv.prog._
import kiv.signature.GlobalSig
import zentelio.util._

trait MorphismFctMapping  {this : Mapping =>
  
  def is_idmapped_sort(so : Type) : Boolean =
    Basicfuns.orl({
      val sm = Primitive.find((smap : Symmap) => smap.sortmapp && so == smap.sort, symmaplist)
      sm.maptypelist == List(so) && sm.restrexpr == GlobalSig.true_op && sm.eqexpr == GlobalSig.true_op
    },
		  {
		    val sr = Primitive.find((sren : Symren) => sren.sortrenp && so == sren.sort, symrenlist)
		    sr.rentype == so
		  },
		  true);

  /* map-sort-to-sortlist (definition):
     apply the mapping-part of theory morphism to a sort (in the signature of the source
     specification) for all sort mappings; if no mapping is found the list containing the
     sort is returned, otherwise an error occurs. */
  def map_sort_to_sortlist(polysort : Type) : List[Type] = symmaplist.find(smap => smap.sortmapp && polysort.tyco == smap.sort) match {
    case Some(sm) =>
      // A mapping is usable here only if every target is a polymorphic sort and its restriction
      // and equality are both true.
      if (sm.maptypelist.forall(_.polysortp) && sm.restrexpr == GlobalSig.true_op && sm.eqexpr == GlobalSig.true_op)
	sm.maptypelist
      else
	Basicfuns.fail
    case None => 
      symrenlist.find(sren => sren.sortrenp && polysort.tyco == sren.sort) match {
        case Some(sr) =>
	  if (sr.rentype.polysortp) List(sr.rentype) else Basicfuns.fail
	// A sort with neither a mapping nor a renaming maps to itself.
	case None => List(polysort)
      }
  }

   /* map-op-to-oplist:
   apply the mapping to an operation, in the same manner as map-sort-to-sortlist */
  def map_op_to_oplist(fc : NumOp, gvars : List[Xov], avars : List[Xov]) : List[NumOp] = {
    val (skip, ops) = fc.toInstOp.apply_mapping(this, gvars, avars)
    // Fails if the mapping needs a program or gives back anything other than instantiated
    // operations.
    if (Skip != skip || !ops.forall(_.instopp)) 
      Basicfuns.fail
    else ops.map(_.rawop)
  }

  
}
