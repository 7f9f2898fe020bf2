package kiv.tl

import kiv.expr._
import kiv.mvmatch._
import kiv.parser.Parse
import kiv.prog._
import kiv.signature.GlobalSig
import zentelio.util.Basicfuns.{fail, orl}
import Param.Paramfun

/** Parameter functions for the symbolic execution of sequential programs. */
object Seqprogs {
  private def fresh_for(vars: List[Xov], forbidden: List[Xov]): List[Xov] =
    Variables.get_new_vars_for_types(vars.map(_.typ), vars.map(_.flexiblep), Nil, forbidden, false)

  /** τ0: the step of the parallel assignment on the variables vl: x' = t for each assignment x := t,
    * y' = y for the other variables of vl */
  def prg_asg_sparam(parasg: PatProg, tau0: PatExpr, vl: PatVl): Paramfun =
    (st: Tlstate[Tlseq], mt: MVMatch) => (m: MVMatch) => {
      val asgs = parasg.apply_patmatch(m).assignlist1
      val eqs = asgs.collect { case a if a.asgp && a.term.exprp => Exprfuns.mkeq(Prime(a.vari), a.term.asInstanceOf[Expr]) }
      val kept = vl.apply_patmatch(m).filterNot(asgs.map(_.vari).contains)
      tau0.patmatch(FormulaFct.mk_t_f_conjunction(eqs ::: kept.map(x => Exprfuns.mkeq(Prime(x), x))), m)
    }

  /** the declarations x = ? of a choose's variables */
  def prg_chs_app(vl: List[Xov]): List[Vdecl] = vl.map(Rvardecl(_))

  /** let vdl in α on the variables vl2: vl fresh copies of the declared variables, τ their initial
    * values, vl1 the variables with the new ones, β the body on the new variables and τ1 that the
    * environment leaves them unchanged */
  def sparam_anylet(vdl: Pat[List[Vdecl]], vl2: PatVl, alpha: PatProg, vl: PatVl, tau: PatExpr, vl1: PatVl,
                    beta: PatProg, tau1: PatExpr): Paramfun =
    (st: Tlstate[Tlseq], mt: MVMatch) => (m: MVMatch) => {
      val decls = vdl.apply_patmatch(m)
      val vars2 = vl2.apply_patmatch(m)
      val body = alpha.apply_patmatch(m)
      val olds = decls.map(_.vari)
      val news = fresh_for(olds, vars2 ::: body.allvars ::: st.st_allvars ::: decls.flatMap(_.allvars))
      val ren = olds.zip(news).toMap[Xov, Expr]
      val inits = decls.zip(news).collect { case (d, x) if d.vardeclp && d.term.exprp => Exprfuns.mkeq(x, d.term.asInstanceOf[Expr]) }
      val newbody = TLFct.map_vars(Varprogexpr(Nil, body), x => ren.getOrElse(x, x)).prog.asInstanceOf[Prog]
      val unchanged = news.filter(_.flexiblep).map(x => Exprfuns.mkeq(Dprime(x), Prime(x)))
      val m1 = vl.patmatch(news, m)
      val m2 = tau.patmatch(FormulaFct.mk_t_f_conjunction(inits), m1)
      val m3 = vl1.patmatch(vars2 ::: news, m2)
      tau1.patmatch(FormulaFct.mk_t_f_conjunction(unchanged), beta.patmatch(newbody, m3))
    }

  /** atomic (φ) { α } on the variables vl2: β the body α, vl fresh variables for the values of the
    * variables α assigns, ψ that α can end with these values and parasg the assignment of them */
  def sparam_atomic(vl2: PatVl, alpha: PatProg, beta: PatProg, vl: PatVl, psi: PatExpr, parasg: PatProg): Paramfun =
    (st: Tlstate[Tlseq], mt: MVMatch) => (m: MVMatch) => {
      val body = alpha.apply_patmatch(m)
      val asgd = body.asgvars
      val news = fresh_for(asgd, vl2.apply_patmatch(m) ::: body.allvars ::: st.st_allvars)
      val post = FormulaFct.mk_t_f_conjunction(asgd.zip(news).map { case (x, v) => Exprfuns.mkeq(x, v) })
      val m1 = vl.patmatch(news, beta.patmatch(body, m))
      val m2 = psi.patmatch(Sdiae(body, post, Nil), m1)
      parasg.patmatch(Parasg1(asgd.zip(news).map { case (x, v) => Asg(x, v) }), m2)
    }

  private val prg_asg_step0 = OperatorFct.primr_pmlem("asg step",
    Parse.parse_patexpr("[: $vl2 | $parasg] <-> tl-dnf($tau0, not blocked, \\X Last)"),
    prg_asg_sparam(GlobalSig.parasgmv, GlobalSig.tau0mv, GlobalSig.vl2mv))
  private val prg_skip_step0 = OperatorFct.primr_pmlem("skip step",
    Parse.parse_patexpr("[: $vl2 | skip] <-> tl-dnf($tau0, not blocked, \\X Last)"),
    Param.sparam_eqlist(GlobalSig.vl2mv, GlobalSig.tau0mv))

  /** [: vl | α] for an assignment or skip α as its step formula: one unblocked step τ0 (as the rg
    * assign and skip lemmas take it), then the end */
  def prg_step_fun(st: Tlstate[Tlseq]): Tlstate[Tlseq] =
    orl(OperatorFct.primr_to_fun(prg_asg_step0)(st), OperatorFct.primr_to_fun(prg_skip_step0)(st))
}

/** Parameter functions and helpers for the symbolic execution of interleavings. */
object ParprogsFct {
  /** the step of one process: the values its step leaves for the environment (the double primed
    * variables of τ) become fresh variables vl0; τ0 is the step on them, φ0 says that the next
    * state of the process has these values. blck is the blocking of the step, which the lemmas
    * state themselves (not blocked, $blck), so τ0 does not repeat it. */
  def par_ilv_stp_sparam(blck: PatExpr, tau: PatExpr, phi: PatExpr, ctx: PatExpr, vl0: PatVl, tau0: PatExpr,
                         phi0: PatExpr): Paramfun =
    (st: Tlstate[Tlseq], mt: MVMatch) => {
      if (!tau.apply_patmatch(mt).tl_taup) fail
      (m: MVMatch) => {
        val t = tau.apply_patmatch(m)
        val dvars = TLFct.dprimed_vars(t)
        val ctxvars = orl(ctx.apply_patmatch(m).allvars, Nil)
        val news = Variables.get_new_vars_for_types(dvars.map(_.typ), dvars.map(_ => false), Nil,
                                                    ctxvars ::: t.allvars ::: orl(phi.apply_patmatch(m).allvars, Nil) ::: st.st_allvars, false)
        val ren = dvars.zip(news).toMap
        val t0 = TLFct.map_expr(t, { case Dprime(x) if ren.contains(x) => ren(x) })
        val p0 = FormulaFct.mk_t_f_conjunction(dvars.zip(news).map { case (x, v) => Exprfuns.mkeq(x, v) })
        val m1 = vl0.patmatch(news, m)
        phi0.patmatch(p0, tau0.patmatch(t0, m1))
      }
    }

  /** the process may be blocked: blck is not false */
  def par_sparam_blockedp(blck: PatExpr): Paramfun = Param.mksparam_tst(blck, (e: Expr) => !e.falp)

  /** the processes of an interleaving, nested interleavings split too */
  def tl_split_interleave(p: Prog): List[Prog] = p match {
    case IntPar(_, p1: Prog, _, p2: Prog, _, _) => tl_split_interleave(p1) ::: tl_split_interleave(p2)
    case _ => List(p)
  }

  /** the interleaving in which process i (numbered as by tl_split_interleave) takes the next step */
  def tl_choose_interleave(i: Int, p: Prog): Prog = p match {
    case IntPar(l1, p1: Prog, l2, p2: Prog, fair, _) =>
      val n1 = tl_split_interleave(p1).length
      if (i < n1) IntPar(l1, tl_choose_interleave(i, p1), l2, p2, fair, PrecLeft)
      else IntPar(l1, p1, l2, tl_choose_interleave(i - n1, p2), fair, PrecRight)
    case _ => if (i == 0) p else fail
  }
}
