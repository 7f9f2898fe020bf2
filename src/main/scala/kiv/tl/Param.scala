package kiv.tl

import kiv.expr._
import kiv.mvmatch._
import kiv.signature.GlobalSig
import zentelio.util.Basicfuns.{fail, orl}

/** Parameter functions of rule lemmas: they test the match of the left side and bind the
  * metavariables that occur only on the right side (fresh variables, derived formulas). The test
  * runs when the rule is tested; the binding runs when the rule is applied. */
object Param {
  /** for a state and the match of the lemma's left side: the test (failing when the rule does not
    * apply) giving the extension of the match */
  type Paramfun = (Tlstate[Tlseq], MVMatch) => MVMatch => MVMatch
  /** the result of a rule's test: the match, its extension and the pattern of the new formula */
  type LTLMT = (MVMatch, MVMatch => MVMatch, PatExpr)

  val sparam_none: Paramfun = (st: Tlstate[Tlseq], mt: MVMatch) => (m: MVMatch) => m

  /** tests the instance of in */
  def mksparam_tst[A](in: Pat[A], test: A => Boolean): Paramfun =
    (st: Tlstate[Tlseq], mt: MVMatch) => if (test(in.apply_patmatch(mt))) (m: MVMatch) => m else fail
  /** binds out to f of the instance of in */
  def mksparam_app[A, B](in: Pat[A], out: Pat[B], f: A => B): Paramfun =
    (st: Tlstate[Tlseq], mt: MVMatch) => (m: MVMatch) => out.patmatch(f(in.apply_patmatch(m)), m)
  /** tests the instance of in (tst fails when it does not apply) and binds out to the result */
  def mksparam[A, B](in: Pat[A], out: Pat[B], tst: A => () => B): Paramfun =
    (st: Tlstate[Tlseq], mt: MVMatch) => {
      val res = tst(in.apply_patmatch(mt))
      (m: MVMatch) => out.patmatch(res(), m)
    }
  /** as mksparam, with the state (its object the instance of in) */
  def mksparam_state[A, B](in: Pat[A], out: Pat[B], tst: Tlstate[A] => () => Tlstate[B]): Paramfun =
    (st: Tlstate[Tlseq], mt: MVMatch) => {
      val res = tst(st.setSt_obj(in.apply_patmatch(mt)))
      (m: MVMatch) => out.patmatch(res().st_obj, m)
    }
  def mksparam_state_tst[A](in: Pat[A], test: Tlstate[A] => Boolean): Paramfun =
    (st: Tlstate[Tlseq], mt: MVMatch) => if (test(st.setSt_obj(in.apply_patmatch(mt)))) (m: MVMatch) => m else fail

  /** both tests; both bindings */
  def sparam_and(p1: Paramfun, p2: Paramfun): Paramfun = (st: Tlstate[Tlseq], mt: MVMatch) => {
    val e1 = p1(st, mt)
    val e2 = p2(st, mt)
    (m: MVMatch) => e2(e1(m))
  }
  /** the second test sees the bindings of the first */
  def sparam_seq(p1: Paramfun, p2: Paramfun): Paramfun = (st: Tlstate[Tlseq], mt: MVMatch) => {
    val e1 = p1(st, mt)
    val e2 = p2(st, e1(mt))
    (m: MVMatch) => e2(e1(m))
  }

  private def inst(p: PatExpr, mt: MVMatch): Expr = p.apply_patmatch(mt)
  private def bind(p: PatExpr, e: Expr, mt: MVMatch): MVMatch = p.patmatch(e, mt)
  private def blckp(e: Expr): Boolean = e.tl_taup || e.blockedp || (e.negp && e.fma.blockedp) ||
    (e.app && (e.conp || e.disp) && blckp(e.fma1) && blckp(e.fma2))

  /** τ is a step formula */
  def sparam_tau(tau: PatExpr): Paramfun = mksparam_tst(tau, (e: Expr) => e.tl_taup)
  def sparam_lst(tau: PatExpr): Paramfun = sparam_tau(tau)
  /** τ is a step formula and blck a condition on blocking */
  def sparam_stp(tau: PatExpr, blck: PatExpr): Paramfun =
    (st: Tlstate[Tlseq], mt: MVMatch) =>
      if (inst(tau, mt).tl_taup && blckp(inst(blck, mt))) (m: MVMatch) => m else fail

  /** τ0 and blck0 for the last state: primed variables keep their values, nothing is blocked */
  def sparam_last(tau: PatExpr, blck: PatExpr, tau0: PatExpr, blck0: PatExpr): Paramfun =
    (st: Tlstate[Tlseq], mt: MVMatch) => (m: MVMatch) => {
      val t0 = TLFct.map_expr(inst(tau, m), { case Prime(x) => x; case Dprime(x) => x })
      val b0 = TLFct.map_expr(inst(blck, m), { case Blocked => GlobalSig.false_op })
      bind(blck0, b0, bind(tau0, t0, m))
    }

  /** the conjunction of x' = x for the variables */
  def mkprimedeqs(vars: List[Xov]): Expr = FormulaFct.mk_t_f_conjunction(vars.map(x => Exprfuns.mkeq(Prime(x), x)))

  /** τ0: the variables of vl keep their values */
  def sparam_eqlist(vl: PatVl, tau0: PatExpr): Paramfun =
    (st: Tlstate[Tlseq], mt: MVMatch) => (m: MVMatch) => bind(tau0, mkprimedeqs(vl.apply_patmatch(m)), m)

  private def vars_of(p: PatExpr, mt: MVMatch): List[Xov] = orl(inst(p, mt).allvars, PatMatching.grounds_of(p).flatMap(_.allvars))
  private def fresh_vars(tys: List[Type], flexps: List[Boolean], forbidden: List[Xov]): List[Xov] =
    Variables.get_new_vars_for_types(tys, flexps, Nil, forbidden, false)

  /** a fresh marker: vl a new flexible boolean variable (not in ctx or the state), τ that variable */
  def sparam_marker(ctx: PatExpr, vl: PatVl, tau: PatExpr): Paramfun =
    (st: Tlstate[Tlseq], mt: MVMatch) => (m: MVMatch) => {
      val marker = fresh_vars(List(GlobalSig.bool_type), List(true), vars_of(ctx, m) ::: st.st_allvars).head
      bind(tau, marker, vl.patmatch(List(marker), m))
    }
  /** vl and τ are a marker: one flexible boolean variable */
  def sparam_markerp(vl: PatVl, tau: PatExpr): Paramfun =
    (st: Tlstate[Tlseq], mt: MVMatch) => {
      val ok = orl(vl.apply_patmatch(mt) match {
        case List(x) => x.flexiblep && x.typ == GlobalSig.bool_type && inst(tau, mt) == x
        case _ => false
      }, false)
      if (ok) (m: MVMatch) => m else fail
    }

  /** the bound variables vl of body renamed apart from the free variables of ctx: vl0 and body0 */
  def sparam_quant(vl: PatVl, body: PatExpr, ctx: PatExpr, vl0: PatVl, body0: PatExpr): Paramfun =
    (st: Tlstate[Tlseq], mt: MVMatch) => (m: MVMatch) => {
      val vars = vl.apply_patmatch(m)
      val bodyinst = inst(body, m)
      val ctxvars = orl(inst(ctx, m).free, Nil)
      val clashing = vars.filter(ctxvars.contains)
      val newvars = fresh_vars(clashing.map(_.typ), clashing.map(_.flexiblep), ctxvars ::: bodyinst.allvars ::: st.st_allvars)
      val ren = clashing.zip(newvars).toMap[Xov, Expr]
      val newvl = vars.map(x => ren.getOrElse(x, x).asInstanceOf[Xov])
      bind(body0, TLFct.map_vars(bodyinst, x => ren.getOrElse(x, x)), vl0.patmatch(newvl, m))
    }
  /** vl1: the free flexible variables of the instance of pat */
  def sparam_quantify_freeflex(pat: PatExpr, vl1: PatVl): Paramfun =
    (st: Tlstate[Tlseq], mt: MVMatch) => (m: MVMatch) => vl1.patmatch(inst(pat, m).free.filter(_.flexiblep), m)

  /** τ3: the step τ as a stuttering step under the conditions a and b */
  def sparam_stutter(tau: PatExpr, a: PatExpr, tau3: PatExpr, b: PatExpr): Paramfun =
    (st: Tlstate[Tlseq], mt: MVMatch) => (m: MVMatch) =>
      bind(tau3, FormulaFct.mk_t_f_con(FormulaFct.mk_t_f_con(inst(tau, m), inst(a, m)), inst(b, m)), m)
}
