package kiv.mvmatch

import kiv.expr.{Expr, PExpr, Xov}
import kiv.signature.Currentsig
import zentelio.util.Basicfuns.{fail, orl}

/** Structural matching and instantiation of pattern fields: patterns, lists of patterns (in which
  * list metavariables match any part of the list), options and plain values (matched by equality). */
object PatMatching {
  def patmatch_exprlist(pats: List[PatExpr], objs: List[Expr], mt: MVMatch): MVMatch = match_list(pats, objs, mt)
  def patmatch_pexprlist(pats: List[PatPExpr], objs: List[PExpr], mt: MVMatch): MVMatch = match_list(pats, objs, mt)

  def match_any(pat: Any, obj: Any, mt: MVMatch): MVMatch = pat match {
    case p: PatPExpr => obj match {
      case o: PExpr => p.patmatch_pexpr(o, mt)
      case _ => fail
    }
    case p: Pat[?] => p.asInstanceOf[Pat[Any]].patmatch(obj, mt)
    case ps: List[?] => obj match {
      case os: List[?] => match_list(ps, os, mt)
      case _ => fail
    }
    case Some(p) => obj match {
      case Some(o) => match_any(p, o, mt)
      case _ => fail
    }
    case _ => if (pat == obj) mt else fail
  }

  /** matches the patterns against the objects; a list metavariable matches any part of the list,
    * the shortest part first */
  def match_list(pats: List[Any], objs: List[Any], mt: MVMatch): MVMatch = pats match {
    case Nil => if (objs.isEmpty) mt else fail
    case (lmv: ListMetavar) :: rest =>
      mt.lookup(lmv.mvsym) match {
        case Some(bound: List[?]) =>
          if (objs.startsWith(bound)) match_list(rest, objs.drop(bound.length), mt) else fail
        case Some(_) => fail
        case None =>
          if (rest.isEmpty) mt.bind(lmv.mvsym, objs)
          else {
            def try_from(n: Int): MVMatch =
              if (n > objs.length) fail
              else orl(match_list(rest, objs.drop(n), mt.bind(lmv.mvsym, objs.take(n))), try_from(n + 1))
            try_from(0)
          }
      }
    case pat :: rest => objs match {
      case obj :: orest => match_list(rest, orest, match_any(pat, obj, mt))
      case Nil => fail
    }
  }

  /** matches the fields of a node one by one (a list metavariable among them matches its whole field) */
  def match_fields(pats: List[Any], objs: List[Any], mt: MVMatch): MVMatch =
    pats.zip(objs).foldLeft(mt)((m, po) => match_any(po._1, po._2, m))

  def inst_any(pat: Any, mt: MVMatch): Any = pat match {
    case p: PatPExpr => p.apply_patmatch(mt)
    case p: Pat[?] => p.apply_patmatch(mt)
    case ps: List[?] => inst_list(ps, mt)
    case Some(p) => Some(inst_any(p, mt))
    case _ => pat
  }

  /** instantiates the patterns of a list; a list metavariable gives the part it is bound to */
  def inst_list(pats: List[Any], mt: MVMatch): List[Any] = pats.flatMap {
    case lmv: ListMetavar => lmv.bound(mt) match {
      case l: List[?] => l
      case _ => fail
    }
    case p => List(inst_any(p, mt))
  }

  def inst_expr(pat: PatExpr, mt: MVMatch): Expr = pat.apply_patmatch(mt)
  def inst_pexpr(pat: PatPExpr, mt: MVMatch): PExpr = pat.apply_patmatch(mt)

  /** the metavariables in the fields */
  def mvs_of(fields: List[Any]): List[Metavar] = fields.flatMap {
    case m: Metavar => List(m)
    case p: PatPExpr => p.patmvs
    case p: PatCompound => p.patmvs
    case PatPair(p1, p2) => mvs_of(List(p1, p2))
    case l: List[?] => mvs_of(l)
    case Some(x) => mvs_of(List(x))
    case _ => Nil
  }.distinct

  /** the signature of the fields added to sht */
  def cursig_of(fields: List[Any], sht: Currentsig): Currentsig = fields.foldRight(sht) { (field, s) =>
    field match {
      case m: Metavar => Currentsig.cursig_adjoin(m.mvsym, m, s)
      case p: PatPExpr => p.pcursig(s)
      case p: PatCompound => p.pcursig(s)
      case l: List[?] => cursig_of(l, s)
      case Some(x) => cursig_of(List(x), s)
      case _ => s
    }
  }

  /** the expressions without metavariables in a pattern */
  def grounds_of(x: Any): List[Expr] = x match {
    case e: Expr => List(e)
    case c: PatCompound => c.productIterator.toList.flatMap(grounds_of)
    case l: List[?] => l.flatMap(grounds_of)
    case Some(y) => grounds_of(y)
    case _ => Nil
  }

  def patspec_vars_of(pat: PatExpr, term_mvs: List[Xov], var_mvs: List[Xov],
                      lam_mvs: List[Xov]): (List[Xov], List[Xov], List[Xov]) = {
    val grounds = grounds_of(pat)
    val free = grounds.flatMap(_.free).distinct
    val bound = grounds.flatMap(_.allvars).distinct.filterNot(free.contains)
    val known = term_mvs ::: var_mvs ::: lam_mvs
    val newfree = free.filterNot(known.contains)
    val (lams, terms) = newfree.partition(_.typ.funtypep)
    (term_mvs ::: terms, var_mvs ::: bound.filterNot(known.contains), lam_mvs ::: lams)
  }
}
