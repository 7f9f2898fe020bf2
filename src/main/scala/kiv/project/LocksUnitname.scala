package kiv.project

/** The locks of a unit's folder. */
trait LocksUnitname { self: Unitname =>
}
