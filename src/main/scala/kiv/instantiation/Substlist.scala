package kiv.instantiation

import kiv.expr.{Expr, Xov}
import kiv.latex.LatexSequentSubstlist
import kiv.signature.Currentsig
import kiv.util.KivType

/** A substitution: the variables of suvarlist are replaced by the terms of sutermlist. */
case class Substlist(suvarlist: List[Xov], sutermlist: List[Expr]) extends KivType
  with LatexSequentSubstlist
  with FindSubstsBasicSubstlist
{
  def cursig(sht: Currentsig): Currentsig =
    Currentsig.cursig_list((e: Expr, s: Currentsig) => e.cursig(s), suvarlist ::: sutermlist, sht)
}

object FindSubstsBasic {
  /** the same substitution: the same pairs of variable and term, in any order */
  def equal_substl_h(vl1: List[Xov], tl1: List[Expr], vl2: List[Xov], tl2: List[Expr]): Boolean =
    vl1.length == vl2.length && vl1.zip(tl1).toSet == vl2.zip(tl2).toSet
}

/** An instantiation of a lemma: its variables by terms and its type variables by types. */
case class Instlist(subst: List[(Xov, Expr)], tysubst: List[(kiv.expr.TyOv, kiv.expr.Type)]) extends KivType
