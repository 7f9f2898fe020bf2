package kiv.expr

import kiv.signature.GlobalSig

/** New variables whose names clash with no given variable. */
object Variables {
  /** a variable of type ty named after the type (its sort's first letter, or x) and a number;
    * with omit, the name without a number is not tried. mk_current adds it to the current
    * signature. */
  def get_new_var_for_type(ty: Type, omit: Boolean, used: List[Xov], collidevars: List[Xov], consts: Boolean): Xov =
    new_var(ty, false, omit, used ::: collidevars, consts)

  def get_new_vars_for_types(tys: List[Type], flexps: List[Boolean], spvars: List[Xov], forbs: List[Xov],
                             mk_current: Boolean): List[Xov] =
    tys.zip(flexps).foldLeft(List[Xov]()) { case (news, (ty, flexp)) =>
      news :+ new_var(ty, flexp, false, news ::: spvars ::: forbs, mk_current)
    }

  private def new_var(ty: Type, flexp: Boolean, omit: Boolean, forbidden: List[Xov], mk_current: Boolean): Xov = {
    val base0 = ty match {
      case TyAp(tyco, _) if !ty.funtypep && !ty.tupletypep() => tyco.tycosym.name.take(1).toLowerCase
      case _ => "x"
    }
    val base = if (flexp) base0.toUpperCase else base0
    val names = forbidden.map(_.xovsym.name).toSet
    val candidates = (if (omit) LazyList() else LazyList(base)) #::: LazyList.from(0).map(base + _)
    val taken = (name: String) => names.contains(name) ||
      GlobalSig.all_sig_entries(Symbol(name)).exists(e => !(e.isInstanceOf[Xov] && e.asInstanceOf[Xov].typ == ty))
    val x = Xov(Symbol(candidates.find(!taken(_)).get), ty, flexp)
    val cached = GlobalSig.add_cached_entry(x)
    if (mk_current) GlobalSig.add_current_entry(cached)
    cached
  }

  /** metavariables for the variables (as used in pattern entries): $ and the variable's name,
    * numbered where names would repeat; none is named like a variable of avoid */
  private def nice_mvs(vars: List[Xov], avoid: List[Xov]): List[Xov] =
    vars.foldLeft(List[Xov]()) { (mvs, x) =>
      val used = (mvs ::: avoid).map(_.xovsym.name).toSet
      val base = "$" + x.xovsym.name
      val name = (base #:: LazyList.from(1).map(base + _)).find(!used.contains(_)).get
      mvs :+ Xov(Symbol(name), x.typ, x.flexiblep)
    }
  /** metavariables standing for terms, one for each variable */
  def newnicemvs(vars: List[Xov]): List[Xov] = nice_mvs(vars, Nil)
  /** metavariables standing for variables, one for each of vars; lams are the bound variables
    * of the pattern, whose names are avoided */
  def newnicevarmvs(vars: List[Xov], lams: List[Xov]): List[Xov] = nice_mvs(vars, lams)
}

/** Variables and operations by their symbol. */
object OpXovConstrs {
  /** the variable of the current signature with this symbol */
  def mkxov(sym: Symbol): Xov =
    GlobalSig.current_sig_entries(sym).collectFirst { case x: Xov => x }
      .getOrElse(throw zentelio.util.Typeerror("No variable " + sym.name + " in the current signature"))
  /** the operation, as the one instance the signature cache keeps of it */
  def mkcachedop(sym: Symbol, typ: Type, prio: Int, optdef: Option[Expr]): Op =
    GlobalSig.add_cached_entry(Op(sym, typ, prio, optdef))
}

/** Symbols written around their arguments, like |x| or [x]. */
object Outfixsym {
  private val outfixes = List(("|", "|"), ("[", "]"), ("{", "}"), ("<", ">"))
  def outfixsymp(sym: Symbol): Boolean = {
    val name = sym.name
    name.length >= 2 && outfixes.exists { case (l, r) => name.startsWith(l) && name.endsWith(r) }
  }
}

/** Matching of types against types with type variables. */
object Acmatch {
  /** a match of variables to expressions and type variables to types */
  case class Match(matcher: Map[Xov, Expr], tymatcher: Map[TyOv, Type])

  /** the matches of pat against e that extend m; the free variables of pat are the pattern
    * variables, and the arguments of a binary AC operation may match in either order */
  def acimatch(pat: Expr, e: Expr, acilist: kiv.rewrite.ACIList, m: Match): List[Match] = (pat, e) match {
    case (x: Xov, _) =>
      match_typelist(List(x.typ), List(e.typ)).toList.flatMap { tm =>
        val tym = m.tymatcher ++ tm
        if (tm.exists(p => m.tymatcher.get(p._1).exists(_ != p._2))) Nil
        else m.matcher.get(x) match {
          case Some(e1) => if (e1 == e) List(m.copy(tymatcher = tym)) else Nil
          case None => List(Match(m.matcher + (x -> e), tym))
        }
      }
    case (Ap(f1, as1), Ap(f2, as2)) if as1.length == as2.length =>
      val orders = (f1, as1) match {
        case (InstOp(op: Op, _), List(a, b)) if acilist.acp(op) => List(as2, as2.reverse)
        case _ => List(as2)
      }
      acimatch(f1, f2, acilist, m).flatMap(m1 => orders.flatMap(args =>
        as1.zip(args).foldLeft(List(m1)) { case (ms, (p, x)) => ms.flatMap(acimatch(p, x, acilist, _)) }))
    case (InstOp(op1, t1), InstOp(op2, t2)) if op1.opsym == op2.opsym =>
      match_typelist(List(t1), List(t2)).toList.flatMap(tm =>
        if (tm.exists(p => m.tymatcher.get(p._1).exists(_ != p._2))) Nil else List(m.copy(tymatcher = m.tymatcher ++ tm)))
    case _ => if (pat == e) List(m) else Nil
  }

  /** the instance of the type variables of pats that makes them equal to tys */
  def match_typelist(pats: List[Type], tys: List[Type]): Option[Map[TyOv, Type]] = {
    def mt(p: Type, t: Type, m: Map[TyOv, Type]): Option[Map[TyOv, Type]] = (p, t) match {
      case (v: TyOv, _) => m.get(v) match {
        case Some(t1) => if (t1 == t) Some(m) else None
        case None => Some(m + (v -> t))
      }
      case (TyAp(c1, a1), TyAp(c2, a2)) if c1 == c2 && a1.length == a2.length => mts(a1, a2, m)
      case _ => None
    }
    def mts(ps: List[Type], ts: List[Type], m: Map[TyOv, Type]): Option[Map[TyOv, Type]] =
      ps.zip(ts).foldLeft(Option(m)) { case (om, (p, t)) => om.flatMap(mt(p, t, _)) }
    if (pats.length != tys.length) None else mts(pats, tys, Map())
  }
}

/** Substitution of types for type variables. */
object TypeSubst {
  def typesubst(ty: Type, m: Map[TyOv, Type]): Type = ty match {
    case v: TyOv => m.getOrElse(v, v)
    case TyAp(c, args) => Type.mktyap(c, args.map(typesubst(_, m)))
    case _ => ty
  }
  /** the type variables of pats with the types that make them equal to tys */
  def typematch_list(pats: List[Type], tys: List[Type]): Option[(List[TyOv], List[Type])] =
    Acmatch.match_typelist(pats, tys).map(m => (m.keys.toList, m.values.toList))
}
