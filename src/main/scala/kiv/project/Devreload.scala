/*
 * Rebuilds a module around new import and export specs while reusing the old implementation's
 * signature, declarations and comment; Module and StateModule1 each take their own path.
 */
package kiv.project

import kiv.module.{CheckModule, StateModule1, Module, AnyModule}
import kiv.spec.{InstspecConstr, EnrGenspecConstrs, DataASMSpec8}
import zentelio.util.Typeerror

trait DevreloadAnyModule{
  self: AnyModule =>

  def construct_new_module_from_old(ispec: kiv.spec.Spec, espec: kiv.spec.Spec):AnyModule ={
    this match {
      case mod: Module =>
        val oldmodspec = mod.modulespec
        // Only the head of the old actual spec list serves as the implementation to rebuild.
        val oldimplspec = oldmodspec.actualspeclist.head
        val newimplspec = EnrGenspecConstrs.mkenrichedspec(
          ispec.specname, List(ispec),
          oldimplspec.csignature, List(), List(), List(),
          oldimplspec.decllist, oldimplspec.speccomment, oldimplspec.labassertions)
        val newmodspec = InstspecConstr.mkinstantiatedspec(espec.specname, List(), espec, List(newimplspec), oldmodspec.mapping, oldmodspec.speccomment)
        CheckModule.mkmodule(newmodspec, mod.theoremlist)
      case dmod: StateModule1 =>
        if (!ispec.isInstanceOf[DataASMSpec8]) throw Typeerror("construct_new_module_from_old: import is not a DataASMSpec")
        val oldimplspec = dmod.modulespec
        // Unlike the Module case, the old generators, axioms and theorems are carried over, and
        // both the export and the import spec are enriched.
        val newimplspec = EnrGenspecConstrs.mkenrichedspec("", List(espec, ispec),
          oldimplspec.csignature, oldimplspec.cgenlist, oldimplspec.axiomlist, oldimplspec.theoremlist, oldimplspec.decllist, oldimplspec.speccomment, oldimplspec.labassertions)
        CheckModule.mkstatemodule(newimplspec, dmod.absrels, dmod.opprocreplist, None, None)
    }
  }

}
