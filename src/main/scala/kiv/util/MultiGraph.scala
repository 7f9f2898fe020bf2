package kiv.util

/** A directed edge between two nodes of a MultiGraph. */
trait GenericEdge[N] {
  val source: N
  val target: N
}

/**
 * A directed graph that may hold several edges between the same two nodes. Nodes named only by
 * edges belong to the graph as well.
 */
class MultiGraph[N, E <: GenericEdge[N]](nodes: Set[N], val edges: List[E]) {
  private val allnodes: Set[N] = nodes ++ edges.map(_.source) ++ edges.map(_.target)
  private val successors: Map[N, List[N]] = edges.groupBy(_.source).map { case (n, es) => (n, es.map(_.target)) }

  def getNodes: Set[N] = allnodes

  /** the given nodes and all nodes reachable from them along the edges */
  def reachableNodes(start: Iterable[N]): Set[N] = {
    var seen: Set[N] = start.toSet
    var todo: List[N] = seen.toList
    while (todo.nonEmpty) {
      val n = todo.head
      todo = todo.tail
      for (m <- successors.getOrElse(n, Nil) if !seen.contains(m)) {
        seen += m
        todo = m :: todo
      }
    }
    seen
  }
}
