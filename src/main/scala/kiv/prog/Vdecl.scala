package kiv.prog

import zentelio.util.Typeerror
import kiv.dataasm.refinement.{DeterminizeVdecl, LinearizeVdecl}
import kiv.expr.{ACImatchVdecl, AcmatchVdecl, AllvarsVdecl, BoundVdecl, DefOpArgsVdecl, Expr, InstVdecl, PExpr, RemnumexprVdecl, SubstReplVdecl, SubstTermVdecl, TypeSubstVdecl, VariablesVdecl, VarsVdecl, Xov}
import kiv.latex.LatexSequentVdecl
import kiv.printer.{prep_rvardecl, prep_vardecl}
import kiv.rule.EquationVdecl
import kiv.signature.CurrentsigVdecl
import kiv.spec.{ApplyMappingVdecl, ApplyMorphismVdecl}
import kiv.tl._
import kiv.util.KivType
import zentelio.printer.{Prepenv, Prepobj}



/**
 * Sealed, so Vardecl and Rvardecl are the only cases and matches over Vdecl are checked for
 * exhaustiveness.
 */
sealed abstract class Vdecl extends KivType with AllvarsVdecl with BoundVdecl with RemnumexprVdecl
with ACImatchVdecl with VarsVdecl with CurrentsigVdecl with AcmatchVdecl
with TypeSubstVdecl with ApplyMorphismVdecl with ApplyMappingVdecl
with PrecalltocallVdecl with LegalpVdecl with DetermVdecl with CallstoChooseVdecl
with DLTLprogpVdecl with InstVdecl
with SubstReplVdecl with SubstTermVdecl with EquationVdecl
with rmghostVdecl with DefOpArgsVdecl with VariablesVdecl
with LatexSequentVdecl with TLFctVdecl with DeterminizeVdecl with LinearizeVdecl {
/**
 * Each case class sets exactly one of these two flags to true.
 */
def vardeclp : Boolean = false
def rvardeclp : Boolean = false

/** if [[vardeclp]], then this method returns the right hand side of the assignment, which need
* not be an [[Expr]]. Otherwise it raises an error. */
def term : PExpr = throw Typeerror(List(this.simpleClassName + ".term undefined"))
/** if [[vardeclp]], then this method returns the right hand side of the assignment in case it
 * is an [[Expr]], otherwise it raises an error. */
def termAsExpr : Expr = throw Typeerror(List(this.simpleClassName + ".termAsExpr undefined"))
def vari : Xov
}
  
case class Vardecl(override val vari : Xov, override val term : PExpr) extends Vdecl
{
  override def vardeclp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = prep_vardecl(pe, container, pos, this)
  override def termAsExpr: Expr = {
    // Checking exprp first makes a non-expression right-hand side raise Typeerror rather than a
    // ClassCastException from the cast below.
    if (!term.exprp) throw Typeerror("right hand side of assignment which is not an expression not supported")
    term.asInstanceOf[Expr]
  }
}

/**
 * Has no right-hand side, so term and termAsExpr keep the base versions and always throw
 * Typeerror.
 */
case class Rvardecl(override val vari : Xov) extends Vdecl
{
  override def rvardeclp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = prep_rvardecl(pe, container, pos, this)
}
