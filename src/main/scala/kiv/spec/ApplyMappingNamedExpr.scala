/*
 * Maps a named expression's expression with the simple mapping, keeping its name.
 */
package kiv.spec

import kiv.expr._

trait ApplyMappingNamedExpr { this: NamedExpr =>
  
  def apply_mapping(mapping : Mapping, genvars : List[Xov], actvars : List[Xov]) : NamedExpr =
    NamedExpr(name, expr apply_mapping_expr_simple (mapping, genvars, actvars))
  
}
