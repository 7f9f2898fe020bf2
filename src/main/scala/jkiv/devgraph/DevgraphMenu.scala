package jkiv.devgraph

import java.awt.BorderLayout
import javax.swing.{JList, JScrollPane}

import jkiv.gui.util.JKivPanel
import kiv.communication.GraphListener
import kiv.project.Unitname

/** The units of the project's development graph. */
class DevgraphMenu extends JKivPanel with GraphListener[Unitname] {
  val unitlist = new JList[String]()
  setLayout(new BorderLayout)
  add(new JScrollPane(unitlist), BorderLayout.CENTER)

  def graphChanged(nodes: List[Unitname], edges: List[(Unitname, Unitname)]): Unit =
    unitlist.setListData(nodes.map(_.pp_unitname).toArray)
}
