package zentelio.printer

import scala.collection.mutable.ListBuffer
import zentelio.util.Basicfuns._
import zentelio.util.StringFct.string_left_trim

/**
  * A pretty print env
  * @param line_width max line width
  * @param capacity default string capacity
  * @param maxlines max lines to use (0 = infinite)
  * @param show_trunc_string shall the truncated string be printed?
  * @param offset default tab offset
  */
class Printenv(val line_width : Int,
               val capacity : Int,
               val maxlines : Int,
               val show_trunc_string : Boolean,
               val offset : Int)
{
  /**
    * Create new env with specified capacity and line length.
    * @param linewidth max line width
    * @param capacity default string capacity
    * @param offset default tab offset
    */
  def this(linewidth : Int, capacity : Int, offset : Int) =
    // Passes maxlines 0, so output is never cut off, and false, so no truncation marker is
    // written.
    this(linewidth, capacity, 0, false, offset)

  /** The out stream */
  var out = new StringBuilder(capacity)

  /** Stack of saved tabs*/
  var tabs : List[Int] = List(offset)

  /** number of lines printed so far */
  var lines = 0

  /** current position in line */
  var pos : Int = offset

  /** The ctxt in use (null when pp_prepobj_top is not active)*/
  var ctxt : PPContext = null

  /**
    * Printing a children list in a context tree.
    * @param children int list buffer of children
    * @param pos current position in children
    * @param curr link to current context
    * @param parnt link ot the parent context
    * @return String representation of children list
    */
  def printchildren(children : ListBuffer[ContextNode], pos : Int,
                                            curr : ContextNode, parnt : ContextNode) : String =
  {
    // A null list or reaching the end stops the recursion with an empty string.
    if ((children == null) || (children.size == pos)) ""
    else
      printcontext(children(pos), curr, parnt) +
          printchildren(children, pos + 1, curr, parnt)
  }

  /**
    * Printing a context tree
    * @param ctx context tree
    * @param curr current context tree
    * @param parnt parent context tree
    * @return string representation of context tree
    */
  def printcontext(ctx : ContextNode, curr : ContextNode, parnt : ContextNode) : String =
  {
    // "+" marks a node whose parent link is the node it was reached from. The root is reached with
    // null, so it needs a null parent.
    val ok = if (ctx.parent eq parnt) "+" else "-"
    val cr = if (ctx eq curr) "X" else ""
    "[" + ok + cr + ctx.start + " " + ctx.end + " <" + ctx.printLink() +
    ">{" + printchildren(ctx.children, 0, curr, ctx) + "}]"
  }

  /**
    * Printing contect
    * @return string representation of current context
    */
  def ppctxt() : String = printcontext(ctxt.ctxttree, ctxt.current, null)

  /**
    * Print a string and update pos.
    * @param s string to print
    * @param len lengh of string
    */
  def print(s : String, len : Int) = {
    out.append(s)
    pos = pos + len
  }

  /**
    * Print a newline
    */
  def print_newline() = {
    out.append("\n")
    lines = lines + 1
    // lineindex keeps the absolute offset of the next line's start: the finished line's pos plus
    // one newline character. For example, pos 12 advances it by 13. This requires ctxt to be set,
    // so it only works inside pp_prepobj_top.
    ctxt.lineindex = ctxt.lineindex + pos + 1
    pos = 0
    // Once maxlines lines are reached, fail aborts printing. The orl in pp_prepobj_top then takes
    // its fallback branch and reports truncation.
    if ((maxlines != 0) && (lines >= maxlines)) fail
  }

  /**
    * Pretty print prepobj from the top level.
    * @param prepobj the prepobj to print
    * @return true if the output was truncated
    */
  def pp_prepobj_top(prepobj : Prepobj) : Boolean =
  {
    // Each top-level call gets a fresh context, and newlines and node offsets depend on it.
    ctxt = new PPContext(this)
    // On truncation the text printed so far stays in out, and the marker is appended after it.
    val truncated = orl({pp_prepobj(prepobj); false},
                        {if (show_trunc_string) out.append("###  TRUNCATED ###\n"); true})
    truncated
  }

  /**
    * Full pretty print a single value
    * @param prepobj the value to be printed
    */
  def pp_prepobj(prepobj : Prepobj) : Unit =
  {
    val printmode =
      Printmodes.print_modes(prepobj.printinfo.printmodeno)
    // Node bounds are absolute character offsets: the start is taken before the printmode runs and
    // the end after it.
    ctxt.beginnode(prepobj.link, ctxt.lineindex + pos)
    printmode(prepobj, this)
    ctxt.endnode(ctxt.lineindex + pos)
  }

  /**
    * Push current position on stack.
    */
  def set_tab() = tabs = pos :: tabs

  /**
    * Pop current position on stack
    */
  def unset_tab() = tabs = tabs.tail

  /**
    * Set cursor to beginning of tab
    */
  def goto_tab() =
  {
    val tab = tabs.head
    // If the cursor is already past the tab, a new line starts, and from pos 0 the full tab width
    // is needed.
    if (pos <= tab) indent(tab - pos)
    else {print_newline(); indent(tab)}
  }

  /**
    * Start a new line and go to the current tab
    */
  def return_tab() =
  {
    val tab = tabs.head
    print_newline()
    indent(tab)
  }

  /**
    * Set cursor to beginning of previous tab and update pos.
    */
  def goto_prevtab() =
  {
    // Needs at least two saved tabs, or tail.head throws.
    val tab = tabs.tail.head
    if (pos <= tab) {indent(tab - pos);pos = tab}
    else {print_newline(); indent(tab);pos = tab}
  }

  /**
    * Return to the beginning of previous tab and update pos.
    */
  def return_prevtab() =
  {
    val tab = tabs.tail.head
    print_newline()
    indent(tab)
    pos = tab
  }

  /**
    * Print n spaces and update pos
    * @param n number of spaces
    */
  def indent(n : Int) : Unit =
  {
    var i = n
    // The loop stops only at zero, so n must not be negative. goto_tab checks pos against tab
    // first.
    while (i != 0) {
      out.append(" ")
      i = i - 1
    }
    pos = pos + n
  }

  /**
    * Check if prepobj fits onto the line
    * @param prepobj value to check
    * @return true if prepobj fits onto the line
    */
  def fit_line(prepobj : Prepobj) : Boolean =
  {
    (prepobj == null) || ((prepobj.len + pos) <= line_width)
  }

  /**
    * Check if prepobj fits onto the line, where length of prepobj is incremented with toadd
    * @param prepobj value to check
    * @param toadd integer increase of prepobj
    * @return true if prepobj fits onto the line
    */
  def fit_line_plus(prepobj : Prepobj, toadd : Int) : Boolean =
  {
    (prepobj == null) || ((prepobj.len + pos + toadd) <= line_width)
  }

  /**
    * Print a string from a list of strings.
    * Do nothing if the string is empty
    * @param printstrings The list of strings
    * @param i Index in list
    */
  def print_string(printstrings : List[String], i : Int) =
  {
    val str = get(i, printstrings)
    if (str.nonEmpty)  {
      out.append(str)
      pos = pos + str.length
    }
  }

  /**
    * Print a left trimmed string from a list of strings
    * @param printstrings The list of strings
    * @param i Index in list
    */
  def print_trimmed_string(printstrings : List[String], i : Int) =
  {
    val str = get(i, printstrings)
    // Only leading spaces are removed, and pos grows by the trimmed length.
    val trimstr = string_left_trim(" ", str)
    if (!(trimstr == ""))  {
      out.append(trimstr)
      pos = pos + trimstr.length
    }
  }
}
