/*
 * Choose node holding bound variables, a test, a body and an ifnone clause; the constructor throws
 * Typeerror on ill-typed parts, and AnyChoose rebuilds it with node reuse.
 */
package kiv.prog

import kiv.expr.{Expr, PExpr, Xov}
import kiv.printer.prep_choose
import kiv.signature.GlobalSig
import zentelio.printer.{Prepenv, Prepobj}

import zentelio.util.Typeerror

case class Choose(override val choosevl : List[Xov], override val simplebxp : Expr, override val prog : PExpr, override val prog2 : PExpr) extends AnyChoose {
  if (simplebxp.typ != GlobalSig.bool_type)
    throw Typeerror ("Test of a choose must have boolean type")
  // Types are compared only when neither side satisfies tyovp, so a tyovp body passes against any
  // ifnone clause.
  if (!prog.typ.tyovp && !prog2.typ.tyovp && prog.typ != prog2.typ)
    throw Typeerror ("body and ifnone-clause of choose must have the same type")

  def AnyChoose(nchoosevl : List[Xov], nsimplebxp : Expr, nprog : PExpr, nprog2 : PExpr) : AnyChoose = {
    // Returns this only when all four arguments are the same objects; any differing argument
    // yields a new Choose, which the constructor rechecks.
    if ((nchoosevl.eq(choosevl)) && ((nsimplebxp.eq(simplebxp) && ((nprog.eq(prog)) && (nprog2.eq(prog2))))))
      return this
    else return Choose(nchoosevl, nsimplebxp, nprog, nprog2);
  }
  def AnyChoose_noeqcheck(nchoosevl : List[Xov], nsimplebxp : Expr, nprog : PExpr, nprog2 : PExpr) : AnyChoose = Choose(nchoosevl, nsimplebxp, nprog, nprog2)
  override def choosep = true;
  override def prep (container:Any,pos : Int,pe : Prepenv) : Prepobj = prep_choose (pe,container,pos,this)

}
