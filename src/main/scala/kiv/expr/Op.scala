package kiv.expr

import kiv.signature.Sigentry
import kiv.util.KivType

/** An operation symbol: a declared operation (Op) or a numeral (Numint, Numstring). It becomes an
  * expression as an InstOp, an instance of its type. */
abstract class NumOp extends KivType
  with Sigentry
  with kiv.latex.LatexSpecificationNumOp
  with kiv.printer.PrepNumOp
  with kiv.latex.LatexSpecificationNumOpFct
{
  def opsym: Symbol
  def typ: Type
  def entrysym: Symbol = opsym
  def numintp: Boolean = false
  def numstringp: Boolean = false
  /** prio: 0 prefix function, -1 prefix operator, 1 postfix, otherwise infix with |prio| as
    * binding strength, negative when left associative */
  def prio: Int = 0
  /** evaluates the operation on numerals */
  var numfun: List[Expr] => Expr = null
  def toInstOp: InstOp = InstOp(this, typ)
}

case class Op(opsym: Symbol, typ: Type, override val prio: Int, optdef: Option[Expr]) extends NumOp
  with kiv.spec.ApplyMorphismOp
  with kiv.spec.ApplyMappingOp
{
  def setNumfun(f: List[Expr] => Expr): Op = { numfun = f; this }
  /** the operations of ops that may not stand beside this one in a signature: those with the
    * same symbol and the same number of arguments that the argument types cannot tell apart or
    * that are written differently (another prio); for an outfix symbol: all with the symbol */
  def confl_ops(ops: List[Op], outfixp: Boolean): List[kiv.signature.Sigentry] =
    ops.filter(op => (op.opsym eq opsym) && !(op === this) &&
      (outfixp || op.typ.funtypep == typ.funtypep && (!typ.funtypep || op.typ.typelist.length == typ.typelist.length) &&
        (op.prio != prio || (if (typ.funtypep) op.typ.typelist == typ.typelist else op.typ == typ))))
  /** a postfix operation, e.g. n +1, or a method, a function of two or more arguments that may be
    * written x.f(y) */
  def postmethodfixp: Boolean = typ.funtypep && (prio == 1 && typ.typelist.length == 1 || prio == 0 && typ.typelist.length >= 2)
}

case class Numint(n: BigInt, typ: Type) extends NumOp {
  def opsym: Symbol = Symbol(n.toString)
  override def numintp = true
}

case class Numstring(s: String, typ: Type) extends NumOp {
  def opsym: Symbol = Symbol("\"" + s + "\"")
  override def numstringp = true
}
