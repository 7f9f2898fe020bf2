/*
 * For PAp, removing a leading label and comparing modulo assertions both throw a Typeerror naming
 * PAp.
 */
package kiv.prog

import kiv.expr._
import zentelio.util.Typeerror

trait EqualmodAssertionsPAp {
  self: PAp =>
  
  def rm_leading_lab : Option[Prog] = throw Typeerror("rm_leading_lab called with PAp")
  def equal_mod_assertions(cobj : PExpr) : Boolean = throw Typeerror("equal_mod_assertions called with PAp")
  def eql_mod_as(cobj : Prog) : Boolean = throw Typeerror("eql_mod_as called with PAp")
}
