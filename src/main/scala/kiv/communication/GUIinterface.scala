package kiv.communication

/** What the events of the prover ask of the GUI. */
trait GUIinterface {
  def setStatusMessage(msg: String): Unit
  def setSystemState(state: SystemState): Unit
  def openMainMenu(): Unit
  def showDialog(dialog: DialogRequest): Unit
  def closeDialog(dialog: DialogRequest): Unit
}
