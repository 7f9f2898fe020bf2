package list

import kiv.scalaparse.Axiom

/** lists with append */
class specification[A] {
  def append(x: List[A], y: List[A]): List[A] = x ++ y
  def axioms(y: List[A]) = List(Axiom("app-base", append(Nil, y) == y))
}
