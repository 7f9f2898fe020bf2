package kiv.communication

import scala.collection.mutable.ListBuffer

/** A view of a graph: told the nodes and edges whenever they change. */
trait GraphListener[T] {
  def graphChanged(nodes: List[T], edges: List[(T, T)]): Unit
}

/** A graph (the project's development graph) that views listen to. */
class GraphListenable[T] {
  private val listeners = ListBuffer[GraphListener[T]]()
  var nodes: List[T] = Nil
  var edges: List[(T, T)] = Nil

  def register(l: GraphListener[T]): Unit = {
    listeners += l
    l.graphChanged(nodes, edges)
  }

  def unregister(l: GraphListener[T]): Unit = listeners -= l

  def setGraph(newnodes: List[T], newedges: List[(T, T)]): Unit = {
    nodes = newnodes
    edges = newedges
    listeners.foreach(_.graphChanged(nodes, edges))
  }
}
