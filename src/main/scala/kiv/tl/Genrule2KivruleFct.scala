package kiv.tl

import kiv.expr.{Ap, Expr, FormulaFct, LastExc, Snx}
import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Maingoaltype, Seq, Text}
import kiv.proof.TreeConstrs.mkvtree
import kiv.rule._
import kiv.signature.GlobalSig.{and_op, imp_op, not_op, or_op, true_op}
import kiv.tl.OperatorFct.{first_of, r_or_testexpr, rfun_post2, rfun_pre2, rfun_seq2}
import kiv.util.Hashval
import zentelio.util.Basicfuns.{fail, orl}

/** The rules of the temporal-logic tables as rules of the sequent calculus: the formula at the
  * rule argument's position (a Fmaposarg, or a list of a path (Intsarg) and a Fmaposarg: the tl
  * rule applies there inside the formula) is replaced by the first option of the first tl rule
  * that applies to it. The other antecedent formulas are the environment; a formula of the
  * antecedent may be weakened, one of the succedent strengthened. */
object Genrule2Kivrule {
  type TF = Tlstate[Tlseq] => Tlstate[Tlseq]

  /** a rule from the function form of a table rule */
  def fun_rule(name: String, f: TF): Tlrule[Tlseq, Tlseq] =
    Tlrule(Hashval.hashval_none, name, (st: Tlstate[Tlseq]) => { val res = f(st); List((name, () => res)) })

  /** the formula rewritten by the first tl rule that applies (and changes it) */
  def tl_rewrite(rules: List[Tlrule[Tlseq, Tlseq]], seq: Seq, fpos: Fmapos, path: List[Int], devinfo: Devinfo): Expr = {
    val phi = seq.select_fpos(fpos)
    val env = seq.remove_fpos(fpos).ant.foldLeft(true_op: Expr)(FormulaFct.mk_t_f_con)
    rewrite_part(rules, Tlstate(Tlseq(env, phi), path, if (fpos.theloc.leftlocp) 1 else -1, seq.vars, devinfo))
  }

  /** the formula of the state rewritten at the formula itself, else (without a path) at the first
    * part below not, and, or, -> and \X where a rule applies; below \X the facts of the environment
    * are not known */
  private def rewrite_part(rules: List[Tlrule[Tlseq, Tlseq]], st: Tlstate[Tlseq]): Expr = {
    val phi = st.st_obj.tlseq_expr
    def part(e: Expr, pol: Int, env: Expr): Option[Expr] =
      orl(Some(rewrite_part(rules, st.setSt_obj(Tlseq(env, e)).setSt_polarity(pol))), None)
    rules.iterator.map(r => orl(r.r_func(st).headOption.map(_._2().st_obj.tlseq_expr).filter(_ != phi), None))
      .collectFirst { case Some(e) => e }.getOrElse(phi match {
        case Snx(f) if st.st_path.isEmpty => part(f, st.st_polarity, true_op).map(Snx(_)).getOrElse(fail)
        case Ap(op, args) if st.st_path.isEmpty && List(not_op, and_op, or_op, imp_op).contains(op) =>
          args.indices.iterator.map(i => part(args(i), if (op == not_op || (op == imp_op && i == 0)) -st.st_polarity
                                              else st.st_polarity, st.st_obj.tlseq_env).map(e => Ap(op, args.updated(i, e))))
            .collectFirst { case Some(e) => e }.getOrElse(fail)
        case _ => fail
      })
  }

  private def pos_and_path(arg: Rulearg): (Fmapos, List[Int]) =
    if (arg.tlruleargp) (arg.therulearglist(1).thefmapos, arg.therulearglist.head.asInstanceOf[Intsarg].ints)
    else (arg.thefmapos, Nil)

  private def positions(seq: Seq): List[Fmapos] =
    (1 to seq.ant.length).map(Fmapos(Leftloc, _)).toList ::: (1 to seq.suc.length).map(Fmapos(Rightloc, _)).toList

  /** the sequent rule name of the table rules (main goals only) */
  def tl_kivrule(name: String, rules: List[Tlrule[Tlseq, Tlseq]]): RuleWrapper = {
    def testarg(seq: Seq, gi: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
      if (!gi.isMainGoal) Notestres
      else orl({ val (fpos, path) = pos_and_path(arg); tl_rewrite(rules, seq, fpos, path, devinfo); Oktestres }, Notestres)
    def test(seq: Seq, gi: Goalinfo, devinfo: Devinfo): Testresult =
      if (positions(seq).exists(p => testarg(seq, gi, devinfo, Fmaposarg(p)) != Notestres)) Oktestres else Notestres
    def applyarg(seq: Seq, gi: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
      val (fpos, path) = pos_and_path(arg)
      val tree = mkvtree(seq, List(seq.repl(fpos, tl_rewrite(rules, seq, fpos, path, devinfo))), Text(name))
      Ruleresult(name, tree, Refineredtype, arg, Fmaposrestarg(fpos), testres)
    }
    def apply(seq: Seq, gi: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
      val pos = positions(seq).find(p => testarg(seq, gi, devinfo, Fmaposarg(p)) != Notestres).getOrElse(fail)
      applyarg(seq, gi, testres, devinfo, Fmaposarg(pos))
    }
    RuleWrapper(name, Set(Maingoaltype), test, apply, testarg, applyarg, RuleGenerator.generic_update_fun)
  }

  /** the unassigned variables of [: vl | α] leave vl and are kept unchanged by \G (ExcITL, ITL) */
  val extract_vars_rules: List[Tlrule[Tlseq, Tlseq]] =
    List(ExcITL.excitl_varprogexpr_extractvars, ITL.itl_varprogexpr_extractvars)

  /** the first function that applies */
  private def any_of(fs: List[TF]): TF = st => first_of(fs.map(f => () => f(st)))

  private def lastexc_in(e: Any): Boolean = e match {
    case _: LastExc => true
    case p: Product => p.productIterator.exists(lastexc_in)
    case _ => false
  }
  /** the function of ITL, or that of ExcITL for a formula that speaks of exceptions (Lastexc) */
  private def itl_exc(itl: TF, exc: TF): TF = st => if (lastexc_in(st.st_obj.tlseq_expr)) exc(st) else itl(st)

  /** a composition in an rg box or diamond whose first part is a step formula: its end, its last
    * step, a step (a weak one: both) */
  private val rg_comp_steps: TF = {
    import Rgboxdia._
    any_of(List(rg_box_lastdnf_comp_h1_fun, rg_dia_lastdnf_comp_h1_fun, rg_box_comp_step_last_h1_fun,
                rg_dia_comp_step_last_h1_fun, rg_box_comp_step_h1_fun, rg_dia_comp_step_h1_fun,
                rg_box_comp_wstep_h_fun, rg_dia_comp_wstep_h_fun))
  }

  /** the step of a composition [: vl | α; β] whose first part is a step formula (of ITL, of ExcITL
    * the forms with exceptions), or else is brought into one */
  private def itl_comp_step(st: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    import ITL._, ExcITL._
    val itl = any_of(List(lst_comp_fun, itl_comp_last_h_fun, itl_comp_step_last_h_fun, itl_comp_step_h_fun, itl_comp_wstep_h_fun))
    val exc = any_of(List(excitl_comp_last_h_fun, excitl_comp_step_no_lastexc_h_fun, excitl_comp_step_any_lastexc_h_fun,
                          excitl_comp_step_op_lastexc_h_fun, excitl_comp_step_last_h_fun, excitl_comp_stepprog_h_fun,
                          excitl_comp_step_h_fun, excitl_comp_wstep_h_fun))
    itl_exc(any_of(List(itl, rfun_post2(itl_comp_lem_fun(first_step), itl))),
            any_of(List(exc, rfun_post2(excitl_comp_lem_fun(first_step), exc))))(st)
  }

  /** [: vl | α] as the step formula of the first step of α: of an assignment or skip, of [PL Last]
    * (also with conjuncts true, as a process is left after its step), of [PL [: vl | β]] (that is
    * β), of a composition of them */
  private def first_step(st: Tlstate[Tlseq]): Tlstate[Tlseq] =
    any_of(List(Seqprogs.prg_step_fun, rfun_seq2(ITL.itl_progexpr_dual_fun, rfun_pre2(PropSimp.prop_simplify_fun, ITL.itl_lst_dnf_new_fun)),
                ITL.itl_exprprog_dual_fun, itl_comp_step))(st)

  private def rg_first_step(st: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val res = first_step(st)
    if (res.st_obj.tlseq_expr.disp) fail else res
  }

  /** one step of the leading statement of a rely-guarantee box or diamond (Rgboxdia); the forms
    * for the last state first (they need Last among the assumptions) */
  val rg_step_rules: List[Tlrule[Tlseq, Tlseq]] = {
    import Rgboxdia._
    List[(String, TF)](
      ("rg last assign", st => orl(rg_box_last_assign_fun(st), rg_dia_last_assign_fun(st))),
      ("rg last abort", st => orl(rg_box_last_abort_fun(st), rg_dia_last_abort_fun(st))),
      ("rg last if", st => orl(rg_box_last_if_fun(st), rg_dia_last_if_fun(st))),
      ("rg last while", st => orl(rg_box_last_whl_fun(st), rg_dia_last_whl_fun(st))),
      ("rg last let", st => orl(rg_box_last_let_fun(st), rg_dia_last_let_fun(st))),
      ("rg last choose", st => orl(rg_box_last_fullchs_fun(st), rg_dia_last_fullchs_fun(st))),
      ("rg last por", st => orl(rg_box_last_por_fun(st), rg_dia_last_por_fun(st))),
      ("rg last await", st => orl(rg_box_last_awt_fun(st), rg_dia_last_awt_fun(st))),
      ("rg skip", st => orl(rg_box_skip_fun(st), rg_dia_skip_fun(st))),
      ("rg assign", st => orl(rg_box_assign_fun(st), rg_dia_assign_fun(st))),
      ("rg abort", st => orl(rg_box_abort_fun(st), rg_dia_abort_fun(st))),
      ("rg pblocked", st => orl(rg_box_pblocked_fun(st), rg_dia_pblocked_fun(st))),
      ("rg if", st => orl(rg_box_if_fun(st), rg_dia_if_fun(st))),
      ("rg itlif", st => orl(rg_box_itlif_fun(st), rg_dia_itlif_fun(st))),
      ("rg let", st => orl(rg_box_let_fun(st), rg_dia_let_fun(st))),
      ("rg itllet", st => orl(rg_box_itllet_fun(st), rg_dia_itllet_fun(st))),
      ("rg choose", st => orl(rg_box_fullchs_fun(st), orl(rg_dia_fullchs_fun(st), orl(rg_box_chs_fun(st), rg_dia_chs_fun(st))))),
      ("rg itlchoose", st => orl(rg_box_fullitlchs_fun(st), orl(rg_dia_fullitlchs_fun(st), orl(rg_box_itlchs_fun(st), rg_dia_itlchs_fun(st))))),
      ("rg por", st => orl(rg_box_por_fun(st), rg_dia_por_fun(st))),
      ("rg itlpor", st => orl(rg_box_itlpor_fun(st), rg_dia_itlpor_fun(st))),
      ("rg await", st => orl(rg_box_awt_fun(st), rg_dia_awt_fun(st))),
      ("rg atomic", st => orl(prg_rgbox_atomic_fun(st), prg_rgdia_atomic_fun(st))),
      // a composition: its first part as one step formula (the lemma would take the disjuncts of a
      // disjunction as alternatives, as in ITL), then the step of that formula
      ("rg comp", rfun_post2(any_of(List(rg_box_comp_lem_fun(rg_first_step), rg_dia_comp_lem_fun(rg_first_step))), rg_comp_steps)),
      ("rg comp step", rg_comp_steps),
      ("rg progexpr dual", st => orl(rg_box_progexpr_dual_fun(st), rg_dia_progexpr_dual_fun(st)))
    ).map { case (n, f) => fun_rule(n, f) }
  }

  /** the step of ITL and ExcITL of a composition */
  val itl_step_rules: List[Tlrule[Tlseq, Tlseq]] = List(fun_rule("comp step", itl_comp_step))

  /** the unwinding of loops: while in an rg box or diamond, star and pstar (ITL, ExcITL); apart from
    * the steps, so that symbolic execution stops at a loop */
  val unwind_rules: List[Tlrule[Tlseq, Tlseq]] = {
    import Rgboxdia._, ITL._, ExcITL._
    List[(String, TF)](
      ("rg while", st => orl(rg_box_whl_fun(st), rg_dia_whl_fun(st))),
      ("rg itlwhile", st => orl(rg_box_itlwhl_fun(st), rg_dia_itlwhl_fun(st))),
      ("rg pstar", st => orl(rg_box_pstar_fun(st), rg_dia_pstar_fun(st))),
      ("unwind star", itl_exc(any_of(List(prg_last_star_fun, prg_nlast_star_fun, prg_star_dnf_new_fun)), excprg_star_dnf_new_fun)),
      ("unwind pstar", itl_exc(any_of(List(prg_last_pstar_fun, prg_nlast_pstar_fun, prg_pstar_dnf_new_fun)), excprg_pstar_dnf_new_fun))
    ).map { case (n, f) => fun_rule(n, f) }
  }

  /** the cases of a [PL ...] program (in an rg box or diamond, or first in a composition): a
    * disjunction, an existential quantifier, false */
  val split_rules: List[Tlrule[Tlseq, Tlseq]] = {
    import Rgboxdia._, ITL._, ExcITL._
    List[(String, TF)](
      ("rg dis", any_of(List(rg_box_dis_fun, rg_dia_dis_fun, rg_box_comp_dis_fun, rg_dia_comp_dis_fun))),
      ("rg ex", any_of(List(rg_box_ex_fun, rg_dia_ex_fun, rg_box_comp_ex_fun, rg_dia_comp_ex_fun))),
      ("rg false", any_of(List(rg_box_false_fun, rg_dia_false_fun, rg_box_comp_false_fun, rg_dia_comp_false_fun))),
      ("comp dis", itl_exc(itl_comp_dis_fun, excitl_comp_dis_fun)),
      ("comp ex", itl_exc(itl_comp_ex_fun, excitl_comp_ex_fun)),
      ("comp false", itl_exc(itl_comp_false_fun, excitl_comp_false_fun))
    ).map { case (n, f) => fun_rule(n, f) }
  }

  /** tlprefix(φ, ψ): in a last state, where ψ is false, of a disjunction, existential quantifier,
    * false and the step formulas; of a program φ its first step */
  val prefix_rules: List[Tlrule[Tlseq, Tlseq]] = {
    import ITL._, ExcITL._
    List(fun_rule("prefix", itl_exc(
      any_of(List(itl_tlprefix_lst_fun, itl_prfx_last_h_notpsinotlast_fun, itl_prfx_wstep_h_notpsinotlast_fun,
                  itl_prfx_last_h_notpsi_fun, itl_prfx_step_h_notpsi_fun, itl_prfx_wstep_h_notpsi_fun, itl_prfx_dis_fun,
                  itl_prfx_ex_fun, itl_prfx_false_fun, itl_prfx_last_h_fun, itl_prfx_step_h_fun, itl_prfx_wstep_h_fun,
                  itl_prfx_lem_fun(first_step))),
      any_of(List(excitl_prfx_last_h_notpsinotlast_fun, excitl_prfx_wstep_h_notpsinotlast_fun, excitl_prfx_last_h_notpsi_fun,
                  excitl_prfx_step_h_notpsi_fun, excitl_prfx_wstep_h_notpsi_fun, excitl_prfx_dis_fun, excitl_prfx_ex_fun,
                  excitl_prfx_false_fun, excitl_prfx_last_h_fun, excitl_prfx_step_h_fun, excitl_prfx_wstep_h_fun,
                  excitl_prfx_lem_fun(first_step))))))
  }

  /** the normal forms of step formulas (Prop) under not, and, or, -> and of an if-then-else (a
    * disjunction in the antecedent, a conjunction in the succedent); Last or Lastexc beside a step
    * formula in the normal form of that connective (and, before ->: dnf; or, after ->: cnf); the
    * program formulas [PL φ] and [PL [: vl | α]] as φ and α */
  val nosplit_rules: List[Tlrule[Tlseq, Tlseq]] = {
    import ITL._, ExcITL._, PropBasic._
    import Normalisation.{is_cnfexpr, is_dnfexpr}
    val dnf = fun_rule("last dnf", itl_exc(itl_lst_dnf_new_fun, any_of(List(excitl_lst_dnf_new_fun, excitl_lastexc_dnf_new_fun))))
    val cnf = fun_rule("last cnf", itl_exc(itl_lst_cnf_new_fun, any_of(List(excitl_lst_cnf_new_fun, excitl_lastexc_cnf_new_fun))))
    def beside(s: Strategy[Tlseq, Tlseq], nf: Tlrule[Tlseq, Tlseq], i: Int, nfp: Expr => Boolean) =
      r_or_testexpr(e => e.app && e.termlist.length == 2 && nfp(e.termlist(1 - i)), List(StrategyFct.s_apply(s, nf)))
    Prop.prop_complex_simps ::: Prop.prop_ite_posneg :: List[(String, TF)](
      ("ite", st => if (st.st_polarity > 0) Prop.prop_ite_to_dis_fun(st) else Prop.prop_ite_to_con_fun(st)),
      ("progexpr dual", itl_exc(itl_progexpr_dual_fun, excitl_progexpr_dual_fun)),
      ("exprprog dual", itl_exc(itl_exprprog_dual_fun, excitl_exprprog_dual_fun)),
      ("rg exprprog dual", st => orl(Rgboxdia.rg_box_exprprog_dual_fun(st), Rgboxdia.rg_dia_exprprog_dual_fun(st)))
    ).map { case (n, f) => fun_rule(n, f) } :::
      List(beside(prop_con_lem_1, dnf, 0, is_dnfexpr), beside(prop_con_lem_2, dnf, 1, is_dnfexpr),
           beside(prop_dis_lem_1, cnf, 0, is_cnfexpr), beside(prop_dis_lem_2, cnf, 1, is_cnfexpr),
           beside(prop_imp_lem_1, dnf, 0, is_cnfexpr), beside(prop_imp_lem_2, cnf, 1, is_dnfexpr))
  }

  /** the sequent rules of the tables */
  lazy val tl_table_rules: List[RuleWrapper] =
    List(tl_kivrule("tl extract vars", extract_vars_rules), tl_kivrule("tl step", rg_step_rules ::: itl_step_rules ::: par_step_rules),
         tl_kivrule("tl split", split_rules), tl_kivrule("tl nosplit", nosplit_rules),
         tl_kivrule("tl prefix cut", prefix_rules), tl_kivrule("tl unwind", unwind_rules))

  /** the interleaving of parallel programs, fair (Wfpar) and not fair (Nfpar), plain and in a
    * rely-guarantee box or diamond (RgboxdiaWfpar, RgboxdiaNfpar): which process steps first (not
    * one blocked at an await), then the step of that process in step form (last, weak, blocked or
    * not) or of its false, disjunctive and existential forms; the first function that applies;
    * else a process not in step form brought into it (its first step, as in a composition) and
    * then stepped */
  val par_step_rules: List[Tlrule[Tlseq, Tlseq]] = {
    import Wfpar._, Nfpar._, RgboxdiaWfpar._, RgboxdiaNfpar._
    List[(String, List[TF], List[TF])](
      ("ilv", List(par_ilv_blck_1_fun, par_ilv_blck_2_fun, par_ilv_fun), Nil),
      ("ilvl", List(par_ilvl_false_fun, par_ilvl_dis_fun, par_ilvl_ex_fun, par_ilvl_lst_h_fun, par_ilvl_wstp_h_fun,
                    par_ilvl_blck_h_fun, par_ilvl_stp_h_fun, par_ilvl_bstp_h_fun), List(par_ilvl_lem_fun(first_step))),
      ("ilvr", List(par_ilvr_false_fun, par_ilvr_dis_fun, par_ilvr_ex_fun, par_ilvr_lst_h_fun, par_ilvr_wstp_h_fun,
                    par_ilvr_blck_h_1_fun, par_ilvr_stp_h_fun, par_ilvr_bstp_h_fun), List(par_ilvr_lem_fun(first_step))),
      ("ilvlb", List(par_ilvlb_false_fun, par_ilvlb_dis_fun, par_ilvlb_ex_fun, par_ilvlb_lst_h_fun, par_ilvlb_stp_h_fun,
                     par_ilvlb_wstp_h_fun), List(par_ilvlb_lem_fun(first_step))),
      ("ilvrb", List(par_ilvrb_false_fun, par_ilvrb_dis_fun, par_ilvrb_ex_fun, par_ilvrb_lst_h_fun, par_ilvrb_stp_h_fun,
                     par_ilvrb_wstp_h_fun), List(par_ilvrb_lem_fun(first_step))),
      ("nfilv", List(nfpar_nfilv_blck_1_fun, nfpar_nfilv_blck_2_fun, nfpar_nfilv_fun), Nil),
      ("nfilvl", List(nfpar_nfilvl_false_fun, nfpar_nfilvl_dis_fun, nfpar_nfilvl_ex_fun, nfpar_nfilvl_lst_h_fun,
                      nfpar_nfilvl_wstp_h_fun, nfpar_nfilvl_blck_h_fun, nfpar_nfilvl_stp_h_fun, nfpar_nfilvl_bstp_h_fun),
                      List(nfpar_nfilvl_lem_fun(first_step))),
      ("nfilvr", List(nfpar_nfilvr_false_fun, nfpar_nfilvr_dis_fun, nfpar_nfilvr_ex_fun, nfpar_nfilvr_lst_h_fun,
                      nfpar_nfilvr_wstp_h_fun, nfpar_nfilvr_blck_h_1_fun, nfpar_nfilvr_stp_h_fun, nfpar_nfilvr_bstp_h_fun),
                      List(nfpar_nfilvr_lem_fun(first_step))),
      ("nfilvlb", List(nfpar_nfilvlb_false_fun, nfpar_nfilvlb_dis_fun, nfpar_nfilvlb_ex_fun, nfpar_nfilvlb_lst_h_fun,
                       nfpar_nfilvlb_stp_h_fun, nfpar_nfilvlb_wstp_h_fun), List(nfpar_nfilvlb_lem_fun(first_step))),
      ("nfilvrb", List(nfpar_nfilvrb_false_fun, nfpar_nfilvrb_dis_fun, nfpar_nfilvrb_ex_fun, nfpar_nfilvrb_lst_h_fun,
                       nfpar_nfilvrb_stp_h_fun, nfpar_nfilvrb_wstp_h_fun), List(nfpar_nfilvrb_lem_fun(first_step))),
      ("rg ilv", List(rg_box_ilv_blck_1_fun, rg_dia_ilv_blck_1_fun, rg_box_ilv_blck_2_fun, rg_dia_ilv_blck_2_fun,
                      rg_box_ilv_fun, rg_dia_ilv_fun), Nil),
      ("rg ilvl", List(rg_box_ilvl_false_fun, rg_dia_ilvl_false_fun, rg_box_ilvl_dis_fun, rg_dia_ilvl_dis_fun,
                       rg_box_ilvl_ex_fun, rg_dia_ilvl_ex_fun, rg_box_ilvl_lst_h_fun, rg_dia_ilvl_lst_h_fun,
                       rg_box_ilvl_wstp_h_fun, rg_dia_ilvl_wstp_h_fun, rg_box_ilvl_blck_h_fun, rg_dia_ilvl_blck_h_fun,
                       rg_box_ilvl_stp_h_fun, rg_dia_ilvl_stp_h_fun, rg_box_ilvl_bstp_h_fun, rg_dia_ilvl_bstp_h_fun),
                       List(rg_box_ilvl_lem_fun(rg_first_step), rg_dia_ilvl_lem_fun(rg_first_step))),
      ("rg ilvr", List(rg_box_ilvr_false_fun, rg_dia_ilvr_false_fun, rg_box_ilvr_dis_fun, rg_dia_ilvr_dis_fun,
                       rg_box_ilvr_ex_fun, rg_dia_ilvr_ex_fun, rg_box_ilvr_lst_h_fun, rg_dia_ilvr_lst_h_fun,
                       rg_box_ilvr_wstp_h_fun, rg_dia_ilvr_wstp_h_fun, rg_box_ilvr_blck_h_fun, rg_dia_ilvr_blck_h_fun,
                       rg_box_ilvr_stp_h_fun, rg_dia_ilvr_stp_h_fun, rg_box_ilvr_bstp_h_fun, rg_dia_ilvr_bstp_h_fun),
                       List(rg_box_ilvr_lem_fun(rg_first_step), rg_dia_ilvr_lem_fun(rg_first_step))),
      ("rg ilvlb", List(rg_box_ilvlb_false_fun, rg_dia_ilvlb_false_fun, rg_box_ilvlb_dis_fun, rg_dia_ilvlb_dis_fun,
                        rg_box_ilvlb_ex_fun, rg_dia_ilvlb_ex_fun, rg_box_ilvlb_lst_h_fun, rg_dia_ilvlb_lst_h_fun,
                        rg_box_ilvlb_stp_h_fun, rg_dia_ilvlb_stp_h_fun, rg_box_ilvlb_wstp_h_fun, rg_dia_ilvlb_wstp_h_fun),
                        List(rg_box_ilvlb_lem_fun(rg_first_step), rg_dia_ilvlb_lem_fun(rg_first_step))),
      ("rg ilvrb", List(rg_box_ilvrb_false_fun, rg_dia_ilvrb_false_fun, rg_box_ilvrb_dis_fun, rg_dia_ilvrb_dis_fun,
                        rg_box_ilvrb_ex_fun, rg_dia_ilvrb_ex_fun, rg_box_ilvrb_lst_h_fun, rg_dia_ilvrb_lst_h_fun,
                        rg_box_ilvrb_stp_h_fun, rg_dia_ilvrb_stp_h_fun, rg_box_ilvrb_wstp_h_fun, rg_dia_ilvrb_wstp_h_fun),
                        List(rg_box_ilvrb_lem_fun(rg_first_step), rg_dia_ilvrb_lem_fun(rg_first_step))),
      ("rg nfilv", List(rg_box_nfilv_blck_1_fun, rg_dia_nfilv_blck_1_fun, rg_box_nfilv_blck_2_fun, rg_dia_nfilv_blck_2_fun,
                        rg_box_nfilv_fun, rg_dia_nfilv_fun), Nil),
      ("rg nfilvl", List(rg_box_nfilvl_false_fun, rg_dia_nfilvl_false_fun, rg_box_nfilvl_dis_fun, rg_dia_nfilvl_dis_fun,
                         rg_box_nfilvl_ex_fun, rg_dia_nfilvl_ex_fun, rg_box_nfilvl_lst_h_fun, rg_dia_nfilvl_lst_h_fun,
                         rg_box_nfilvl_wstp_h_fun, rg_dia_nfilvl_wstp_h_fun, rg_box_nfilvl_blck_h_fun, rg_dia_nfilvl_blck_h_fun,
                         rg_box_nfilvl_stp_h_fun, rg_dia_nfilvl_stp_h_fun, rg_box_nfilvl_bstp_h_fun, rg_dia_nfilvl_bstp_h_fun),
                         List(rg_box_nfilvl_lem_fun(rg_first_step), rg_dia_nfilvl_lem_fun(rg_first_step))),
      ("rg nfilvr", List(rg_box_nfilvr_false_fun, rg_dia_nfilvr_false_fun, rg_box_nfilvr_dis_fun, rg_dia_nfilvr_dis_fun,
                         rg_box_nfilvr_ex_fun, rg_dia_nfilvr_ex_fun, rg_box_nfilvr_lst_h_fun, rg_dia_nfilvr_lst_h_fun,
                         rg_box_nfilvr_wstp_h_fun, rg_dia_nfilvr_wstp_h_fun, rg_box_nfilvr_blck_h_fun, rg_dia_nfilvr_blck_h_fun,
                         rg_box_nfilvr_stp_h_fun, rg_dia_nfilvr_stp_h_fun, rg_box_nfilvr_bstp_h_fun, rg_dia_nfilvr_bstp_h_fun),
                         List(rg_box_nfilvr_lem_fun(rg_first_step), rg_dia_nfilvr_lem_fun(rg_first_step))),
      ("rg nfilvlb", List(rg_box_nfilvlb_false_fun, rg_dia_nfilvlb_false_fun, rg_box_nfilvlb_dis_fun, rg_dia_nfilvlb_dis_fun,
                          rg_box_nfilvlb_ex_fun, rg_dia_nfilvlb_ex_fun, rg_box_nfilvlb_lst_h_fun, rg_dia_nfilvlb_lst_h_fun,
                          rg_box_nfilvlb_stp_h_fun, rg_dia_nfilvlb_stp_h_fun, rg_box_nfilvlb_wstp_h_fun, rg_dia_nfilvlb_wstp_h_fun),
                          List(rg_box_nfilvlb_lem_fun(rg_first_step), rg_dia_nfilvlb_lem_fun(rg_first_step))),
      ("rg nfilvrb", List(rg_box_nfilvrb_false_fun, rg_dia_nfilvrb_false_fun, rg_box_nfilvrb_dis_fun, rg_dia_nfilvrb_dis_fun,
                          rg_box_nfilvrb_ex_fun, rg_dia_nfilvrb_ex_fun, rg_box_nfilvrb_lst_h_fun, rg_dia_nfilvrb_lst_h_fun,
                          rg_box_nfilvrb_stp_h_fun, rg_dia_nfilvrb_stp_h_fun, rg_box_nfilvrb_wstp_h_fun, rg_dia_nfilvrb_wstp_h_fun),
                          List(rg_box_nfilvrb_lem_fun(rg_first_step), rg_dia_nfilvrb_lem_fun(rg_first_step)))
    ).map { case (n, fs, lems) => fun_rule(n, any_of(any_of(fs) :: lems.map(rfun_post2(_, any_of(fs))))) }
  }
}
