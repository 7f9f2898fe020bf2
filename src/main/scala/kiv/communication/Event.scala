package kiv.communication

/** A message from the prover to the GUI. KIVSystem's pump thread applies it to the
  * GUIinterface on the Swing thread. */
abstract class Event {
  def apply(gui: GUIinterface): Unit
}

case class StatusMessageEvent(msg: String) extends Event {
  def apply(gui: GUIinterface): Unit = gui.setStatusMessage(msg)
}

case class SystemStateEvent(state: SystemState) extends Event {
  def apply(gui: GUIinterface): Unit = gui.setSystemState(state)
}

case class OpenMainMenuEvent() extends Event {
  def apply(gui: GUIinterface): Unit = gui.openMainMenu()
}

case class ShowDialogEvent(dialog: DialogRequest) extends Event {
  def apply(gui: GUIinterface): Unit = gui.showDialog(dialog)
}

case class CloseDialogEvent(dialog: DialogRequest) extends Event {
  def apply(gui: GUIinterface): Unit = gui.closeDialog(dialog)
}

/** opens the window of a project showing its units and how they are built on each other */
case class OpenProjectMenuEvent(projectname: String, units: List[kiv.project.Unitname],
                                edges: List[(kiv.project.Unitname, kiv.project.Unitname)]) extends Event {
  def apply(gui: GUIinterface): Unit = gui.openProjectMenu(projectname, units, edges)
}

/** shows the lemmas of a unit's theorem base */
case class TheorembaseEvent(unitname: String, lemmas: List[String]) extends Event {
  def apply(gui: GUIinterface): Unit = gui.showTheorembase(unitname, lemmas)
}

/** opens the window of a unit; its summary tab shows the unit's spec and its lemmas with their states */
case class OpenUnitWindowEvent(unitname: kiv.project.Unitname, spec: List[String], lemmas: List[String]) extends Event {
  def apply(gui: GUIinterface): Unit = gui.openUnitWindow(unitname, spec, lemmas)
}
