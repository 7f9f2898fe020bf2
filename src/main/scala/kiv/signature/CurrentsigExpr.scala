/*
 * Collects the signature symbols an expression uses into a Currentsig by structural recursion,
 * passing one table through every call. Each case adds its subexpressions and returns the table it
 * was given. Binders add their body before their bound variables. Program formulas add their
 * exception specifications, then the postcondition, then the program. An operation is entered
 * under its symbol after the symbols of its instance type.
 */
package kiv.signature

import kiv.expr._

trait CurrentsigExpr { self: Expr =>
  /**
   * Starts from an empty table, so the result holds only this expression's symbols.
   */
  def currentsig: Currentsig = cursig(Currentsig.empty_currentsig)
  /** adds the symbols of this expression: operations, variables, their types, and the
    * procedures of programs in it */
  def cursig(sht: Currentsig): Currentsig = {
    def list(es: List[Expr], s: Currentsig) = Currentsig.cursig_list((e: Expr, s1: Currentsig) => e.cursig(s1), es, s)
    def excs(es: List[ExceptionSpecification], s: Currentsig) =
      Currentsig.cursig_list((e: ExceptionSpecification, s1: Currentsig) => e.fma.cursig(s1), es, s)
    self match {
      case x: Xov => x.cursig_xov(sht)
      case InstOp(op, ty) => Currentsig.cursig_adjoin(op.opsym, op, ty.cursig(sht))
      case Ap(f, args) => f.cursig(list(args, sht))
      case Lambda(vl, body) => list(vl, body.cursig(sht))
      case All(vl, fma) => list(vl, fma.cursig(sht))
      case Ex(vl, fma) => list(vl, fma.cursig(sht))
      case Boxe(prog, fma, ex) => prog.cursig(fma.cursig(excs(ex, sht)))
      case Diae(prog, fma, ex) => prog.cursig(fma.cursig(excs(ex, sht)))
      case Sdiae(prog, fma, ex) => prog.cursig(fma.cursig(excs(ex, sht)))
      case Rgbox0(vl, rely, guar, inv, prog, fma, ex) =>
        list(vl, list(List(rely, guar, inv, fma), prog.cursig(excs(ex, sht))))
      case Rgdia0(vl, rely, guar, inv, run, prog, fma, ex) =>
        list(vl, list(List(rely, guar, inv, run, fma), prog.cursig(excs(ex, sht))))
      case Varprogexpr(vl, prog) => list(vl, prog.cursig(sht))
      case Prime(x) => x.cursig(sht)
      case Dprime(x) => x.cursig(sht)
      case OldXov(x) => x.cursig(sht)
      case LastExc(es) => list(es, sht)
      // A unary temporal operator adds its one subformula, and the binary ones below add both, the
      // second first; anything else adds nothing.
      case _ if alwp || starp || evp || snxp || wnxp || pallp || pexp => fma.cursig(sht)
      case _ if untilp || unlessp || sustainsp || tlprefixp => fma1.cursig(fma2.cursig(sht))
      case _ => sht
    }
  }
}
