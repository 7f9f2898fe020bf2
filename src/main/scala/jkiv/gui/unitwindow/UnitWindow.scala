package jkiv.gui.unitwindow

import java.awt.BorderLayout
import javax.swing.{JLabel, JList, JScrollPane, JTabbedPane}

import jkiv.StatusFrame
import jkiv.gui.util.JKivPanel
import kiv.communication.GraphListenable
import kiv.project.Unitname

/** The contents of the unit window: the summary of the unit in its project's graph. */
class UnitPanel extends JKivPanel {
  var devgraph: GraphListenable[Unitname] = null
  val title = new JLabel(" ")
  val lemmalist = new JList[String]()
  setLayout(new BorderLayout)
  add(title, BorderLayout.NORTH)
  add(new JScrollPane(lemmalist), BorderLayout.CENTER)

  def setDevgraph(graph: GraphListenable[Unitname]): Unit = {
    devgraph = graph
  }

  /** shows the lemmas of the unit */
  def setTheorembase(unitname: String, lemmas: List[String]): Unit = {
    title.setText(unitname)
    lemmalist.setListData(lemmas.toArray)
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
