package kiv.spec

import kiv.expr._
import kiv.prog._
import kiv.signature.GlobalSig
import zentelio.util.Typeerror

/** Applying a mapping (a Sigmap) to types, operations, variables, expressions and programs.
  * A sort may be mapped to several types, so a variable or an expression of that sort becomes a
  * list of variables or expressions (one per part); where one expression is needed, the parts are
  * put into a tuple. Operations implemented by procedures (only allowed when simple is false) give
  * programs that compute their results before the expression is evaluated. */
object MappingFct {
  def single_type(tys: List[Type]): Type = if (tys.length == 1) tys.head else Type.mktuptype(tys)
  /** the expression, or the tuple of the expressions */
  def tuple_expr(es: List[Expr]): Expr =
    if (es.length == 1) es.head
    else {
      val tys = es.map(_.typ)
      Ap(InstOp(GlobalSig.mktupconstr(es.length), Type.mkfuntype(tys, Type.mktuptype(tys))), es)
    }
  private def nomapprog(what: String) = throw Typeerror("mapping: an operation implemented by a procedure in " + what)

  /** f applied to args, beta-reduced when f is a lambda expression */
  def beta(f: Expr, args: List[Expr]): Expr = f match {
    case Lambda(vl, body) if vl.length == args.length => body.subst(vl, args, false, false)
    case _ => Ap(f, args)
  }
  /** e with its types instantiated so that its type becomes ty */
  def inst_type(e: Expr, ty: Type): Expr =
    if (e.typ == ty) e
    else Acmatch.match_typelist(List(e.typ), List(ty)) match {
      case Some(m) if m.nonEmpty => SymTransform.map_any(e, { case t: Type => TypeSubst.typesubst(t, m) }).asInstanceOf[Expr]
      case _ => e
    }

  def map_type(ty: Type, sm: Sortmap): List[Type] = ty match {
    case TyAp(tyco, args) =>
      if (ty.funtypep) {
        val argtys = ty.typelist.flatMap(map_type(_, sm))
        val restys = map_type(ty.typ, sm)
        if (argtys == ty.typelist && restys == List(ty.typ)) List(ty) else restys.map(Type.mkfuntype(argtys, _))
      } else if (ty.tupletypep()) {
        val parts = args.flatMap(map_type(_, sm))
        if (parts == args) List(ty) else List(single_type(parts))
      } else {
        val margs = args.map(a => single_type(map_type(a, sm)))
        sm.lookup(tyco, margs).getOrElse(List(if (margs == args) ty else Type.mktyap(tyco, margs)))
      }
    case _ => List(ty)
  }
  def map_methodtype(mt: MethodType, sm: Sortmap): MethodType = {
    val nmt = MethodType(mt.mvalueparams.flatMap(map_type(_, sm)), mt.mvarparams.flatMap(map_type(_, sm)),
      mt.moutparams.flatMap(map_type(_, sm)), single_type(map_type(mt.resulttype, sm)), mt.thisparam)
    if (nmt == mt) mt else nmt
  }

  def map_xov_single(x: Xov, h: Sigmap): Xov = h.get(x) match {
    case Some(List(y)) => y
    case Some(ys) => throw Typeerror("mapping: variable " + x.xovsym.name + " is mapped to " + ys.length + " variables")
    case None =>
      val tys = map_type(x.typ, h.sortmap)
      if (tys == List(x.typ)) x else Xov(x.xovsym, single_type(tys), x.flexiblep)
  }
  def map_xov(x: Xov, h: Sigmap): List[Xov] = h.get(x).getOrElse(List(map_xov_single(x, h)))
  def map_proc(p: Proc, h: Sigmap): Proc = h.mapping.procmap(p).getOrElse {
    val mt = map_methodtype(p.proctype, h.sortmap)
    if (mt eq p.proctype) p else Proc(p.procsym, mt)
  }
  /** the operations representing op: the renamed one, or one per part of its mapped type */
  def map_op(op: Op, h: Sigmap): List[Op] = h.mapping.opren(op) match {
    case Some(r) => List(r)
    case None =>
      val tys = map_type(op.typ, h.sortmap)
      if (tys == List(op.typ)) List(op)
      else if (tys.length == 1) List(Op(op.opsym, tys.head, op.prio, None))
      else tys.zipWithIndex.map { case (t, i) => Op(Symbol(op.opsym.name + "_" + (i + 1)), t, op.prio, None) }
  }
  def map_op_single(op: Op, h: Sigmap): Op = h.mapping.opmap(op) match {
    case Some(List(Isexpr(InstOp(o: Op, _)))) => o
    case Some(_) => throw Typeerror("mapping: operation " + op.opsym.name + " is not mapped to an operation")
    case None => map_op(op, h) match {
      case List(o) => o
      case _ => throw Typeerror("mapping: operation " + op.opsym.name + " is mapped to several operations")
    }
  }

  /** the expressions representing the operation rawop at type ity */
  def map_instop(e: Expr, rawop: NumOp, ity: Type, h: Sigmap): List[Expr] = {
    val tys = map_type(ity, h.sortmap)
    rawop match {
      case op: Op => h.mapping.opmap(op) match {
        case Some(targets) =>
          if (targets.length != tys.length) throw Typeerror("mapping: wrong number of parts for " + op.opsym.name)
          targets.zip(tys).map {
            case (Isexpr(te), t) => inst_type(te, t)
            case (Isproc(_), _) => throw Typeerror("mapping: operation " + op.opsym.name + " implemented by a procedure is used without arguments")
          }
        case None =>
          val ops = map_op(op, h)
          if (ops.length != tys.length) throw Typeerror("mapping: wrong number of parts for " + op.opsym.name)
          ops.zip(tys).map { case (o, t) => if ((o eq op) && (t eq ity)) e else InstOp(o, t) }
      }
      case Numint(n, t) => val mt = single_type(map_type(t, h.sortmap)); List(if (mt eq t) e else InstOp(Numint(n, mt), mt))
      case Numstring(s, t) => val mt = single_type(map_type(t, h.sortmap)); List(if (mt eq t) e else InstOp(Numstring(s, mt), mt))
      case _ => List(e)
    }
  }

  /** the conjunction of the restrictions of the mapped sorts of the variables */
  def restriction(vl: List[Xov], h: Sigmap): Expr = FormulaFct.mk_t_f_conjunction(vl.flatMap { x =>
    val r = h.sortmap.restriction(x.typ)
    if (r.truep) Nil else List(beta(r, map_xov(x, h)))
  })

  private def procop(op: Op, h: Sigmap): Option[Proc] = h.mapping.opmap(op) match {
    case Some(List(Isproc(p))) => Some(p)
    case _ => None
  }

  /** the program computing the parts (None if there is none) and the parts of e */
  def hmap_expr(e: Expr, h: Sigmap, simple: Boolean): (Option[PExpr], List[Expr]) = e match {
    case x: Xov => (None, map_xov(x, h))
    case InstOp(rawop, ity) => (None, map_instop(e, rawop, ity, h))
    case Ap(f, args) =>
      val margs0 = args.map(hmap_expr(_, h, simple))
      val argprog = ApplyMapping.mk_compound(margs0.map(_._1))
      val margs = margs0.flatMap(_._2)
      if (e.eqp) {
        val eqe = h.sortmap.equality(args.head.typ)
        val n = margs.length / 2
        val res =
          if (!eqe.truep) beta(eqe, margs)
          else if (n == 1) Exprfuns.mkeq(margs(0), margs(1))
          else FormulaFct.mk_t_f_conjunction((0 until n).toList.map(i => Exprfuns.mkeq(margs(i), margs(n + i))))
        (argprog, List(res))
      } else f match {
        case InstOp(op: Op, _) if procop(op, h).isDefined =>
          if (simple) nomapprog("a simple mapping")
          val (prog, results) = call_for_op(procop(op, h).get, margs, e.allvars ::: h.varmap.values.flatten.toList)
          (ApplyMapping.mkcompound(argprog, Some(prog)), results)
        case _ =>
          val (fprog, fs) = hmap_expr(f, h, simple)
          if (margs == args && fs == List(f)) (argprog, List(e))
          else (ApplyMapping.mkcompound(fprog, argprog), fs.map(beta(_, margs)))
      }
    case Lambda(vl, body) =>
      val nvl = vl.flatMap(map_xov(_, h))
      val (bp, bs) = hmap_expr(body, h, simple)
      if (bp.nonEmpty) nomapprog("a lambda expression")
      (None, bs.map(Lambda(nvl, _)))
    case All(vl, fma) =>
      (None, List(ExprConstrs.mkall(vl.flatMap(map_xov(_, h)), FormulaFct.mk_t_f_imp(restriction(vl, h), hmap_fma(fma, h, simple)))))
    case Ex(vl, fma) =>
      (None, List(ExprConstrs.mkex(vl.flatMap(map_xov(_, h)), FormulaFct.mk_t_f_con(restriction(vl, h), hmap_fma(fma, h, simple)))))
    case _ =>
      val pre = new scala.collection.mutable.ListBuffer[PExpr]
      val res = SymTransform.map_fields(e, SymTransform.map_any(_, leaf(h, simple, pre))).asInstanceOf[Expr]
      (ApplyMapping.mk_compound(pre.toList.map(Some(_))), List(res))
  }

  /** the variables that procedure calls of the formula being mapped have taken so far: the calls
    * for the operations of one formula (e.g. on both sides of an equation) get different results */
  private var takenvars: List[Xov] = Nil
  private var fmadepth = 0

  /** a formula: the parts of atomic formulas that need programs are put into diamonds */
  def hmap_fma(e: Expr, h: Sigmap, simple: Boolean): Expr = {
    if (fmadepth == 0) takenvars = Nil
    fmadepth += 1
    try hmap_fma1(e, h, simple) finally fmadepth -= 1
  }

  private def hmap_fma1(e: Expr, h: Sigmap, simple: Boolean): Expr =
    if (e.negp || e.conp || e.disp || e.impp || e.equivp) {
      val Ap(f, args) = e: @unchecked
      val nargs = SymTransform.smap(args, hmap_fma(_, h, simple))
      if (nargs eq args) e else Ap(f, nargs)
    } else {
      val (p, es) = hmap_expr(e, h, simple)
      val r = tuple_expr(es)
      p.fold(r)(Diae(_, r, Nil))
    }

  /** the mapped parts of objects inside formulas and programs; programs needed by expressions are
    * collected in pre */
  private def leaf(h: Sigmap, simple: Boolean, pre: scala.collection.mutable.ListBuffer[PExpr]): PartialFunction[Any, Any] = {
    case e: Expr if e.typ == GlobalSig.bool_type && !e.isInstanceOf[Xov] => hmap_fma(e, h, simple)
    case e: Expr => val (p, es) = hmap_expr(e, h, simple); pre ++= p; tuple_expr(es)
    case p: Prog => hmap_prog(p, h, simple)
    case p: PAp => hmap_pexpr(p, h, simple)
    case l: List[?] if l.nonEmpty && l.forall(_.isInstanceOf[Xov]) =>
      val nl = l.asInstanceOf[List[Xov]].flatMap(map_xov(_, h)); if (nl == l) l else nl
    case ty: Type => single_type(map_type(ty, h.sortmap))
    case op: Op => map_op_single(op, h)
    case p: Proc => map_proc(p, h)
    case mt: MethodType => map_methodtype(mt, h.sortmap)
  }

  /** the program computing the results of the procedure p for the arguments args: value
    * arguments are passed, the other arguments initialise new reference variables; the results are
    * the reference, output and result variables */
  def call_for_op(p: Proc, args: List[Expr], used: List[Xov]): (PExpr, List[Expr]) = {
    val mt = p.proctype
    val nval = mt.mvalueparams.length
    val restys = if (mt.resulttype == GlobalSig.unit_type) Nil else List(mt.resulttype)
    val news = Variables.get_new_vars_for_types(mt.mvarparams ::: mt.moutparams ::: restys,
      (mt.mvarparams ::: mt.moutparams ::: restys).map(_ => false), used ::: takenvars, Nil, false)
    takenvars = news ::: takenvars
    val (vvs, rest) = news.splitAt(mt.mvarparams.length)
    val (outs, rvs) = rest.splitAt(mt.moutparams.length)
    val init: List[PExpr] = if (vvs.isEmpty) Nil else List(Parasg1(vvs.zip(args.drop(nval)).map { case (v, a) => Asg(v, a) }))
    val call = Call(p, Apl(args.take(nval), vvs, outs))
    val callres = if (rvs.isEmpty) call else ReturnAsg(Some(rvs.head), call)
    (ApplyMapping.mk_compound((init :+ callres).map(Some(_))).get, vvs ::: outs ::: rvs)
  }

  /** the parts of the term of an assignment or declaration for the variables xs */
  private def term_parts(t: PExpr, n: Int, h: Sigmap, simple: Boolean, pre: scala.collection.mutable.ListBuffer[PExpr]): List[PExpr] = t match {
    case te: Expr =>
      val (p, es) = hmap_expr(te, h, simple)
      pre ++= p
      if (es.length == n) es else { val (vds, ps) = tuple_expr(es).detuple(n, h); pre ++= vds.map(vd => Parasg1(List(Asg(vd.vari, vd.term)))); ps }
    case _ =>
      val mt = hmap_pexpr(t, h, simple)
      if (n == 1) List(mt) else { val (vds, ps) = mt.detuple(n, h); pre ++= vds.map(vd => Parasg1(List(Asg(vd.vari, vd.term)))); ps }
  }

  def hmap_prog(p: Prog, h: Sigmap, simple: Boolean): PExpr = {
    val pre = new scala.collection.mutable.ListBuffer[PExpr]
    val res: PExpr = p match {
      case Parasg1(asgs) =>
        val nasgs = asgs.flatMap {
          case Asg(x, t) =>
            val xs = map_xov(x, h)
            xs.zip(term_parts(t, xs.length, h, simple, pre)).map { case (y, s) => Asg(y, s): Assign }
          case a => List(SymTransform.map_fields(a, SymTransform.map_any(_, leaf(h, simple, pre))).asInstanceOf[Assign])
        }
        if (nasgs == asgs) p else Parasg1(nasgs)
      case Call(proc, apl) =>
        val (optp, vds, napl) = if (simple) { val (v, a) = apl.ap_simplehmap(h); (None, v, a) } else apl.ap_hmap(h)
        pre ++= optp
        val call = Call(map_proc(proc, h), napl)
        if (vds.isEmpty) call else Let(vds, call, call.typ, call.optreturntype)
      case Let(vdl, body, ty, ort) =>
        val nvdl = map_vdl(vdl, h, simple, pre)
        Let(nvdl, hmap_pexpr(body, h, simple), single_type(map_type(ty, h.sortmap)), ort.map(t => single_type(map_type(t, h.sortmap))))
      case Itllet(vdl, body, ty, ort, b) =>
        val nvdl = map_vdl(vdl, h, simple, pre)
        Itllet(nvdl, hmap_pexpr(body, h, simple), single_type(map_type(ty, h.sortmap)), ort.map(t => single_type(map_type(t, h.sortmap))), b)
      case _ => SymTransform.map_fields(p, SymTransform.map_any(_, leaf(h, simple, pre))).asInstanceOf[PExpr]
    }
    if (pre.isEmpty) res else Comp(ApplyMapping.mk_compound(pre.toList.map(Some(_))).get, res)
  }

  private def map_vdl(vdl: List[Vdecl], h: Sigmap, simple: Boolean, pre: scala.collection.mutable.ListBuffer[PExpr]): List[Vdecl] =
    vdl.flatMap {
      case Vardecl(x, t) =>
        val xs = map_xov(x, h)
        xs.zip(term_parts(t, xs.length, h, simple, pre)).map { case (y, s) => Vardecl(y, s): Vdecl }
      case Rvardecl(x) => map_xov(x, h).map(Rvardecl(_))
    }

  def hmap_pexpr(pe: PExpr, h: Sigmap, simple: Boolean): PExpr = pe match {
    case e: Expr =>
      val (p, es) = hmap_expr(e, h, simple)
      val r = tuple_expr(es)
      p.fold[PExpr](r)(q => Comp(q, ReturnProg0(None, Some(r), r.typ)))
    case p: Prog => hmap_prog(p, h, simple)
    case PAp(proc, apl) =>
      val (optp, vds, napl) = if (simple) { val (v, a) = apl.ap_simplehmap(h); (None, v, a) } else apl.ap_hmap(h)
      if (optp.nonEmpty || vds.nonEmpty) throw Typeerror("mapping: the arguments of a procedure used as a term need a program")
      PAp(map_proc(proc, h), napl)
    case _ => pe
  }
}

/** Mapping of types. */
trait ApplyMappingType { self: Type =>
  /** the types representing this type under the sort map */
  def ap_hmap(sortmap: Sortmap): List[Type] = MappingFct.map_type(this, sortmap)
  /** the type under the mapping, a tuple type when it is mapped to several types */
  def apply_mapping_simple(mapping: Mapping): Type = MappingFct.single_type(ap_hmap(mapping.sortmap))
}
trait ApplyMorphismType { self: Type =>
  def apply_morphism(morphism: Morphism): Type = morphism.ap_type(this)
}

/** Morphism and mapping of operations. */
trait ApplyMorphismOp { self: Op =>
  def ap_morphism_op(morphism: Morphism): Op = morphism.ap_op(this)
}
trait ApplyMappingOp { self: Op =>
  def ap_hmap_op_simple(hmap: Sigmap): Op = MappingFct.map_op_single(this, hmap)
  /** the programs (none or one) and the expressions representing the operation */
  def ap_hmap_op(hmap: Sigmap): (List[PExpr], List[Expr]) = {
    val (p, es) = MappingFct.hmap_expr(toInstOp, hmap, false)
    (p.toList, es)
  }
  /** the well-founded predicate mapped, as the goal of its lemma (no goal if it is not mapped to a
    * predicate) */
  def apply_mapping_prd(mapping: Mapping, gspec: Spec, avars: List[Xov]): kiv.lemmabase.Lemmagoal = {
    val (ps, es) = ap_hmap_op(mapping.toSigMap(Nil, gspec.specvars, avars))
    es match {
      case List(InstOp(op: Op, _)) if ps.isEmpty => kiv.lemmabase.Noethgoal(op)
      case _ => kiv.lemmabase.Nogoalnoeth
    }
  }
}

/** Morphism and mapping of variables. */
trait ApplyMorphismXov { self: Xov =>
  def ap_morphism_xov(morphism: Morphism): Xov = morphism.ap_xov(this)
}
trait ApplyMappingXov { self: Xov =>
  def apply_mapping_xov(hmap: Sigmap): Xov = MappingFct.map_xov_single(this, hmap)
}

/** Morphism of procedures. */
trait ApplyMorphismProc { self: Proc =>
  def apply_morphism(morphism: Morphism): Proc = morphism.ap_proc(this)
}

/** Morphism of expressions, programs and procedure applications. */
trait ApplyMorphismExpr { self: Expr =>
  def ap_morphism(morphism: Morphism): PExpr = morphism.ap_any(this).asInstanceOf[PExpr]
  def apply_morphism(morphism: Morphism): Expr = apply_morphism_pexpr(morphism).asInstanceOf[Expr]
}
trait ApplyMorphismProg { self: Prog =>
  def ap_morphism(morphism: Morphism): PExpr = morphism.ap_any(this).asInstanceOf[PExpr]
}
trait ApplyMorphismPAp { self: PAp =>
  def ap_morphism(morphism: Morphism): PExpr = morphism.ap_any(this).asInstanceOf[PExpr]
}

/** Mapping of expressions and programs. */
trait ApplyMappingPExpr { self: PExpr =>
  def ap_simplehmap_pexpr(hmap: Sigmap): PExpr = MappingFct.hmap_pexpr(this, hmap, true)
  def ap_hmap_pexpr(hmap: Sigmap): PExpr = MappingFct.hmap_pexpr(this, hmap, false)
  /** n expressions for the parts of this (mapped) expression: its arguments if it is a tuple, else
    * the selections from a new variable declared with this value */
  def detuple(n: Int, hmap: Sigmap): (List[Vardecl], List[PExpr]) =
    if (n == 1) (Nil, List(this))
    else this match {
      case Ap(InstOp(op, _), args) if (op.opsym eq GlobalSig.tupconstrsym) && args.length == n => (Nil, args)
      case _ =>
        val v = Variables.get_new_var_for_type(typ, false, allvars ::: hmap.varmap.values.flatten.toList, Nil, false)
        (List(Vardecl(v, this)), (1 to n).toList.map(i =>
          Ap(InstOp(GlobalSig.mktupsel(i, n), Type.mkfuntype(List(typ), typ.typeargs(i - 1))), List(v))))
    }
}
trait ApplyMappingExpr { self: Expr =>
  def ap_simplehmap(hmap: Sigmap): List[Expr] = MappingFct.hmap_expr(this, hmap, true)._2
  def ap_hmap(hmap: Sigmap): (Option[PExpr], List[Expr]) = MappingFct.hmap_expr(this, hmap, false)
  def ap_simplehmap_fma(hmap: Sigmap): Expr = MappingFct.hmap_fma(this, hmap, true)
  def ap_hmap_fma(hmap: Sigmap): Expr = MappingFct.hmap_fma(this, hmap, false)
  /** the mapped expression: the program computing it (Skip if none) and its parts */
  def apply_mapping(mapping: Mapping, genvars: List[Xov], actvars: List[Xov]): (PExpr, List[Expr]) = {
    val hmap = mapping.toSigMap(allvars, genvars, actvars)
    val (p, es) = MappingFct.hmap_expr(this, hmap, ApplyMapping.is_simple_hmap(hmap, mapping.progopli))
    (p.getOrElse(Skip), es)
  }
  def apply_mapping_expr_simple(mapping: Mapping, genvars: List[Xov], actvars: List[Xov]): Expr = {
    val hmap = mapping.toSigMap(allvars, genvars, actvars)
    if (typ == GlobalSig.bool_type) ap_simplehmap_fma(hmap) else MappingFct.tuple_expr(ap_simplehmap(hmap))
  }
}
