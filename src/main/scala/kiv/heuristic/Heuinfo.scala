/*
 * Defines three Heuinfo variants holding data for rewrite splits, constructor splits and
 * non-recursive calls; each sets its own kind predicate to true, so a Heuinfo's kind can be tested
 * without matching on its class.
 */
package kiv.heuristic

import kiv.prog.Proc
import kiv.spec.Gen
import kiv.expr.{Xov,Op,Expr}
import kiv.proof.Seq
import scala.collection.mutable.HashMap

/**
 * The map is mutable, so every holder of this value sees entries added through it.
 */
case class SplitrewriteHeuinfo(val splitrewrites : HashMap[Op,List[(Expr,Expr,Seq)]]) extends Heuinfo{
 override def splitrewriteheuinfop = true
}
case class SplitconstructorsHeuinfo(val constructorcuts : HashMap[Op,List[(Expr,Gen,Xov,List[(Expr,Expr)])]]) extends Heuinfo{
 override def splitconstructorsheuinfop = true
}
case class Nonreccallsheuinfo (override val nonrecproclist :  List[(Proc,Boolean)]) extends Heuinfo{
 override def nonreccallsheuinfop = true
}
