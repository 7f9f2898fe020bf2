package jkiv.communication

import java.beans.PropertyChangeEvent
import javax.swing.{JDialog, JOptionPane}
import scala.collection.mutable

import jkiv.{KIVSystem, MainMenu, ProjectMenu, WindowInterpreter}
import jkiv.gui.unitwindow.UnitWindow
import kiv.project.Unitname
import kiv.communication._

/** The GUI side of the events: runs on the Swing thread. */
object GUICommunication extends GUIinterface {
  val statusMessage = new ObservableValue[String]("")
  val systemState = new ObservableValue[SystemState](Idle)
  private val openDialogs = mutable.Map[DialogRequest, JDialog]()

  def setStatusMessage(msg: String): Unit = statusMessage.setValue(msg)
  def setSystemState(state: SystemState): Unit = systemState.setValue(state)

  def openMainMenu(): Unit = {
    WindowInterpreter.close
    WindowInterpreter.open(new MainMenu)
  }

  /** the window of a project; its view listens to the project's graph */
  def openProjectMenu(projectname: String, units: List[Unitname], edges: List[(Unitname, Unitname)]): Unit = {
    projectGraph.setGraph(units, edges)
    WindowInterpreter.close
    WindowInterpreter.open(new ProjectMenu(projectname, projectGraph))
  }

  /** the development graph of the open project */
  val projectGraph = new GraphListenable[Unitname]

  /** the unit window, its menu bar that of the unit's kind, its summary tab showing the unit */
  def openUnitWindow(unitname: Unitname, spec: List[String], lemmas: List[String]): Unit = {
    WindowInterpreter.openUnitWindow(projectGraph)
    val win = UnitWindow.currentUnitWindow
    win.setTitle("KIV - " + unitname.pp_unitname)
    win.setJMenuBar(KIVSystem.getUnitMenuBar(unitname))
    win.setStrategyMenuBar(KIVSystem.getStrategyMenuBar(unitname))
    win.innerpanel.setSummary(unitname.pp_unitname, spec, lemmas)
    win.validate()
  }

  /** shows the lemmas of a unit in the unit window's summary */
  def showTheorembase(unitname: String, lemmas: List[String]): Unit =
    UnitWindow.currentUnitWindow.innerpanel.setTheorembase(unitname, lemmas)

  /** shows the proof in the unit window's strategy tab (opened if it is not shown) */
  def showProofState(proofname: String, goal: String, rules: List[String], goals: List[String]): Unit = {
    val win = UnitWindow.currentUnitWindow
    if (win.tabs.indexOfComponent(win.strategypanel) < 0) WindowInterpreter.openStrategyWindow()
    win.proofpanel.setProofState(proofname, goal, rules, goals)
  }

  def closeProof(): Unit = WindowInterpreter.closeStrategyWindow()

  /** a dialog that does not block the Swing thread; it hands its answer on when it is closed */
  def showDialog(d: DialogRequest): Unit = {
    val pane = d.kind match {
      case ErrorDialog => new JOptionPane(d.text, JOptionPane.ERROR_MESSAGE)
      case DisplayDialog => new JOptionPane(d.text, JOptionPane.INFORMATION_MESSAGE)
      case ButtonDialog =>
        new JOptionPane(d.text, JOptionPane.QUESTION_MESSAGE, JOptionPane.DEFAULT_OPTION, null,
          d.choices.toArray[AnyRef], d.choices.headOption.orNull)
      case _ => new JOptionPane(d.text, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION)
    }
    pane.setWantsInput(d.kind == InputDialog || d.kind == SelectDialog)
    if (d.kind == SelectDialog) pane.setSelectionValues(d.choices.toArray)
    val dialog = pane.createDialog(WindowInterpreter.get, d.title)
    dialog.setModal(false)
    openDialogs(d) = dialog
    pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, (e: PropertyChangeEvent) => {
      if (openDialogs.remove(d).isDefined) {
        val answer = e.getNewValue match {
          case null => None
          case choice: String if d.kind == ButtonDialog => Some(choice)
          case v: Integer if v != JOptionPane.OK_OPTION => None
          case _ if pane.getWantsInput => Option(pane.getInputValue).filter(_ != JOptionPane.UNINITIALIZED_VALUE).map(_.toString)
          case _ => Some("")
        }
        dialog.dispose()
        d.answer(answer)
      }
    })
    dialog.setVisible(true)
  }

  def closeDialog(d: DialogRequest): Unit = openDialogs.remove(d).foreach(_.dispose())
}
