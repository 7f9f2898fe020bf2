package kiv.mvmatch

import zentelio.util.Basicfuns.fail

/** A match: the objects bound to metavariables, by their symbols. Binding a metavariable a second
  * time to a different object fails, so one match binds each metavariable consistently. */
case class MVMatch(bindings: Map[Symbol, Any]) {
  def lookup(sym: Symbol): Option[Any] = bindings.get(sym)
  def boundp(sym: Symbol): Boolean = bindings.contains(sym)
  /** the object bound to sym; fails if there is none */
  def get(sym: Symbol): Any = bindings.getOrElse(sym, fail)
  def bind(sym: Symbol, obj: Any): MVMatch = bindings.get(sym) match {
    case Some(old) => if (old == obj) this else fail
    case None => MVMatch(bindings + (sym -> obj))
  }
  /** binds sym to obj, replacing an earlier binding */
  def rebind(sym: Symbol, obj: Any): MVMatch = MVMatch(bindings + (sym -> obj))
  /** the bindings of other added to these (those of other win) */
  def join(other: MVMatch): MVMatch = MVMatch(bindings ++ other.bindings)
}

/** Matches: the empty one. */
object Mv {
  def newMVMatch: MVMatch = MVMatch(Map())
}
