package kiv.smt

import kiv.expr._
import kiv.signature.GlobalSig
import kiv_mmt.smtexchange.{App, Binder, Numeral, Term, Symbol => SSym}
import zentelio.util.Typeerror

import scala.collection.mutable

/**
 * One problem for a solver in SMT-LIB 2: options, declarations, named assertions (an axiom each, and
 * the goal, negated for a validity check) and (check-sat). labels maps the assertion names back to
 * the axioms.
 */
case class SMTProblem(preamble: List[Term], declarations: List[Term], assertions: List[(String, SMTProperty, Term)]) {
  val labels: Map[String, SMTProperty] = assertions.map(a => (a._1, a._2)).toMap
  def commands: List[Term] = preamble ++ declarations ++ assertions.map(_._3) :+ App(SSym("check-sat"))
  /** the problem as a script, each assertion after a comment naming its axiom */
  def script: String = {
    val sb = new StringBuilder
    (preamble ++ declarations).foreach(t => sb.append(t.command).append('\n'))
    assertions.foreach { case (_, prop, t) => sb.append("; ").append(prop.toString).append('\n').append(t.command).append('\n') }
    sb.append("(check-sat)\n").toString
  }
}

object SMTTranslation {
  /** the label of the goal's assertion; the solver reports it like an axiom */
  val goalLemmaName: KIVLemmaName = KIVLemmaName("the goal", "", "goal")

  /**
   * Translates a first-order problem. The goal is a sequent whose validity is checked (Left) or a
   * formula whose satisfiability is checked (Right); its free variables are constants. The free
   * variables of an axiom are universally quantified. Sorts and operations are declared as they
   * occur; the given ones are declared as well (when they are not polymorphic).
   */
  def problem(sorts: Iterable[TyCo], ops: Iterable[Op], dataTypes: List[AnyDatatype],
              axioms: List[(KIVLemmaName, kiv.proof.Seq)], goal: Either[kiv.proof.Seq, Expr],
              unsatCores: Boolean, models: Boolean): SMTProblem = {
    val tr = new SMTTranslation(dataTypes)
    val preamble = List(
      App(SSym("set-option"), List(App(SSym(":produce-unsat-cores")), App(SSym(unsatCores.toString)))),
      App(SSym("set-option"), List(App(SSym(":produce-models")), App(SSym(models.toString)))),
      App(SSym("set-logic"), List(App(SSym("ALL")))))
    sorts.toList.sortBy(_.tycosym.name).foreach(s => if (s.arity == 0) tr.sortTerm(Type.mktyap(s, Nil)))
    ops.toList.sortBy(_.opsym.name).foreach(op => if (op.typ.vars_of_type.isEmpty) tr.declareOp(op, op.typ))
    val axiomasserts = axioms.map { case (name, seq) => tr.assertion(name, tr.seqTerm(seq, true)) }
    val goalassert = goal match {
      case Left(seq) => tr.assertion(goalLemmaName, App(SSym("not"), List(tr.seqTerm(seq, false))))
      case Right(fma) => tr.assertion(goalLemmaName, tr.term(fma, Map()))
    }
    SMTProblem(preamble, tr.declarations, axiomasserts :+ goalassert)
  }

  /** SMT-LIB words that user names must not take */
  private val reserved = Set("!", "_", "as", "let", "exists", "forall", "match", "par", "BINARY", "DECIMAL",
    "HEXADECIMAL", "NUMERAL", "STRING", "Bool", "Int", "Real", "String", "Array", "Seq", "Set", "true", "false",
    "not", "and", "or", "xor", "=>", "=", "distinct", "ite", "+", "-", "*", "/", "div", "mod", "abs", "<", "<=",
    ">", ">=", "to_real", "to_int", "is_int", "select", "store", "const", "goal")
}

/** The names and declarations of one problem (see SMTTranslation.problem). */
class SMTTranslation(dataTypes: List[AnyDatatype]) {
  import SMTTranslation.reserved

  private val names = mutable.HashMap[Any, String]()
  private val used = mutable.HashSet[String]() ++ reserved
  private val sortdecls = mutable.ListBuffer[Term]()
  private val fundecls = mutable.ListBuffer[Term]()
  private var labelcount = 0

  private def fresh(base: String): String = {
    // no blanks or parentheses: solvers print some names without bars in models
    val base1 = base.map(c => if (c.isWhitespace) '_' else if (c == '(') '[' else if (c == ')') ']' else c)
    val b0 = if (base1.isEmpty || base1.startsWith("@") || base1.startsWith(".")) "k" + base1 else base1
    val b = if (b0.forall(c => c.isDigit || c == '.')) b0 + "'" else b0
    val n = if (!used(b)) b else Iterator.from(2).map(b + "_" + _).find(!used(_)).get
    used += n
    n
  }
  private def sym(name: String): Term = App(SSym(name))

  /* ---------- datatypes: declared at once, their names taken first ---------- */

  private val freedts: List[FreeDatatype] = dataTypes.collect { case d: FreeDatatype => d }
  private val dtdecl: Option[Term] = if (freedts.isEmpty) None else {
    freedts.foreach(d => names((d.sort, 0)) = fresh(d.sort.tycosym.name))
    freedts.foreach(_.getOps.foreach(op => names((op, op.typ)) = fresh(op.opsym.name)))
    val heads = freedts.map(d => App(SSym(names((d.sort, 0))), List(Numeral(0))))
    val bodies = freedts.map(d => kiv_mmt.smtexchange.SList(d.constructors.map { c =>
      val argtys = if (c.constructor.typ.funtypep) c.constructor.typ.typelist else Nil
      val sels = argtys.indices.toList.map(i =>
        c.selectors.lift(i).map(s => names((s, s.typ))).getOrElse(fresh(names((c.constructor, c.constructor.typ)) + "_" + i)))
      kiv_mmt.smtexchange.SList(sym(names((c.constructor, c.constructor.typ))) ::
        sels.zip(argtys).map { case (s, t) => kiv_mmt.smtexchange.SList(List(sym(s), sortTerm(t))) })
    }))
    Some(App(SSym("declare-datatypes"), List(kiv_mmt.smtexchange.SList(heads), kiv_mmt.smtexchange.SList(bodies))))
  }

  def declarations: List[Term] = sortdecls.toList ++ dtdecl.toList ++ fundecls.toList

  /* ---------- sorts ---------- */

  def sortTerm(ty: Type): Term = ty match {
    case _ if ty == GlobalSig.bool_type => sym("Bool")
    case _ if ty == GlobalSig.int_type => sym("Int")
    case TyOv(s) => sym(names.getOrElseUpdate(ty, declareSort(s.name, 0)))
    case TyAp(tyco, args) if !ty.funtypep =>
      val name = names.getOrElseUpdate((tyco, args.length),
        declareSort(if (ty.tupletypep()) "Tuple" + args.length else tyco.tycosym.name, args.length))
      if (args.isEmpty) sym(name) else App(SSym(name), args.map(sortTerm))
    case _ => throw Typeerror("SMT translation: " + ToolBox.typeName(ty) + " is not a sort")
  }

  private def declareSort(base: String, arity: Int): String = {
    val n = fresh(base)
    sortdecls += App(SSym("declare-sort"), List(sym(n), Numeral(arity)))
    n
  }

  /* ---------- operations and constants ---------- */

  /** the name of the operation op at the instance type ty, declared when new */
  def declareOp(op: NumOp, ty: Type): String = names.getOrElse((op, ty), {
    val (args, res) = if (ty.funtypep) (ty.typelist, ty.typ) else (Nil, ty)
    val argsorts = args.map(sortTerm)
    val ressort = sortTerm(res)
    val n = fresh(op.opsym.name)
    names((op, ty)) = n
    fundecls += App(SSym("declare-fun"), List(sym(n), kiv_mmt.smtexchange.SList(argsorts), ressort))
    n
  })

  private def constName(x: Xov): String = names.getOrElse(("const", x), {
    val n = fresh(x.xovsym.name)
    names(("const", x)) = n
    fundecls += App(SSym("declare-fun"), List(sym(n), kiv_mmt.smtexchange.SList(Nil), sortTerm(x.typ)))
    n
  })

  private def varName(x: Xov): String = names.getOrElseUpdate(("var", x), fresh(x.xovsym.name))

  /* ---------- terms and formulas ---------- */

  private def logical(op: NumOp): Option[String] = op match {
    case o: Op if o == GlobalSig.not_rop => Some("not")
    case o: Op if o == GlobalSig.and_rop => Some("and")
    case o: Op if o == GlobalSig.or_rop => Some("or")
    case o: Op if o == GlobalSig.imp_rop => Some("=>")
    case o: Op if o == GlobalSig.equiv_rop || o == GlobalSig.eq_rop => Some("=")
    case o: Op if o == GlobalSig.ite_rop => Some("ite")
    case o: Op => IntConverter.builtinOps.get(o)
    case _ => None
  }

  /** a term or formula; bound gives the names of the bound variables, other variables are constants */
  def term(e: Expr, bound: Map[Xov, String]): Term = e match {
    case x: Xov => sym(bound.getOrElse(x, constName(x)))
    case InstOp(Numint(n, ty), _) if ty == GlobalSig.int_type => Numeral(n)
    case InstOp(op, _) if op == GlobalSig.true_rop => sym("true")
    case InstOp(op, _) if op == GlobalSig.false_rop => sym("false")
    case InstOp(op, ty) if !ty.funtypep => sym(declareOp(op, ty))
    case Ap(InstOp(op, ty), args) if ty.funtypep && ty.typelist.length == args.length =>
      val targs = args.map(term(_, bound))
      logical(op) match {
        case Some(name) => App(SSym(name), targs)
        case None => App(SSym(declareOp(op, ty)), targs)
      }
    case All(vl, b) => quantified("forall", vl, b, bound)
    case Ex(vl, b) => quantified("exists", vl, b, bound)
    case _ => throw Typeerror("SMT translation: not a first-order formula: " + kiv.printer.Prettyprint.xpp(e))
  }

  private def quantified(kind: String, vl: List[Xov], b: Expr, bound: Map[Xov, String]): Term =
    if (vl.isEmpty) term(b, bound)
    else {
      val bound1 = bound ++ vl.map(x => (x, varName(x)))
      Binder(kind, vl.map(x => (SSym(bound1(x)), sortTerm(x.typ))), term(b, bound1))
    }

  private def conn(name: String, neutral: String, ts: List[Term]): Term =
    ts match { case Nil => sym(neutral); case List(t) => t; case _ => App(SSym(name), ts) }

  /** the formula ∧ant → ∨suc of a sequent; closed: its free variables are universally quantified */
  def seqTerm(seq: kiv.proof.Seq, closed: Boolean): Term = {
    val fmas = seq.ant ++ seq.suc
    val free = if (closed) fmas.flatMap(_.free).distinct else Nil
    val bound = free.map(x => (x, varName(x))).toMap
    val ant = seq.ant.map(term(_, bound))
    val suc = conn("or", "false", seq.suc.map(term(_, bound)))
    val body = if (ant.isEmpty) suc else App(SSym("=>"), List(conn("and", "true", ant), suc))
    if (free.isEmpty) body else Binder("forall", free.map(x => (SSym(bound(x)), sortTerm(x.typ))), body)
  }

  /** (assert (! fma :named label)) with a new label for the axiom */
  def assertion(name: SMTProperty, fma: Term): (String, SMTProperty, Term) = {
    labelcount += 1
    val label = fresh(if (name == SMTTranslation.goalLemmaName) "goal" + labelcount else "ax" + labelcount)
    (label, name, App(SSym("assert"), List(App(SSym("!"), List(fma, App(SSym(":named")), sym(label))))))
  }
}
