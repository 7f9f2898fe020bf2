/*
 * Builds an ASM specification: it type-checks the raw declarations, merges the signatures and
 * variables of the used specifications with the new signature, extracts annotations and labels,
 * and assembles an ASMSpec4 from its own and inherited parts.
 */
package kiv.spec

import kiv.expr._
import kiv.prog._
import kiv.signature._
import zentelio.util.Primitive._
import zentelio.util.Typeerror

object ASMspecConstr {
  /**
   * speclist must be non-empty, since the parameter signature fold starts from its head.
   */
  def mkasmspec(specname:String, asmproc:Proc,
      speclist: List[Spec],
      csignature:Csignature, inputvarlist: List[Xov], statevarlist: List[Xov],
      initpred: Expr, finalpred: Expr, asmruleproc: Proc,
      rawdecllist:List[Anydeclaration],
      speccomment: String, labassertions: List[LabelRangedAssertions0]): Spec =
  {
    //dynamically check typing and names of declarations and assertions.
    val signature = csignature.csigtosig
    // Any message from the enriched-specification check stops construction with a Typeerror.
    val msgs = kiv.spec.CheckEnrGenDataspec.check_enrichedspec(speclist, signature, Nil, Nil, Nil, rawdecllist, None, true).map(_._1)
    if (!msgs.isEmpty) throw Typeerror((msgs:::List("dynamic type error in mkasmspec")))
    //collect parameter signature and parameter variables.
    val newpsig0 = speclist.tail.foldLeft(speclist.head.specparamsignature)((a,b) => a.signature_union(b.specparamsignature))
    // Parameter variables also take those signature variables whose type satisfies polysortp and
    // whose type constructor is a parameter sort.
    val pvars = sdetunion(newpsig0.varlist,
       signature.varlist.filter(v => v.typ.polysortp && (newpsig0.sortlist contains v.typ.tyco)))
    //replace the variables of the parameter signature.
    val newpsig = newpsig0.replvars(pvars)
    val spvars = sdetunion(signature.varlist,
              sdetunionmap((s:Spec) => s.specvars, speclist))
    //collect enriched signature.
    val sigs = speclist.map(_.specsignature).:+(signature)
    // sigs is never empty, because the new signature is appended last.
    val newsig0 = sigs.tail.foldLeft(sigs.head)((a,b) => a.signature_union(b))
    val newsig = newsig0.replvars(spvars)
    val (decllist, annotations, speclabels) = SpecAssertions.extractAnnotations(specname, rawdecllist, labassertions,
      SpecAssertions.annotations_speclist(speclist), SpecAssertions.labvars_speclist(speclist))
    val availablesubmachines = speclist.flatMap(spec => spec.availablesubmachines)
    // Inherited parameter axioms, parameter declarations, generators and axioms are unioned over
    // all used specifications, and the own decllist is passed ahead of the inherited declarations.
    ASMSpec4(specname, asmproc, speclist, availablesubmachines, csignature, inputvarlist, statevarlist,
        initpred, finalpred, asmruleproc, rawdecllist, decllist, 
        annotations, labassertions, speccomment, newpsig, 
        sdetunionmap((s:Spec) => s.specparamaxioms, speclist),
        sdetunionmap((s:Spec) => s.specparamdecls, speclist),
        newsig,
        detunionmap((s:Spec) => s.specgens, speclist),
        sdetunionmap((s:Spec) => s.specaxioms, speclist),
        sdetunion(decllist, detunionmap((s:Spec) => s.specdecls, speclist)),
        speclabels)
  }
}
