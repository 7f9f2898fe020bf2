/*
 * Common base for all declaration kinds. Kind predicates default to false, and decltype, pre, guar
 * and post default to neutral values, so a subclass overrides only what its kind supports.
 * Accessors specific to one kind throw a Typeerror instead. allvars, vars and optresvar_post build
 * on declprocdecl and declproc, so they work only where those are defined.
 */
package kiv.prog

import kiv.expr._
import kiv.spec._
import kiv.parser._
import kiv.signature._
import kiv.util._
import kiv.parser
import kiv.latex.LatexSequentAnydeclaration
import zentelio.printer.Location
import zentelio.util.{Primitive, Typeerror}

abstract class Anydeclaration extends KivType with LatexSequentAnydeclaration
with CheckRenactspecAnydeclaration with ApplyMorphismAnydeclaration with ApplyMappingAnydeclaration {
  /**
   * Both fields start as null until something assigns them.
   */
  var location: Location = _
  var preprog: PrePExpr = _
  
  //propertieschecks
  def declarationp = false
  def extdeclarationp = false
  def reddeclarationp = false
  def opdeclarationp = false
  def labopdeclp = false  
  def annotationdeclarationp:Boolean = false
  def stolenIndices : List[Int] = Nil
  def decltype: OperationType = AuxiliaryOperation0(false,Nil,None)
  def labdecltype: parser.LabOperationType = null
  //per uninterpretierter deklaration typerror
  def declprocdecl: Procdecl = throw Typeerror(List(this.simpleClassName + ".declprocdecl undefined"))
  def declname: String
  def declproc: Proc
  def reddeclproc: Proc = throw Typeerror(List(this.simpleClassName + ".reddeclproc undefined"))
  def reddeclredproc: Proc = throw Typeerror(List(this.simpleClassName + ".reddeclredproc undefined"))
  def reddeclauxvars: List[Expr] = throw Typeerror(List(this.simpleClassName + ".reddeclauxvars undefined"))
  def declpropertylist : List[Property] = throw Typeerror(List(this.simpleClassName + ".declpropertylist undefined"))
  def optlabel: Option[String] = throw Typeerror(List(this.simpleClassName + ".optlabel undefined"))
  def optaction: Option[Expr] = throw Typeerror(List(this.simpleClassName + ".optaction undefined"))
  def annotationdeclproc: Proc = throw Typeerror(List(this.simpleClassName + ".annotationdeclproc undefined"))
  def declannotationlist : List[Annotated] = throw Typeerror(List(this.simpleClassName + ".declannotationlist undefined"))

  def declcomment: String
  def pre : Expr =                   GlobalSig.true_op
  def guar : Expr =                  GlobalSig.true_op
  def post : Expr =                  GlobalSig.true_op
  // a fresh result variable is only needed for procedures not returning unit
  def optresvar_post: (Option[Xov],Expr) = {
    val optxov = if (declproc.proctype.resulttype == GlobalSig.unit_type)
      None
    else {
      val vars = declprocdecl.allvars
      val typ = declproc.proctype.resulttype
      Some(Variables.get_new_var_for_type(typ, omit = false, used = vars, collidevars = vars,
                                          consts = false))
    }
    (optxov, GlobalSig.true_op)
  }
  def syncing : Expr =               GlobalSig.true_op
  def syncingcond : Expr =   GlobalSig.true_op
  def syncidentifier: Option[Expr] = None
  def contract: Option[OperationContract] = None

  /**
   * Without a contract, only the procedure declaration's variables count; with one, the contract's
   * variables are merged in via detunion_eq.
   */
  def allvars : List[Xov] =
    if (contract.isEmpty) declprocdecl.allvars
    else Primitive.detunion_eq(declprocdecl.allvars, contract.get.allvars)
  def vars : List[Xov] =
      if (contract.isEmpty) declprocdecl.vars
      else Primitive.detunion_eq(declprocdecl.vars, contract.get.vars)

}
