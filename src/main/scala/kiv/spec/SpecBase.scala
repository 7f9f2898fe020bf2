package kiv.spec

import kiv.dataasm.Reduction
import kiv.expr._
import kiv.lemmabase.LemmaVariant
import kiv.parser.Machine1
import kiv.proof.Seq
import kiv.prog._
import kiv.signature.{Csignature, Signature}
import kiv.util.KivType
import zentelio.printer.Location
import zentelio.util.{Typeerror, Usererror}
import zentelio.util.Primitive.{detunion, sdetunion}

/** A specification. Each kind supplies its own parts; the others are empty. The "spec" parts
  * (signature, generation clauses, axioms, declarations and labels of the specification together
  * with all its subspecifications) are by default collected from the subspecifications. */
abstract class Spec extends KivType with kiv.signature.SignatureFctSpec with kiv.project.SpecsSpec {
  private def undef(name: String) = throw Typeerror(List(simpleClassName + "." + name + " undefined"))

  def specname: String
  def setSpecname(name: String): Spec

  def classspecp: Boolean = false
  def automatonproofsp: Boolean = false
  def dataasmspecp: Boolean = false
  def dataasmrefinementspecp: Boolean = false

  /** the direct subspecifications */
  def speclist: List[Spec] = Nil
  def availablesubmachines_direct: List[Machine1] = speclist.flatMap(_.availablesubmachines).distinct
  /** the machines a specification using this one may use: a data ASM offers itself */
  def availablesubmachines: List[Machine1] = this match {
    case oo: OOSpec =>
      List(Machine1(oo.name, oo.asmtypeparams, oo.decllist, oo.threadid, oo.crash, oo.dataasmtype, oo.state, oo.localstate,
        oo.ghoststate, oo.options, oo.availablesubmachines_direct, oo.usedsubmachines))
    case _ => availablesubmachines_direct
  }

  def csignature: Csignature = Csignature(Nil, Nil, Nil, Nil, Nil)
  /** the own signature */
  def signature: Signature = csignature.csigtosig
  def varcommentlist: List[(Xov, String)] = csignature.varcommentlist
  def cgenlist: List[Gen] = Nil
  def datasortdeflist: List[Datasortdef] = Nil
  def axiomlist: List[Theorem] = Nil
  def theoremlist: List[Theorem] = Nil
  def obligations: List[Theorem] = Nil
  def freeaxiomlist: List[Theorem] = Nil
  def genaxiomlist: List[Theorem] = Nil
  def gentheoremlist: List[Theorem] = Nil
  def lemmavariantlist: List[LemmaVariant] = Nil
  def contracttheoremlist: List[ContractTheorem] = Nil
  def derivedtheoremlist: List[DerivedTheorem] = Nil

  def state: List[Xov] = Nil
  def rawdecllist: List[Anydeclaration] = decllist
  def decllist: List[Anydeclaration] = Nil
  def annotations: List[LabelAssertions2] = Nil
  def labassertions: List[LabelRangedAssertions0] = Nil
  def speccomment: String = ""

  def specparamsignature: Signature = speclist.map(_.specparamsignature).foldLeft(Signature(Nil, Nil, Nil, Nil))(_ signature_union _)
  def specparamaxioms: List[Seq] = speclist.foldLeft(List[Seq]())((l, s) => sdetunion(l, s.specparamaxioms))
  def specparamdecls: List[Anydeclaration] = speclist.foldLeft(List[Anydeclaration]())((l, s) => sdetunion(l, s.specparamdecls))
  def specsignature: Signature = speclist.map(_.specsignature).foldLeft(signature)(_ signature_union _)
  def specgens: List[Gen] = speclist.foldLeft(cgenlist)((l, s) => detunion(l, s.specgens))
  def specaxioms: List[Seq] = speclist.foldLeft((axiomlist ::: genaxiomlist).map(_.theoremseq))((l, s) => sdetunion(l, s.specaxioms))
  def specdecls: List[Anydeclaration] = speclist.foldLeft(decllist)((l, s) => sdetunion(l, s.specdecls))
  def speclabels: List[LabelVars1] = speclist.foldLeft(List[LabelVars1]())((l, s) => detunion(l, s.speclabels))
  /** the signature of the specification with all its subspecifications (what parsing its
    * formulas needs) */
  def top_signature(): Signature = specsignature
  /** the variables of the specification and all its subspecifications */
  def specvars: List[Xov] = specsignature.varlist

  def exportspec: Spec = undef("exportspec")
  def importspec: Spec = undef("importspec")
  def abstraction: Expr = undef("abstraction")
  def aggregatedASMReductions: List[Reduction] = Nil
  /** the mapping of an instantiated specification */
  def mapping: Mapping = undef("mapping")
  /** the actual specifications of an actualized or instantiated specification */
  def actualspeclist: List[Spec] = Nil

  /** the contract named baseContractName among the axioms and theorems (of the specification named
    * specnameOpt, if given) */
  def findBaseContract(baseContractName: String, specnameOpt: Option[String], extratheorems: List[Theorem],
                       baseContractNameLocOpt: Option[Location]): Theorem =
    findBaseContract(baseContractName, specnameOpt, axiomlist ++ theoremlist, extratheorems, speclist, baseContractNameLocOpt)

  def findBaseContract(baseContractName: String, specnameOpt: Option[String], potentialContracts: List[Theorem],
                       extratheorems: List[Theorem], specs: List[Spec], baseContractNameLocOpt: Option[Location]): Theorem = {
    val where = baseContractNameLocOpt.map(l => " (line " + l.line + ")").getOrElse("")
    val own = if (specnameOpt.forall(_ == specname)) (potentialContracts ++ extratheorems).find(_.theoremname == baseContractName) else None
    own.orElse(specs.iterator.map(s =>
      try Some(s.findBaseContract(baseContractName, specnameOpt, extratheorems, baseContractNameLocOpt))
      catch { case _: Usererror => None }).collectFirst { case Some(t) => t })
      .getOrElse(throw Usererror("No base contract " + baseContractName + specnameOpt.map(" in " + _).getOrElse("") + where))
  }
}

/** A named axiom or theorem: its sequent, the uses it is meant for (simplifier rule, ...) and a comment. */
case class Theorem(theoremname: String, theoremseq: Seq, theoremusedfors: List[String], theoremcomment: String) extends KivType
/** A theorem stating the contract of an operation. */
case class ContractTheorem(theorem: Theorem, procname: String) extends KivType
/** A theorem derived from the base contract named basecontractname. */
case class DerivedTheorem(theorem: Theorem, basecontractname: String) extends KivType

/** The assertions at a label of a procedure of the specification specname. */
case class LabelAssertions2(specname: String, label: String, assertions: List[Assertion]) extends KivType
/** Assertions holding from label up to endlabel (only at label when there is none). */
case class LabelRangedAssertions0(label: String, endlabel: Option[String], assertions: List[Assertion]) extends KivType
/** The variables visible at a label of the procedure proc of the specification specname. */
case class LabelVars1(specname: String, label: String, proc: Proc, vars: List[Xov]) extends KivType

/** A data type definition: the sort with its constructors, freely generated or not. */
case class Datasortdef(datasort: Type, constructordeflist: List[Constructordef], freep: Boolean) extends KivType {
  def constructorops: List[Op] = constructordeflist.map(_.constructorop)
  def ops: List[Op] = constructordeflist.flatMap(_.ops)
}
/** A constructor with its selectors and (optionally) its test predicate. */
case class Constructordef(constructorop: Op, constructorcomment: String, selectorlist: List[Selectordef],
                          optconstructorprd: Option[Op], constructorprdcomment: String)
  extends KivType with kiv.latex.LatexSpecificationConstructordef {
  def hasprd: Boolean = optconstructorprd.nonEmpty
  def constructorprd: Op = optconstructorprd.getOrElse(throw Typeerror(List("Constructordef.constructorprd undefined")))
  def ops: List[Op] = constructorop :: selectorlist.map(_.selectorop) ::: optconstructorprd.toList
}
/** A selector of a constructor. */
case class Selectordef(selectorop: Op, selectorcomment: String) extends KivType with kiv.latex.LatexSpecificationSelectordef

/** A generation clause: the sort is generated by the constants and functions. */
case class Gen(gensort: Type, genconstlist: List[NumOp], genfctlist: List[Op], freep: Boolean) extends KivType {
  def genoplist: List[NumOp] = genconstlist ::: genfctlist
  def apply_morphism(morphism: Morphism): Gen = morphism.ap_any(this).asInstanceOf[Gen]
  /** the clause under the mapping, if its sort is mapped to one sort and each operation to one operation */
  def ap_mapping_gen(mapping: Mapping, genvars: List[Xov], actvars: List[Xov]): Option[Gen] =
    zentelio.util.Basicfuns.orl({
      val sorts = gensort.ap_hmap(mapping.sortmap)
      val ops = genoplist.map(op => mapping.map_op_to_oplist(op, genvars, actvars))
      if (sorts.length != 1 || ops.exists(_.length != 1)) None
      else {
        val nops = ops.map(_.head)
        Some(Gen(sorts.head, nops.filter(o => !o.typ.funtypep), nops.collect { case o: Op if o.typ.funtypep => o }, freep))
      }
    }, None)
  def apply_mapping_gen(mapping: Mapping, gspec: Spec, avars: List[Xov]): kiv.lemmabase.Lemmagoal =
    ap_mapping_gen(mapping, gspec.specvars, avars) match {
      case Some(g) => kiv.lemmabase.Gengoal(g)
      case None => kiv.lemmabase.Nogoalgen
    }
}

/** A linearization point: at label, when the condition holds (nondeterministically if
  * nondeterministic), with the choices made there. */
case class LinPoint(label: String, condition: Expr, nondeterministic: Boolean, choices: List[Expr]) extends KivType

/** The operations of a data ASM with the assertions over their labels. */
case class OpdeclsWithAssertions(opdeclarationlist: List[Opdeclaration0], labassertions: List[LabelRangedAssertions0]) extends KivType

/** A named formula (e.g. an invariant). */
case class NamedExpr(name: String, expr: Expr) extends KivType with ApplyMappingNamedExpr with ApplyMorphismNamedExpr

/** A procedure that may only be called when restriction holds. */
case class ProcRestricted(proc: Proc, restriction: Expr) extends KivType with ApplyMorphismProcRestricted {
  def condition: Expr = restriction
}

/** A used specification of a complex specification, used internally or externally. */
case class ExtIntSpec(usedspec: Spec, internalp: Boolean) extends KivType

/** A rule of a rule specification: premises and conclusion. */
case class Rulespecrule(rulename: String, premises: List[Seq], conclusion: Seq) extends KivType

/** Debugging of the transformation of axioms into definitions. */
object testaxtodef {
  var residdebug: Boolean = false
}
