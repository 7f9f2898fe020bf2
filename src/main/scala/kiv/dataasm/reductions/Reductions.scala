package kiv.dataasm.reductions

import kiv.dataasm.{DataASMType, ProcedureReduction, Reduction}
import kiv.prog.Proc
import kiv.signature.{Csignature, GlobalSig}
import kiv.spec._
import zentelio.util.Typeerror

/** Specifications of reductions of a data ASM. */
object Reductions {
  /** the data ASM of the subspecifications */
  def find_dataasm(specs: List[Spec]): OOSpec =
    specs.collectFirst { case oo: OOSpec => oo }.getOrElse(throw Typeerror("reduction: no data ASM specification among the subspecifications"))

  /** the reductions of the data ASM of speclist; every reduced and inlined procedure must be an
    * operation of the machine */
  def mkdataasmreductionspec(specname: String, speclist: List[Spec], csignature: Csignature, inlinecalls: List[Proc],
                             reductions: List[Reduction], options: List[DataASMOption], labassertions: List[LabelRangedAssertions0]): Spec = {
    val dataasm = find_dataasm(speclist)
    val procs = dataasm.procedures ::: dataasm.submachineInterface
    val unknown = (inlinecalls ::: reductions.collect { case ProcedureReduction(_, p) => p }).filterNot(procs.contains)
    if (unknown.nonEmpty) throw Typeerror("reduction " + specname + ": unknown procedures " + unknown.map(_.procsym.name).mkString(", "))
    DataASMReductionSpec6(specname, speclist, dataasm, csignature.varcommentlist, csignature, inlinecalls, reductions, options,
      Nil, Nil, labassertions, "")
  }
}

/** Specifications of data ASMs whose operations are reduced to atomic steps. */
object Reduced {
  def mkreduceddataasmspec(specname: String, asmname: Symbol, speclist: List[Spec], csignature: Csignature, dataasmtype: DataASMType,
                           options: List[DataASMOption], contractrestatements: List[Theorem],
                           labassertions: List[LabelRangedAssertions0]): Spec = {
    val dataasm = (speclist ::: speclist.flatMap(_.speclist)).collectFirst { case oo: OOSpec if oo.name == asmname => oo }
      .getOrElse(throw Typeerror("reduced data ASM " + specname + ": no data ASM " + asmname.name))
    ReducedDataASMSpec(specname, speclist, csignature.varcommentlist, dataasm, dataasmtype, options, contractrestatements, Nil,
      labassertions, "")
  }
}
