package zentelio.util

import Basicfuns._

/**
 * Basic functions on immutable lists. Positions are 1-based unless noted; the *_eq variants
 * compare with eq instead of ==. Functions that "fail" throw Failure (see Basicfuns.orl).
 */
object Primitive {

  def contains_eq[A](li: List[A], x: A): Boolean =
    li.exists(_.asInstanceOf[AnyRef] eq x.asInstanceOf[AnyRef])

  def remove[A](x: A, li: List[A]): List[A] = li.filterNot(_ == x)

  def remove_equal_once[A](x: A, li: List[A]): List[A] = {
    val i = li.indexOf(x)
    if (i < 0) li else li.patch(i, Nil, 1)
  }

  def posfail[A](x: A, li: List[A]): Int = {
    val i = li.indexOf(x)
    if (i < 0) fail else i + 1
  }

  def fsts[A, B](li: List[(A, B)]): List[A] = li.map(_._1)

  def snds[A, B](li: List[(A, B)]): List[B] = li.map(_._2)

  def append[A](l1: List[A], l2: List[A]): List[A] = l1 ::: l2

  def copy_list[A](li: List[A]): List[A] = li

  def lengthEq[A](li: List[A], n: Int): Boolean = li.lengthCompare(n) == 0

  def has_duplicates[A](li: List[A]): Boolean = li.distinct.length != li.length

  // 0-based, end exclusive
  def subseq[A](li: List[A], start: Int, end: Int): List[A] = li.slice(start, end)

  def Map2[A, B, C](f: (A, B) => C, l1: List[A], l2: List[B]): List[C] = l1.lazyZip(l2).map(f)

  def Forall2[A, B](f: (A, B) => Boolean, l1: List[A], l2: List[B]): Boolean =
    l1.length == l2.length && l1.lazyZip(l2).forall(f)

  // the index passed to f is 0-based
  def mapWithIndex[A, B](li: List[A], f: (A, Int) => B): List[B] =
    li.zipWithIndex.map(x => f(x._1, x._2))

  def FlatMapCopy[A, B](f: A => List[B], li: List[A]): List[B] = li.flatMap(f)

  // Returns li itself when f(x) eq x for every element.
  def smapcar[A <: AnyRef](f: A => A, li: List[A]): List[A] = {
    val res = li.map(f)
    if (res.lazyZip(li).forall(_ eq _)) li else res
  }

  // Elements for which f fails are dropped.
  def mapremove[A, B](f: A => B, li: List[A]): List[B] = li.flatMap(x => orl(List(f(x)), Nil))

  // The first f(x) that does not fail.
  def tryf[A, B](f: A => B, li: List[A]): B =
    if (li.isEmpty) fail else orl(f(li.head), tryf(f, li.tail))

  def find[A](p: A => Boolean, li: List[A]): A = li.find(p).getOrElse(fail)

  def assoc[A, B](key: A, li: List[(A, B)]): (A, B) = li.find(_._1 == key).getOrElse(fail)

  // Positions (counted from start) of the elements satisfying test, at most max of them;
  // only the first if firstonly.
  def position_test_max_h[A](li: List[A], start: Int, max: Int, test: A => Boolean, firstonly: Boolean): List[Int] =
    li.zipWithIndex.collect { case (x, i) if test(x) => i + start }.take(if (firstonly) 1 else max)

  def adjoin[A](x: A, li: List[A]): List[A] = if (li.contains(x)) li else x :: li

  def detunion[A](l1: List[A], l2: List[A]): List[A] = l1 ::: l2.filterNot(l1.contains)

  def detunion_eq[A](l1: List[A], l2: List[A]): List[A] = l1 ::: l2.filterNot(contains_eq(l1, _))

  // l1 itself when l2 adds nothing (as with detunion)
  def sdetunion[A](l1: List[A], l2: List[A]): List[A] = detunion(l1, l2)

  def detintersection[A](l1: List[A], l2: List[A]): List[A] = l1.filter(l2.contains)

  def detintersection_eq[A](l1: List[A], l2: List[A]): List[A] = l1.filter(contains_eq(l2, _))

  def detdifference[A](l1: List[A], l2: List[A]): List[A] = l1.filterNot(l2.contains)

  def detdifference_eq[A](l1: List[A], l2: List[A]): List[A] = l1.filterNot(contains_eq(l2, _))

  def detunionmap[A, B](f: A => List[B], li: List[A]): List[B] =
    li.foldLeft(List[B]())((res, x) => detunion(res, f(x)))

  def detunionmap_eq[A, B](f: A => List[B], li: List[A]): List[B] =
    li.foldLeft(List[B]())((res, x) => detunion_eq(res, f(x)))

  def sdetunionmap[A, B](f: A => List[B], li: List[A]): List[B] = detunionmap(f, li)

  def mk_union[A](lili: List[List[A]]): List[A] = lili.foldLeft(List[A]())(detunion)

  def subsetp[A](l1: List[A], l2: List[A]): Boolean = l1.forall(l2.contains)

  def set_equal[A](l1: List[A], l2: List[A]): Boolean = subsetp(l1, l2) && subsetp(l2, l1)

  def disjoint[A](l1: List[A], l2: List[A]): Boolean = !l1.exists(l2.contains)

  def disjoint_eq[A](l1: List[A], l2: List[A]): Boolean = !l1.exists(contains_eq(l2, _))
}
