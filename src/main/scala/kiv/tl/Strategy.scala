/*
 * Wraps a function that turns one Tlrule into another, with a hash.
 */
package kiv.tl

import kiv.util._

case class Strategy[T2,T3](s_hash : Hashval, s_func : Tlrule[T2,T2] => Tlrule[T3,T3]) extends KivType {
  def strategyp = true  
}
