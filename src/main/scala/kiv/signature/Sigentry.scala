package kiv.signature

/** An entry of a signature, stored under its symbol: a type constructor, an operation, a
  * variable, a procedure or a metavariable. */
trait Sigentry {
  def entrysym: Symbol
  /** the same entry: same kind, symbol and type (for type constructors: arity) */
  def ===(other: Sigentry): Boolean = this == other
  def memberOf(entries: List[Sigentry]): Boolean = entries.exists(_ === this)
}
