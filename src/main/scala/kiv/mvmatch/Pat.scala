package kiv.mvmatch

import kiv.expr.{Expr, PExpr, Xov}
import kiv.prog.Prog
import kiv.signature.{Currentsig, Sigentry}
import zentelio.util.Basicfuns.{fail, orl}

/** A pattern for objects of type T: matching an object binds the metavariables of the pattern,
  * instantiating the pattern with a match rebuilds the object. */
trait Pat[T] {
  def patmatch(obj: T, mt: MVMatch): MVMatch
  def apply_patmatch(mt: MVMatch): T
}

/** A pattern for an expression or a program (a PExpr). */
trait PatPExpr {
  def patmatch_pexpr(obj: PExpr, mt: MVMatch): MVMatch
  def apply_patmatch(mt: MVMatch): PExpr
  def comp_apply_patmatch: MVMatch => PExpr
  /** the metavariables of the pattern */
  def patmvs: List[Metavar]
  /** the signature of the pattern added to sht: its operations, variables and metavariables */
  def pcursig(sht: Currentsig): Currentsig
}

/** A pattern for expressions. Every expression is a pattern that matches only itself. */
trait PatExpr extends PatPExpr with Pat[Expr] {
  def patmatch(obj: Expr, mt: MVMatch): MVMatch
  def apply_patmatch(mt: MVMatch): Expr
  def patmatch_pexpr(obj: PExpr, mt: MVMatch): MVMatch = obj match {
    case e: Expr => patmatch(e, mt)
    case _ => fail
  }
  def comp_apply_patmatch: MVMatch => Expr = (mt: MVMatch) => apply_patmatch(mt)
  /** instantiates a pattern that stands for a variable */
  def comp_apply_patmatch_var: MVMatch => Xov = (mt: MVMatch) => apply_patmatch(mt) match {
    case x: Xov => x
    case _ => fail
  }
  /** adds the variables of the pattern to the three lists: variables that stand for terms, for
    * variables (bound ones) and for functions (free variables of function type) */
  def patspec_vars(term_mvs: List[Xov], var_mvs: List[Xov], lam_mvs: List[Xov]): (List[Xov], List[Xov], List[Xov]) =
    PatMatching.patspec_vars_of(this, term_mvs, var_mvs, lam_mvs)
}

/** Matching, instantiating and signatures of formula-list patterns. */
object PatExpr {
  extension (pats: List[PatExpr]) {
    def patmatch(objs: List[Expr], mt: MVMatch): MVMatch = PatMatching.patmatch_exprlist(pats, objs, mt)
    def apply_patmatch(mt: MVMatch): List[Expr] = PatMatching.inst_list(pats, mt).asInstanceOf[List[Expr]]
    def comp_apply_patmatch: MVMatch => List[Expr] = (mt: MVMatch) => pats.apply_patmatch(mt)
    def pcursig(sht: Currentsig): Currentsig = pats.foldRight(sht)((p, s) => p.pcursig(s))
  }
}

/** A pattern for programs. Every program is a pattern that matches only itself. */
trait PatProg extends PatPExpr with Pat[Prog] with kiv.simplifier.RewriteFctPatProg {
  def patmatch(obj: Prog, mt: MVMatch): MVMatch
  def apply_patmatch(mt: MVMatch): Prog
  def patmatch_pexpr(obj: PExpr, mt: MVMatch): MVMatch = obj match {
    case p: Prog => patmatch(p, mt)
    case _ => fail
  }
  def comp_apply_patmatch: MVMatch => Prog = (mt: MVMatch) => apply_patmatch(mt)
}

/** An expression as the pattern that matches itself. */
trait GroundPatExpr extends PatExpr { self: Expr =>
  def patmatch(obj: Expr, mt: MVMatch): MVMatch = if (obj == this) mt else fail
  def apply_patmatch(mt: MVMatch): Expr = this
  def patmvs: List[Metavar] = Nil
  def pcursig(sht: Currentsig): Currentsig = cursig(sht)
}

/** A program as the pattern that matches itself. */
trait GroundPatProg extends PatProg { self: Prog =>
  def patmatch(obj: Prog, mt: MVMatch): MVMatch = if (obj == this) mt else fail
  def apply_patmatch(mt: MVMatch): Prog = this
  def patmvs: List[Metavar] = Nil
  def pcursig(sht: Currentsig): Currentsig = cursig(sht)
}

/** A pattern made of fields that are patterns, lists of patterns or plain values: its
  * metavariables and signature are those of its fields. */
trait PatCompound extends Product {
  def patmvs: List[Metavar] = PatMatching.mvs_of(productIterator.toList)
  def pcursig(sht: Currentsig): Currentsig = PatMatching.cursig_of(productIterator.toList, sht)
}

/** A pair of patterns matches a pair. */
case class PatPair[A, B](patfst: Pat[A], patsnd: Pat[B]) extends Pat[(A, B)] {
  def patmatch(obj: (A, B), mt: MVMatch): MVMatch = patsnd.patmatch(obj._2, patfst.patmatch(obj._1, mt))
  def apply_patmatch(mt: MVMatch): (A, B) = (patfst.apply_patmatch(mt), patsnd.apply_patmatch(mt))
}

object PatPair {
  def toPatPair[A, B](t: (Pat[A], Pat[B])): PatPair[A, B] = PatPair(t._1, t._2)
}

object Pat {
  /** a pair of patterns used where a pattern for pairs is expected */
  implicit def tuple_to_patpair[A, B](t: (Pat[A], Pat[B])): Pat[(A, B)] = PatPair(t._1, t._2)
}

/** A pattern for variable lists: a metavariable (Vlmv) or a list of variable patterns. */
trait PatVl extends Pat[List[Xov]] {
  def patmvs: List[Metavar]
}

/** A list of patterns for single variables (variables or Xmv metavariables). */
case class PatVlList(patvars: List[PatExpr]) extends PatVl with PatCompound {
  def patmatch(obj: List[Xov], mt: MVMatch): MVMatch = PatMatching.match_list(patvars, obj, mt)
  def apply_patmatch(mt: MVMatch): List[Xov] = PatMatching.inst_list(patvars, mt).map {
    case x: Xov => x
    case _ => fail
  }
}
