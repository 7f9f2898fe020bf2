/*
 * Adds implicit extension methods that pick, split or partition the elements of lists and sets by
 * runtime type through a ClassTag, plus a map lookup that calls fail when the key is missing. The
 * private typeFilter and typePredicate match against the ClassTag of T0, so only the erased class
 * is checked.
 */
package zentelio.util

import Basicfuns._

import scala.reflect.ClassTag
import scala.collection.mutable.{Set => MutableSet}

object ScalaExtensions {
  private def typeFilter[T: ClassTag] : PartialFunction[Any, T] = {
    case t: T => t
  }

  private def typePredicate[T: ClassTag] : Function[Any, Boolean] = {
    case ct: T => true
    case _ => false
  }

  implicit class MapExtensions[A, B](x: Map[A, B]) {
    def applyOrFail(a: A): B = x.applyOrElse(a, (_: A) => fail)
  }

  implicit class ListExtensions[T](list: List[T]) {
    def findType[T0 <: T : ClassTag]() : Option[T0] =
      list find typePredicate[T0] map (_.asInstanceOf[T0])

    def filterType[T0 <: T : ClassTag] : List[T0] =
      list collect typeFilter[T0]

    /**
     * Recursively takes the leading run of T0 elements; e.g. List(1, 2, "a", 3) with T0 = Int
     * gives (List(1, 2), List("a", 3)).
     */
    def splitFirstType[T0 <: T : ClassTag] : (List[T0], List[T]) = list match {
      case Nil                => (Nil, Nil)
      case (t0: T0) :: rest   =>
        val (t0s, other) = rest.splitFirstType[T0]
        (t0 :: t0s, other)
      case _                  =>
        (Nil, list)
    }

    def partitionType[T0 <: T : ClassTag]: (List[T0], List[T]) = {
      val t0s = collection.mutable.ListBuffer[T0]()
      val ts = collection.mutable.ListBuffer[T]()
      for (hd <- list)
        hd match {
          case t0: T0 => t0s += t0
          // T has no ClassTag here, so this pattern catches every element that is not a T0.
          case t: T => ts += t
        }
      (t0s.toList, ts.toList)
    }

    // Splits off the leading elements of type T0 from the rest of the list.
    def partitionFirstType[T0 <: T : ClassTag]: (List[T0], List[T]) = {
      val index = list indexWhere {
        case _: T0 => false
        case _ => true
      }
      // An index of -1 means no element differs from T0, so the whole list becomes the first part.
      val (t0s, ts) = if (index == -1) (list, Nil) else list.splitAt(index)
      (t0s.map(_.asInstanceOf[T0]), ts)
    }
  }

  implicit class SetExtensions[T](set: Set[T]) {
    def filterType[T0 <: T : ClassTag]: Set[T0] =
      set.collect(typeFilter[T0])

    def collectFirstFun[T0](f: T => Option[T0]): Option[T0] =
      set collectFirst {
        // f runs twice on the chosen element.
        case t if f(t).isDefined => f(t).get
      }
  }

  implicit class MutableSetExtensions[T](set: MutableSet[T]) {
    def filterType[T0 <: T : ClassTag]: MutableSet[T0] =
      set.collect(typeFilter[T0])
  }
}
