package kiv.tl

import kiv.util.Hashval
import zentelio.util.Basicfuns.fail

/** Building temporal-logic rules and restricting where they apply: to a position path, or to the
  * polarity at which a weakening or strengthening is sound. */
object Genrule {
  type Options[B] = List[(String, () => Tlstate[B])]

  def r_make[A, B](name: String, f: Tlstate[A] => Options[B], h: Hashval): Tlrule[A, B] = Tlrule(h, name, f)
  @scala.annotation.targetName("r_make_hashlast")
  def r_make[A, B](name: String, f: Tlstate[A] => Options[B])(h: Hashval): Tlrule[A, B] = Tlrule(h, name, f)
  /** r_make(name)(f)(h) */
  def r_make(name: String): RuleMaker = RuleMaker(name)

  /** the rule named name from a rule function and a hash value */
  case class RuleMaker(name: String) {
    def apply[A, B](f: Tlstate[A] => Options[B])(h: Hashval): Tlrule[A, B] = Tlrule(h, name, f)
  }

  def r_set_name[A, B](name: String, r: Tlrule[A, B]): Tlrule[A, B] = r.copy(r_name = name)
  def r_set_hash[A, B](h: Hashval, r: Tlrule[A, B]): Tlrule[A, B] = r.copy(r_hash = h)
  /** the rule under a new hash value and name; its options are named after it */
  def r_to_nhr[A, B](h: Hashval, name: String, r: Tlrule[A, B]): Tlrule[A, B] =
    Tlrule(h, name, (st: Tlstate[A]) => r.r_fun(st).map(opt => (name, opt._2)))

  private def r_restrict[A, B](r: Tlrule[A, B], test: Tlstate[A] => Boolean): Tlrule[A, B] =
    Tlrule(r.r_hash, r.r_name, (st: Tlstate[A]) => if (test(st)) r.r_fun(st) else fail)

  /** the rule, applicable only when the target path leads into the part n */
  def r_path_starts_with[A, B](r: Tlrule[A, B], n: Int): Tlrule[A, B] = r_restrict(r, (st: Tlstate[A]) => st.st_path.headOption.contains(n))
  def r_path_starts_with_prefix[A, B](r: Tlrule[A, B], path: List[Int]): Tlrule[A, B] =
    r_restrict(r, (st: Tlstate[A]) => st.st_path.nonEmpty && st.st_path.startsWith(path))
  /** the rule, applicable only at the target position itself */
  def r_path_empty[A, B](r: Tlrule[A, B]): Tlrule[A, B] = r_restrict(r, (st: Tlstate[A]) => st.st_path.isEmpty)
  def r_path_equal[A, B](path: List[Int], r: Tlrule[A, B]): Tlrule[A, B] = r_restrict(r, (st: Tlstate[A]) => st.st_path == path)
  def rfun_path_starts_with[A](f: Tlstate[A] => Tlstate[A], n: Int): Tlstate[A] => Tlstate[A] =
    (st: Tlstate[A]) => if (st.st_path.headOption.contains(n)) f(st) else fail

  /** the rule as a strengthening: applicable only where strengthening is sound */
  def r_strengthenp[A, B](r: Tlrule[A, B]): Tlrule[A, B] = r_restrict(r, (st: Tlstate[A]) => st.st_polarity < 0)
  def r_weakenp[A, B](r: Tlrule[A, B]): Tlrule[A, B] = r_restrict(r, (st: Tlstate[A]) => st.st_polarity > 0)

  /** an implication lemma used as a strengthening: its right side is replaced by its left side */
  def primr_strengthenp[A, B, C](p: Primtlrule[A, B, C]): Primtlrule[A, B, C] =
    p.copy(primr_testfunc = (st: Tlstate[A]) => if (st.st_polarity < 0) p.primr_testfunc(st) else fail,
           primr_hash = OperatorFct.strengthen_hash(p))
  /** an implication lemma used as a weakening: its left side is replaced by its right side */
  def primr_weakenp[A, B, C](p: Primtlrule[A, B, C]): Primtlrule[A, B, C] =
    p.copy(primr_testfunc = (st: Tlstate[A]) => if (st.st_polarity > 0) p.primr_testfunc(st) else fail)
}
