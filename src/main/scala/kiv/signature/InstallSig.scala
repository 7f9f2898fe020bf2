/*
 * Builds a type-constructor entry from a parsed declaration's symbol and arity.
 */
package kiv.signature

import kiv.parser.PreSigTyCo

trait InstallSigPreSigTyCo {
  this: PreSigTyCo =>
  def create_tyco_entry: kiv.expr.TyCo = {
    val tyco_sym = symloc.sym
    kiv.expr.TyCo(tyco_sym, arity)
  }
}
