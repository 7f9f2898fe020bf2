package jkiv.devgraph

import java.awt.BorderLayout
import java.awt.event.{KeyAdapter, KeyEvent, MouseAdapter, MouseEvent}
import javax.swing.{JList, JScrollPane}

import jkiv.KIVSystem
import jkiv.gui.util.JKivPanel
import kiv.communication.GraphListener
import kiv.kivstate.DevinfoCommands
import kiv.project.Unitname

/** The units of the project's development graph, each with the units it is built on; a double
  * click (or Enter) on a unit opens it. */
class DevgraphMenu extends JKivPanel with GraphListener[Unitname] {
  val unitlist = new JList[String]()
  private var units: List[Unitname] = Nil
  setLayout(new BorderLayout)
  add(new JScrollPane(unitlist), BorderLayout.CENTER)
  unitlist.addMouseListener(new MouseAdapter {
    override def mouseClicked(e: MouseEvent): Unit = if (e.getClickCount == 2) openSelected()
  })
  unitlist.addKeyListener(new KeyAdapter {
    override def keyPressed(e: KeyEvent): Unit = if (e.getKeyCode == KeyEvent.VK_ENTER) openSelected()
  })

  /** asks KIV to open the selected unit */
  def openSelected(): Unit = {
    val i = unitlist.getSelectedIndex
    if (i >= 0 && i < units.length) KIVSystem.sendKIV(DevinfoCommands.open_unit(units(i)))
  }

  def graphChanged(nodes: List[Unitname], edges: List[(Unitname, Unitname)]): Unit = {
    units = nodes
    unitlist.setListData(nodes.map(n => n.pp_unitname + edges.collect { case (`n`, s) => s.name }.mkString(
      if (edges.exists(_._1 == n)) "  (over " else "", ", ", if (edges.exists(_._1 == n)) ")" else "")).toArray)
  }
}
