/*
 * Builds a tree of character intervals, each with inclusive start and end offsets, a list of
 * integer link steps, line and column positions and a parent pointer. Nodes turn into Location
 * values, answer containment queries, find the deepest node covering an offset, and join link
 * steps from the root down into one string. printCtree renders a whole subtree in nested bracket
 * form.
 */
package zentelio.printer

object ContextNode {
  def printChildren (childs : List[ContextNode]) :String = {
    childs.foldLeft("") {
      (res, child) => res + child.printCtree()
    }
  }

  def generateEmptyContext(ln : List[Int] = List()) : ContextNode = {
    new ContextNode(-1,-1,ln)
  }
}

class ContextNode(val start: Int,var end: Int, val link : List[Int] = List()){
  var startLine   = 0
  var startColumn = 0
  var endLine     = 0
  var endColumn   = 0
  var parent : ContextNode = null
  val children = collection.mutable.ListBuffer[ContextNode]()

  def to_loc: Location =
  if (is_empty) ZeroLocation else Location(startLine, startColumn, start, getLength)

  def to_endloc: Location =
  if (is_empty) ZeroLocation else Location(endLine, endColumn, end, 0)

  /**
   * A bound of -1 marks a node with no range, which is what generateEmptyContext builds; to_loc
   * and to_endloc then give ZeroLocation.
   */
  def is_empty: Boolean = start==(-1) || end==(-1)

  def contains(index : Int) = (start <= index && index <= end )

  def contains(index1 : Int, index2 : Int): Boolean = (contains(index1) && contains(index2))

  def contains(ctx : ContextNode): Boolean = (contains(ctx.start,ctx.end))

  /**
   * Bounds are inclusive, so start 4 and end 7 give length 4.
   */
  def getLength: Int = end-start+1

  def addChild(child:ContextNode): Unit = children += child

  override def toString(): String = "[start: "+start+", end: "+end+", link: "+link+"]"

  /**
   * The new node receives the same child objects, and those children keep their parent pointing at
   * this node.
   */
  def copyWithNewLink(ln : List[Int], par : ContextNode = parent) : ContextNode = {
    val result : ContextNode = new ContextNode(start,end,ln)
    result.startLine = startLine; result.startColumn = startColumn
    result.endLine = endLine; result.endColumn = endColumn
    result.parent = par
    for (child <- children) result.children.append(child)
    result
  }

  /**
   * Searches depth-first, and the first child in insertion order whose subtree holds pos wins.
   * Root [0,20] with child [5,9]: pos 7 gives the child, pos 12 the root, and pos 30 null.
   */
  def getContext(pos:Int):ContextNode = {
    if (!contains(pos)) null
    else
      children.iterator.map((child:ContextNode) => child.getContext(pos)).find((x:ContextNode) => !(x == null)) match {
        case None => this
        case Some(y) => y
      }
  }

  def printLink(): String = link.mkString(" ")

  def getRawLink : List[Int] = link

  /**
   * Ancestor links come first, separated by single spaces; an ancestor chain that prints as empty
   * adds nothing in front.
   */
  def getLink : String = {
    if (parent == null){
      printLink()
    } else {
      val s = parent.getLink
      if (s=="") printLink()
      else s+' '+printLink()
    }
  }

  def printCtree():String = {
    "["+start+"  "+end+" <"+printLink()+">{"+ContextNode.printChildren(children.toList)+"}]"
  }
}
