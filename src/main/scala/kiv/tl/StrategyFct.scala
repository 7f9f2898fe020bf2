package kiv.tl

import kiv.expr._
import kiv.mvmatch._
import kiv.prog.Exprprog
import kiv.signature.GlobalSig
import kiv.util.Hashval
import zentelio.util.Basicfuns.{fail, orl}
import zentelio.util.Typeerror
import OperatorFct.{pat_connective, split_lemma, lemma_hashval}

/** Strategies: applying a rule to a part of a formula. A monotonicity lemma
  * `Hyp -> (C1 -> C2)` says how: Hyp contains an implication X1 -> X2 (or X2 -> X1, or an
  * equivalence) between the part in C1 and the part in C2. The descent matches C1 and gives the
  * instance of X1; the way up matches the new part against X2 and gives the instance of C2. */
object StrategyFct {
  /** the patterns directly inside a pattern */
  private def subpats(p: Any): List[PatExpr] = p match {
    case _: Expr => Nil
    case c: PatCompound => c.productIterator.toList.flatMap {
      case q: PatExpr => List(q)
      case q: PatCompound => subpats(q)
      case l: List[?] => l.flatMap { case q: PatExpr => List(q); case q => subpats(q) }
      case Some(q: PatExpr) => List(q)
      case _ => Nil
    }
    case _ => Nil
  }

  private def has_any(p: PatExpr, mvs: List[Metavar]): Boolean = p.patmvs.exists(mvs.contains)

  /** the down and up patterns in the hypothesis, the polarity sign and the assumptions on the way */
  private def find_step(h: PatExpr, changing1: List[Metavar], changing2: List[Metavar],
                        assumptions: List[PatExpr]): Option[(PatExpr, PatExpr, Int, List[PatExpr])] =
    pat_connective(h) match {
      case Some((sym, List(p, q))) if sym == GlobalSig.impsym || sym == GlobalSig.equivsym =>
        val sign = if (sym == GlobalSig.impsym) 1 else 0
        if (has_any(p, changing1) && !has_any(p, changing2) && has_any(q, changing2) && !has_any(q, changing1))
          Some((p, q, sign, assumptions))
        else if (has_any(q, changing1) && !has_any(q, changing2) && has_any(p, changing2) && !has_any(p, changing1))
          Some((q, p, -sign, assumptions))
        else if (sym == GlobalSig.impsym) find_step(q, changing1, changing2, p :: assumptions)
        else None
      case _ => subpats(h).iterator.map(find_step(_, changing1, changing2, Nil)).collectFirst { case Some(r) => r }
    }

  private def add_env(env: Expr, fmas: List[Expr]): Expr = fmas.foldLeft(env)(FormulaFct.mk_t_f_con)

  /** the strategy of a monotonicity lemma */
  def prims_lem(name: String, lemma: PatExpr): Primstrategy[Tlseq, Tlseq] = {
    val (_, hyp, concl) = split_lemma(lemma)
    val (cequivp, c1, c2) = split_lemma(concl)
    val changing1 = c1.patmvs.filterNot(c2.patmvs.contains)
    val changing2 = c2.patmvs.filterNot(c1.patmvs.contains)
    val (downpat, uppat, sign, assumptions) = find_step(hyp, changing1, changing2, Nil).getOrElse(
      throw Typeerror("No monotonicity hypothesis in the lemma " + name))
    val down = (st: Tlstate[Tlseq]) => {
      val mt = c1.patmatch(st.st_obj.tlseq_expr, Mv.newMVMatch)
      val env = add_env(st.st_obj.tlseq_env, assumptions.map(_.apply_patmatch(mt)))
      val pol = if (cequivp) 0 else st.st_polarity * sign
      (st.setSt_obj(Tlseq(env, downpat.apply_patmatch(mt))).setSt_polarity(pol), mt)
    }
    val up = (st: Tlstate[Tlseq], mt: MVMatch, sub: Tlstate[Tlseq]) => {
      val subexpr = sub.st_obj.tlseq_expr
      val mt2 = orl(uppat.patmatch(subexpr, mt),
                    uppat match {
                      // a part that is no longer a program formula becomes the program [PL part]
                      case PatVarprogexpr(_, pmv: Progmv) => pmv.patmatch(Exprprog(subexpr), mt)
                      case _ => fail
                    })
      sub.setSt_obj(Tlseq(st.st_obj.tlseq_env, c2.apply_patmatch(mt2))).setSt_polarity(st.st_polarity).setSt_path(st.st_path)
    }
    Primstrategy[Tlseq, Tlseq](lemma_hashval(c1), down, up)
  }

  /** the strategy whose way up distributes the surrounding over the disjuncts of the new part,
    * keeping the result in disjunctive normal form */
  def prims_dnf(p: Primstrategy[Tlseq, Tlseq]): Primstrategy[Tlseq, Tlseq] = {
    def up(st: Tlstate[Tlseq], mt: MVMatch, sub: Tlstate[Tlseq]): Tlstate[Tlseq] = {
      val e = sub.st_obj.tlseq_expr
      if (e.disp) {
        val s1 = up(st, mt, sub.setSt_obj(Tlseq(sub.st_obj.tlseq_env, e.fma1)))
        val s2 = up(st, mt, s1.setSt_obj(Tlseq(sub.st_obj.tlseq_env, e.fma2)))
        s2.setSt_obj(Tlseq(st.st_obj.tlseq_env, Exprfuns.mkdis(s1.st_obj.tlseq_expr, s2.st_obj.tlseq_expr)))
      } else p.prims_upfun(st, mt, sub)
    }
    Primstrategy[Tlseq, Tlseq](p.prims_hash, p.prims_down, up)
  }

  /** the strategy, applicable only when the target path starts with path; the descent continues
    * with the rest of the path */
  def prims_path_prefix[A, B](path: List[Int], p: Primstrategy[A, B]): Primstrategy[A, B] =
    Primstrategy[A, B](p.prims_hash,
      (st: Tlstate[A]) => {
        if (!st.st_path.startsWith(path) || st.st_path.isEmpty) fail
        val (sub, mt) = p.prims_downfun(st)
        (sub.setSt_path(st.st_path.drop(path.length)), mt)
      },
      (st: Tlstate[A], mt: MVMatch, sub: Tlstate[B]) => p.prims_upfun(st, mt, sub).setSt_path(st.st_path))

  /** the strategy, applicable only when the target path starts with path */
  def s_path_prefix[A, B](path: List[Int], s: Strategy[A, B]): Strategy[A, B] =
    Strategy(s.s_hash, (r: Tlrule[A, A]) => {
      val inner = s.s_func(r)
      Tlrule(inner.r_hash, inner.r_name, (st: Tlstate[B]) => {
        if (!st.st_path.startsWith(path) || st.st_path.isEmpty) fail
        inner.r_fun(st.setSt_path(st.st_path.drop(path.length))).map(opt => (opt._1, () => opt._2().setSt_path(st.st_path)))
      })
    })

  def s_apply[A, B](s: Strategy[A, B], r: Tlrule[A, A]): Tlrule[B, B] = s.s_func(r)
  def s_to_hs[A, B](h: Hashval, s: Strategy[A, B]): Strategy[A, B] = Strategy(h, s.s_func)
  def s_set_hash[A, B](h: Hashval, s: Strategy[A, B]): Strategy[A, B] = Strategy(h, s.s_func)

  /** the strategy of a primitive strategy: the rule runs on the part, each option is lifted back */
  def prims_to_strategy(h: Hashval, p: Primstrategy[Tlseq, Tlseq]): Strategy[Tlseq, Tlseq] =
    Strategy(h, (rule: Tlrule[Tlseq, Tlseq]) => Tlrule(h, rule.r_name, (st: Tlstate[Tlseq]) => {
      val (downstate, mt) = p.prims_downfun(st)
      val opts = rule.r_func(downstate)
      if (opts.isEmpty) fail
      opts.map(opt => (opt._1, () => p.prims_upfun(st, mt, opt._2())))
    }))
  /** the function form of prims_to_strategy */
  def prims_to_fun(p: Primstrategy[Tlseq, Tlseq]): OperatorFct.TF => OperatorFct.TF =
    (ruf: OperatorFct.TF) => (st: Tlstate[Tlseq]) => {
      val (downstate, mt) = p.prims_downfun(st)
      p.prims_upfun(st, mt, ruf(downstate))
    }
}
