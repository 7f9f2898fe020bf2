package kiv.communication

import kiv.kivstate.TopDevinfo
import zentelio.util.Basicfuns.fail

/** A command from the GUI. The command loop runs it against the current state and goes on with
  * the state it returns; Basicfuns.fail means done, state unchanged. */
abstract class Command {
  def execute(state: KIVToplevelInterface): KIVToplevelInterface
}

class ExitKIVCommand extends Command {
  def execute(state: KIVToplevelInterface): KIVToplevelInterface = state.ExitKIV()
}

class SelectProjectCommand extends Command {
  def execute(state: KIVToplevelInterface): KIVToplevelInterface = state match {
    case top: TopDevinfo => top.SelectProject()
    case _ => fail
  }
}

class CreateProjectCommand extends Command {
  def execute(state: KIVToplevelInterface): KIVToplevelInterface = state match {
    case top: TopDevinfo => top.CreateProject()
    case _ => fail
  }
}

/** sent when the strategy tab opens: the heuristics state is shown there */
class TransmitHeuristicsState extends Command {
  def execute(state: KIVToplevelInterface): KIVToplevelInterface = state match {
    case devinfo: kiv.kivstate.Devinfo if devinfo.devinfocurrentunitopt.nonEmpty =>
      kiv.heuristic.HeuristicRun.transmit_heuristics_state(devinfo)
      devinfo
    case _ => fail
  }
}
