package kiv.heuristic

import kiv.kivstate.DevinfoCommand

/** The commands of the heuristics menu of the strategy tab. */
object HeuristicCommands {
  /** the heuristics become the current ones and run on the current goal */
  def select_and_run(names: List[String]) =
    new DevinfoCommand(d => HeuristicRun.run_heuristics(HeuristicRun.select_heuristics(names, d)))
  /** the heuristics the user types become the current ones and run */
  def own_selection = new DevinfoCommand(d => HeuristicRun.run_heuristics(HeuristicRun.select_own_heuristics(d)))
  /** the current heuristics run on the current goal */
  def run = new DevinfoCommand(HeuristicRun.run_heuristics)
  /** no heuristics */
  def off = new DevinfoCommand(HeuristicRun.select_heuristics(Nil, _))
}
