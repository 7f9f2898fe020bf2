package kiv.parser

import kiv.prog.OperationType
import kiv.signature.{InstallSigPreSigTyCo, SigdefConstrsVardef}
import kiv.util.KivType
import zentelio.printer.{Location, StringAndLocation, SymbolAndLocation}

/** A parsed sort or type constructor declaration. */
case class PreSigTyCo(symloc: SymbolAndLocation, arity: Int, comment: StringAndLocation)
  extends KivType with InstallSigPreSigTyCo

/** A parsed operation (constant, function or predicate) declaration; prio as in kiv.expr.Op. */
case class PreSigOp(symloc: SymbolAndLocation, pretype: PreType, prio: Int, comment: StringAndLocation)
  extends KivType {
  def opdefsym: Symbol = symloc.sym
}

/** A parsed procedure declaration with its parameter types. */
case class PreSigProc(symloc: SymbolAndLocation, premethodtype: PreMethodType, comment: StringAndLocation)
  extends KivType

/** A parsed variable declaration; flexible variables change their value over time. */
case class PreSigVar(symloc: SymbolAndLocation, pretype: PreType, flexiblep: Boolean, comment: StringAndLocation)
  extends KivType with SigdefConstrsVardef

/** The declarations of a specification as parsed, with their comments. */
case class PreSignature(tycodeflist: List[PreSigTyCo], sortcommentlist: List[(SymbolAndLocation, String)],
                        opdeflist: List[PreSigOp], procdeflist: List[PreSigProc], vardeflist: List[PreSigVar],
                        popdeflist: List[PreSigOp], keywordTokens: List[String]) extends KivType {
  def ++(other: PreSignature): PreSignature =
    PreSignature(tycodeflist ::: other.tycodeflist, sortcommentlist ::: other.sortcommentlist,
      opdeflist ::: other.opdeflist, procdeflist ::: other.procdeflist, vardeflist ::: other.vardeflist,
      popdeflist ::: other.popdeflist, keywordTokens ::: other.keywordTokens)
}

object PreSignature {
  val empty: PreSignature = PreSignature(Nil, Nil, Nil, Nil, Nil, Nil, Nil)
}

/** A named axiom or theorem (theoremp: from the theorems section): name : formula; comment */
case class PreAxiom(name: StringAndLocation, prefma: PrePExpr, comment: StringAndLocation, theoremp: Boolean = false) extends KivType

/** A selector of a constructor: sel : type */
case class PreSeldef(symloc: SymbolAndLocation, pretype: PreType) extends KivType
/** A constructor with its selectors, and optionally a test predicate (c?) */
case class PreConstrdef(symloc: SymbolAndLocation, preseldefs: List[PreSeldef], opttest: Option[SymbolAndLocation],
                        prio: Int) extends KivType
/** A data sort: sort = constructor | ... | constructor */
case class PreDatasortdef(sortsymloc: SymbolAndLocation, typeparams: List[SymbolAndLocation],
                          preconstrdefs: List[PreConstrdef], comment: StringAndLocation) extends KivType

/** A parsed specification. */
abstract class PreSpec extends KivType {
  def usedspecs: List[SymbolAndLocation]
  def presignature: PreSignature
  def preaxioms: List[PreAxiom]
  def speccomment: String
}

/** A data specification: data sorts (free or generated) with their constructors and selectors. */
case class PreGenDataspec(usedspecs: List[SymbolAndLocation], predatasortdeflist: List[PreDatasortdef], freep: Boolean,
                          presignature: PreSignature, preaxioms: List[PreAxiom], speccomment: String)
  extends PreSpec

/** A specification with declarations and axioms, possibly with data definitions (preGenDataSpec). */
case class PreComplexSpec(usedspecs: List[SymbolAndLocation], preGenDataSpec: PreGenDataspec,
                          presignature: PreSignature, preaxioms: List[PreAxiom], speccomment: String)
  extends PreSpec

/** A specification made from another by a morphism: "rename" (basespec renamed) or "actualize"
  * (the generic basespec with its parameter renamed into actualspecs). Each renaming is its kind
  * (sort, op, var), the symbol and its new name. */
case class PreMorphismSpec(kind: String, basespec: SymbolAndLocation, actualspecs: List[SymbolAndLocation],
                           renamings: List[(String, SymbolAndLocation, SymbolAndLocation)], speccomment: String)
  extends PreSpec {
  def usedspecs: List[SymbolAndLocation] = basespec :: actualspecs
  def presignature: PreSignature = PreSignature.empty
  def preaxioms: List[PreAxiom] = Nil
}

/** The kind of a declared operation of a machine, with the label it is known by. */
case class LabOperationType(label: StringAndLocation, optype: OperationType) extends KivType
