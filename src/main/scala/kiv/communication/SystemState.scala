package kiv.communication

/** What the prover is doing: waiting for a command, waiting for an answer, or working. */
sealed abstract class SystemState
case object Idle extends SystemState
case object Input extends SystemState
case object Busy extends SystemState
