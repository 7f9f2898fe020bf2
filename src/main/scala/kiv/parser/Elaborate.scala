/*
 * Infers types for parsed pre-expressions and pre-programs by listing their possible readings
 * lazily: each infer function returns a LazyList of Readings, each holding a type, a substitution
 * for inference variables and a build closure. The substitution is an immutable map threaded left
 * to right through arguments, so later parts see what earlier parts fixed. When a choice leads to
 * no reading, the next alternative of an earlier part is tried. The elab entry points take the
 * first surviving reading, run its build with that reading's final substitution, and throw a
 * Typeerror when nothing fits. The allowmvs flag is switched on only around pattern elaboration
 * and decides whether metavariable lookups are accepted.
 */
package kiv.parser

import kiv.expr._
import kiv.mvmatch._
import kiv.prog._
import kiv.signature.GlobalSig
import zentelio.printer.Location
import zentelio.util.Typeerror

/** Type inference for parsed expressions and programs (mixed into Parse): the symbols are looked up
  * in the parser's signature, overloaded operations are resolved by the types of their arguments,
  * and polymorphic operations get their instance types. Every way to read a pre-expression is a
  * Reading; the readings are tried in order and the first that fits is taken. */
trait ParseElaborate {
  // The self-type lets this trait call Parse members such as sigentries and pretypetotype without
  // defining them.
  this: Parse =>

  /**
   * Bindings may chain, one variable bound to another, so lookups go through walk. Because the map
   * is immutable, each alternative reading keeps its own bindings.
   */
  type Subst = Map[TyOv, Type]
  /** a reading of a pre-expression: its type (with inference variables bound in subst) and how to
    * build it once all types are known */
  case class Reading(ty: Type, subst: Subst, build: Subst => Any)
  /** a variable bound by a declaration (parameter, let, quantifier) */
  case class Bound(name: String, ty: Type, flexp: Boolean) {
    /**
     * The type is resolved under the final substitution, so a binder that got a fresh variable
     * takes the type inferred from its uses; for example, with ?3 bound to nat it becomes a nat
     * variable.
     */
    def xov(s: Subst): Xov = mkxov(Symbol(name), resolve(ty, s), flexp)
  }
  type Env = Map[String, Bound]

  /**
   * Shared by all elaborations of this instance and never reset, so inference variable names stay
   * distinct across calls.
   */
  private var infercounter = 0
  /** a new inference variable; its name cannot be written in a type */
  def freshty(): TyOv = { infercounter += 1; TyOv(Symbol("?" + infercounter)) }
  /**
   * Only "?"-named variables may be bound by unify. A user type variable such as A unifies only
   * with itself.
   */
  private def infervarp(ty: Type): Boolean = ty match {
    case TyOv(sym) => sym.name.startsWith("?")
    case _ => false
  }

  /**
   * Follows the chain at the head only. With s = {?1 -> ?2, ?2 -> nat}, walk(?1) gives nat, while
   * the arguments of a TyAp are left as they are.
   */
  def walk(ty: Type, s: Subst): Type = ty match {
    case v: TyOv if s.contains(v) => walk(s(v), s)
    case _ => ty
  }
  /**
   * The occurs check stops ?1 from being bound to a type containing ?1, such as ?1 -> nat, which
   * would make walk and resolve recurse without end.
   */
  private def occurs(v: TyOv, ty: Type, s: Subst): Boolean = walk(ty, s) match {
    case w: TyOv => w == v
    case TyAp(_, args) => args.exists(occurs(v, _, s))
    case _ => false
  }
  /**
   * Returns the extended substitution, or None when the types clash. Example: unify(?1 -> nat, int
   * -> ?2, {}) matches two applications of the same constructor and arity, then folds over the
   * argument pairs to get {?1 -> int, ?2 -> nat}. The equality case comes first so that a variable
   * is never bound to itself.
   */
  def unify(a: Type, b: Type, s: Subst): Option[Subst] = (walk(a, s), walk(b, s)) match {
    case (x, y) if x == y => Some(s)
    case (v: TyOv, t) if infervarp(v) => if (occurs(v, t, s)) None else Some(s + (v -> t))
    case (t, v: TyOv) if infervarp(v) => if (occurs(v, t, s)) None else Some(s + (v -> t))
    // Constructors are compared by identity of their symbol. A difference in arity fails.
    case (TyAp(c1, a1), TyAp(c2, a2)) if (c1.tycosym eq c2.tycosym) && a1.length == a2.length =>
      a1.zip(a2).foldLeft(Option(s)) { case (os, (t1, t2)) => os.flatMap(unify(t1, t2, _)) }
    case _ => None
  }

  /** the final type: inference variables replaced by their values (unbound ones by the type
    * variable A), built from the canonical types of the signature */
  def resolve(ty: Type, s: Subst): Type = walk(ty, s) match {
    // Inference variables that are still unbound become the type variable A, and user type
    // variables are mapped through the signature.
    case v: TyOv => if (infervarp(v)) GlobalSig.typevara else GlobalSig.real_tyov(v)
    case t @ TyAp(tyco, args) =>
      val args1 = args.map(resolve(_, s))
      // The eq checks keep the same object when resolving changed no argument. Function types are
      // rebuilt with mkfuntype, and all other applications go through the signature's type cache.
      if (t.funtypep) { if (args1.zip(args).forall(p => p._1 eq p._2)) t else Type.mkfuntype(args1.init, args1.last) }
      else if (args1.zip(args).forall(p => p._1 eq p._2)) GlobalSig.cached_type(t)
      else GlobalSig.cached_type(Type.mktyap(tyco, args1))
    case t => t
  }

  /** the type with its type variables renamed to new inference variables (a polymorphic
    * operation's instance) */
  def instantiate(ty: Type): Type = {
    val tyovs = ty.vars_of_type
    // A type without type variables is returned as it is. Otherwise each variable gets one fresh
    // variable, so every A in A × A → A maps to the same ?n.
    if (tyovs.isEmpty) ty else instantiate_with(ty, tyovs.map(v => (v: Type, freshty(): Type)).toMap)
  }
  private def instantiate_with(ty: Type, m: Map[Type, Type]): Type = ty match {
    case v: TyOv => m.getOrElse(v, v)
    case TyAp(c, args) => TyAp(c, args.map(instantiate_with(_, m)))
    case _ => ty
  }

  /** the variable, as the signature's cached entry */
  def mkxov(sym: Symbol, ty: Type, flexp: Boolean): Xov = GlobalSig.add_cached_entry(Xov(sym, ty, flexp))

  private def err(msg: String, loc: Location): Nothing = throw Typeerror(msg, loc)

  // ---------------------------------------------------------------- expressions

  /** metavariables are allowed (patterns are read) */
  var allowmvs: Boolean = false

  /**
   * The list is lazy, so alternatives are computed only on demand. Since elaboration takes
   * headOption, readings after the first fitting one are never built.
   */
  type LL = LazyList[Reading]

  /** the variables of the signature with this name */
  def sig_xovs(name: String): List[Xov] = sigentries(Symbol(name)).collect { case x: Xov => x }
  /** the operations (and numerals) of the signature with this symbol */
  def sig_ops(sym: Symbol): List[NumOp] = sigentries(sym).collect { case op: NumOp => op }
  /** the metavariable with this symbol */
  def sig_mv(symloc: zentelio.printer.SymbolAndLocation): Metavar = {
    if (!allowmvs) err("Metavariable " + symloc.sym.name + " outside a pattern", symloc.loc)
    sigentries(symloc.sym).collectFirst { case mv: Metavar => mv }.getOrElse(
      err("Unknown metavariable " + symloc.sym.name, symloc.loc))
  }

  private def one(r: Reading): LL = LazyList(r)
  /**
   * Keeps only the readings whose type unifies with ty, each carrying its extended substitution.
   */
  private def expect(rs: LL, ty: Type): LL = rs.flatMap(r => unify(r.ty, ty, r.subst).map(s => r.copy(subst = s)))
  /**
   * The second list is by-name and is evaluated only when the first has no element. The nonEmpty
   * test forces at most the first element of rs1.
   */
  private def orelse(rs1: LL, rs2: => LL): LL = if (rs1.nonEmpty) rs1 else rs2

  /** the readings of a variable name: bound ones first, then those of the signature */
  private def var_readings(name: String, optpretype: Option[PreType], env: Env, s: Subst): LL =
    // A bound variable shadows the signature and gives exactly one reading. Among signature
    // variables, those fitting the annotation come first; if none fits, all are returned
    // unfiltered, so the mismatch is reported by whatever later expects a type.
    env.get(name) match {
      case Some(b) => one(Reading(b.ty, s, b.xov))
      case None =>
        val xs = LazyList.from(sig_xovs(name)).map(x => Reading(x.typ, s, _ => x))
        optpretype match {
          case Some(pt) => orelse(expect(xs, pretypetotype(pt)), xs)
          case None => xs
        }
    }

  /** the readings of an operation symbol used as a constant (or a function value) */
  private def op_readings(sym: Symbol, env: Env, s: Subst): LL = {
    // Each operation gets its own fresh instance type, and the build resolves it under the final
    // substitution.
    val ops = LazyList.from(sig_ops(sym)).map { op =>
      val ity = instantiate(op.typ)
      Reading(ity, s, s1 => InstOp(op, resolve(ity, s1)))
    }
    // A locally bound name is read as the variable first. Otherwise operations come first, then
    // signature variables of that name.
    if (env.contains(sym.name)) var_readings(sym.name, None, env, s) #::: ops
    else ops #::: var_readings(sym.name, None, env, s)
  }

  /** all readings of a pre-expression as a term or formula */
  def infer_expr(pre: PrePExpr, env: Env, s: Subst): LL = pre match {
    case PreXov(name, opt) => var_readings(name.str, opt, env, s)
    case PreNewXov(name, opt) => var_readings(name.str, opt, env, s)
    case PreOp(symloc, optpt) =>
      val rs = op_readings(symloc.sym, env, s)
      optpt.map(pt => expect(rs, pretypetotype(pt))).getOrElse(rs)
    case PreNumnat(n, optpt, _) =>
      // An annotation fixes the type. Without one, nat is tried first and int is added only if the
      // signature has entries for the int symbol, so 3 reads as nat unless the context needs int.
      val tys = optpt.map(pt => List(pretypetotype(pt))).getOrElse(
        GlobalSig.nat_type :: (if (sigentries(GlobalSig.intsym).nonEmpty) List(GlobalSig.int_type) else Nil))
      LazyList.from(tys).map(ty => Reading(ty, s, _ => InstOp(Numint(n, ty), ty)))
    case PreNumstring(strloc) =>
      one(Reading(GlobalSig.string_type, s, _ => InstOp(Numstring(strloc.str, GlobalSig.string_type), GlobalSig.string_type)))
    case PreNumchar(strloc) =>
      // An empty character literal becomes code point 0.
      val c = if (strloc.str.isEmpty) 0 else strloc.str.codePointAt(0)
      one(Reading(GlobalSig.char_type, s, _ => InstOp(Numint(BigInt(c), GlobalSig.char_type), GlobalSig.char_type)))
    case AnyPreAp(PreOp(symloc, None), args) if Parse.scalaparse && symloc.sym.name == "=" && args.length == 2 =>
      // Scala's == between formulas is the equivalence
      orelse(infer_ap(PreOp(symloc.copy(sym = GlobalSig.equiv_op.rawop.opsym)), args, env, s), infer_ap(PreOp(symloc), args, env, s))
    case AnyPreAp(fct, args) => infer_ap(fct, args, env, s)
    case PreBinder(kind, vl, body, loc) =>
      val (bvl, env1) = bind_vars(vl, env)
      // A lambda body may have any type. Every other binder needs a boolean body.
      val bodyrs = if (kind == "lambda") infer_expr(body, env1, s) else expect(infer_expr(body, env1, s), GlobalSig.bool_type)
      bodyrs.map { r =>
        // The lambda's type takes each bound variable's type walked under the body's substitution.
        // Metavariables in the variable list add no argument type.
        val ty = if (kind == "lambda") Type.mkfuntype(bvl.collect { case Left(b) => walk(b.ty, r.subst) }, r.ty)
                 else GlobalSig.bool_type
        Reading(ty, r.subst, s1 => PatBuild.binder(kind, build_vl(bvl, s1), r.build(s1)))
      }
    case PreTl(kind, args, loc) =>
      // Arguments of prime and dprime, like those of lastexc, get fresh variables, and all other
      // kinds need booleans. Only prime and dprime return their argument's type; everything else
      // is boolean.
      val tys = args.map(_ => if (kind == "lastexc") freshty() else if (kind == "prime" || kind == "dprime") freshty() else GlobalSig.bool_type)
      val resty = if (kind == "prime" || kind == "dprime") tys.head else GlobalSig.bool_type
      infer_args(args, tys, env, s).map { case (s1, builds) =>
        // err is passed along so that PatBuild can report its own failures at this location.
        Reading(resty, s1, s2 => PatBuild.tl(kind, builds.map(_(s2)), err(_, loc)))
      }
    case PreModal(kind, prog, fma, excs, loc) =>
      for {
        // The program is read first, and the formula is then read under the program's substitution
        // and must be boolean. Exception specifications are elaborated separately when the reading
        // is built.
        rp <- infer_prog(prog, env, s)
        rf <- expect(infer_expr(fma, env, rp.subst), GlobalSig.bool_type)
      } yield Reading(GlobalSig.bool_type, rf.subst, s1 =>
        PatBuild.modal(kind, rp.build(s1), rf.build(s1), exceptions(excs, env, loc)))
    case PreRgmodal(kind, vl, args, prog, optfma, excs, loc) =>
      // The bound variables are used only for the variable list. Arguments, program and formula
      // are read in the unextended environment.
      val (bvl, _) = bind_vars(vl, env)
      for {
        (s1, argbuilds) <- infer_args(args, args.map(_ => GlobalSig.bool_type), env, s)
        rp <- infer_prog(prog, env, s1)
        (s2, fbuild) <- optfma match {
          // The optional formula must be boolean; when it is absent, the build uses true_op.
          case Some(f) => expect(infer_expr(f, env, rp.subst), GlobalSig.bool_type).map(r => (r.subst, Some(r.build)))
          case None => LazyList((rp.subst, None))
        }
      } yield Reading(GlobalSig.bool_type, s2, s3 =>
        PatBuild.rgmodal(kind, build_vl(bvl, s3), argbuilds.map(_(s3)), rp.build(s3),
          fbuild.map(_(s3)).getOrElse(GlobalSig.true_op), exceptions(excs, env, loc), err(_, loc)))
    case PreMv(symloc) => sig_mv(symloc) match {
      case mv: Exprmv => one(Reading(mv.typ, s, _ => mv))
      case mv: Termmv => one(Reading(mv.typ, s, _ => mv))
      case mv: Xmv => one(Reading(mv.typ, s, _ => mv))
      // An operation metavariable gets a fresh type so it fits any position. The other kinds use
      // their declared type, or boolean for Flmv.
      case mv: Opmv => one(Reading(freshty(), s, _ => PatInstOp(mv)))
      case mv: Flmv => one(Reading(GlobalSig.bool_type, s, _ => mv))
      case _ => LazyList()
    }
    // A pre-expression of any other shape has no reading, which the elab functions report as a
    // type error.
    case p => LazyList()
  }

  /** the exception specifications of a modality: $esl, or op : fma, default : fma */
  private def exceptions(excs: List[PrePExpr], env: Env, loc: Location): Any = excs match {
    // A single metavariable stands for the whole list. Otherwise every entry must have the form op
    // : formula.
    case List(PreMv(symloc)) => sig_mv(symloc)
    case _ => excs.map {
      case AnyPreAp(PreOp(sl, _), List(PreOp(opsl, _), f)) if sl.sym.name == ":" =>
        // The formula is elaborated on its own with an empty substitution, so its types do not
        // interact with the enclosing reading.
        val fma = elab_any(f, env, Some(GlobalSig.bool_type)).asInstanceOf[Expr]
        if (opsl.sym.name == "default") DefaultExceptionSpecification(fma)
        else sig_ops(opsl.sym).collectFirst { case op: Op => OpExceptionSpecification(op, fma) }.getOrElse(
          err("Unknown exception " + opsl.sym.name, opsl.loc))
      case e => err("Exception specification op : formula expected", e.loc)
    }
  }

  /** an assertion of an annotation; its formulas are read on their own */
  private def assertion(a: PreAssertion, env: Env, loc: Location): Assertion = {
    // fma, excs and bound are defs, evaluated only by the kinds that use them, so call and skip
    // call never touch a.fmas.head. The optional second formula becomes the bound and is read
    // without a type requirement.
    def fma = elab_any(a.fmas.head, env, Some(GlobalSig.bool_type)).asInstanceOf[Expr]
    def excs = exceptions(a.excs, env, loc).asInstanceOf[List[ExceptionSpecification]]
    def bound = a.fmas.drop(1).headOption.map(t => elab_any(t, env, None).asInstanceOf[Expr])
    a.kind match {
      case "invariant" => InvariantAssertion(a.scope, fma, excs, bound)
      case "assume invariant" => AssumeInvariantAssertion(a.scope, fma, excs, bound)
      case "call" => CallAssertion(a.scope)
      case "skip call" => SkipCallAssertion(a.scope)
      // Every kind not matched above becomes a cut assertion.
      case _ => CutAssertion(a.scope, fma)
    }
  }

  /** readings of the arguments with the expected types, left to right */
  def infer_args(args: List[PrePExpr], tys: List[Type], env: Env, s: Subst): LazyList[(Subst, List[Subst => Any])] =
    (args, tys) match {
      // Running out of arguments ends successfully even if types remain. Arguments left over when
      // the types run out give no reading.
      case (Nil, _) => LazyList((s, Nil))
      case (a :: as, t :: ts) =>
        // Backtracking: if a later argument fails under one reading of this one, the next reading
        // of this one is tried. Example: with types (?1, ?1), x : int binds ?1 to int, so the nat
        // reading of 3 is dropped and its int reading is kept.
        expect(infer_expr(a, env, s), t).flatMap(r =>
          infer_args(as, ts, env, r.subst).map { case (s2, bs) => (s2, r.build :: bs) })
      case _ => LazyList()
    }

  /** f(args): an operation of the symbol with this number of arguments, a function-valued term,
    * or the application operation ". ( . )" of the function's type */
  private def infer_ap(fct: PrePExpr, args: List[PrePExpr], env: Env, s: Subst): LL = {
    val n = args.length
    def apply_fct(rf: Reading): LL = walk(rf.ty, rf.subst) match {
      // A function type must have exactly n parameter types; the result is its last type.
      case fty if fty.funtypep && fty.typelist.length == n =>
        infer_args(args, fty.typelist, env, rf.subst).map { case (s1, bs) =>
          Reading(fty.typ, s1, s2 => PatBuild.ap(rf.build(s2), bs.map(_(s2))))
        }
      // An unbound function type is bound to a fresh function type with n arguments, so a bound
      // variable can be used as a function of that arity.
      case v: TyOv if infervarp(v) =>
        val argtys = args.map(_ => freshty(): Type); val resty = freshty()
        unify(v, TyAp(GlobalSig.FunTyCo, argtys :+ resty), rf.subst) match {
          case Some(s1) => infer_args(args, argtys, env, s1).map { case (s2, bs) =>
            Reading(resty, s2, s3 => PatBuild.ap(rf.build(s3), bs.map(_(s3)))) }
          case None => LazyList()
        }
      case _ => LazyList()
    }
    val direct = infer_expr(fct, env, s).flatMap(apply_fct)
    // a non-function value applied: the application operation with the value as first argument
    def viaapply = LazyList.from(sig_ops(GlobalSig.applyopsym)).flatMap { op =>
      val ity = instantiate(op.typ)
      // The application operation must take the value itself plus the n arguments.
      if (!ity.funtypep || ity.typelist.length != n + 1) LazyList()
      else infer_args(fct :: args, ity.typelist, env, s).map { case (s1, bs) =>
        Reading(ity.typ, s1, s2 => PatBuild.ap(InstOp(op, resolve(ity, s2)), bs.map(_(s2))))
      }
    }
    // Because #::: is lazy, the application operation is tried only after every direct reading has
    // been exhausted.
    direct #::: viaapply
  }

  /** the variables of a quantifier (or metavariables for variables), bound in the environment */
  private def bind_vars(vl: List[PrePExpr], env: Env): (List[Either[Bound, Metavar]], Env) = {
    // Metavariables stay as Right and are not added to the environment. For duplicate names, the
    // later binding wins in ++.
    val bvl = vl.map {
      case PreMv(symloc) => Right(sig_mv(symloc))
      case x => Left(bind_var(x, env))
    }
    (bvl, env ++ bvl.collect { case Left(b) => (b.name, b) })
  }
  private def build_vl(bvl: List[Either[Bound, Metavar]], s: Subst): List[Any] =
    bvl.map { case Left(b) => b.xov(s); case Right(mv) => mv }

  /** a declared variable: the annotation's type, else the signature's variable of that name, else
    * a new one with an inferred type */
  def bind_var(x: PrePExpr, env: Env): Bound = x match {
    case v: PreAnyXov =>
      val name = v.name.str
      v.optpretype.map(pretypetotype) match {
        case Some(ty) =>
          // Flexibility comes from a signature variable with the same name and type; failing that,
          // a name starting with an uppercase letter is flexible.
          val flex = sig_xovs(name).find(_.typ == ty).map(_.flexiblep).getOrElse(name.headOption.exists(_.isUpper))
          Bound(name, ty, flex)
        case None => sig_xovs(name) match {
          // Without an annotation, the first signature variable of that name is used, then an
          // enclosing binding, and finally a new non-flexible variable with a fresh type.
          case x1 :: _ => Bound(name, x1.typ, x1.flexiblep)
          case Nil => env.get(name) match {
            case Some(b) => Bound(name, b.ty, b.flexp)
            case None => Bound(name, freshty(), false)
          }
        }
      }
    case PreOp(symloc, optpt) =>
      // An operation symbol in binder position is reread as a new variable with the same name and
      // annotation.
      bind_var(PreNewXov(zentelio.printer.StringAndLocation(symloc.sym.name, symloc.loc), optpt), env)
    case _ => err("A variable is expected", x.loc)
  }

  /** the first reading of the pre-expression with the type (if given), built */
  def elab_any(pre: PrePExpr, env: Env, optty: Option[Type]): Any = {
    // Reading starts from an empty substitution, so every elab call infers on its own.
    val rs = infer_expr(pre, env, Map())
    val rs1 = optty.map(expect(rs, _)).getOrElse(rs)
    rs1.headOption match {
      case Some(r) => r.build(r.subst)
      case None =>
        // The two messages separate no reading at all from readings that do not fit the type.
        // optty is defined in the second case, because without it rs1 is rs.
        if (rs.isEmpty) err("Type error in " + pre_string(pre), pre.loc)
        else err("Type error: " + pre_string(pre) + " is not of type " + optty.get.ppty, pre.loc)
    }
  }
  /** an expression (no metavariables) */
  def elab_expr(pre: PrePExpr, env: Env, optty: Option[Type]): Expr = elab_any(pre, env, optty) match {
    case e: Expr => e
    // Results that are not Expr, such as metavariables, are rejected here.
    case _ => err("An expression without metavariables is expected", pre.loc)
  }
  /** a pattern expression: metavariables allowed */
  def elab_patexpr(pre: PrePExpr): PatExpr = {
    allowmvs = true
    // The finally resets the flag even when elaboration throws.
    try PatBuild.patexpr(elab_any(pre, Map(), None)) finally allowmvs = false
  }
  /** a pattern program */
  def elab_patprog(pre: PrePExpr): PatProg = {
    allowmvs = true
    try PatBuild.patprog(elab_prog_any(pre, Map())) finally allowmvs = false
  }

  /** a short text for a pre-expression in a message */
  def pre_string(pre: PrePExpr): String = pre match {
    case v: PreAnyXov => v.name.str
    case PreOp(symloc, _) => symloc.sym.name
    case PreMv(symloc) => symloc.sym.name
    case AnyPreAp(f, args) => pre_string(f) + args.map(pre_string).mkString("(", ", ", ")")
    case PreNumnat(n, _, _) => n.toString
    case _ => pre.simpleClassName
  }

  // ---------------------------------------------------------------- programs

  /** all readings of a pre-program (an expression is a program too: a value) */
  def infer_prog(pre: PrePExpr, env: Env, s: Subst): LL = pre match {
    case PreMv(symloc) => sig_mv(symloc) match {
      // Program metavariables have unit type. Other metavariables are read as expressions.
      case mv: Progmv => one(Reading(GlobalSig.unit_type, s, _ => mv))
      case mv: Parasgmv => one(Reading(GlobalSig.unit_type, s, _ => mv))
      case _ => infer_expr(pre, env, s)
    }
    case AnyPreAp(PreOp(sl, None), List(p1, p2)) if sl.sym.name == "or" =>
      // A two-argument or is first read as an expression. Only if that gives no reading is it read
      // as a nondeterministic choice. This case must come before the general expression case,
      // which would otherwise take it.
      orelse(infer_expr(pre, env, s), infer_prog(PrePor(false, p1, p2), env, s))
    case p if p.preexprp => infer_expr(p, env, s)
    case PrePor(itlp, p1, p2) =>
      for { r1 <- infer_prog(p1, env, s); r2 <- infer_prog(p2, env, r1.subst) }
        yield Reading(GlobalSig.unit_type, r2.subst, s1 => PatBuild.por(itlp, r1.build(s1), r2.build(s1)))
    case PreAtomProg(kind, loc) =>
      val p: Prog = kind match {
        case "skip" => Skip
        case "abort" => Abort
        case "blocked" => Pblocked
        case _ => err("Unknown program " + kind, loc)
      }
      one(Reading(GlobalSig.unit_type, s, _ => p))
    case PreBlock(p, _) => infer_prog(p, env, s)
    case PreComp(p1, p2) =>
      // A sequence has the type of its second part.
      for { r1 <- infer_prog(p1, env, s); r2 <- infer_prog(p2, env, r1.subst) }
        yield Reading(r2.ty, r2.subst, s1 => PatBuild.comp(r1.build(s1), r2.build(s1)))
    case PreIf(iftok, test, _, p1, _, optp2) =>
      for {
        rt <- expect(infer_expr(test, env, s), GlobalSig.bool_type)
        r1 <- infer_prog(p1, env, rt.subst)
        (s2, optb2) <- optp2 match {
          case Some(p2) => infer_prog(p2, env, r1.subst).map(r => (r.subst, Some(r.build)))
          case None => LazyList((r1.subst, None))
        }
      } yield Reading(if (optp2.isEmpty) GlobalSig.unit_type else r1.ty, s2, s3 =>
        PatBuild.ifprog(iftok.str == "if*", rt.build(s3), r1.build(s3), optb2.map(_(s3))))
    case PreWhile(wtok, test, _, body) =>
      for { rt <- expect(infer_expr(test, env, s), GlobalSig.bool_type); rb <- infer_prog(body, env, rt.subst) }
        yield Reading(GlobalSig.unit_type, rb.subst, s1 => PatBuild.whileprog(wtok.str == "while*", rt.build(s1), rb.build(s1)))
    case PreLet(ltok, PreVdlmv(symloc), _, body) =>
      val mv = sig_mv(symloc)
      infer_prog(body, env, s).map(r => Reading(r.ty, r.subst, s1 => PatBuild.let(ltok.str == "let*", mv, r.build(s1))))
    case PreLet(ltok, prevdl, _, body) => infer_let(ltok.str == "let*", prevdl.vardecls, Nil, body, env, s)
    case PreParasg1(asgs) =>
      // Each pair of left-hand and right-hand builds is applied to the final substitution when the
      // assignment is built.
      infer_asgs(asgs, env, s).map { case (s1, bs) =>
        Reading(GlobalSig.unit_type, s1, s2 => PatBuild.parasg(bs.map(b => (b._1(s2), b._2(s2)))))
      }
    case PreReturnProg(_, optlabel, optexpr, _) => optexpr match {
      case Some(e) => infer_prog(e, env, s).map(r =>
        Reading(GlobalSig.unit_type, r.subst, s1 =>
          ReturnProg0(optlabel.map(_.str), Some(PatBuild.pexpr(r.build(s1))), GlobalSig.unit_type)))
      case None => one(Reading(GlobalSig.unit_type, s, _ => ReturnProg0(optlabel.map(_.str), None, GlobalSig.unit_type)))
    }
    case PreCall(optlabel, preproc, preapl) =>
      val mt = preproc.proc.proctype
      // Value, var and out parameter types are instantiated together with the result type, so type
      // variables are shared across them. The call's type is the instantiated result.
      val ity = instantiate(Type.mkfuntype(mt.mvalueparams ::: mt.mvarparams ::: mt.moutparams, mt.resulttype))
      infer_apl(preapl, mt, ity, env, s, preproc.loc).map { case (s1, (vb, varb, ob)) =>
        Reading(ity.typ, s1, s2 =>
          PatBuild.call(preproc.proc, vb.map(_(s2)), varb.map(_(s2)), ob.map(_(s2)), optlabel.map(_.str)))
      }
    case PrePrecall(symloc, preapl) =>
      // The procedure's signature is not consulted, so every actual gets a fresh type. Var and out
      // actuals must build to variables.
      val tys = preapl.all.map(_ => freshty(): Type)
      infer_args(preapl.all, tys, env, s).map { case (s1, bs) =>
        Reading(GlobalSig.unit_type, s1, s2 => {
          val es = bs.map(_(s2))
          val (vs, rest) = es.splitAt(preapl.values.length)
          val (vars, outs) = rest.splitAt(preapl.vars.length)
          Precall(symloc.sym, Apl(vs.map(PatBuild.pexpr), vars.map(asxov(_, symloc.loc)), outs.map(asxov(_, symloc.loc))))
        })
      }
    case PreExprprog(fma, _) =>
      expect(infer_expr(fma, env, s), GlobalSig.bool_type).map(r =>
        Reading(GlobalSig.unit_type, r.subst, s1 => PatBuild.exprprog(r.build(s1))))
    case PreAnnotated(optlabel, asserts, optprog, loc) =>
      // Assertions are elaborated once, up front, each with its own substitution, and all readings
      // of the program share them.
      val assertions = asserts.map(a => assertion(a, env, loc))
      optprog match {
        case Some(p) => infer_prog(p, env, s).map(r =>
          Reading(r.ty, r.subst, s1 => Annotated(optlabel.map(_.str), None, assertions, Some(PatBuild.pexpr(r.build(s1))))))
        case None => one(Reading(GlobalSig.unit_type, s, _ => Annotated(optlabel.map(_.str), None, assertions, None)))
      }
    case PreAwait(fma, _) =>
      expect(infer_expr(fma, env, s), GlobalSig.bool_type).map(r =>
        Reading(GlobalSig.unit_type, r.subst, s1 => PatBuild.await(r.build(s1))))
    case PreAtomic(bxp, p, _) =>
      // The test must be boolean, and the body is read under the test's substitution.
      for { rb <- expect(infer_expr(bxp, env, s), GlobalSig.bool_type); rp <- infer_prog(p, env, rb.subst) }
        yield Reading(GlobalSig.unit_type, rp.subst, s1 => PatBuild.atomic(rb.build(s1), rp.build(s1)))
    case PreWhen(p, _) =>
      infer_prog(p, env, s).map(r => Reading(GlobalSig.unit_type, r.subst, s1 => PatBuild.when(r.build(s1))))
    case PrePstar(p, _) =>
      infer_prog(p, env, s).map(r => Reading(GlobalSig.unit_type, r.subst, s1 => PatBuild.pstar(r.build(s1))))
    case PreIntPar(op, p1, p2) =>
      // Fairness and precedence come from the operator text. Whether each component carried a
      // label is passed on to PatBuild.
      val (fair, prec) = intpar_kind(op, pre.loc)
      for { (s1, l1, b1) <- infer_component(p1, env, s); (s2, l2, b2) <- infer_component(p2, env, s1) }
        yield Reading(GlobalSig.unit_type, s2, s3 =>
          PatBuild.intpar(fair, prec, (l1(s3), b1(s3)), (l2(s3), b2(s3)), p1.isInstanceOf[PreLabeled], p2.isInstanceOf[PreLabeled]))
    case PreChoose(vl, bxp, p, optp2, itlp, _) =>
      val (bvl, env1) = bind_vars(vl, env)
      for {
        // The bound variables are visible in the test and the first program. The alternative
        // program is read in the outer environment, and when it is absent the build uses Abort.
        rb <- expect(infer_expr(bxp, env1, s), GlobalSig.bool_type)
        rp <- infer_prog(p, env1, rb.subst)
        (s2, ob2) <- optp2 match {
          case Some(p2) => infer_prog(p2, env, rp.subst).map(r => (r.subst, Some(r.build)))
          case None => LazyList((rp.subst, None))
        }
      } yield Reading(GlobalSig.unit_type, s2, s3 =>
        PatBuild.choose(itlp, build_vl(bvl, s3), rb.build(s3), rp.build(s3), ob2.map(_(s3)).getOrElse(Abort)))
    case PreLabeled(_, _) => err("A labelled program outside an interleaving", pre.loc)
    case p => err("Not a program", p.loc)
  }

  /** interleaving operators: fairness and precedence */
  def intpar_kind(op: String, loc: Location): (Boolean, Prec) = {
    // Any occurrence of nf makes the operator unfair. Matching then ignores nf and backslashes.
    // Examples: nf||> gives (false, PrecRight), and || gives (true, PrecSame).
    val fair = !op.contains("nf")
    val prec = op.replace("nf", "").replace("\\", "") match {
      case "||" => PrecSame
      case "<||" => PrecLeft
      case "||>" => PrecRight
      case "<||b" => PrecLeftBlocked
      case "||b>" => PrecRightBlocked
      case _ => err("Unknown interleaving operator " + op, loc)
    }
    (fair, prec)
  }

  /** a component of an interleaving: its label and its program. A label holds where the other
    * process may not step (the tables' step lemmas ask `not τ` of the other label, their liveness
    * lemmas widen a label by `τ ∨`), so a process without one has the label false */
  private def infer_component(p: PrePExpr, env: Env, s: Subst): LazyList[(Subst, Subst => Any, Subst => Any)] =
    p match {
      case PreLabeled(lbl, q) =>
        // The label must be boolean, and the program is read under the label's substitution.
        for { rl <- expect(infer_expr(lbl, env, s), GlobalSig.bool_type); rq <- infer_prog(q, env, rl.subst) }
          yield (rq.subst, rl.build, rq.build)
      case _ => infer_prog(p, env, s).map(r => (r.subst, (_: Subst) => GlobalSig.false_op, r.build))
    }

  /**
   * Var and out parameters must build to plain variables; any other result raises a type error at
   * the call.
   */
  private def asxov(e: Any, loc: Location): Xov = e match {
    case x: Xov => x
    case _ => err("A variable is expected as var or out parameter", loc)
  }

  /** the declarations of a let are read one after the other, each seeing the ones before */
  private def infer_let(itlp: Boolean, vds: List[PreVardecl], done: List[(Bound, Subst => Any)], body: PrePExpr,
                        env: Env, s: Subst): LL = vds match {
    case Nil =>
      infer_prog(body, env, s).map(r => Reading(r.ty, r.subst, s1 =>
        PatBuild.let(itlp, done.reverse.map { case (bd, t) => (bd.xov(s1), t(s1)) }, r.build(s1))))
    case PreVardecl(x, t) :: rest =>
      // The environment here already holds the earlier declarations, so a declaration may take its
      // type from an earlier one.
      val bd = bind_var(x, env)
      // The initializer is read without this declaration bound, so in x = x + 1 the right-hand x
      // is the outer one. Its type must unify with the declared variable's type.
      infer_prog(t, env, s).flatMap(r => unify(r.ty, bd.ty, r.subst) match {
        // Declarations are collected in reverse and reversed again when built, which restores
        // source order.
        case Some(s1) => infer_let(itlp, rest, (bd, r.build) :: done, body, env + (bd.name -> bd), s1)
        case None => LazyList()
      })
  }

  private def infer_asgs(asgs: List[PreAsg], env: Env, s: Subst): LazyList[(Subst, List[(Subst => Any, Subst => Any)])] =
    asgs match {
      case Nil => LazyList((s, Nil))
      case PreAsg(lhs, rhs) :: rest =>
        for {
          // The left side is read as an expression, the right side as a program under its
          // substitution, and then their types are unified. A failed unification gives no reading.
          rl <- infer_expr(lhs, env, s)
          rr <- infer_prog(rhs, env, rl.subst)
          s1 <- LazyList.from(unify(rl.ty, rr.ty, rr.subst))
          (s2, bs) <- infer_asgs(rest, env, s1)
        } yield (s2, (rl.build, rr.build) :: bs)
    }

  /** actual parameters against the procedure's parameter types; ity is the procedure's type
    * (parameters and result) with its type variables instantiated */
  private def infer_apl(apl: PreApl, mt: MethodType, ity: Type, env: Env, s: Subst, loc: Location)
      : LazyList[(Subst, (List[Subst => Any], List[Subst => Any], List[Subst => Any]))] = {
    // Wrong counts throw immediately instead of giving no reading. The builds are then split as
    // values, vars, outs, the same order in which PreCall built ity.
    if (apl.values.length != mt.mvalueparams.length || apl.vars.length != mt.mvarparams.length ||
        apl.outs.length != mt.moutparams.length)
      err("Wrong number of parameters in a call", loc)
    infer_args(apl.all, ity.typelist, env, s).map { case (s1, bs) =>
      val (vs, rest) = bs.splitAt(apl.values.length)
      val (vars, outs) = rest.splitAt(apl.vars.length)
      (s1, (vs, vars, outs))
    }
  }

  /** the first reading of the pre-program, built */
  def elab_prog_any(pre: PrePExpr, env: Env): Any =
    infer_prog(pre, env, Map()).headOption match {
      case Some(r) => r.build(r.subst)
      case None => err("Type error in the program", pre.loc)
    }
  def elab_prog(pre: PrePExpr, env: Env): PExpr = elab_prog_any(pre, env) match {
    // Only ground programs are accepted, so results containing metavariables are rejected.
    case p: PExpr if PatBuild.groundp(p) => p
    case _ => err("A program without metavariables is expected", pre.loc)
  }

  /** a procedure declaration: the parameters get the types of the procedure */
  def elab_procdecl(pd: PreProcdecl): Procdecl = {
    val proc = pd.preproc.proc
    val mt = proc.proctype
    // The formal parameters are concatenated in the same value, var, out order as the procedure
    // type's parameter types.
    val PreFpl(vals, vars, outs) = pd.prefpl
    val params = vals ::: vars ::: outs
    val ptys = mt.mvalueparams ::: mt.mvarparams ::: mt.moutparams
    if (vals.length != mt.mvalueparams.length || vars.length != mt.mvarparams.length || outs.length != mt.moutparams.length)
      err("The parameters do not fit the type of " + proc.procsym.name, pd.preproc.loc)
    // Each parameter is bound in an empty environment, and its annotated or signature type must
    // unify with the declared type. The binding then takes the declared type, and the unifier is
    // discarded.
    val bounds = params.zip(ptys).map { case (x, ty) =>
      val b = bind_var(x, Map())
      unify(b.ty, ty, Map()) match {
        case Some(_) => Bound(b.name, ty, b.flexp)
        case None => err("Parameter " + b.name + " must have type " + ty.ppty, x.loc)
      }
    }
    val env: Env = bounds.map(b => (b.name, b)).toMap
    val body = elab_prog(pd.body, env)
    // An empty substitution is enough here because the parameter types come from the procedure
    // type, not from inference.
    val xs = bounds.map(_.xov(Map()))
    val (xvals, rest) = xs.splitAt(vals.length)
    val (xvars, xouts) = rest.splitAt(vars.length)
    Procdecl(proc, Fpl(xvals, xvars, xouts), body)
  }
}
