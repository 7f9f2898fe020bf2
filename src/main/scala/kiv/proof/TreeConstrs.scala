package kiv.proof

import kiv.expr.Expr
import kiv.util.KivType

/** Constructors of sequents and proof trees. */
object TreeConstrs {
  def mkseq(ant: List[Expr], suc: List[Expr]): Seq = Seq(ant, suc)
  /** a rule step from concl to the trees prems (the type parameters are not used) */
  def mkvtree[A, B](concl: Seq, prems: List[Tree], comment: Comment): Tree = Vtree(concl, prems, comment)
}

/** A proof tree with the goal infos of its premises. */
case class Treeinfo(treeinfotree: Tree, treeinfoinfos: List[Goalinfo]) extends KivType

/** The path to a node of a proof tree: the numbers (from 1) of the subtrees from the root. */
case class Treepath(thetreepath: List[Int]) extends KivType {
  /** the path when the tree becomes subtree no of a new root */
  def inc_treepath(no: Int): Treepath = Treepath(no :: thetreepath)
}
