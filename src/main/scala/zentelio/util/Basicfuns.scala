/*
 * Holds shared helpers: a structural diff that reports the path to the first place two values
 * differ, ways to wrap a throwable as a KIVError with added context, the backtracking combinator
 * orl, and 1-based list access. Every orl overload reduces to the two-argument form, so Failure,
 * raised by fail or kivdebug, is the only thing that moves control to the next alternative.
 */
package zentelio.util

object Basicfuns {

  /**
   * Each entry is (step label, left value, right value), outermost first, e.g.
   * firstdiff(Some(List(1,2)), Some(List(1,3))) gives "get", then "(1)", then "???" for 2 versus
   * 3.
   */
  def firstdiff(o1: Any, o2: Any): List[(String, Any, Any)] = (o1, o2) match {
    case (Some(so1), Some(so2)) => ("get", o1, o2) :: firstdiff(so1, so2)
    // Any other pair of Options, including None against Some, yields an empty path.
    case (_ : scala.Option[_], _ : scala.Option[_]) => Nil
    case (li1 : List[_], li2 : List[_]) =>
      if (li1.length != li2.length) List(("length", o1, o2)) else {
        val pos = li1.asInstanceOf[List[Any]].zip(li2.asInstanceOf[List[Any]]).indexWhere(x => x._1 != x._2)
        if (pos == -1)
          List(("???", o1, o2))
        else
          ("(" + pos + ")", o1, o2) :: firstdiff(li1.asInstanceOf[List[Any]](pos), li2.asInstanceOf[List[Any]](pos))
      }
    case (p1 : KivType, p2 : KivType) =>
      if (p1.simpleClassName != p2.simpleClassName) List(("???", p1, p2))
      else {
        val li1 = p1.factors
        val li2 = p2.factors
        // zip stops at the shorter factors list, so a difference only in length gives pos -1 and
        // "???".
        val pos = li1.zip(li2).indexWhere(x => x._1 != x._2)
        if (pos == -1) List(("???", o1, o2)) else {
          val fieldnames = p1.productElementNames.toList
          (if (pos < fieldnames.length) fieldnames(pos) else "unknown", o1, o2) :: firstdiff(li1(pos), li2(pos))
        }
      }

    case _ => List(("???", o1, o2))
  }

  def throwable2KIVerror (x: Throwable): KIVError = x match {
    // KIVErrors pass through unchanged; anything else becomes a Usererror holding its toString.
    case e : KIVError => e
    case _ : Throwable => Usererror(x.toString :: Nil)
  }

  def kivrethrow (str: String, x: Throwable): Nothing = {
    x match {
      case e : KIVError =>
        throw Usererror(str :: e.errorstringlist)
      case v : Throwable =>
        throw Usererror(List(str, v.toString))
    }
  }

  def kivrethrow2 (str: String, x: KIVError): Nothing = {
    // The context is joined to the last message line, e.g. List("a","b") with "x" becomes
    // List("a","b\nx"); an empty list becomes List(str).
    val newvar = x.errorstringlist match {
      case Nil =>
        List(str)
      case notnil =>
        notnil.init :+ (notnil.last + "\n" + str)
    }
    throw Usererror(newvar)
  }

  def kivdebug (str: String) = {
    println(str)
    fail
  }

  def orl [T] (x1 : => T, x2: => T) : T = {
    // Only Failure falls through to x2; any other throwable from x1 propagates.
    try x1 catch {case Failure => x2}
  }

  def fail = throw Failure

  /**
   * Larger arities nest to the right, so alternatives run in argument order and only the last
   * one's Failure escapes.
   */
  def orl [T] (x1 : => T, x2: => T, x3: => T) : T = orl (x1, orl (x2, x3))
  def orl [T] (x1 : => T, x2: => T, x3: => T, x4: => T) : T = orl (x1, orl (x2, x3, x4))
  def orl [T] (x1 : => T, x2: => T, x3: => T, x4: => T, x5: => T) : T = orl (x1, orl (x2, x3, x4, x5))
  def orl [T] (x1 : => T, x2: => T, x3: => T, x4: => T, x5: => T, x6: => T) : T = orl (x1, orl (x2, x3, x4, x5, x6))
  def orl [T] (x1 : => T, x2: => T, x3: => T, x4: => T, x5: => T, x6: => T, x7: => T) : T = orl (x1, orl (x2, x3, x4, x5, x6, x7))
  def orl [T] (x1 : => T, x2: => T, x3: => T, x4: => T, x5: => T, x6: => T, x7: => T, x8: => T) : T = orl (x1, orl (x2, x3, x4, x5, x6, x7, x8))
  def orl [T] (x1 : => T, x2: => T, x3: => T, x4: => T, x5: => T, x6: => T, x7: => T, x8: => T, x9: => T) : T = orl (x1, orl (x2, x3, x4, x5, x6, x7, x8, x9))
  def orl [T] (x1 : => T, x2: => T, x3: => T, x4: => T, x5: => T, x6: => T, x7: => T, x8: => T, x9: => T, x10: => T) : T = orl (x1, orl (x2, x3, x4, x5, x6, x7, x8, x9, x10))
  def orl [T] (x1 : => T, x2: => T, x3: => T, x4: => T, x5: => T, x6: => T, x7: => T, x8: => T, x9: => T, x10: => T, x11: => T) : T = orl (x1, orl (x2, x3, x4, x5, x6, x7, x8, x9, x10, x11))
  def orl [T] (x1 : => T, x2: => T, x3: => T, x4: => T, x5: => T, x6: => T, x7: => T, x8: => T, x9: => T, x10: => T, x11: => T, x12: => T) : T = orl (x1, orl (x2, x3, x4, x5, x6, x7, x8, x9, x10, x11, x12))

  def get[A](n0: Int, li0 : List [A]) : A = {
    if (!(n0 >= 1 && n0 <= li0.size))
      throw Typeerror (List(n0.toString + " is not a number between 1 and the length " + li0.length + " of the list.",
        "Type error in 1-based 'get' operation on lists."))
    // get(2, List(a,b,c)) is b.
    li0(n0 - 1)
  }

  def set[A](n0: Int, newval: A, li0 : List [A]) : List [A] = {
    if (!(n0 >= 1 && n0 <= li0.size))
      throw Typeerror (List(n0.toString + " is not a number between 1 and the length " + li0.length + " of the list.",
        "Type error in 1-based 'set' operation on lists."))
    // st steps past n-1 heads and replaces the element it reaches, e.g. set(2, x, List(a,b,c))
    // rebuilds a :: x :: List(c).
    def st (n : Int, li: List[A]) : List [A] = {
      if (li.isEmpty || n == 0)
        throw Typeerror(List(n0.toString + " is not a number between 1 and the length " + li0.length + " of the list.",
          "Type error in 1-based 'set' operation on lists."))
      else if (n == 1)
        newval :: li.tail
      else
        li.head :: st (n-1, li.tail)
    }
    st (n0, li0)
  }

}
