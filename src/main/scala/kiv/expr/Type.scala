package kiv.expr

import kiv.signature.{Currentsig, GlobalSig, Sigentry}
import kiv.util.KivType
import zentelio.util.Typeerror

/** Types: sorts and type constructors applied to types (TyAp), type variables (TyOv). Function
  * types are TyAp(GlobalSig.FunTyCo, argument types :+ result type), tuple types TyAp of a
  * tuple constructor. */
abstract class Type extends KivType
  with kiv.smt.SMTType
  with kiv.printer.PrepType
  with kiv.latex.LatexSequentType
  with kiv.parser.TypetopretypeType
  with kiv.spec.ApplyMappingType
  with kiv.spec.ApplyMorphismType
{
  /** evaluates an equation between numerals of this type */
  var numfun: List[Expr] => Expr = null
  def setNumfun(f: List[Expr] => Expr): Type = { numfun = f; this }

  def typeargs: List[Type] = Nil
  def tyovp: Boolean = false
  def tyapp: Boolean = false
  def funtypep: Boolean = false
  def tupletypep(): Boolean = false
  def tyco: TyCo = throw Typeerror(List(simpleClassName + ".tyco undefined"))
  /** the argument types of a function type */
  def typelist: List[Type] = throw Typeerror(List(simpleClassName + ".typelist undefined"))
  /** the result type of a function type */
  def typ: Type = throw Typeerror(List(simpleClassName + ".typ undefined"))
  /** a sort applied to type variables only, e.g. list(A) */
  def polysortp: Boolean = false
  def vars_of_type: List[TyOv]
  def sorts_of_type: List[TyCo]
  def cursig(sht: Currentsig): Currentsig
  /** the type printed */
  def ppty: String = kiv.printer.Prettyprint.pp(this)
}

case class TyAp(override val tyco: TyCo, override val typeargs: List[Type]) extends Type {
  override def tyapp = true
  override def funtypep: Boolean = tyco.tycosym eq GlobalSig.funtycosym
  override def tupletypep(): Boolean = tyco.tycosym eq GlobalSig.tuptycosym
  override def typelist: List[Type] = if (funtypep) typeargs.init else super.typelist
  override def typ: Type = if (funtypep) typeargs.last else super.typ
  override def polysortp: Boolean = !funtypep && !tupletypep() && typeargs.nonEmpty && typeargs.forall(_.tyovp)
  def vars_of_type: List[TyOv] = typeargs.flatMap(_.vars_of_type).distinct
  def sorts_of_type: List[TyCo] =
    ((if (funtypep || tupletypep()) Nil else List(tyco)) ::: typeargs.flatMap(_.sorts_of_type)).distinct
  def cursig(sht: Currentsig): Currentsig = {
    val sht1 = typeargs.foldRight(sht)((ty, s) => ty.cursig(s))
    if (funtypep || tupletypep()) sht1 else Currentsig.cursig_adjoin(tyco.tycosym, tyco, sht1)
  }
}

case class TyOv(typevarsym: Symbol) extends Type {
  override def tyovp = true
  def vars_of_type: List[TyOv] = List(this)
  def sorts_of_type: List[TyCo] = Nil
  def cursig(sht: Currentsig): Currentsig = sht
}

/** A type constructor (a sort when its arity is 0); arity -1 is the function type constructor. */
case class TyCo(tycosym: Symbol, arity: Int) extends KivType with Sigentry {
  def entrysym: Symbol = tycosym
}

/** Function types as (argument types, result type). */
object Funtype {
  def unapply(ty: Type): Option[(List[Type], Type)] =
    if (ty.funtypep) Some((ty.typelist, ty.typ)) else None
}

object Type {
  def mkfuntype(argtypes: List[Type], restype: Type): Type =
    GlobalSig.real_funtype(TyAp(GlobalSig.FunTyCo, argtypes :+ restype))
  def mktyap(tyco: TyCo, typeargs: List[Type]): Type = TyAp(tyco, typeargs)
  def mktuptype(types: List[Type]): Type = TyAp(GlobalSig.mktuptyco(types.length), types)
  def mktyov(sym: Symbol): TyOv = GlobalSig.real_tyov(TyOv(sym))
}
