/*
 * Assertion scopes print through prep_assertscope; all three kind predicates default to false for
 * subclasses to override.
 */
package kiv.prog

import kiv.printer.prep_assertscope
import kiv.util._
import zentelio.printer.{Prepobj, Prepenv}

abstract class AssertionScope extends KivType {
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = prep_assertscope(pe, container, pos, this)  
  def scopeContainsSomeProofname(rgproofnames : List[String]) : Boolean
  def proofscopep = false
  def universalscopep = false
  def specscopep = false
}
