/*
 * Sealed base for continuation kinds; each kind test defaults to false, and subclasses must define
 * emptycontp.
 */
package kiv.rewrite

import kiv.util._



sealed abstract class Cont extends KivType with MtermFctCont {
  def simplcontp = false
  def bothcontp = false
  def mtermcontp = false
  def mtypecontp = false
  def emptycontp:Boolean
} //end Cont
