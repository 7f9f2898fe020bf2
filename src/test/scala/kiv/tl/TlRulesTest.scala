package kiv.tl

import kiv.expr.{Expr, FormulaFct, Xov}
import kiv.mvmatch.{PatForall, PatVlList}
import kiv.prog.{Forall, Skip}
import kiv.parser.Parse
import kiv.printer.Prettyprint.pp
import kiv.proof.Seq
import kiv.signature.GlobalSig.{bool_type, nat_type, true_op}
import kiv.util.Hashval
import org.junit.Assert._
import org.junit.Test
import zentelio.util.Failure

/** The rule tables of temporal logic applied through their own entries to the goal of a parsed
  * sequent: the new goal is the lemma's right side, instantiated by the match of its left side. */
class TlRulesTest {
  private val pa = Parse.predef_parser()
  List(Xov(Symbol("x"), nat_type, true), Xov(Symbol("y"), nat_type, true), Xov(Symbol("b"), bool_type, true),
       Xov(Symbol("c"), bool_type, true), Xov(Symbol("n"), nat_type, false)).foreach(pa.add_parser_entry(_, false))

  /** the state of the goal of "ant |- goal": the antecedent is its environment */
  private def goal(seq: String): Tlstate[Tlseq] = {
    val s: Seq = pa.parse_seq_string(seq)
    Tlstate.mk_tlstate(s.ant.foldLeft(true_op: Expr)(FormulaFct.mk_t_f_con), s.suc.head, -1, s.vars, null)
  }
  private def assertRewrites(expected: String, res: Tlstate[Tlseq]): Unit =
    assertEquals(pp(pa.parse_fma_string(expected)), pp(res.st_obj.tlseq_expr))
  /** as assertRewrites, for a rule that quantifies a new nat variable: n, or the first of n0, n1, ...
    * if an entry of another type in the session's signature is named so */
  private def assertRewritesNew(expected: String, res: Tlstate[Tlseq]): Unit = {
    val got = pp(res.st_obj.tlseq_expr).replaceAll("\\s+", " ")
    val n = got.stripPrefix("all ").takeWhile(_ != '.').trim
    assertTrue(got, n.matches("n[0-9]*"))
    assertEquals(pp(pa.parse_fma_string(expected)).replaceAll("\\s+", " ").replaceAll("\\bn\\b", n), got)
  }
  private def assertNotApplicable(apply: => Any): Unit =
    try { apply; fail("the rule applied") } catch { case e: Throwable => assertSame(Failure, e) }
  /** the state of the first option the rule offers */
  private def first(r: Tlrule[Tlseq, Tlseq], st: Tlstate[Tlseq]): Tlstate[Tlseq] = r.r_func(st).head._2()

  @Test def propNegatesAStepNormalForm(): Unit = {
    assertRewrites("tl-cnf(not x' = x + 1, false, not Last)",
      Prop.prop_neg_last_dnf_fun(goal("|- not tl-dnf(x' = x + 1, true, Last)")))
    // the lemma's block is literally true
    assertNotApplicable(Prop.prop_neg_last_dnf_fun(goal("|- not tl-dnf(x' = x + 1, b, Last)")))
  }

  @Test def itlCompositionLemmaRewritesTheFirstPart(): Unit =
    assertRewrites("[: x | x := 1; x := 2]",
      ITL.itl_comp_lem_fun(ITL.itl_exprprog_dual_fun)(goal("|- [: x | [PL [: x | x := 1]]; x := 2]")))

  @Test def excItlExtractsTheVariablesTheProgramLeavesAlone(): Unit = {
    assertRewrites("[: x | x := x + 1] and \\G y' = y",
      first(ExcITL.excitl_varprogexpr_extractvars, goal("|- [: x, y | x := x + 1]")))
    // a [PL φ] step may change the flexible variables of φ
    assertRewrites("[: y | [PL y' = 1]] and \\G x' = x",
      first(ExcITL.excitl_varprogexpr_extractvars, goal("|- [: x, y | [PL y' = 1]]")))
    assertNotApplicable(first(ExcITL.excitl_varprogexpr_extractvars, goal("|- [: x | x := x + 1]")))
  }

  @Test def rgBoxSkipAndTheLastStepFromTheAntecedent(): Unit = {
    assertRewrites("(x' = x and y' = y) and not blocked and \\X Last " +
      "-> y' = y and (x = 0 -> x' = 0) and (x' = x and (x = 0 -> x'' = 0) -> \\X b)",
      Rgboxdia.rg_box_skip_fun(goal("|- [: x, y | x' = x, y' = y, x = 0, skip] b")))
    assertRewrites("true", Rgboxdia.rg_box_last_assign_fun(goal("Last |- [: x, y | x' = x, y' = y, x = 0, x := 1] b")))
    assertNotApplicable(Rgboxdia.rg_box_last_assign_fun(goal("|- [: x, y | x' = x, y' = y, x = 0, x := 1] b")))
  }

  @Test def rgBoxWeakFairStepOfTheLeftProcess(): Unit =
    assertRewritesNew("all n. not c and (x' = x + 1 and n = x') and not blocked " +
      "-> y' = y and (x = 0 -> x' = 0) and (x' = x and (x' = 0 -> x'' = 0) " +
      "-> \\X [: x, y | x' = x, y' = y, x = 0, b ::- [PL x = n and Last] \\|| c ::- y := 2] b)",
      RgboxdiaWfpar.rg_box_ilvl_stp_h_fun(goal("|- [: x, y | x' = x, y' = y, x = 0, " +
        "b ::- [PL tl-dnf(x' = x + 1 and x'' = x', not blocked, \\X Last)] \\<|| c ::- y := 2] b")))

  @Test def rgBoxNotFairStepsOfAProcess(): Unit = {
    assertRewritesNew("all n. not c and (y' = y + 1 and n = y') and not blocked " +
      "-> y' = y and (x = 0 -> x' = 0) and (x' = x and (x' = 0 -> x'' = 0) " +
      "-> \\X [: x, y | x' = x, y' = y, x = 0, b ::- x := 2 \\||nf c ::- [PL y = n and Last]] b)",
      RgboxdiaNfpar.rg_box_nfilvr_stp_h_fun(goal("|- [: x, y | x' = x, y' = y, x = 0, " +
        "b ::- x := 2 \\||nf> c ::- [PL tl-dnf(y' = y + 1 and y'' = y', not blocked, \\X Last)]] b")))
    // a weak step of a blocked process
    assertRewritesNew("all n. (x' = 1 and n = x') and b " +
      "-> y' = y and (x = 0 -> x' = 0) and (x' = x and (x' = 0 -> x'' = 0) " +
      "-> \\X [: x, y | x' = x, y' = y, x = 0, b ::- [PL x = n and c] \\||nf c ::- y := 2] b)",
      RgboxdiaNfpar.rg_box_nfilvrb_wstp_h_fun(goal("|- [: x, y | x' = x, y' = y, x = 0, " +
        "b ::- [PL tl-dnf(x' = 1 and x'' = x', b, \\W c)] \\||nfb> c ::- y := 2] b")))
  }

  @Test def nfparSplitsADisjunctionOfTheLeftProcess(): Unit =
    assertRewrites("[: x, y | b ::- [PL b] \\<||nf c ::- y := 2] or [: x, y | b ::- [PL c] \\<||nf c ::- y := 2]",
      Nfpar.nfpar_nfilvl_dis_fun(goal("|- [: x, y | b ::- [PL b or c] \\<||nf c ::- y := 2]")))

  @Test def wfparSwapsTheProcesses(): Unit =
    assertRewrites("[: x, y | c ::- y := 2 \\|| b ::- x := 1]",
      first(Wfpar.par_ilv_com, goal("|- [: x, y | b ::- x := 1 \\|| c ::- y := 2]")))

  @Test def safetyCheckOfPrograms(): Unit = {
    assertEquals(Some(Nil), pa.parse_fma_string("[: x | x := x + 1; x := 1 \\||nf y := 2]").tl_safep(Nil))
    assertEquals(Some(Nil), pa.parse_fma_string("[: x | if x = 0 then x := 1 else skip; while x < 3 do x := x + 1]").tl_safep(Nil))
    assertEquals(None, pa.parse_fma_string("[: x | x := 1; [PL \\F b]]").tl_safep(Nil))
  }

  @Test def prefixWeakStepBecomesAStrongStepOnlyWithoutPsiAndLast(): Unit = {
    // with c possible the prefix may stop here, so the weak step need not be taken
    assertNotApplicable(ITL.itl_prfx_wstep_h_notpsinotlast_fun(goal("not Last |- tlprefix(tl-dnf(x' = x + 1, true, \\W b), c)")))
    assertNotApplicable(ExcITL.excitl_prfx_wstep_h_notpsinotlast_fun(goal("not Last |- tlprefix(tl-dnf(x' = x + 1, true, \\W b), c)")))
    assertRewrites("tl-dnf(x' = x + 1, true, \\X tlprefix(b, c))",
      ITL.itl_prfx_wstep_h_notpsinotlast_fun(goal("not c, not Last |- tlprefix(tl-dnf(x' = x + 1, true, \\W b), c)")))
    assertRewrites("tl-dnf(x' = x + 1, true, \\X tlprefix(b, c))",
      ExcITL.excitl_prfx_wstep_h_notpsinotlast_fun(goal("not c, not Last |- tlprefix(tl-dnf(x' = x + 1, true, \\W b), c)")))
  }

  @Test def excItlLastexcInConjunctiveNormalForm(): Unit =
    assertRewrites("tl-cnf(Lastexc(), false, Lastexc() and \\W false)", ExcITL.excitl_lastexc_cnf_new_fun(goal("|- Lastexc()")))

  @Test def rgDiaPostConditionIsReplacedMonotonically(): Unit = {
    // rg_lems: box lem1, lem2, lem4, lem5, then dia lem1, lem2, lem4, lem5
    var pol = 0
    val probe = Tlrule[Tlseq, Tlseq](Hashval.hashval_none, "probe", st => { pol = st.st_polarity; List(("probe", () => st)) })
    first(Rgboxdia.rg_lems(3).s_func(probe), goal("|- [: x, y | x' = x, y' = y, x = 0, x := 1] b"))
    assertEquals(-1, pol)
    first(Rgboxdia.rg_lems(7).s_func(probe), goal("|- \\<: x, y | x' = x, y' = y, x = 0, true, x := 1 \\> b"))
    assertEquals(-1, pol)
  }

  @Test def rgDiaExistentialIsRenamedApartFromTheRunCondition(): Unit = {
    val res = RgboxdiaNfpar.rg_dia_nfilvl_ex_fun(goal("|- \\<: x, y | x' = x, y' = y, x = 0, n = 0, " +
      "b ::- [PL ex n. x' = n] \\<||nf c ::- y := 2 \\> b")).st_obj.tlseq_expr
    res match {
      case kiv.expr.All(List(v), _) => assertNotEquals(pp(res), Symbol("n"), v.xovsym)
      case _ => fail(pp(res))
    }
  }

  /** a table's lemmas pair with their function forms under the same key, and a pattern's key is
    * the key of the programs it matches */
  @Test def lemmaKeysAgreeWithWhatTheyMatch(): Unit = {
    assertEquals(ITL.itl_ctxtlem_funs.map(_._1), ITL.itl_ctxtlems.map(_.s_hash))
    val x = Xov(Symbol("x"), nat_type, true)
    assertEquals(Forall(List(x), true_op, Skip, Some(true)).rw_hash_string_prog,
      PatForall(PatVlList(List(x)), true_op, Skip, Some(true)).rw_hash_string_patprog)
  }
}
