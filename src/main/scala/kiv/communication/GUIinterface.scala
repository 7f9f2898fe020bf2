/*
 * The calls the prover's events make on the GUI; GUICommunication implements them, and each event
 * class calls one of them.
 */
package kiv.communication

/** What the events of the prover ask of the GUI. */
trait GUIinterface {
  def setStatusMessage(msg: String): Unit
  def setSystemState(state: SystemState): Unit
  def openMainMenu(): Unit
  def showDialog(dialog: DialogRequest): Unit
  def closeDialog(dialog: DialogRequest): Unit
  /**
   * An edge (a, b) lists unit a as built over b in the project window.
   */
  def openProjectMenu(projectname: String, units: List[kiv.project.Unitname], edges: List[(kiv.project.Unitname, kiv.project.Unitname)]): Unit
  def showTheorembase(unitname: String, lemmas: List[String]): Unit
  def openUnitWindow(unitname: kiv.project.Unitname, spec: List[String], lemmas: List[String]): Unit
  def showProofState(proofname: String, goal: String, rules: List[String], goals: List[String]): Unit
  def closeProof(): Unit
}
