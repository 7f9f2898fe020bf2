/*
 * A Vardecl is legal when its term passes leglp; an Rvardecl always is.
 */
package kiv.prog

trait LegalpVdecl {
  self: Vdecl =>

  def leglp: Boolean =
    this match {
      case Vardecl(_, term) => term.leglp
      case Rvardecl(_)      => true
  }
}
