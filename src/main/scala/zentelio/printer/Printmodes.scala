/*
 * Holds the layout routines of a pretty printer, each a function from a Prepobj and a Printenv to
 * Unit, together with the integer mode numbers that index them in print_modes. Each routine reads
 * the Prepobj's printstrings by position starting at 1 and its child Prepobjs, printing strings
 * around and between the children and handing each child back to printenv.pp_prepobj, so layouts
 * nest. Indentation runs through the Printenv tab stack: set_tab and unset_tab calls are balanced
 * on every path, while goto_tab, return_tab and return_prevtab move to tabs already set. Line
 * breaks are chosen either from fit_line checks or by comparing printenv.pos and printenv.lines
 * before and after a child prints. setlab_print and labprog_print also share labtabstop, so the
 * former must run first.
 */
package zentelio.printer

import zentelio.util.Basicfuns.get
import zentelio.util.{StringFct, Typeerror}

/** Implements some generic printing functions */
object Printmodes {

  /**
   * Mode numbers are slot indices into the 22-slot print_modes array, so each must be distinct and
   * below 22.
   */
  val normal_print_no = 0

  val normal2_print_no = 10

  val list_print_no = 1

  val list2_print_no = 2

  val line_print_no = 11

  val symbol_print_no = 3

  val infixr_print_no = 5

  val infixl_print_no = 6

  val ident_print_no = 7

  val list3_print_no = 9

  /**
   * Mutable state on the object, shared by every Printenv: setlab_print writes the tab in force,
   * and labprog_print reads it. It stays 0 until setlab_print has run.
   */
  var labtabstop: Int = 0
  val setlab_print_no = 12
  /**
   * labprog_print compares the second print string against this exact text, spaces included.
   */
  val withstring = " with "
  val labprog_print_no = 13

  val normal3_print_no = 14
  val keylist_print_no = 15
  val keylist2_print_no = 16

  val keylistnl_print_no = 17
  val keylistnl2_print_no = 18

  /** keylist_print without indentation */
  val listnlnoindent_print_no = 19

  /** "(" + ", " +")" generally  */
  val tuple_print_no = 20

  val ident2_print_no = 21

  /**
   * When the whole object fits on the line, it is printed flat by line_print. Otherwise children
   * after the first are printed each on its own tab, and each in-between string goes to the
   * enclosing tab via goto_tab. Example: three children with strings s1..s4 give s1 c1, s2 c2, s3
   * c3, then s4 only if it is not empty.
   */
  def normal_print(prepobj: Prepobj,printenv: Printenv): Unit = {
    if (printenv.fit_line(prepobj)) line_print(prepobj,printenv)
    else {
      val printstrings = prepobj.printinfo.printstrings
      printenv.print_string(printstrings,1)
      var paramlist = prepobj.prepobjs
      // With no children, only the first string is printed; there is no closing string.
      if (paramlist.isEmpty) return
      printenv.set_tab()
      var param = paramlist.head
      paramlist = paramlist.tail
      var i = 2
      while (paramlist.nonEmpty) {
        printenv.pp_prepobj(param)
        printenv.unset_tab()
        printenv.goto_tab()
        printenv.print_trimmed_string(printstrings,i)
        printenv.set_tab()
        i += 1
        param = paramlist.head
        paramlist = paramlist.tail
      }
      // After the loop i is the child count plus one, so this is the string after the last child;
      // an empty one means no goto_tab and no closing text.
      if (get(i,printstrings) == "") {
        printenv.pp_prepobj(param)
        printenv.unset_tab()
      } else {
        printenv.pp_prepobj(param)
        printenv.unset_tab()
        printenv.goto_tab()
        printenv.print_trimmed_string(printstrings,i)
      }
    }
  }

  /**
   * Differs from normal_print in using return_tab instead of goto_tab before each in-between
   * string, and in always printing the final string, before the last tab is popped rather than
   * after.
   */
  def normal2_print(prepobj: Prepobj, printenv: Printenv) : Unit = {
    if (printenv.fit_line(prepobj)) line_print(prepobj,printenv)
    else {
      val printstrings = prepobj.printinfo.printstrings
      printenv.print_string(printstrings,1)
      var paramlist = prepobj.prepobjs
      if (paramlist.isEmpty) return
      printenv.set_tab()
      var param = paramlist.head
      paramlist = paramlist.tail
      var i = 2
      while(paramlist.nonEmpty) {
        printenv.pp_prepobj(param)
        printenv.unset_tab()
        printenv.return_tab()
        printenv.print_trimmed_string(printstrings,i)
        printenv.set_tab()
        i += 1
        param = paramlist.head
        paramlist = paramlist.tail
      }
      printenv.pp_prepobj(param)
      printenv.print_trimmed_string(printstrings,i)
      printenv.unset_tab()
    }
  }


  /**
   * A wrong string count only produces a warning; printing continues with whatever strings exist.
   */
  def list_print(prepobj: Prepobj, printenv: Printenv) : Unit = {
    val printstrings = prepobj.printinfo.printstrings
    if (printstrings.length != 3) {
      System.err.println("Warning: list_print should get 3 print strings, but gets " + printstrings.length)
    }
    printenv.print_string(printstrings,1)
    var paramlist = prepobj.prepobjs
    // An empty list still prints its opening and closing strings back to back.
    if (paramlist.isEmpty) {
      printenv.print_string(printstrings,3)
      return
    }
    printenv.set_tab() // the basic tab for the list
    var param = paramlist.head
    paramlist = paramlist.tail
    // lastfit records whether the element about to print fits on the current line.
    var lastfit = printenv.fit_line(param)

    while(paramlist.nonEmpty) {
      // if there is a linebreak at the end of previous elem, then generate it!
      printenv.pp_prepobj(param)
      printenv.print_string(printstrings,2)

      // Fitting elements are packed on one line, and a break comes before any element that doesn't
      // fit and before the element after it. Example: a and b fit, c does not: a, b stay together,
      // return_tab precedes c, and because lastfit is now false, d also starts a new line.
      if (!lastfit || !printenv.fit_line(paramlist.head)) {
        printenv.return_tab()
        lastfit = printenv.fit_line(paramlist.head)
      }

      param = paramlist.head
      paramlist = paramlist.tail
    }
    printenv.pp_prepobj(param)
    printenv.print_string(printstrings,3)
    printenv.unset_tab()
  }

  /** almost like list_print */
  def list2_print(prepobj: Prepobj, printenv: Printenv) : Unit = {
    val printstrings = prepobj.printinfo.printstrings
    if (printstrings.length != 3) {
      System.err.println("Warning: list2_print should get 3 print strings, but gets " + printstrings.length)
    }
    // Zero-based index 1, i.e. the separator, the string printed at position 2.
    val s2nonEmpty = printstrings(1) != ""
    printenv.print_string(printstrings,1)
    var paramlist = prepobj.prepobjs
    if (paramlist.isEmpty) {
      printenv.print_string(printstrings,3)
      return
    }
    printenv.set_tab()

    var param = paramlist.head
    paramlist = paramlist.tail

    // Each element is followed by the separator and a return_tab whenever it produced output. With
    // an empty separator, an element that printed nothing moves neither pos nor lines, so no break
    // is added for it.
    while(paramlist.nonEmpty) {
      // if there is a linebreak at the end of previous elem, then generate it!
      val pos = printenv.pos
      val lines = printenv.lines
      printenv.pp_prepobj(param)
      if (lines != printenv.lines || pos != printenv.pos || s2nonEmpty) {
        printenv.print_string(printstrings,2)
        printenv.return_tab()
      }

      param = paramlist.head
      paramlist = paramlist.tail
    }
    printenv.pp_prepobj(param)
    printenv.print_string(printstrings,3)
    printenv.unset_tab()
  }

  /**
   * Flat layout with no fit checks: each child gets its own temporary tab and is followed by
   * string i. With n children the strings printed are 1 to n+1.
   */
  def line_print(prepobj: Prepobj, printenv: Printenv) : Unit = {
    val printstrings = prepobj.printinfo.printstrings
    printenv.print_string(printstrings,1)
    var i = 2
    var paramlist = prepobj.prepobjs
    while(paramlist.nonEmpty) {
      printenv.set_tab()
      printenv.pp_prepobj(paramlist.head)
      printenv.unset_tab()
      printenv.print_string(printstrings,i)
      i += 1
      paramlist = paramlist.tail
    }
  }


  /**
   * Example: "Color" yields "Color(", "," and ")" laid out by list_print.
   */
  def gen_enum_printinfo(name_of_type: String) : Printinfo = {
    Printinfo(List(name_of_type+"(",",",")"),true,list_print_no)
  }

  /**
   * The list_print_no parameter shadows the object field, so the caller chooses the mode number.
   */
  def gen_list_printinfo(first: String, second: String, third: String, list_print_no: Int) : Printinfo = {
    Printinfo(List(first,second,third),true,list_print_no)
  }

  def symbol_print(prepobj: Prepobj, printenv: Printenv) : Unit = {
    // prepobj.len is passed as the printed length, not computed from the string.
    printenv.print(prepobj.printinfo.printstrings.head,prepobj.len)
  }

  def gen_symbol_printinfo(str: String) : Printinfo = {
    Printinfo(List(str),false,symbol_print_no)
  }

  def infixl_print(prepobj: Prepobj, printenv: Printenv) : Unit = gen_formula_print(prepobj,printenv,left = true)
  def infixr_print(prepobj: Prepobj, printenv: Printenv) : Unit = gen_formula_print(prepobj,printenv,left = false)

  /**
   * Lays out operator chains, with the separator at position 2 as the operator. Two tabs are
   * pushed: the outer one before the indent and the inner one after it, so an operator starting a
   * broken line sits at the outer tab and the operands line up trimlen columns to the right.
   */
  def gen_formula_print(prepobj: Prepobj, printenv: Printenv, left: Boolean) : Unit = {

    val printstrings = prepobj.printinfo.printstrings
    printenv.print_string(printstrings,1)
    printenv.set_tab()
    // Example: a separator " + " left-trimmed of spaces gives "+ ", so trimlen is 2.
    val trimlen = StringFct.string_left_trim(" ",get(2,printstrings)).length

    if (!printenv.fit_line(prepobj)) printenv.indent(trimlen)

    var paramlist = prepobj.prepobjs
    // For n operands, n-2 context nodes are opened and closed. With 0 or 1 operand this is
    // negative, and the ranges below are empty.
    val ctxenvno = paramlist.length - 2
    var firstparam = true

    // Only the outer tab has been set here, so one unset_tab balances it.
    if (paramlist.isEmpty) {
      printenv.print_string(printstrings,3)
      printenv.unset_tab()
      return
    }
    printenv.set_tab() // the basic tab for the list

    // ***Context relevant***
    if (left) for(i: Int <- 1 to ctxenvno) printenv.ctxt.beginnode(List(1,0),printenv.ctxt.lineindex + printenv.pos)

    var param = paramlist.head
    paramlist = paramlist.tail
    var lastfit = printenv.fit_line(param)


    // Inside the loop the remaining list is never empty, so only the first operand counts as
    // first-or-last; the last operand is printed after the loop and gets no begin or end node
    // here.
    while(paramlist.nonEmpty) {

      // ***Context relevant***
      val firstorlastparam = paramlist.isEmpty || firstparam
      firstparam = false
      // Right-associative: a node is opened before each middle operand, and all are closed
      // together after the last operand. Example with a, b, c, d: nodes open before b and c, and
      // both close after d.
      if (!left && !firstorlastparam) printenv.ctxt.beginnode(List(1,1),printenv.ctxt.lineindex + printenv.pos)
      printenv.pp_prepobj(param)
      if (left && !firstorlastparam) printenv.ctxt.endnode(printenv.ctxt.lineindex + printenv.pos)
      // ***END Context relevant***


      if (lastfit && printenv.fit_line_plus(paramlist.head,get(2,printstrings).length)) {
        printenv.print_string(printstrings,2)
      } else {
        printenv.return_prevtab()
        printenv.print_trimmed_string(printstrings,2)
        lastfit = printenv.fit_line(paramlist.head)
      }
      param = paramlist.head
      paramlist = paramlist.tail
    }
    printenv.pp_prepobj(param)


    // ***Context relevant***
    // just assuming generated from sequence or treelist
    // in nodestack, one leave behind ... but nicer printing

    if (!left) for(i: Int <- 1 to ctxenvno) printenv.ctxt.endnode(printenv.ctxt.lineindex + printenv.pos)
    // ***END Context relevant***

    printenv.print_string(printstrings,3)
    // Pops the inner and outer tabs pushed at the start.
    printenv.unset_tab()
    printenv.unset_tab()
  }

  /** is like list2_print but does not indent the first element! */
  def ident_print(prepobj: Prepobj, printenv: Printenv) : Unit = {
    // The element tab is placed 3 columns past the enclosing tab, reached with goto_tab after the
    // first string.
    val printstrings = prepobj.printinfo.printstrings
    printenv.print_string(printstrings,1)
    printenv.goto_tab()
    printenv.indent(3)
    printenv.set_tab()
    var paramlist = prepobj.prepobjs
    if (paramlist.isEmpty) {
      printenv.unset_tab()
      return
    }
    var param = paramlist.head
    paramlist = paramlist.tail

    var i = 2
    while(paramlist.nonEmpty) {
      // if there is a linebreak at the end of previous elem, then generate it!
      val pos = printenv.pos
      val lines = printenv.lines
      printenv.pp_prepobj(param)

      // A separator that is not blank is placed at the previous tab, ahead of the next element.
      if (StringFct.string_left_trim(" ", get(i,printstrings)) != "") {
        printenv.return_prevtab()
        printenv.print_trimmed_string(printstrings,i)
      }

      // pos and lines were taken before the element, so output from the element or from its
      // separator triggers return_tab to the element tab.
      if (lines != printenv.lines || pos != printenv.pos) {
        printenv.return_tab()
      }


      i += 1
      param = paramlist.head
      paramlist = paramlist.tail
    }
    // Same closing as normal_print: a non-empty final string is printed trimmed at the enclosing
    // tab.
    if (get(i,printstrings) == "") {
      printenv.pp_prepobj(param)
      printenv.unset_tab()
    } else {
      printenv.pp_prepobj(param)
      printenv.unset_tab()
      printenv.goto_tab()
      printenv.print_trimmed_string(printstrings,i)
    }
  }

  /**
   * A def rather than a val; it returns the same number on every call.
   */
  def boxdia_print_no: Int = 8

  /**
   * Needs at least two children, or head and paramlist(1) throw. The second child stays inline
   * after string 2 if it fits; otherwise it moves to a new line, indented 3 on its own tab. String
   * 3 is printed only on that broken-line path.
   */
  def boxdia_print(prepobj: Prepobj, printenv: Printenv): Unit = {
    val printstrings = prepobj.printinfo.printstrings
    printenv.print_string(printstrings, 1)
    val paramlist = prepobj.prepobjs
    printenv.set_tab()
    printenv.pp_prepobj(paramlist.head)
    printenv.unset_tab()
    printenv.print_trimmed_string(printstrings, 2)
    if (printenv.fit_line(paramlist(1))) {
      printenv.pp_prepobj(paramlist(1))
    }
    else {
      printenv.return_tab()
      printenv.indent(3)
      printenv.set_tab()
      printenv.pp_prepobj(paramlist(1))
      printenv.unset_tab()
      printenv.print_trimmed_string(printstrings, 3)
    }
  }

  /** like normal_print_no but no indentation except for last element */
  def list3_print(prepobj: Prepobj, printenv: Printenv) : Unit = {
    // Each separator starts a line at the enclosing tab via return_tab, and the next element's tab
    // is set right after it, so elements are not indented except the last.
    val printstrings = prepobj.printinfo.printstrings
    if (printstrings.length != 3) System.err.println("Warning: list3_print should get 3 print strings, but gets " + printstrings.length)
    printenv.print_string(printstrings,1)
    var paramlist = prepobj.prepobjs
    // An empty list prints only the opening string, with no closing.
    if (paramlist.isEmpty) return
    printenv.set_tab() // the basic tab for the list

    var param = paramlist.head
    paramlist = paramlist.tail

    while(paramlist.nonEmpty) {
      printenv.pp_prepobj(param)
      printenv.unset_tab()
      printenv.return_tab()
      printenv.print_string(printstrings,2)
      printenv.set_tab()
      param = paramlist.head
      paramlist = paramlist.tail
    }

    if (get(3,printstrings) == "") {
      printenv.pp_prepobj(param)
      printenv.unset_tab()
    } else {
      printenv.pp_prepobj(param)
      printenv.unset_tab()
      printenv.goto_tab()
      printenv.print_string(printstrings,3)

    }
  }

  /** Used for the setlab-part of a LABPROG */
  def setlab_print(prepobj: Prepobj, printenv: Printenv) : Unit = {
    // Reads the top of printenv.tabs, which must not be empty. The value stays in labtabstop for
    // the next labprog_print.
    labtabstop = printenv.tabs.head
    printenv.indent (2)
    printenv.set_tab ()
    printenv.pp_prepobj (prepobj.prepobjs.head)
    printenv.unset_tab ()
  }

  /** Used for a LABPROG */
  def labprog_print(prepobj: Prepobj, printenv: Printenv) : Unit = {
    val printstrings = prepobj.printinfo.printstrings
    val paramlist = prepobj.prepobjs

    // Only 2, 3 or 4 children are accepted; any other count raises Typeerror.
    if (paramlist.length == 3 || paramlist.length == 2 || paramlist.length == 4) {
      val withaction = printstrings(1) == withstring

      val tabstop = labtabstop // should be set in setlab_print!
      // Pushes the saved tab directly onto the stack rather than through set_tab; the unset_tab
      // after the branches pops it.
      printenv.tabs = tabstop :: printenv.tabs
      printenv.goto_tab() // indent to tabstop

      printenv.pp_prepobj(paramlist.head)

      // hard code that with goes to the tabstop
      if (paramlist.length == 4) {
        // Four children: the second and third share a tab set after string 2, and goto_tab aligns
        // the third under the second.
        printenv.print_string(printstrings, 2)
        printenv.set_tab()
        printenv.pp_prepobj(paramlist.tail.head)
        printenv.print_string(printstrings, 3)
        printenv.goto_tab()
        printenv.pp_prepobj(paramlist.tail.tail.head)
        printenv.print_string(printstrings, 4)
        printenv.unset_tab() // the one set_tab'ed above
      } else if (paramlist.length == 3 && withaction) {
        printenv.print_string(printstrings, 2)
        printenv.set_tab()
        printenv.pp_prepobj(paramlist.tail.head)
        printenv.print_string(printstrings, 3)
        printenv.unset_tab() // the one set_tab'ed above
      } else if (paramlist.length == 3) {
        printenv.print_string(printstrings, 2)
        printenv.set_tab()
        printenv.pp_prepobj(paramlist.tail.head)
        printenv.print_string(printstrings, 3)
        printenv.unset_tab()
      } else {
        // Two children: only string 2 separates the first child from the last.
        printenv.print_string(printstrings, 2)
      }
      // Pops labtabstop, so the last child is placed at the tab that was in force before this
      // call.
      printenv.unset_tab()
      printenv.goto_tab() // indent to tabstop
      printenv.pp_prepobj(paramlist.last)
    } else throw Typeerror("Not the right number of arguments in labprog_print")
  }

  /**
   * Same layout as the broken-line path of normal_print, but without the fit_line shortcut, so it
   * never falls back to line_print.
   */
  def normal3_print(prepobj: Prepobj, printenv: Printenv) : Unit = {
    val printstrings = prepobj.printinfo.printstrings
    printenv.print_string(printstrings,1)
    var paramlist = prepobj.prepobjs
    if (paramlist.isEmpty) return
    printenv.set_tab()
    var param = paramlist.head
    paramlist = paramlist.tail
    var i = 2
    while(paramlist.nonEmpty) {
      printenv.pp_prepobj(param)
      printenv.unset_tab()
      printenv.goto_tab()
      printenv.print_trimmed_string(printstrings,i)
      printenv.set_tab()
      i += 1
      param = paramlist.head
      paramlist = paramlist.tail
    }
    if (get(i,printstrings) == "") {
      printenv.pp_prepobj(param)
      printenv.unset_tab()
    } else {
      printenv.pp_prepobj(param)
      printenv.unset_tab()
      printenv.goto_tab()
      printenv.print_trimmed_string(printstrings,i)
    }
  }


  /**
   * An empty list prints nothing, not even the opening string. Otherwise the opening string is
   * followed by a new line, and elements sit on a tab indented 3 past the current one.
   */
  def keylist_print(prepobj: Prepobj, printenv: Printenv) : Unit = {
    var paramlist = prepobj.prepobjs
    if (paramlist.isEmpty) return
    val printstrings = prepobj.printinfo.printstrings

    printenv.print_string(printstrings,1)
    printenv.return_tab()

    // here the modification compared to list
    printenv.indent(3)
    printenv.set_tab() // the basic tab for the list

    var param = paramlist.head
    paramlist = paramlist.tail

    while(paramlist.nonEmpty) {
      val pos = printenv.pos
      val lines = printenv.lines
      printenv.pp_prepobj(param)
      // The separator is tested after left-trimming spaces, so one made only of spaces counts as
      // empty, unlike list2_print.
      if (lines != printenv.lines || pos != printenv.pos || StringFct.string_left_trim(" ",get(2,printstrings)) != "") {
        printenv.print_string(printstrings,2)
        printenv.return_tab()
      }
      param = paramlist.head
      paramlist = paramlist.tail
    }
    printenv.pp_prepobj(param)
    printenv.print_string(printstrings,3)
    printenv.unset_tab() // the one set_tab'ed above
    printenv.return_tab()
  }

  /** a modified version of keylist_print */
  def keylist2_print(prepobj: Prepobj, printenv: Printenv) : Unit = {
    var paramlist = prepobj.prepobjs
    if (paramlist.isEmpty) return
    val printstrings = prepobj.printinfo.printstrings

    // Computed once, because it chooses both whether to break and how.
    val middlestringempty = StringFct.string_left_trim(" ",get(2,printstrings)) == ""

    printenv.print_string(printstrings,1)
    printenv.return_tab()

    // here the modification compared to list
    printenv.indent(3)
    printenv.set_tab() // the basic tab for the list

    var param = paramlist.head
    paramlist = paramlist.tail

    while(paramlist.nonEmpty) {
      val pos = printenv.pos
      val lines = printenv.lines
      printenv.pp_prepobj(param)
      if (lines != printenv.lines || pos != printenv.pos || !middlestringempty) {
        printenv.print_string(printstrings,2)
        // A blank separator moves only to the element tab with goto_tab; a visible one starts a
        // new line with return_tab.
        if (middlestringempty) printenv.goto_tab() else printenv.return_tab()
      }
      param = paramlist.head
      paramlist = paramlist.tail
    }

    // Checked against exactly "", so a closing string of spaces takes the else path and is printed
    // trimmed at the enclosing tab.
    if (get(3,printstrings) == "") {
      printenv.pp_prepobj(param)
      printenv.unset_tab()
      printenv.return_tab()
    } else {
      printenv.pp_prepobj(param)
      printenv.unset_tab()
      printenv.goto_tab()
      printenv.print_trimmed_string(printstrings,3)
      printenv.return_tab()
    }
  }

  def keylistnl_print(prepobj: Prepobj, printenv: Printenv) : Unit = {
    var paramlist = prepobj.prepobjs
    if (paramlist.isEmpty) return
    val printstrings = prepobj.printinfo.printstrings

    // A blank opening string is skipped entirely, including its line break.
    if (StringFct.string_left_trim(" ",get(1,printstrings)) != "") {
      printenv.print_string(printstrings,1)
      printenv.return_tab()
    }

    // here the modification compared to list
    printenv.indent(3)
    printenv.set_tab() // the basic tab for the list

    var param = paramlist.head
    paramlist = paramlist.tail

    while(paramlist.nonEmpty) {
      val pos = printenv.pos
      val lines = printenv.lines
      printenv.pp_prepobj(param)
      if (lines != printenv.lines || pos != printenv.pos || StringFct.string_left_trim(" ",get(2,printstrings)) != "") {
        printenv.print_string(printstrings,2)
        // Calls return_tab twice where keylist_print calls it once.
        printenv.return_tab()
        printenv.return_tab()

      }
      param = paramlist.head
      paramlist = paramlist.tail
    }
    printenv.pp_prepobj(param)
    printenv.print_string(printstrings,3)
    printenv.unset_tab() // the one set_tab'ed above
    printenv.return_tab()
  }

  /**
   * Combines keylistnl_print's opening and double return_tab with keylist2_print's handling of the
   * closing string.
   */
  def keylistnl2_print(prepobj: Prepobj, printenv: Printenv) : Unit = {
    var paramlist = prepobj.prepobjs
    if (paramlist.isEmpty) return
    val printstrings = prepobj.printinfo.printstrings

    if (StringFct.string_left_trim(" ",get(1,printstrings)) != "") {
      printenv.print_string(printstrings,1)
      printenv.return_tab()
    }

    // here the modification compared to list
    printenv.indent(3)
    printenv.set_tab() // the basic tab for the list

    var param = paramlist.head
    paramlist = paramlist.tail

    while(paramlist.nonEmpty) {
      val pos = printenv.pos
      val lines = printenv.lines
      printenv.pp_prepobj(param)
      if (lines != printenv.lines || pos != printenv.pos || StringFct.string_left_trim(" ",get(2,printstrings)) != "") {
        printenv.print_string(printstrings,2)
        printenv.return_tab()
        printenv.return_tab()
      }
      param = paramlist.head
      paramlist = paramlist.tail
    }

    if (get(3,printstrings) == "") {
      printenv.pp_prepobj(param)
      printenv.unset_tab()
      printenv.return_tab()
    } else {
      printenv.pp_prepobj(param)
      printenv.unset_tab()
      printenv.goto_tab()
      printenv.print_trimmed_string(printstrings,3)
      printenv.return_tab()
    }
  }


  /**
   * Pushes no tab, so the elements return to whichever tab is already current. The opening and
   * closing strings are each printed, with a following return_tab, only when not blank.
   */
  def listnlnoindent_print(prepobj: Prepobj, printenv: Printenv) : Unit = {
    var paramlist = prepobj.prepobjs
    if (paramlist.isEmpty) return
    val printstrings = prepobj.printinfo.printstrings

    if (StringFct.string_left_trim(" ",get(1,printstrings)) != "") {
      printenv.print_string(printstrings,1)
      printenv.return_tab()
    }

    var param = paramlist.head
    paramlist = paramlist.tail

    while(paramlist.nonEmpty) {
      val pos = printenv.pos
      val lines = printenv.lines
      printenv.pp_prepobj(param)
      if (lines != printenv.lines || pos != printenv.pos || StringFct.string_left_trim(" ",get(2,printstrings)) != "") {
        printenv.print_string(printstrings,2)
        printenv.return_tab()
      }

      param = paramlist.head
      paramlist = paramlist.tail
    }
    printenv.pp_prepobj(param)

    if (StringFct.string_left_trim(" ",get(3,printstrings)) != "") {
      printenv.print_string(printstrings,3)
      printenv.return_tab()
    }
  }

  /** "(" + ", " + ")" in general */
  def tuple_print(prepobj: Prepobj, printenv: Printenv) : Unit  = {
    // Each gap has its own string: string i follows element i-1. Example: three elements with "(",
    // ", ", "; ", ")" print ", " then "; ", and ")" at position 4 after the loop.
    val printstrings = prepobj.printinfo.printstrings
    printenv.print_string(printstrings,1)
    var paramlist = prepobj.prepobjs
    var i = 2
    // With no elements, string 2 acts as the closing string and no tab is pushed.
    if (paramlist.isEmpty) {
      printenv.print_string(printstrings,i)
      return
    }
    printenv.set_tab() // the basic tab for the list

    var param = paramlist.head
    paramlist = paramlist.tail

    while(paramlist.nonEmpty) {
      val pos = printenv.pos
      val lines = printenv.lines
      printenv.pp_prepobj(param)
      // A separator that is not blank forces a break even when the element printed nothing.
      if (lines != printenv.lines || pos != printenv.pos || StringFct.string_left_trim(" ",get(i,printstrings)) != "") {
        printenv.print_trimmed_string(printstrings,i)
        printenv.return_tab()
      }
      i += 1
      param = paramlist.head
      paramlist = paramlist.tail
    }
    printenv.pp_prepobj(param)

    printenv.print_string(printstrings, i)

    printenv.unset_tab() // the one set_tab'ed above
    printenv.return_tab()
  }

  /**
   * Starts like ident_print, but always prints the final string trimmed, without a goto_tab, then
   * pops and ends with return_tab.
   */
  def ident2_print(prepobj: Prepobj, printenv: Printenv) : Unit = {

    val printstrings = prepobj.printinfo.printstrings
    printenv.print_string(printstrings,1)
    printenv.goto_tab()
    printenv.indent(3)
    printenv.set_tab()
    var paramlist = prepobj.prepobjs
    if (paramlist.isEmpty) {
      printenv.unset_tab()
      return
    }

    var param = paramlist.head
    paramlist = paramlist.tail

    var i = 2
    while(paramlist.nonEmpty) {
      // if there is a linebreak at the end of previous elem, then generate it!
      val pos = printenv.pos
      val lines = printenv.lines
      printenv.pp_prepobj(param)

      if (StringFct.string_left_trim(" ", get(i,printstrings)) != "") {
        printenv.return_prevtab()
        printenv.print_trimmed_string(printstrings,i)
      }

      if (lines != printenv.lines || pos != printenv.pos) {
        printenv.return_tab()
      }


      i += 1
      param = paramlist.head
      paramlist = paramlist.tail
    }

    printenv.pp_prepobj(param)
    printenv.print_trimmed_string(printstrings,i)
    printenv.unset_tab()
    printenv.return_tab()
  }

  def init_printmodes() = {
    // Each routine goes into the slot named by its mode number. Slot 4 is the only index below 22
    // left unassigned.
    val p = new Array[(Prepobj,Printenv) => Unit](22)
    p(normal_print_no) = normal_print
    p(list_print_no) = list_print
    p(list2_print_no) = list2_print
    p(symbol_print_no) = symbol_print
    p(infixl_print_no) = infixl_print
    p(infixr_print_no) = infixr_print
    p(ident_print_no) = ident_print
    p(boxdia_print_no) = boxdia_print
    p(list3_print_no) = list3_print
    p(normal2_print_no) = normal2_print
    p(line_print_no) = line_print
    p(setlab_print_no) = setlab_print
    p(labprog_print_no) = labprog_print
    p(normal3_print_no) = normal3_print
    p(keylist_print_no) = keylist_print
    p(keylist2_print_no) = keylist2_print
    p(keylistnl_print_no) = keylistnl_print
    p(keylistnl2_print_no) = keylistnl2_print
    p(listnlnoindent_print_no) = listnlnoindent_print
    p(tuple_print_no) = tuple_print
    p(ident2_print_no) = ident2_print
    p
  }

  /**
   * Built once during object initialisation; it must stay below the mode-number vals, because vals
   * not yet initialised would read as 0 here.
   */
  val print_modes: Array[(Prepobj,Printenv) => Unit] = init_printmodes()

}
