/*
 * Builds automaton specifications, their proof specifications and refinements of one automaton by
 * another as Spec values, checking the inputs before the result is assembled. For an automaton,
 * the action and program-counter sorts each become a basic data spec of their own. These two specs
 * are appended to the given specs, and the enrichment is type-checked. The spec parts computed
 * from that list then fill the automaton spec. Wrong input stops construction with a Typeerror, or
 * through Specs.check_or_fail when the enrichment check fails.
 */
package kiv.automaton

import kiv.expr._
import kiv.prog._
import kiv.signature.Csignature
import kiv.spec._
import zentelio.printer.Location
import zentelio.util.Typeerror

/** Construction of automaton specifications, their proof specifications and refinements. */
object AutomatonConstrs {
  /** an automaton; its actions and program counters (whose external labels are extlabels) are data
    * types of their own specifications over speclist */
  def mkautomatonspec(specname: String, asmname: Symbol, speclist: List[Spec], csignature: Csignature, cgenlist: List[Gen],
                      axiomlist: List[Theorem], theoremlist: List[Theorem], options: List[DataASMOption], globalstatevars: List[Xov],
                      localstatevars: List[Xov], internalvars: List[Xov], ownthreadvar: Option[Xov],
                      specialpredicateactions: List[(Op, Expr)], action: (Datasortdef, List[(Xov, String)]),
                      pc: (List[Op], Datasortdef, List[(Xov, String)]), initpred: Expr,
                      labopdecllistWA: List[LabopdeclsWithInvariants], labopdecllocs: List[Option[Location]],
                      labinvlocs: List[Option[Location]], optrely: Option[Expr], speccomment: String): Spec = {
    val (actiondsd, actionvars) = action
    val (extlabels, pcdsd, pcvars) = pc
    // The action sort gets a data spec named after the automaton, e.g. "Buf" gives "Buf-action",
    // and the pc sort likewise gives "Buf-pc", both over speclist.
    val actionSpec = DataspecConstrs.mkbasicdataspec(specname + "-action", speclist, List(actiondsd), actionvars, Nil, Nil, "")
    val pcSpec = DataspecConstrs.mkbasicdataspec(specname + "-pc", speclist, List(pcdsd), pcvars, Nil, Nil, "")
    // Every external label must be a constructor of the pc sort; otherwise a Typeerror names all
    // offending labels, comma-separated.
    val badlabels = extlabels.filterNot(pcdsd.constructorops.contains)
    if (badlabels.nonEmpty) throw Typeerror("automaton " + specname + ": external labels that are no program counters: " +
      badlabels.map(_.opsym.name).mkString(", "))
    // The labelled operation declarations of all groups, flattened in order; the groups'
    // invariants are collected separately when the spec is built below.
    val decllist: List[Anydeclaration] = labopdecllistWA.flatMap(_.labopdecllist)
    // The generated specs come after the user's, so the check and the spec parts below both see
    // the action and pc sorts.
    val specs = speclist ::: List(actionSpec, pcSpec)
    // The first declaration location that is present, if any, is passed with the check; a failed
    // check aborts with this message.
    Specs.check_or_fail(CheckEnrGenDataspec.check_enrichedspec(specs, csignature.csigtosig, cgenlist, axiomlist, theoremlist, decllist,
      labopdecllocs.flatten.headOption, true), "type error in automaton " + specname)
    // Only the annotations and labels are used; the labels feed spec_parts.
    val (_, annotations, labels) = Specs.declarations_and_annotations(specname, specs, decllist, Nil)
    val p = Specs.spec_parts(specs, csignature.csigtosig, cgenlist, axiomlist, decllist, labels)
    // The submachines of all specs are gathered with duplicates removed.
    AutomatonSpec9(specname, asmname, specs, specs.flatMap(_.availablesubmachines).distinct, csignature, cgenlist, axiomlist, theoremlist,
      options, globalstatevars, localstatevars, internalvars, ownthreadvar, extlabels, specialpredicateactions, initpred, labopdecllistWA,
      decllist, optrely, speccomment, actiondsd.datasort, pcSpec, pcdsd.datasort, annotations, Nil, actionSpec, Nil, Nil, Nil, Nil, Nil,
      labopdecllistWA.flatMap(_.labinvariants), p.specparamsignature, p.specparamaxioms, p.specparamdecls, p.specsignature, p.specgens,
      p.specaxioms, p.specdecls, p.speclabels)
  }

  /** the proofs about the automaton basespec, with its annotations and labels */
  def mkautomatonproofs(specname: String, basespec: Spec, theoremlist: List[Theorem], labassertions: List[LabelRangedAssertions0]): Spec = {
    // Annotations and labels come from basespec alone; the extracted declarations are discarded.
    val (_, annotations, speclabels) = SpecAssertions.extractAnnotations(specname, Nil, Nil,
      SpecAssertions.annotations_speclist(List(basespec)), SpecAssertions.labvars_speclist(List(basespec)))
    AutomatonProofs2(specname, basespec, theoremlist, labassertions, annotations, speclabels)
  }

  /** a refinement of the automaton of abstractspec by that of concretespec */
  def mkautomatonrefinement(specname: String, abstractspec: AutomatonProofs2, concretespec: AutomatonProofs2, speclist: List[Spec],
                            speccomment: String, csignature: Csignature, cgenlist: List[Gen], axiomlist: List[Theorem],
                            theoremlist: List[Theorem], abstractions: List[(Expr, Location)], labelmapping: List[((Op, Op), Option[Location])],
                            actionmapping: List[((Op, Op), Option[Location])], oldspec: Option[AutomatonRefinement2]): Spec = {
    // Every abstraction must be of boolean type; all others are reported together in one
    // Typeerror, each with its location.
    val wrongtype = abstractions.filterNot(_._1.typ == kiv.signature.GlobalSig.bool_type)
    if (wrongtype.nonEmpty) throw Typeerror(wrongtype.map { case (_, l) => ("abstraction is not a formula", Some(l)) })
    // No declarations of its own are passed, so annotations and labels come from speclist only.
    val (_, annotations, labels) = Specs.declarations_and_annotations(specname, speclist, Nil, Nil)
    val p = Specs.spec_parts(speclist, csignature.csigtosig, cgenlist, axiomlist, Nil, labels)
    // Locations of the label and action mappings are dropped; obligations are taken over from
    // oldspec when it is given, otherwise they start empty.
    AutomatonRefinement2(specname, abstractspec, concretespec, speclist, Nil, speccomment, csignature, cgenlist, axiomlist, theoremlist,
      abstractions.map(_._1), labelmapping.map(_._1), actionmapping.map(_._1), oldspec.map(_.obligations).getOrElse(Nil), Nil,
      annotations, Nil, Nil, p.specparamsignature, p.specparamaxioms, p.specparamdecls, p.specsignature, p.specgens, p.specaxioms,
      p.specdecls, p.speclabels)
  }
}
