package kiv.prog

import kiv.expr.{PExpr, Xov}
import kiv.latex.LatexSequentAssign
import kiv.signature.Currentsig
import kiv.util.KivType
import zentelio.util.Typeerror

/** One assignment of a parallel assignment: vari := term (Asg) or vari := ? (Rasg, any value). */
abstract class Assign extends KivType with LatexSequentAssign {
  def vari: Xov
  def term: PExpr = throw Typeerror(List(simpleClassName + ".term undefined"))
  def asgp: Boolean = false
  def rasgp: Boolean = false
  def cursig(sht: Currentsig): Currentsig = if (asgp) vari.cursig(term.cursig(sht)) else vari.cursig(sht)
}
