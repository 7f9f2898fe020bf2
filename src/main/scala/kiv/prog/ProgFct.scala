/*
 * Gives expressions default answers to program queries. Program-only queries throw Typeerror,
 * while call and procedure lists default to empty. get_procs_of_fma recurses over a formula by
 * constructor and merges the children's procedure lists with detunion_eq.
 */
package kiv.prog
import kiv.expr.{Xov, PExpr, Expr}
import kiv.printer.Prettyprint
import zentelio.util.Primitive
import kiv.gui.BasicIO
import zentelio.util.Typeerror

trait ProgFctExpr { this: Expr =>
  /**
   * Throws for any Expr that does not override it, so only program expressions should be asked.
   */
  def isAtomic : Boolean = throw Typeerror("isAtomic called with Expr")
  def subprograms : List[Prog] = throw Typeerror("subprograms called with Expr")
  /**
   * Empty rather than throwing, so non-program expressions add no calls or procedures to a
   * collection.
   */
  def get_calls : List[Prog] = Nil
  def get_procnames : List[Proc] = Nil

  def LabprogToProg : Option[PExpr] = throw Typeerror("LabprogToProg called with Expr")
  def progToLabProg(label: String,retlab: String) : PExpr = throw Typeerror("progToLabProg called with Expr")
  def split_leading_asgs(vl:List[Xov]) : (Option[Prog],Option[PExpr]) = throw Typeerror("split_leading_asgs called with Expr")

    //combinations of constructors
  def WPFmap : Boolean = diap || sdiap || boxp
  def tlprogfmap : Boolean = varprogexprp || rgdiap || rgboxp
  def RGFmap : Boolean = rgdiap || rgboxp

  def get_procs_of_fma : List[Proc] = this match {
    // Atomic formulas and last end the recursion with no procedures.
    case _ if atfmap || lastp   => Nil
    // The program's procedures are merged ahead of those of the inner formula.
    case _ if WPFmap                      => Primitive.detunion_eq(prog.get_procnames,fma.get_procs_of_fma)
    // Quantifiers, negation and unary temporal operators forward to their single subformula.
    case _ if (allp || exp || negp || alwp || evp || snxp || wnxp || pallp || pexp) => fma.get_procs_of_fma
    case _ if itep       => Primitive.detunion_eq(fma1.get_procs_of_fma,Primitive.detunion_eq(fma2.get_procs_of_fma,fma3.get_procs_of_fma))
    case _ if (conp || disp || impp || equivp || untilp || unlessp || sustainsp) => Primitive.detunion_eq(fma1.get_procs_of_fma,fma2.get_procs_of_fma)
    // Every other constructor, including the rgdiap, rgboxp and varprogexprp forms, is reported
    // through print_error_anyfail.
    case _ => BasicIO.print_error_anyfail("Unexpected formula \n\n" + Prettyprint.xpp(this) + "\n\n in get-procs-of-fma.")
  }
}
