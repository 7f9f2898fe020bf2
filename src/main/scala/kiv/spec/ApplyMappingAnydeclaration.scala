/*
 * Applies a signature mapping to any of the four declaration kinds, rebuilding each with its
 * procedure declaration and any contracts mapped. apply_mapping first turns the mapping and
 * variable lists into a Sigmap and then dispatches to ap_simplehmap or ap_hmap. Both walk the same
 * cases and differ only in which mapping call they pass to the parts.
 */
package kiv.spec

import kiv.prog._
import kiv.expr._

trait ApplyMappingAnydeclaration { this: Anydeclaration =>

  def apply_mapping(mapping : Mapping, genvars : List[Xov], actvars : List[Xov]) : Anydeclaration = {
    val hmap = mapping.toSigMap(allvars, genvars, actvars)
    (mapping.varmapli flatMap (_.mapvarlist)) ::: actvars
    // The simple path is taken only when is_simple_hmap accepts the sigmap together with the
    // mapping's operation list; otherwise the general ap_hmap does the work.
    if (ApplyMapping.is_simple_hmap(hmap, mapping.progopli)) ap_simplehmap(hmap) else ap_hmap(hmap)
  }
  
  def ap_simplehmap(hmap : Sigmap) : Anydeclaration = this match {
    case Declaration(declname, declprocdecl, declcomment) =>
      Declaration(declname, declprocdecl ap_simplehmap hmap, declcomment)
    case Extdeclaration(declname, declprocdecl, declpropertylist, declcomment) =>
      // An Extdeclaration comes back as a plain Declaration, so its property list is not part of
      // the result.
      Declaration(declname, declprocdecl ap_simplehmap hmap, declcomment)
    case LabOpdecl(declname, optlabel, declprocdecl, optype, optaction, contract, declcomment) =>
      LabOpdecl(declname, optlabel, declprocdecl ap_simplehmap hmap, optype, optaction, contract map (_ ap_simplehmap hmap), declcomment)
    case Opdeclaration0(declname, declprocdecl, decltype, contract, declcomment) =>
      Opdeclaration0(declname, declprocdecl ap_simplehmap hmap, decltype, contract map (_ ap_simplehmap hmap), declcomment)
  }

  def ap_hmap(hmap : Sigmap) : Anydeclaration = this match {
    case Declaration(declname, declprocdecl, declcomment) =>
      Declaration(declname, declprocdecl ap_hmap hmap, declcomment)
    case Extdeclaration(declname, declprocdecl, declpropertylist, declcomment) =>
      // As in the simple path, the property list of an Extdeclaration is not carried into the
      // rebuilt Declaration.
      Declaration(declname, declprocdecl ap_hmap hmap, declcomment)
    case LabOpdecl(declname, optlabel, declprocdecl, optype, optaction, contract, declcomment) =>
      LabOpdecl(declname, optlabel, declprocdecl ap_hmap hmap, optype, optaction, contract map (_ ap_hmap hmap), declcomment)
    case Opdeclaration0(declname, declprocdecl, decltype, contract, declcomment) =>
      Opdeclaration0(declname, declprocdecl ap_hmap hmap, decltype, contract map (_ ap_hmap hmap), declcomment)
  }

}
