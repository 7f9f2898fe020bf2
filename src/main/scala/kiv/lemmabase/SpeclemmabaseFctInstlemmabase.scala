/*
 * Instlemmabase operations for instantiated specs. Two methods translate a lemma base, its
 * signatures, its recursive definitions and its optional datasort and extaxiom bags through a
 * morphism or a mapping. Others compare two instances, recover an instance's name after merging,
 * and replay the recorded history onto a new base. A translation that changes nothing returns the
 * old name and history. Otherwise it prefixes the name and appends the step to instlbmapmorphs,
 * which subst_in_instlemmabase later folds over.
 */
package kiv.lemmabase

import kiv.expr.Xov
import kiv.gui.BasicIO._
import kiv.spec._
import kiv.spec.MorphismFct._
import kiv.lemmabase.Speclemmabasefct._
import zentelio.util.Basicfuns._
import zentelio.util.Primitive._

trait SpeclemmabaseFctInstlemmabase {
  self: Instlemmabase =>

  /**
   * Top signatures are compared pairwise with signature_equalp, and the bases are compared by ==
   * only if that check passes. Axiom signatures, recdefs and the other fields are not compared.
   */
  def instlb_equal(ib2: Instlemmabase): Boolean = {
    val res1 = Forall2[kiv.signature.Signature, kiv.signature.Signature]({ case (x, y) => x signature_equalp y }, instlbtopsigs, ib2.instlbtopsigs)
    if(!res1) res1
    else {
      val res2 = instlbbase == ib2.instlbbase
      res2
    }
  }

  def apply_morphism(a_name: String, morph: Morphism, avars: List[Xov]) : Instlemmabase = {
    val old_base = instlbbase
    val new_base = old_base.apply_morphism(morph)
    val old_axsigs = instlbaxsigs
    val new_axsigs = old_axsigs map (_.apply_morphism(morph, avars))
    val old_topsigs = instlbtopsigs
    val new_topsigs = old_topsigs map (_.apply_morphism(morph, avars))
    val old_recdefs = instlbrecdefs
    val new_recdefs = old_recdefs map (_ apply_morphism morph)
    val old_datasortdefsbag = instlbdatasortdefsbag
    val new_datasortdefsbag = if(old_datasortdefsbag.isEmpty) old_datasortdefsbag
    else Some(apply_morphism_datasortdefs(old_datasortdefsbag.get, morph))
    val old_extaxiomsbag = instlbextaxiomsbag
    val new_extaxiomsbag = if(old_extaxiomsbag.isEmpty) old_extaxiomsbag
    else Some(apply_morphism_extaxioms(old_extaxiomsbag.get, morph))
    // The change test leaves out the recdefs, so when everything else is unchanged the old recdefs
    // and the old name are kept.
    if(new_base == old_base && new_axsigs == old_axsigs && new_topsigs == old_topsigs &&
      new_datasortdefsbag == old_datasortdefsbag && new_extaxiomsbag == old_extaxiomsbag)
      Instlemmabase(instlbname, old_base, old_topsigs, old_axsigs, instlbaxnas, old_recdefs, instlbmapmorphs, useinaxredp, old_datasortdefsbag, old_extaxiomsbag)
    else Instlemmabase(concat_name(a_name, instlbname), new_base, new_topsigs, new_axsigs, instlbaxnas, new_recdefs
      , instlbmapmorphs ::: List(Mmorphism(morph)), useinaxredp, new_datasortdefsbag, new_extaxiomsbag)
  }

  def apply_mapping(a_name: String, mapp: Mapping, gspec: Spec, avars: List[Xov]) : Instlemmabase = {
    val spvars = gspec.specvars
    val old_base = instlbbase
    val new_base = old_base.apply_mapping_lemmabase(mapp, gspec, avars)
    val old_axsigs = instlbaxsigs
    val new_axsigs = old_axsigs map (_.apply_mapping(mapp, avars))
    val old_topsigs = instlbtopsigs
    val new_topsigs = old_topsigs map (_.apply_mapping_topsig(mapp, avars))
    val old_recdefs = instlbrecdefs
    // flatMap lets one recdef map to zero or several recdefs under the mapping.
    val new_recdefs = old_recdefs flatMap (_.apply_mapping(mapp, spvars, avars))
    val old_datasortdefsbag = instlbdatasortdefsbag
    val new_datasortdefsbag = if(old_datasortdefsbag.isEmpty) old_datasortdefsbag
    else orl(Some(apply_mapping_datasortdefs(old_datasortdefsbag.get, mapp, spvars, avars)), None)
    val old_extaxiomsbag = instlbextaxiomsbag
    val new_extaxiomsbag = if(old_extaxiomsbag.isEmpty) old_extaxiomsbag
    else Some(apply_mapping_extaxioms(old_extaxiomsbag.get, mapp.sortmap))
    if(new_base == old_base && new_axsigs == old_axsigs && new_topsigs == old_topsigs &&
      new_datasortdefsbag == old_datasortdefsbag && new_extaxiomsbag == old_extaxiomsbag)
      Instlemmabase(instlbname, old_base, old_topsigs, old_axsigs, instlbaxnas, old_recdefs, instlbmapmorphs, useinaxredp, old_datasortdefsbag, old_extaxiomsbag)
    else Instlemmabase(concat_name(a_name, instlbname), new_base, new_topsigs, new_axsigs, instlbaxnas, new_recdefs
      , instlbmapmorphs ::: List(Mmapping(mapp, gspec, avars)), useinaxredp, new_datasortdefsbag, new_extaxiomsbag)
  }

  /**
   * Finds the speclemmabase named spnam in finbases, then the instance whose base equals this one,
   * and returns that instance's name. If either lookup fails, a fatal error is reported and
   * thrown.
   */
  def correct_instlbname(spnam: String, finbases: List[Speclemmabase]) = orl(
    { val ilbs = (find[Speclemmabase]({ case spb => spnam == spb.speclbname }, finbases)).speclbbases
      (find[Instlemmabase]({ case ilb => ilb.instlbbase == instlbbase }, ilbs)).instlbname},
    throw print_error_anyfail("Fatal internal error: Merging removed subbase " +
      spnam + "[" + instlbname + "] for instantiatedspec"))

  def subst_in_instlemmabase(base: Lemmabase) =
    // foldLeft applies the recorded steps in the order they were appended. With an empty history
    // the base is used as given, and all other fields are kept.
    copy(instlbbase = instlbmapmorphs.foldLeft(base) (_ apply_mapmorph_on_base _))
}
