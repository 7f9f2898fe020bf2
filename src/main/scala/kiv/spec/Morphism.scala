package kiv.spec

import kiv.expr._
import kiv.prog._
import kiv.signature.GlobalSig
import kiv.util.KivType
import zentelio.util.Typeerror

/* Morphisms (renamings of symbols) and mappings (the instantiation of parameter symbols by
 * symbols, expressions or procedures of an actual specification). */

/** One renaming of a morphism or mapping: a sort to a type, an operation, variable or procedure to
  * another one. */
sealed abstract class Symren extends KivType {
  def sortrenp: Boolean = false
  def sort: TyCo = throw Typeerror(List(simpleClassName + ".sort undefined"))
  def rentype: Type = throw Typeerror(List(simpleClassName + ".rentype undefined"))
}
/** the sort sorttype (with its type parameters, e.g. list(A)) renamed to rentype (e.g. seq(A)) */
case class Sortren(sorttype: Type, override val rentype: Type) extends Symren {
  override def sortrenp = true
  override def sort: TyCo = sorttype.tyco
}
case class Opren(op: Op, renop: Op) extends Symren
case class Varren(xov: Xov, renxov: Xov) extends Symren
case class Procren(proc: Proc, renproc: Proc) extends Symren

/** A renaming of sorts, operations, variables and procedures. */
case class Morphism(symrenlist: List[Symren]) extends KivType with kiv.latex.LatexSpecificationMorphism {
  private lazy val sortrens: List[(Type, Type)] = symrenlist.collect { case Sortren(st, rt) => (st, rt) }
  private lazy val oprens: Map[Op, Op] = symrenlist.collect { case Opren(o, r) => (o, r) }.toMap
  private lazy val varrens: Map[Xov, Xov] = symrenlist.collect { case Varren(x, y) => (x, y) }.toMap
  private lazy val procrens: Map[Proc, Proc] = symrenlist.collect { case Procren(p, q) => (p, q) }.toMap

  /** the type with renamed sorts; the type itself when nothing changes */
  def ap_type(ty: Type): Type = ty match {
    case TyAp(tyco, args) =>
      val margs = SymTransform.smap(args, ap_type)
      if (ty.funtypep) { if (margs eq args) ty else Type.mkfuntype(margs.init, margs.last) }
      else if (ty.tupletypep()) { if (margs eq args) ty else Type.mktuptype(margs) }
      else Sortmap.lookup(sortrens.map { case (st, rt) => (st, List(rt)) }, tyco, margs) match {
        case Some(List(rt)) => rt
        case _ => if (margs eq args) ty else Type.mktyap(tyco, margs)
      }
    case _ => ty
  }
  def ap_numop(op: NumOp): NumOp = op match {
    case o: Op => ap_op(o)
    case Numint(n, t) => val mt = ap_type(t); if (mt eq t) op else Numint(n, mt)
    case Numstring(s, t) => val mt = ap_type(t); if (mt eq t) op else Numstring(s, mt)
    case _ => op
  }
  def ap_op(op: Op): Op = oprens.getOrElse(op, {
    val mt = ap_type(op.typ)
    val mdef = op.optdef.map(d => ap_any(d).asInstanceOf[Expr])
    if ((mt eq op.typ) && mdef == op.optdef) op else Op(op.opsym, mt, op.prio, mdef)
  })
  def ap_xov(x: Xov): Xov = varrens.getOrElse(x, {
    val mt = ap_type(x.typ)
    if (mt eq x.typ) x else Xov(x.xovsym, mt, x.flexiblep)
  })
  def ap_proc(p: Proc): Proc = procrens.getOrElse(p, {
    val mt = ap_any(p.proctype).asInstanceOf[MethodType]
    if (mt eq p.proctype) p else Proc(p.procsym, mt)
  })
  /** any object with the morphism applied to all types, operations, variables and procedures in it */
  def ap_any(x: Any): Any = SymTransform.map_any(x, {
    case ty: Type => ap_type(ty)
    case op: NumOp => ap_numop(op)
    case v: Xov => ap_xov(v)
    case p: Proc => ap_proc(p)
  })
}

/** One entry of a mapping. */
sealed abstract class Symmap extends KivType {
  def sortmapp: Boolean = false
  def sort: TyCo = throw Typeerror(List(simpleClassName + ".sort undefined"))
  def maptypelist: List[Type] = throw Typeerror(List(simpleClassName + ".maptypelist undefined"))
  def restrexpr: Expr = throw Typeerror(List(simpleClassName + ".restrexpr undefined"))
  def eqexpr: Expr = throw Typeerror(List(simpleClassName + ".eqexpr undefined"))
}
/** the sort sorttype is represented by the tuple of maptypelist; only tuples satisfying restrexpr
  * represent values, and eqexpr is their equality (both true_op when there is none) */
case class Sortsymmap(sorttype: Type, override val maptypelist: List[Type], override val restrexpr: Expr,
                      override val eqexpr: Expr) extends Symmap {
  override def sortmapp = true
  override def sort: TyCo = sorttype.tyco
}
/** the operation op is implemented by one expression or procedure per part of its result */
case class Opsymmap(op: Op, targets: List[Exprorproc]) extends Symmap {
  def progopp: Boolean = targets.exists(_.isInstanceOf[Isproc])
}
/** the procedure proc is implemented by the procedure target */
case class Procsymmap(proc: Proc, target: Proc) extends Symmap

/** What an operation is mapped to: an expression or a procedure. */
sealed abstract class Exprorproc extends KivType with ApplyMappingExprorproc
case class Isexpr(expr: Expr) extends Exprorproc
case class Isproc(proc: Proc) extends Exprorproc

/** A variable mapped to several variables (one per part of its mapped sort). */
case class Varmap(xov: Xov, mapvarlist: List[Xov]) extends KivType

/** The sort part of a mapping: each sort (with type parameters) to the list of types representing
  * it, with restriction and equality. */
case class Sortmap(entries: List[(Type, List[Type])], restrictions: List[(Type, Expr)], equalities: List[(Type, Expr)]) {
  def lookup(tyco: TyCo, args: List[Type]): Option[List[Type]] = Sortmap.lookup(entries, tyco, args)
  /** the restriction of the sort of ty (true_op if none) */
  def restriction(ty: Type): Expr = Sortmap.find(restrictions, ty).getOrElse(GlobalSig.true_op)
  def equality(ty: Type): Expr = Sortmap.find(equalities, ty).getOrElse(GlobalSig.true_op)
}
object Sortmap {
  /** the types that the sort tyco applied to args is mapped to */
  def lookup(entries: List[(Type, List[Type])], tyco: TyCo, args: List[Type]): Option[List[Type]] =
    entries.iterator.collect {
      case (pat @ TyAp(pc, _), tys) if pc == tyco =>
        Acmatch.match_typelist(List(pat), List(Type.mktyap(tyco, args))).map(m => tys.map(TypeSubst.typesubst(_, m)))
    }.flatten.nextOption()
  def find[A](entries: List[(Type, A)], ty: Type): Option[A] = ty match {
    case TyAp(tyco, args) => entries.collectFirst {
      case (pat @ TyAp(pc, _), a) if pc == tyco && Acmatch.match_typelist(List(pat), List(ty)).isDefined => a
    }
    case _ => None
  }
}

/** A mapping: symmaplist maps the parameter symbols, symrenlist renames the other symbols and
  * varmapli gives the variables for the variables of mapped sorts. */
case class Mapping(symmaplist: List[Symmap], symrenlist: List[Symren], varmapli: List[Varmap])
  extends KivType with MorphismFctMapping with kiv.latex.LatexSpecificationMapping
{
  /** the sort entries: mapped sorts and renamed sorts */
  def sortmap: Sortmap = Sortmap(
    symmaplist.collect { case Sortsymmap(st, tys, _, _) => (st, tys) } ::: symrenlist.collect { case Sortren(st, rt) => (st, List(rt)) },
    symmaplist.collect { case Sortsymmap(st, _, r, _) if !r.truep => (st, r) },
    symmaplist.collect { case Sortsymmap(st, _, _, e) if !e.truep => (st, e) })
  /** the mapping entries of operations implemented by procedures */
  def progopli: List[Opsymmap] = symmaplist.collect { case om: Opsymmap if om.progopp => om }
  /** all mapping entries, with the renamings of sorts as mappings to one type */
  def extsymmaplist: List[Symmap] =
    symmaplist ::: symrenlist.collect { case Sortren(st, rt) => Sortsymmap(st, List(rt), GlobalSig.true_op, GlobalSig.true_op) }
  def opmap(op: Op): Option[List[Exprorproc]] = symmaplist.collectFirst { case Opsymmap(o, ts) if o == op => ts }
  def opren(op: Op): Option[Op] = symrenlist.collectFirst { case Opren(o, r) if o == op => r }
  def procmap(p: Proc): Option[Proc] =
    symmaplist.collectFirst { case Procsymmap(q, t) if q == p => t }.orElse(symrenlist.collectFirst { case Procren(q, t) if q == p => t })

  /** the map of the variables vars: given ones from varmapli, renamed ones from symrenlist, and
    * otherwise the variable with its mapped type, or new variables (clashing with none of genvars
    * and actvars) when the type is mapped to several types or the name is taken */
  def toSigMap(vars: List[Xov], genvars: List[Xov], actvars: List[Xov]): Sigmap = {
    val sm = sortmap
    val fixed = varmapli.map(vm => (vm.xov, vm.mapvarlist)) ::: symrenlist.collect { case Varren(x, y) => (x, List(y)) }
    val (entries, _) = vars.foldLeft((fixed, fixed.flatMap(_._2) ::: actvars)) { case ((acc, used), x) =>
      if (acc.exists(_._1 == x)) (acc, used)
      else {
        val tys = x.typ.ap_hmap(sm)
        val nvs =
          if (tys == List(x.typ)) List(x)
          else if (tys.length == 1 && !used.exists(y => (y.xovsym eq x.xovsym) && y.typ != tys.head)) List(Xov(x.xovsym, tys.head, x.flexiblep))
          else Variables.get_new_vars_for_types(tys, tys.map(_ => x.flexiblep), used, genvars, false)
        (acc :+ (x, nvs), used ::: nvs)
      }
    }
    Sigmap(this, sm, entries.toMap)
  }
}

/** A mapping with the variables chosen for the variables of one object (see Mapping.toSigMap). */
case class Sigmap(mapping: Mapping, sortmap: Sortmap, varmap: Map[Xov, List[Xov]]) {
  def get(x: Xov): Option[List[Xov]] = varmap.get(x)
}

/** Helpers for applying mappings. */
object ApplyMapping {
  /** no operation is implemented by a procedure, so no programs arise */
  def is_simple_hmap(hmap: Sigmap, progopli: List[Opsymmap]): Boolean = progopli.isEmpty && hmap.mapping.progopli.isEmpty
  def is_simple_mapping(extsymmaplist: List[Symmap], progopli: List[Opsymmap]): Boolean =
    progopli.isEmpty && !extsymmaplist.exists { case om: Opsymmap => om.progopp; case _ => false }
  /** the programs run one after the other (None if there is none) */
  def mk_compound(progs: List[Option[PExpr]]): Option[PExpr] = progs.flatten match {
    case Nil => None
    case ps => Some(ps.reduceRight((p1, p2) => Comp(p1, p2)))
  }
  def mkcompound(p1: Option[PExpr], p2: Option[PExpr]): Option[PExpr] = mk_compound(List(p1, p2))
}

/** Structural maps over expressions, programs and the objects containing them. */
object SymTransform {
  /** the list with f applied to each element; the list itself when no element changes */
  def smap[A](l: List[A], f: A => A): List[A] = {
    val nl = l.map(f)
    if (nl.corresponds(l)((a, b) => a.asInstanceOf[AnyRef] eq b.asInstanceOf[AnyRef])) l else nl
  }
  /** x with leaf applied where it is defined, and elsewhere rebuilt from its mapped fields (inside
    * lists, options and case classes); x itself when nothing changes */
  def map_any(x: Any, leaf: PartialFunction[Any, Any]): Any =
    if (leaf.isDefinedAt(x)) leaf(x)
    else x match {
      case l: List[?] => smap(l.asInstanceOf[List[Any]], map_any(_, leaf))
      case Some(y) => val ny = map_any(y, leaf); if (ny.asInstanceOf[AnyRef] eq y.asInstanceOf[AnyRef]) x else Some(ny)
      case p: Product if p.productArity > 0 => map_fields(p, map_any(_, leaf))
      case _ => x
    }
  /** the case class p rebuilt with f applied to its fields; p itself when no field changes */
  def map_fields(p: Product, f: Any => Any): Any = {
    val fields = p.productIterator.toList
    val nfields = smap(fields, f)
    if (nfields eq fields) p
    else {
      val ctor = p.getClass.getConstructors.find(_.getParameterCount == fields.length)
        .getOrElse(throw Typeerror("cannot rebuild an object of class " + p.getClass.getSimpleName))
      val res = ctor.newInstance(nfields.map(_.asInstanceOf[AnyRef]): _*)
      (p, res) match {
        case (d1: Anydeclaration, d2: Anydeclaration) => d2.location = d1.location; d2.preprog = d1.preprog
        case _ =>
      }
      res
    }
  }
}
