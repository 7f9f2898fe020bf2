package kiv.instantiation

import kiv.expr.{PExpr, Type}
import kiv.printer.Prettyprint
import zentelio.util.Typeerror

/** Unification of the return types of program parts. */
object Unify {
  /** the common return type: None when neither part returns; a type variable gives way to the
    * other type */
  def unifyopttype(ty1: Option[Type], ty2: Option[Type], pexpr: PExpr): Option[Type] = (ty1, ty2) match {
    case (None, _) => ty2
    case (_, None) => ty1
    case (Some(t1), Some(t2)) =>
      if (t1 == t2 || t2.tyovp) ty1
      else if (t1.tyovp) ty2
      else throw Typeerror("Different return types in " + Prettyprint.pp(pexpr))
  }

  def unifyopttypes(tys: List[Option[Type]], pexpr: PExpr): Option[Type] =
    tys.foldLeft(Option.empty[Type])(unifyopttype(_, _, pexpr))
}
