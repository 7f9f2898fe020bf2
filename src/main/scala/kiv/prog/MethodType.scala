/*
 * Represents a method signature as value, var and out parameter types, a result type and a
 * receiver mode, and derives from it the sort constructors and type variables it uses, a
 * parser-side pre-type and a type match against another signature. Each derivation walks the types
 * in one order: value, var and out parameters, then the result.
 */
package kiv.prog

import kiv.expr._
import kiv.util._
import kiv.printer._
import kiv.latex._
import kiv.parser.PreMethodType
import kiv.expr.Acmatch.match_typelist
import kiv.spec._

import zentelio.printer.{Prepobj, Prepenv}
import zentelio.util.Primitive._

import kiv.signature._



sealed abstract class ThisParam() extends KivType
case object Static extends ThisParam
case object ValParam extends ThisParam
case object VarParam extends ThisParam
case object OutParam extends ThisParam


case class MethodType(val mvalueparams : List[Type], val mvarparams : List[Type], val moutparams : List[Type],
                  val resulttype : Type, val thisparam : ThisParam)
  extends KivType with LatexSpecificationMethodType with InstallsigMethodType with ApplyMappingMethodType
  with ApplyMorphismMethodType with CurrentsigMethodType with TypeSubstMethodType {
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = prep_methodtype(pe, container, pos, this)

  def proctypeToPreProctype : PreMethodType = PreMethodType(mvalueparams.map(_.typetopretype), mvarparams.map(_.typetopretype),
    moutparams.map(_.typetopretype), resulttype.typetopretype, thisparam)

  def sorts_of_proctype : List[TyCo] = {
    val argsorts = mvalueparams.flatMap(_.sorts_of_type) ::: mvarparams.flatMap(_.sorts_of_type) ::: moutparams.flatMap(_.sorts_of_type)
    // The unit result is skipped only when it is the very same object as GlobalSig.unit_type,
    // since eq compares references.
    if(resulttype eq GlobalSig.unit_type) argsorts else argsorts ::: resulttype.sorts_of_type
  }

  lazy val vars_of_proctype : List[TyOv] = {
    // Lazy, so it is computed once; duplicates are removed among the parameters and again after
    // the result variables are appended.
    val argsorts = (mvalueparams.flatMap(_.vars_of_type) ::: mvarparams.flatMap(_.vars_of_type) ::: moutparams.flatMap(_.vars_of_type)).distinct
    val restyp = if(resulttype eq GlobalSig.unit_type) List() else resulttype.vars_of_type
    (argsorts ::: restyp).distinct
  }

  /**
   * The groups are flattened before matching, so types are paired by position in the combined list
   * rather than group by group.
   */
  def typematch(other : MethodType) : Option[(List[TyOv], List[Type])] =
    TypeSubst.typematch_list(mvalueparams ::: mvarparams ::: moutparams ::: List(resulttype),
      other.mvalueparams ::: other.mvarparams ::: other.moutparams ::: List(other.resulttype))

  def match_proctype(other : MethodType) : Option[Map[TyOv, Type]] = {
    match_typelist(mvalueparams ::: mvarparams ::: moutparams ::: List(resulttype),
      other.mvalueparams ::: other.mvarparams ::: other.moutparams ::: List(other.resulttype))
  }

  def proctype_any_member(domain : List[TyCo]) : Boolean = !disjoint_eq(domain, sorts_of_proctype)

}
