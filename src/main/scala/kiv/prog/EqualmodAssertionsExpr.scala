/*
 * For a plain Expr, each of the three assertion-comparison operations throws a Typeerror naming
 * itself and Expr.
 */
package kiv.prog

import kiv.expr._
import zentelio.util.Typeerror

trait EqualmodAssertionsExpr {
  self: Expr =>
  def rm_leading_lab : Option[Prog] = throw Typeerror("rm_leading_lab called with Expr")  
  def equal_mod_assertions(cobj : PExpr) : Boolean = throw Typeerror("equal_mod_assertions called with Expr")
  def eql_mod_as(cobj : Prog) : Boolean = throw Typeerror("eql_mod_as called with Expr")
}
