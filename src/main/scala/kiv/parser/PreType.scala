package kiv.parser

import kiv.expr.{TyAp, TyOv, Type}
import kiv.prog.ThisParam
import kiv.util.KivType
import zentelio.printer.{Location, SymbolAndLocation, ZeroLocation}

/** A type as it was parsed: names not yet looked up in the signature. */
abstract class PreType extends KivType {
  def loc: Location
}

/** A type constructor name with the number of arguments it is applied to. */
case class PreTyCo(symloc: SymbolAndLocation, arity: Int) extends KivType {
  def sym: Symbol = symloc.sym
}

/** A sort or a type constructor applied to types, e.g. list(elem). */
case class PreTyAp(pretyco: PreTyCo, pretypes: List[PreType]) extends PreType {
  def loc: Location = pretypes.foldLeft(pretyco.symloc.loc)(_ ++ _.loc)
}

/** A type variable. */
case class PreTyOv(symloc: SymbolAndLocation) extends PreType {
  def loc: Location = symloc.loc
}

/** t1 × ... × tn → t */
case class PreFuntype(argtypes: List[PreType], restype: PreType) extends PreType {
  def loc: Location = argtypes.foldLeft(restype.loc)(_ ++ _.loc)
}

/** (t1 × ... × tn): a tuple type */
case class PreTuptype(pretypes: List[PreType]) extends PreType {
  def loc: Location = pretypes.foldLeft(ZeroLocation: Location)(_ ++ _.loc)
}

/** The parsed type of a procedure: value, var and out parameter types, the result type and the
  * kind of its this parameter. */
case class PreMethodType(valueparams: List[PreType], varparams: List[PreType], outparams: List[PreType],
                         resulttype: PreType, thisparam: ThisParam) extends KivType

/** Types back to pretypes (mixed into kiv.expr.Type): a type printed and parsed again gives itself. */
trait TypetopretypeType {
  self: Type =>
  def typetopretype: PreType = this match {
    case TyOv(sym) => PreTyOv(SymbolAndLocation(sym, ZeroLocation))
    case ty: TyAp if ty.funtypep => PreFuntype(ty.typelist.map(_.typetopretype), ty.typ.typetopretype)
    case ty: TyAp if ty.tupletypep() => PreTuptype(ty.typeargs.map(_.typetopretype))
    case TyAp(tyco, args) => PreTyAp(PreTyCo(SymbolAndLocation(tyco.tycosym, ZeroLocation), args.length),
                                     args.map(_.typetopretype))
    case _ => throw zentelio.util.Typeerror("Type " + this + " has no pretype")
  }
}
