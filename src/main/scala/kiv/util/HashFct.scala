package kiv.util

import scala.collection.mutable

/** Hash tables from keys to lists. */
object HashFct {
  /** puts value in front of the list stored under key */
  def hashtablecons[K, V](key: K, value: V, table: mutable.Map[K, List[V]]): Unit =
    table(key) = value :: table.getOrElse(key, Nil)
}
