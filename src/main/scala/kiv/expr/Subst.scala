package kiv.expr

import java.lang.reflect.ParameterizedType

import kiv.prog.{AnyChoose, AnyLet, Forall, Itllet, Let, Rvardecl, Vardecl}

/** Substitution of expressions for variables. */
object Subst {
  /** x with the free variables of m's domain replaced; a variable standing where only a variable
    * may stand (an assigned or declared variable, a variable list) is replaced only by a
    * variable. Bound variables that would capture a variable of the new terms are renamed. */
  def subst_any(x: Any, m: Map[Xov, Expr]): Any =
    if (m.isEmpty) x
    else x match {
      case v: Xov => m.getOrElse(v, v)
      case Prime(v) => m.get(v) match { case Some(w: Xov) => Prime(w); case _ => x }
      case Dprime(v) => m.get(v) match { case Some(w: Xov) => Dprime(w); case _ => x }
      case e @ All(vl, b) => binder(e, vl, b, m, All(_, _))
      case e @ Ex(vl, b) => binder(e, vl, b, m, Ex(_, _))
      case e @ Lambda(vl, b) => binder(e, vl, b, m, Lambda(_, _))
      case Vardecl(v, t) =>
        val nt = subst_any(t, m).asInstanceOf[PExpr]
        if (nt eq t) x else Vardecl(v, nt)
      case _: Rvardecl => x
      case l: AnyLet => fields(fresh_let(l, m), m)
      case c: AnyChoose => fields(c, (m -- c.choosevl) ++ renaming(c, c.choosevl, m))
      case f: Forall => fields(f, (m -- f.forallvl) ++ renaming(f, f.forallvl, m))
      case _: Type | _: NumOp | _: kiv.prog.Proc => x
      case l: List[?] => smap(l, subst_any(_, m))
      case Some(y) => val ny = subst_any(y, m); if (same(ny, y)) x else Some(ny)
      case p: Product if p.productArity > 0 => fields(p, m)
      case _ => x
    }

  /** x with f applied to every type in it */
  def map_types(x: Any, f: Type => Type): Any = x match {
    case t: Type => f(t)
    case _: NumOp | _: kiv.prog.Proc => x match {
      case Op(sym, t, prio, d) => val nt = f(t); if (nt == t) x else Op(sym, nt, prio, d)
      case _ => x
    }
    case l: List[?] => smap(l, map_types(_, f))
    case Some(y) => val ny = map_types(y, f); if (same(ny, y)) x else Some(ny)
    case p: Product if p.productArity > 0 =>
      val fs = p.productIterator.toList
      val nfs = smap(fs, map_types(_, f))
      if (nfs eq fs) p else p.getClass.getConstructors.find(_.getParameterCount == fs.length).get
        .newInstance(nfs.map(_.asInstanceOf[AnyRef]): _*)
    case _ => x
  }

  private def binder(orig: Expr, vl: List[Xov], body: Expr, m: Map[Xov, Expr], mk: (List[Xov], Expr) => Expr): Expr = {
    val m2 = (m -- vl).filter(p => body.free.contains(p._1))
    if (m2.isEmpty) orig
    else {
      val ren = renaming(body, vl, m2)
      val nvl = vl.map(v => ren.getOrElse(v, v))
      mk(nvl, subst_any(body, m2 ++ ren).asInstanceOf[Expr])
    }
  }

  /** new variables for those of vl, bound in scope, that would capture a variable of m's new terms */
  private def renaming(scope: PExpr, vl: List[Xov], m: Map[Xov, Expr]): Map[Xov, Xov] = {
    val newfree = (m -- vl).filter(p => scope.free.contains(p._1)).values.flatMap(_.free).toList
    val clashing = vl.filter(newfree.contains)
    clashing.zip(Variables.get_new_vars_for_types(clashing.map(_.typ), clashing.map(_.flexiblep),
      newfree ::: scope.allvars ::: vl, Nil, false)).toMap
  }

  /** the let with those of its variables renamed that would capture a variable of m's new terms in its body */
  private def fresh_let(l: AnyLet, m: Map[Xov, Expr]): AnyLet = {
    val ren = renaming(l.prog, l.vdl.map(_.vari), m)
    if (ren.isEmpty) l
    else {
      val vdl = l.vdl.map {
        case Vardecl(v, t) => Vardecl(ren.getOrElse(v, v), t)
        case Rvardecl(v) => Rvardecl(ren.getOrElse(v, v))
      }
      val prog = subst_any(l.prog, ren).asInstanceOf[PExpr]
      l match {
        case Let(_, _, t, o) => Let(vdl, prog, t, o)
        case Itllet(_, _, t, o, b) => Itllet(vdl, prog, t, o, b)
      }
    }
  }

  private def same(a: Any, b: Any): Boolean = a.asInstanceOf[AnyRef] eq b.asInstanceOf[AnyRef]
  private def smap(l: List[?], f: Any => Any): List[?] = {
    val nl = l.map(f)
    if (nl.corresponds(l)(same)) l else nl
  }

  /** the case class rebuilt from its substituted fields */
  private def fields(p: Product, m: Map[Xov, Expr]): Any = {
    val fs = p.productIterator.toList
    val ctor = p.getClass.getConstructors.find(_.getParameterCount == fs.length)
    val ptypes = ctor.map(_.getGenericParameterTypes.toList).getOrElse(fs.map(_ => classOf[Any]))
    val nfs = fs.zip(ptypes).map { case (f, pt) =>
      val nf = subst_any(f, fieldmap(p, f, m))
      if (variableonly(pt) && !keepsvars(f, nf)) f else nf
    }
    if (nfs.corresponds(fs)(same)) p else ctor.get.newInstance(nfs.map(_.asInstanceOf[AnyRef]): _*)
  }

  /** the map for field f of p: a let's declared variables are bound everywhere but in its declarations */
  private def fieldmap(p: Product, f: Any, m: Map[Xov, Expr]): Map[Xov, Expr] = p match {
    case l: AnyLet if !same(f, l.vdl) => m -- l.vdl.map(_.vari)
    case _ => m
  }

  private def variableonly(t: java.lang.reflect.Type): Boolean = t match {
    case c: Class[?] => c == classOf[Xov]
    case pt: ParameterizedType => pt.getActualTypeArguments.headOption.contains(classOf[Xov])
    case _ => false
  }
  private def keepsvars(f: Any, nf: Any): Boolean = nf match {
    case _: Xov => true
    case l: List[?] => l.forall(_.isInstanceOf[Xov])
    case Some(v) => v.isInstanceOf[Xov]
    case _ => same(f, nf)
  }
}
