package jkiv.gui.unitwindow

import javax.swing.JTabbedPane

import jkiv.StatusFrame
import jkiv.gui.util.JKivPanel
import kiv.communication.GraphListenable
import kiv.project.Unitname

/** The contents of the unit window: the summary of the unit in its project's graph. */
class UnitPanel extends JKivPanel {
  var devgraph: GraphListenable[Unitname] = null

  def setDevgraph(graph: GraphListenable[Unitname]): Unit = {
    devgraph = graph
  }
}

/** The one window of an open unit (spec or module): a summary tab and a strategy (proof) tab. */
class UnitWindow extends StatusFrame("KIV") {
  val innerpanel = new UnitPanel
  val strategypanel = new JKivPanel
  val tabs = new JTabbedPane
  tabs.addTab("Summary", innerpanel)
  getContentPane.add(tabs, "Center")

  def showSummaryTab: Unit = tabs.setSelectedComponent(innerpanel)

  def showStrategyTab(show: Boolean): Unit =
    if (show) {
      if (tabs.indexOfComponent(strategypanel) < 0) tabs.addTab("Strategy", strategypanel)
      tabs.setSelectedComponent(strategypanel)
    } else if (tabs.indexOfComponent(strategypanel) >= 0) tabs.remove(strategypanel)

  /** the window is reused: closing only hides it and keeps its status listeners */
  override def close(): Unit = setVisible(false)
}

object UnitWindow {
  lazy val currentUnitWindow: UnitWindow = new UnitWindow
}
