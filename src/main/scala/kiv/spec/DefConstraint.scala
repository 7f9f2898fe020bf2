/*
 * Turns a definition constraint into a formula: the given variables are equated with the
 * parameters and joined with the conditions, quantified variables fixed by an equation are
 * substituted away, and the rest stay existentially bound.
 */
package kiv.spec

import kiv.expr._
import kiv.printer.Prettyprint
import kiv.proof.Seq
import kiv.util.KivType

import zentelio.util.Primitive._

case class DefConstraint(qvars : List[Xov], allvs : List[Xov],
                         params: List[Expr], conds: List[Expr], lhs : Expr, rhs : Expr, origseq : Seq,
                         origvars : List[Xov] = Nil, renvars : List[Xov] = Nil) extends KivType
{
  import FormulaPattern.Eq
  import FormulaFct.{mk_t_f_ex, mk_t_f_conjunction}

  def toFormula(xs : List[Xov]) : Expr =
  {
      // Equates each given variable with the parameter at the same position.
      val eqs = Map2 ((x : Xov, pm : Expr) => Eq(x, pm), xs, params)
      var eqsandconds = eqs ::: conds

      //eliminate vars
      val elimvs_elimts = qvars.flatMap (v => {
        val opteq1 = eqsandconds.find (phi => phi.eqp && phi.term1 == v && !(phi.term2.free contains v))
        if (opteq1.isDefined)
        {
          eqsandconds = remove(opteq1.get, eqsandconds)
          Some((v, opteq1.get.term2))
        } else {
          val opteq2 = eqsandconds.find (phi => phi.eqp && phi.term2 == v && !(phi.term1.free contains v))
          if (opteq2.isDefined)
          {
            eqsandconds = remove(opteq2.get, eqsandconds)
            Some((v, opteq2.get.term1))
          } else None
        }
      })
      val elimvs = fsts(elimvs_elimts)
      val elimts = snds(elimvs_elimts)

      val restvs = detdifference_eq(qvars, elimvs)
      val finfma = mk_t_f_ex(restvs, mk_t_f_conjunction(eqsandconds).subst(elimvs, elimts, false, false))
      if (testaxtodef.residdebug) println(pprint(xs) + " transformed to " + Prettyprint.pp(finfma))
      finfma
    }

    def pprint(xs : List[Xov]) : String =
       // Omits the quantifier prefix when nothing is quantified.
       if (qvars.isEmpty) Prettyprint.xpp(Exprfuns.mk_con_equation(xs, params)) + " AND " + Prettyprint.xpp(conds)
       else "Ex " + qvars + ". " + Prettyprint.xpp(Exprfuns.mk_con_equation(xs, params)) + " AND " + Prettyprint.xpp(conds)
   }
