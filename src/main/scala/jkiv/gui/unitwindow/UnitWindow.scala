package jkiv.gui.unitwindow

import java.awt.BorderLayout
import java.awt.event.{WindowAdapter, WindowEvent}
import javax.swing.{JLabel, JList, JScrollPane, JSplitPane, JTabbedPane, JTextArea, WindowConstants}

import jkiv.{KIVSystem, StatusFrame}
import kiv.kivstate.DevinfoCommands
import jkiv.gui.util.JKivPanel
import kiv.communication.GraphListenable
import kiv.project.Unitname

/** The contents of the unit window: the summary of the unit in its project's graph, its spec
  * above its lemmas with their states. */
class UnitPanel extends JKivPanel {
  var devgraph: GraphListenable[Unitname] = null
  val title = new JLabel(" ")
  val spectext = new JTextArea(12, 60)
  val lemmalist = new JList[String]()
  spectext.setEditable(false)
  setLayout(new BorderLayout)
  add(title, BorderLayout.NORTH)
  add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(spectext), new JScrollPane(lemmalist)), BorderLayout.CENTER)

  /** shows the unit's spec and its lemmas */
  def setSummary(unitname: String, spec: List[String], lemmas: List[String]): Unit = {
    spectext.setText(spec.mkString("\n"))
    spectext.setCaretPosition(0)
    setTheorembase(unitname, lemmas)
  }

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
  val proofpanel = new ProofPanel
  strategypanel.setLayout(new BorderLayout)
  strategypanel.add(proofpanel, BorderLayout.CENTER)
  val tabs = new JTabbedPane
  tabs.addTab("Summary", innerpanel)
  getContentPane.add(tabs, "Center")
  // Closing the window closes the unit; KIV then shows the project window.
  setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE)
  addWindowListener(new WindowAdapter {
    override def windowClosing(e: WindowEvent): Unit = KIVSystem.sendKIV(DevinfoCommands.close_unit)
  })
  pack()

  def showSummaryTab: Unit = tabs.setSelectedComponent(innerpanel)

  /** the menu bar of the strategy tab (that of the unit's kind), at its top */
  def setStrategyMenuBar(bar: javax.swing.JMenuBar): Unit = {
    Option(strategypanel.getLayout.asInstanceOf[BorderLayout].getLayoutComponent(BorderLayout.NORTH)).foreach(strategypanel.remove)
    strategypanel.add(bar, BorderLayout.NORTH)
  }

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
