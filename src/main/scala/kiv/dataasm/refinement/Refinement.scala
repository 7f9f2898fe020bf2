/*
 * Builds refinement specifications between two data ASMs and renames the parameters of procedure
 * declarations when they are linearized. The refinement builder checks that the export and import
 * specifications are data ASMs and that every concrete procedure of the mapping exists in the
 * import. It then derives labels and specification parts from the subspecifications and keeps the
 * obligations of an earlier version.
 */
package kiv.dataasm.refinement

import kiv.expr.{Expr, Xov}
import kiv.lemmabase.LemmaVariant
import kiv.prog._
import kiv.signature.Csignature
import kiv.spec._
import zentelio.util.Typeerror

/** Determinizing and linearizing the parts of programs: declarations, handlers and procedure
  * declarations (the refinement of concurrent data ASMs). Only what the parts contain changes. */
trait DeterminizeVdecl { self: Vdecl => }
trait LinearizeVdecl { self: Vdecl => }
trait DeterminizeExceptionHandler { self: ExceptionHandler => }
trait LinearizeExceptionHandler { self: ExceptionHandler => }
trait DeterminizeProcdecl { self: Procdecl => }
trait LinearizeProcdecl { self: Procdecl =>
  /** the declaration of newProc with the formal parameters newFpl and the same body; the old
    * parameters (args, in order) are renamed to the new ones where they correspond */
  def LinearizeProcdecl(newProc: Proc, args: List[Xov], newFpl: Fpl): Procdecl = {
    // New parameters in value, var, out order are paired by position with args; zip drops
    // unmatched extras. Example: args (x, y) and new parameters (x, z) yield only Varren(y, z).
    val newparams = newFpl.fvalueparams ::: newFpl.fvarparams ::: newFpl.foutparams
    val ren = Morphism(args.zip(newparams).collect { case (x, y) if x != y => Varren(x, y) })
    // With nothing to rename, the body is reused unchanged instead of applying an empty morphism.
    Procdecl(newProc, newFpl, if (ren.symrenlist.isEmpty) prog else prog.apply_morphism_pexpr(ren))
  }
}

/** Refinements of data ASMs. */
object Refinement {
  def mkdataasmrefinementspec(specname: String, exportspec: Spec, importspec: Spec, speclist: List[Spec], speccomment: String,
                              csignature: Csignature, procmapping: List[ProcOrProgMapping], abstraction: Expr,
                              internalequivalence: Option[Expr], crashrestriction: Option[Expr], theoremlist: List[Theorem],
                              gentheoremlist: List[Theorem], lemmavariantlist: List[LemmaVariant],
                              contracttheoremlist: List[ContractTheorem], oldspec: Option[DataASMRefinementSpec7],
                              labassertions: List[LabelRangedAssertions0]): Spec = {
    // Fails with a Typeerror that names the role (export or import) of the offending
    // specification.
    def asm(s: Spec, what: String): DataASMSpec8 = s match {
      case d: DataASMSpec8 => d
      case _ => throw Typeerror("asm refinement " + specname + ": the " + what + " specification " + s.specname + " is not a data ASM")
    }
    val (e, i) = (asm(exportspec, "export"), asm(importspec, "import"))
    // Only the concrete side of each mapping is checked, against the import machine's procedures.
    val unmapped = procmapping.map(_.concreteProc).filterNot(i.procedures.contains)
    if (unmapped.nonEmpty) throw Typeerror("asm refinement " + specname + ": no procedures " + unmapped.map(_.procsym.name).mkString(", ") + " in " + i.specname)
    // No declarations are passed, so the annotations and labels come from the subspecifications
    // and labassertions.
    val (_, annotations, labels) = Specs.declarations_and_annotations(specname, speclist, Nil, labassertions)
    val p = Specs.spec_parts(speclist, csignature.csigtosig, Nil, Nil, Nil, labels)
    // Obligations carry over from oldspec; a new refinement starts with none.
    val obligations = oldspec.map(_.obligations).getOrElse(Nil)
    DataASMRefinementSpec7(specname, e, i, procmapping, abstraction, internalequivalence, crashrestriction, csignature, obligations,
      theoremlist, contracttheoremlist, lemmavariantlist, gentheoremlist, speclist, speclist.flatMap(_.availablesubmachines).distinct,
      Nil, Nil, annotations, labassertions, speccomment, p.specparamsignature, p.specparamaxioms, p.specparamdecls, p.specsignature,
      p.specgens, p.specaxioms, p.specdecls, p.speclabels)
  }
}
