package kiv.communication

/** shows the proof of a lemma in the unit window's strategy tab: its current goal (pretty-printed,
  * "" for none), the rules that apply to it and the open goals */
case class ProofStateEvent(proofname: String, goal: String, rules: List[String], goals: List[String]) extends Event {
  def apply(gui: GUIinterface): Unit = gui.showProofState(proofname, goal, rules, goals)
}

/** the proof has ended: the strategy tab closes */
case class EndProofEvent() extends Event {
  def apply(gui: GUIinterface): Unit = gui.closeProof()
}
