package kiv.tl

import kiv.expr.{Expr, Xov}
import kiv.kivstate.Devinfo
import kiv.mvmatch.MVMatch
import kiv.util.{Hashval, KivType}

/** The object of a temporal-logic rewrite: the formula tlseq_expr at the current position and its
  * environment tlseq_env, the conjunction of the facts known there (preconditions of rule lemmas
  * are looked up in it). */
case class Tlseq(tlseq_env: Expr, tlseq_expr: Expr) extends KivType

/** A state of a temporal-logic rewrite: the object, the path to the position where a rule is to
  * apply (Nil: anywhere), the polarity of the position (1: weakening the formula is sound, as for
  * an assumption; -1: strengthening is sound, as for a goal; 0: only equivalences), the variables
  * in use (fresh variables must differ from them) and the development info. */
case class Tlstate[A](st_obj: A, st_path: List[Int], st_polarity: Int, st_allvars: List[Xov], st_devinfo: Devinfo) {
  def setSt_obj[B](obj: B): Tlstate[B] = Tlstate(obj, st_path, st_polarity, st_allvars, st_devinfo)
  def setSt_path(path: List[Int]): Tlstate[A] = copy(st_path = path)
  def setSt_polarity(pol: Int): Tlstate[A] = copy(st_polarity = pol)
  def setSt_allvars(vars: List[Xov]): Tlstate[A] = copy(st_allvars = vars)
}

object Tlstate {
  /** the state of a formula in the environment env; polarity 1 for an assumption, -1 for a goal */
  def mk_tlstate(env: Expr, fma: Expr, polarity: Int, allvars: List[Xov], devinfo: Devinfo): Tlstate[Tlseq] =
    Tlstate(Tlseq(env, fma), Nil, polarity, allvars, devinfo)
}

/** A temporal-logic rule: for a state, the options it offers, each a name and the new state (computed
  * when the option is taken). The test runs when the function is applied and fails (Failure) if the
  * rule does not apply. */
case class Tlrule[A, B](r_hash: Hashval, r_name: String, r_fun: Tlstate[A] => List[(String, () => Tlstate[B])])
  extends KivType {
  def r_func(state: Tlstate[A]): List[(String, () => Tlstate[B])] = r_fun(state)
  def r_func(): Tlstate[A] => List[(String, () => Tlstate[B])] = r_fun
}

/** A primitive strategy: the descent from a state to the state of a part (with the match that
  * describes the surrounding) and the way back up with the new state of the part. */
case class Primstrategy[A, B](prims_hash: Hashval, prims_down: Tlstate[A] => (Tlstate[B], MVMatch),
                              prims_up: (Tlstate[A], MVMatch, Tlstate[B]) => Tlstate[A]) extends KivType {
  def prims_downfun(state: Tlstate[A]): (Tlstate[B], MVMatch) = prims_down(state)
  def prims_downfun(): Tlstate[A] => (Tlstate[B], MVMatch) = prims_down
  def prims_upfun(state: Tlstate[A], mt: MVMatch, substate: Tlstate[B]): Tlstate[A] = prims_up(state, mt, substate)
  def prims_upfun(): (Tlstate[A], MVMatch, Tlstate[B]) => Tlstate[A] = prims_up
}
