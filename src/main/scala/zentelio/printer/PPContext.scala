/*
 * Records and queries the interval tree built while printing. A PPContext opens a node with
 * beginnode and closes it with endnode, taking line and column from the shared Printenv, so the
 * calls must nest. The companion's functions map an offset or a region to the link path of the
 * covering nodes and resolve a link path back to a node or a Marking. rtree_print draws the tree
 * as ASCII art.
 */
package zentelio.printer

import zentelio.util.Primitive._
import zentelio.util.Basicfuns._

object PPContext {

  /**
   * Depth is capped at 15 levels, and any deeper subtree prints as "...".
   */
  def rtree_print(node : ContextNode) : String = {
    val s : StringBuilder = new StringBuilder()
    rtree_print_h(s,node,"",15)
    s.toString()
  }

  /**
   * The tab grows by "|   " under a sibling that is not last and by spaces under the last one, so
   * vertical bars continue only where more siblings follow.
   */
  def rtree_print_h(s: StringBuilder, node: ContextNode, tab: String, level: Int): Unit = {
    if (level == 0) {
      s.append("...")
    } else {
      s.append("(" + node.printLink() + ")-")
      s.append("[" + node.start + ", " + node.end + "]()")
      val ch = node.children
      var i = 0
      while (i < ch.size) {
        val child = ch(i)
        i = i + 1
        val last = i == ch.size
        s.append("\n")
        s.append(tab)
        if (last) s.append("\\-")
        else s.append("|-")
        rtree_print_h(s, child, tab + (if (last) "   " else "|   "), level - 1)
      }
    }
  }

  import java.util.ArrayList

  def List_to_JavaList(x : List[Int]) : ArrayList[Integer] = {
    val len = x.length
    val res = new ArrayList[Integer](len)
    var i = 0
    while (i < len){
        // Slot i is filled from get with index i+1.
        res.add(i, get[Int](i+1,x))
        i = i + 1 }
    res
}

  val CTUNK = '?'

  val CTNEG = 'N'

  val CTPOS = 'P'

  /**
   * Scans from pos onward and returns the first son containing index, or null.
   */
  @scala.annotation.tailrec
  def find_son(sons:scala.collection.mutable.ListBuffer[ContextNode],pos:Int,len:Int,index:Int):ContextNode =
    if (pos < len) {
      if (sons(pos).contains(index)) {
        sons(pos) }
      else { find_son(sons,pos+1,len,index) }
    } else { null }

  /**
   * Joins the raw links of each covering son on the way down but leaves out ctree's own link.
   * Root, then a son with [1], then a grandson with [2,3] gives [1,2,3].
   */
  def ctree_path_rec(ctree : ContextNode, index : Int) : List[Int] = {
    val sons = ctree.children
    val son = find_son(sons,0,sons.size,index)
    if (son == null) List()
    else append(son.getRawLink, ctree_path_rec(son,index))
  }

  /**
   * The flag tells whether ctree covers index at all; the path may still be empty when it is true.
   */
  def ctree_path(ctree : ContextNode, index : Int) : (Boolean, List[Int]) =
    if (ctree.contains(index)){
      (true, ctree_path_rec(ctree,index))
    } else {
      (false, List())
    }

  @scala.annotation.tailrec
  def find_son_region(sons:scala.collection.mutable.ListBuffer[ContextNode],pos:Int,len:Int,begin:Int,end:Int):ContextNode =
    if (pos < len) {
      val x = sons(pos)
      if (x.contains(begin,end)) {
        x }
      else { find_son_region(sons,pos+1,len,begin,end) }
    } else { null }

  /**
   * Unlike ctree_path_rec, this appends ctree's own link at each level where a son covers the
   * region. The root's link is included, and the deepest covering node's link is not.
   */
  def ctree_path_region_rec(ctree : ContextNode, begin : Int, end : Int):List[Int] = {
     val sons = ctree.children
     val son = find_son_region(sons,0,sons.size,begin,end)
     if (son == null) List()
     else append(ctree.getRawLink, ctree_path_region_rec(son,begin,end))
  }

  def ctree_path_region(ctree : ContextNode, begin : Int, end : Int) : (Boolean, List[Int]) =
    if (ctree.contains(begin,end)) (true, ctree_path_region_rec(ctree,begin,end) )
    else { (false, List()) }

  /**
   * True when either list is a prefix of the other: [1,2] against [1,2,5] is true, and [1,3]
   * against [1,2] is false.
   */
  @scala.annotation.tailrec
  def agree_until_minlen(link : List[Int], path : List[Int]) : Boolean = (path, link) match {
    case (List(), _) => true
    case (_, List()) => true
    case (x::xs, y::ys ) if x != y => false
    case (x::xs, y::ys ) if x == y => agree_until_minlen(xs,ys)
  }

  /**
   * Descends while consuming each chosen son's link from path, and returns the current node once
   * path is empty. With several matching sons it tries each and accepts only a single non-null
   * result.
   */
  def ctree_select(rtree_i : ContextNode, path_i : List[Int]) : ContextNode = {
    var rtree = rtree_i
    var path  = path_i
    while ( path != Nil ){
      val sons = rtree.children.filter { son =>  agree_until_minlen(son.getRawLink, path)}
      if (sons.isEmpty) return null
      else if (sons.length == 1){
        rtree = sons.head
        path = path.drop(sons.head.getRawLink.size)
      } else {
        println("ctree_select: " + sons.length + " possible continuations for "+ path)
        val allResults = sons.map(son => ctree_select(son, path.drop(son.getRawLink.size)))
        val okResults = allResults.filter( x => !(x == null))
        if (okResults.length == 1){
          return okResults.head
        } else if (okResults.isEmpty) {
          return null
        } else {
        println("ctree_select: " + okResults.length + " results (shouldn't happen but does ?). Returning no result")
        return null
        }
      }
    }
    rtree
  }

  /**
   * The Marking spans the selected node's start and inclusive length; warn only adds a stderr
   * message before null is returned.
   */
  def ctree_select_markings(ctree:ContextNode, path:List[Int], mt:MarkingType, warn:Boolean): Marking = {
    val intvl = ctree_select(ctree,path)
    if (intvl == null){
      if (warn){
        System.err.println("Warning: Could not find markings for illegal path:"+path)
      }
      null
    } else {
      Marking(intvl.start,intvl.getLength,mt)
    }
  }
}

class PPContext(printenv:Printenv) {

  var lineindex = 0

  /**
   * Sentinel root with range -1,-1, whose children are the nodes opened at top level.
   */
  var ctxtplus:ContextNode = _

  lineindex = 0
  ctxtplus =
    new ContextNode(-1,-1)
  var current = ctxtplus

  /**
   * Indexes the first child, so at least one beginnode must have run.
   */
  def ctxttree : ContextNode = ctxtplus.children(0)

  def beginnode(link : List[Int], pos:Int): Unit = {
    // The end starts equal to pos until endnode sets it.
    val newnode : ContextNode = new ContextNode(pos,pos,link)

    add_child(current,newnode)
    newnode.startLine = printenv.lines; newnode.startColumn = printenv.pos
    current = newnode
  }

  def add_child(current : ContextNode, newnode : ContextNode): Unit = {
    current.addChild(newnode)
    newnode.parent = current
  }

  /**
   * Stores endpos-1 so the interval stays inclusive, then moves current back to the parent.
   */
  def endnode(endpos:Int): Unit = {
    val father = current.parent
    current.end = endpos - 1
    current.endLine = printenv.lines; current.endColumn = printenv.pos - 1
    current = father
  }

}
