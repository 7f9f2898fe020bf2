/*
 * Destructive list utilities that change the head and tail fields of immutable cons cells through
 * reflection, so results reuse and relink the argument cells instead of copying them. setTail
 * underlies nconc, nreverse and delete_if, and the union and difference helpers are built from
 * delete_if followed by nconc. After a call, argument lists may have been relinked and should not
 * be reused.
 */
package zentelio.util

import java.lang.reflect.Field

object Destrfuns {

  /**
   * Looks up the head field under its name-mangled private name first, then under head; the tail
   * lookup below follows the same pattern with next and tl.
   */
  val _hd : Field = try {
      classOf[scala.collection.immutable.::[_]].getDeclaredField("scala$collection$immutable$$colon$colon$$hd")
    } catch { case _: NoSuchFieldException => classOf[scala.collection.immutable.::[_]].getDeclaredField("head") }
  _hd.setAccessible(true)

  val _tl : Field = try {
      classOf[scala.collection.immutable.::[_]].getDeclaredField("next")
    } catch { case _: NoSuchFieldException => classOf[scala.collection.immutable.::[_]].getDeclaredField("tl") }
  _tl.setAccessible(true)

  def setHead[A](xs: List[A], newhead: A): List[A] = {
    _hd.set(xs, newhead)
    xs
  }

  def setTail[A](xs: List[A], newtail: List[A]) : List[A] = {
    _tl.set(xs, newtail)
    xs
  }

  /**
   * Walks to the last cell of x and points its tail at y, so nconc(List(1,2), List(3)) returns x's
   * own first cell, now reading 1,2,3; an empty x simply yields y.
   */
  def nconc[A](x: List[A], y: List[A]): List[A] =
    if (x.isEmpty) y else {
      var restx: List[A] = x
      while (restx.tail.nonEmpty) restx = restx.tail
      setTail(restx, y)
      x
    }

  /**
   * Reverses in place by pointing each cell back at its predecessor: for 1,2,3 the cell of 1 gets
   * tail Nil and the cell of 3 is returned.
   */
  def nreverse[A](x0: List[A]): List[A] =
    if (x0.isEmpty) x0 else {
      var restx: List[A] = x0.tail
      var x: List[A] = setTail(x0, Nil)
      var aux: List[A] = Nil
      while (restx.nonEmpty) {
        aux = restx.tail
        setTail(restx, x)
        x = restx
        restx = aux
      }
      x
    }

  def delete_if[A](p: A => Boolean, x: List[A]): List[A] = {
    var res: List[A] = x
    // Leading matches are skipped without unlinking, since the first surviving cell becomes the
    // result.
    while (res.nonEmpty && p(res.head)) res = res.tail
    if (res.isEmpty) res
    else {
      var cur: List[A] = res
      var curnxt: List[A] = cur.tail
      while (curnxt.nonEmpty) {
        if (p(curnxt.head)) {
          // cur is not advanced after unlinking, so the next candidate is tested against the same
          // predecessor.
          setTail(cur, curnxt.tail)
        }
        else cur = curnxt
        curnxt = curnxt.tail
      }
      res
    }
  }

  def destrunion[A](x: List[A], y: List[A]): List[A] =
    // Drops from y the elements already in x and appends what remains to x's cells.
    nconc(x, delete_if[A]((a: A) => x.contains(a), y))

  def destrunion_eq[A](x: List[A], y: List[A]): List[A] =
    nconc(x, delete_if[A]((a: A) => Primitive.contains_eq(x,a), y))

  /**
   * Keeps y whole and removes from x the elements that y contains.
   */
  def det_nrunion[A](x: List[A], y: List[A]): List[A] =
    nconc(delete_if[A]((a: A) => y.contains(a), x), y)

  def det_nrunion_eq[A](x: List[A], y: List[A]): List[A] =
    nconc(delete_if[A]((a: A) => Primitive.contains_eq(y,a), x), y)

  /**
   * If either side is None the result is None, so in the unionmap folds below one None from selfun
   * stays None for the rest.
   */
  def destr_tunion[A](x: Option[List[A]], v: Option[List[A]]): Option[List[A]] =
    if (x.isEmpty || v.isEmpty)
      None
    else {
      val u: List[A] = x.get
      Some( nconc(u, delete_if[A]((a: A) => u.contains(a), v.get)) )
    }

  def destr_tunion_eq[A](x: Option[List[A]], v: Option[List[A]]): Option[List[A]] =
    if (x.isEmpty || v.isEmpty)
      None
    else {
      val u: List[A] = x.get
      Some( nconc(u, delete_if[A]((a: A) => Primitive.contains_eq(u,a), v.get)) )
    }

  def destr_tunionmap[A,B](selfun: A => Option[List[B]], li: List[A]) : Option[List[B]] =
    li.foldLeft[Option[List[B]]](Some(Nil))((vlist: Option[List[B]], elem: A) =>
      destr_tunion[B](vlist, selfun(elem))
    ) // foldLeft

  def destr_tunionmap_eq[A,B](selfun: A => Option[List[B]], li: List[A]) : Option[List[B]] =
    li.foldLeft[Option[List[B]]](Some(Nil))((vlist: Option[List[B]], elem: A) =>
      destr_tunion_eq[B](vlist, selfun(elem))
    ) // foldLeft

  def destrdifference[A](x: List[A], y: List[A]): List[A] =
    delete_if[A]((a: A) => y.contains(a), x)

  def destrdifference_eq[A](x: List[A], y: List[A]): List[A] =
    delete_if[A]((a: A) => Primitive.contains_eq(y,a), x)

  def delete_if_once[A](testpred: A => Boolean, li: List[A]): Option[List[A]] = {
    var front: List[A] = Nil
    var rest: List[A] = li
    while (rest.nonEmpty) {
      val elem: A = rest.head
      rest = rest.tail
      if (testpred(elem)) {
        // This function is not destructive: it rebuilds the prefix before the first match onto the
        // rest, and it returns None when no element matches.
        return Some( rest.reverse_:::(front) )
      }
      else front = elem::front
    }
    None
  }
}
