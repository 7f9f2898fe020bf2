package kiv.communication

/** The state the command loop runs commands against: no project open, or a project. */
trait KIVToplevelInterface {
  def ExitKIV(): KIVToplevelInterface
}
