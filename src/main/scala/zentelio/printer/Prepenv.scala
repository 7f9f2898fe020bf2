/*
 * Turns arbitrary values into Prepobj trees for the pretty printer, where each node holds a link
 * of positions, a Printinfo and a precomputed print length. prep_ppl_obj is the single dispatcher:
 * it checks the alias list first, then lets KivType objects prep themselves by calling back into
 * this environment, and sends basic values, options, tuples, lists and collections to the matching
 * prep_ helpers. Every helper ends in mkprepobj, which adds the children's lengths to the length
 * taken from the Printinfo. The mode chosen at construction decides how strings are escaped or
 * turned into symbols.
 */
package zentelio.printer

import scala.collection.mutable.HashMap
import scala.collection.mutable.HashSet
import zentelio.util._
import zentelio.util.Primitive._

/**
 * Output flavours; prep_hstring and prep_string_full pick their string conversion from the value
 * held in mode.
 */
object PrepMode extends Enumeration {
  type PrepMode = Value
  val Normal, X, Html  = Value
}

import PrepMode._

// aliaslist is an attribut of prepenv

class Prepenv(val maxlength : Int, val mode : PrepMode, 
    val pp_painttree : Any => Int, 
    val compute_printinfo_for_list : (PrepMode,Any,Int,List[Any]) => Printinfo,
    var aliaslist : List[(Any, String)], 
    val parsable : Boolean, 
    val with_optypes : Boolean, 
    val with_xovtypes : Boolean, 
    val abbreviate_rgi : Boolean, 
    val abbreviate_labsubst : Boolean)
extends Function2[Int,KivType,Prepobj] {
  
  import PrepenvConst._
  import Printmodes._

  /**
   * Starts as false through the default initializer.
   */
  var asmdecl : Boolean = _

  /**
   * Pairs each element with its index, index first, because the lambda swaps the order in which
   * mapWithIndex passes them; prep_list uses the index as the element's position.
   */
  def enumerate0[A](x : List[A]) : List[(Int,A)] = mapWithIndex(x, 
      (elt : A, index : Int) => (index, elt))

  /**
   * An object with no factors prints as its simple class name; otherwise each factor becomes a
   * child under the enum printinfo for that name.
   */
  def apply(pos : Int, obj : KivType) : Prepobj = {
    val objname = obj.simpleClassName
    val components = obj.factors
    if(components.isEmpty) mkprepobj(pos, gen_symbol_printinfo(objname), Nil)
    else normal_prep(pos, obj, gen_enum_printinfo(objname))
  }
  
  /**
   * Entry point for a top-level value: there is no container, the position is 0 and the link is
   * cleared so the root starts with an empty path. Any failure is logged and then rethrown
   * unchanged.
   */
  def prep_ppl_obj(pplobj : Any) : Prepobj = try {
    val prepobj = prep_ppl_obj(null, 0, pplobj)
    prepobj.link = Nil
    prepobj
  } catch {
    case e : Throwable => {
      println("preperror")
      e.printStackTrace()
      throw e
    }
  }
  
  /**
   * Joins the given link with the link produced for the object, via append, so a caller can place
   * a subtree under an outer path.
   */
  def prep_ppl_obj(container : Any, link : List[Int], pos : Int, pplobj : Any) : Prepobj = {
    val prepobj = prep_ppl_obj(container, pos, pplobj)
    prepobj.link = append(link, prepobj.link)
    prepobj
  }

  /**
   * Linear scan in which the first pair whose key equals obj (by ==) wins, so for duplicate keys
   * the earlier entry hides the later ones; null means no alias.
   */
  def get_alias(obj : Any) : String = {
    var restaliases = aliaslist
    while(restaliases != Nil) {
      if(restaliases.head._1 == obj) return restaliases.head._2
      restaliases = restaliases.tail
    }
    null
  }

  /*
   * Prints an object. Basic idea:
   * - if object has an alias, then print alias
   * - KivType objects prep themselves
   * - elementary objects (string, int, ...), tuples, options and lists are processed by prep_...
   * - unrecognized objects are printed with a warning
   */
  def prep_ppl_obj(container : Any, pos : Int, obj : Any) : Prepobj = {
    var aliasstring = get_alias(obj)   // if obj has an associated alias, print it
    // An alias wins even over null and KivType values, since it is checked before any matching.
    if(aliasstring != null) prep_rawstring(aliasstring, pos)
    else obj match {
      case null => prep_rawstring("NULLPTR", pos)
      case obj : KivType => obj.prep(container, pos, this)
      case obj : Boolean => prep_rawstring(if(obj) "T" else "F", pos)
      case obj : Int => prep_rawstring(obj.toString, pos)
      // BigInt, String, Char and Symbol go through prep_hstring and are escaped in Html mode; Int,
      // Long and Boolean use the raw string.
      case obj : BigInt => prep_hstring(obj.toString, pos)
      case obj : Long => prep_rawstring(obj.toString, pos)
      case obj : List[_] => prep_list(container, pos, obj)
      case obj : None.type => prep_rawstring("None", pos)
      case obj : Some[_] => prep_some(container, pos, obj)
      case obj : Tuple5[_,_,_,_,_] => prep_quint(container, pos, obj)
      case obj : Tuple4[_,_,_,_] => prep_quad(container, pos, obj)
      case obj : Tuple3[_,_,_] => prep_triple(container, pos, obj)
      case obj : Tuple2[_,_] => prep_pair(container, pos, obj)
      case obj : String => prep_hstring(obj, pos)
      case obj : Char => prep_hstring(obj.toString, pos)
      case obj : Symbol => prep_hstring(obj.name, pos)
      case _ : Unit => prep_hstring("<scalaunit>", pos)
      case obj : KIVError => prep_hstring(obj.toString(), pos)
      // Large collections are cut to their first 10 entries in iteration order and get the "dot"
      // printinfo; for example, a 15-entry HashMap prints 10 pairs under hashmapdot_printinfo. The
      // pair list is prepped with the collection as its container.
      case obj : HashMap[_,_] => {
        val li = obj.toList
        if(li.length > 10) 
          mkprepobj(pos, hashmapdot_printinfo, List(prep_ppl_obj(obj, pos, li.take(10))))
        else mkprepobj(pos, hashmap_printinfo, List(prep_ppl_obj(obj, pos, li)))
      }
      case obj : Map[_,_] => {
        val li = obj.toList
        if(li.length > 10) mkprepobj(pos, mapdot_printinfo, List(prep_ppl_obj(obj, pos, li.take(10))))
        else mkprepobj(pos, map_printinfo, List(prep_ppl_obj(obj, pos, li)))
      }
      case obj : HashSet[_] => {
        val li = obj.toList
        if(li.length > 10) 
          mkprepobj(pos, hashsetdot_printinfo, List(prep_ppl_obj(obj, pos, li.take(10))))
        else mkprepobj(pos, hashset_printinfo, List(prep_ppl_obj(obj, pos, li)))
      }
      // Values of any other type never fail: after a console warning they print as a placeholder
      // symbol naming their runtime class.
      case _ => {   // unrecognized object
        println("******************************************************")
        println("Warning: Object "+obj+" is not pretty-printable")
        println("******************************************************")
        obj match {
          case obj : Throwable => {
            println("Object is error with stacktrace")
            obj.printStackTrace()
          }
          case _ =>
        }
        mkprepobj(pos, gen_symbol_printinfo(
            "Object of type "+obj.getClass.getSimpleName), Nil)
      }
    }
  }

  def mkprepobj(pos : Int, printinfo : Printinfo, paramlist : List[Prepobj]) : Prepobj = 
      mkprepobj(List(pos), printinfo, paramlist)
  
  def mkprepobj(link : List[Int], printinfo : Printinfo, paramlist : List[Prepobj]) : Prepobj = {
    val minlength = printinfo.minlength
    val enumstrlen = 
    // For an enumeration, printstrings(1) is the separator, placed between neighbouring children.
    // With 3 children and a separator of length 2 this adds 4.
    if(printinfo.enump) {
      if(paramlist.isEmpty) 0 else 
        (paramlist.length - 1) * printinfo.printstrings.apply(1).length
    }
    else {
      // A fixed-shape printinfo needs one string more than there are children; a mismatch is only
      // reported on stderr and the object is still built.
      if(printinfo.printstrings.length != paramlist.length + 1) {
        System.err.println(
            if(printinfo.printstrings.length < paramlist.length + 1) 
              "Not enough printstrings!"
            else "Too many printstrings!"
        )
        val enumstr = if(printinfo.enump) "(enum)" else ""
        val infostr = 
        printinfo.printstrings.mkString("(", ",", ")")
        val printno = printinfo.printmodeno.toString
        System.err.println("printinfo: "+enumstr+" no="+printno+" strs="+infostr)
      }
      0
    }
    val initlen = minlength + enumstrlen
    // Total length = minlength + separator length + the sum of the children's lengths; for
    // example, minlength 2, separators 4 and children 1, 3 and 5 give 15.
    val len = paramlist.foldLeft(initlen)((s,x) => s + x.len)

    Prepobj(link, printinfo, len, paramlist)
  }

  // prepares a KivType object from its factors list
  def normal_prep(pos : Int, obj : KivType, printinfo : Printinfo) : Prepobj = {
    val components = obj.factors
    val subobjs = prep_rest(obj, 0, components, 0)
    mkprepobj(pos, printinfo, subobjs)
  }

  /**
   * Gives each factor its index as position, starting at 0 from normal_prep, with obj as the
   * container.
   */
  def prep_rest(obj : Any, pos : Int, components : List[Any], len : Int) : List[Prepobj] = components match {
    case Nil => Nil
    case f :: r => {
        val f1 = prep_ppl_obj(obj, pos, f)
        f1 :: prep_rest(obj, pos+1, r, len+f1.len)
    }
  }
  
  /**
   * Replaces a few keyword strings with Unicode symbols; any other string passes through
   * unchanged.
   */
  def string_to_x(str : String) : String = str match {
    case "and" => "\u2227"      // logical and
    case "or"  => "\u2228"      // logical or 
    case "->"  => "\u2192"      // rightarrow
    case "<->" => "\u2194"      // leftrightarrow
    case "not" => "\u00ac"      // logical not
    case "::" => "\u2283"       // superset
    case _ => str
  }
  
  def prep_rawstring(str : String, pos : Int) : Prepobj = 
      mkprepobj(List(pos), gen_symbol_printinfo(str), Nil)

  def prep_hstring(str : String, pos : Int) : Prepobj = mode match {
    case Html => {
      val htmlstring = MoreStringFct.escape_lsgt(str) 
      mkprepobj(List(pos), gen_symbol_printinfo(htmlstring), Nil)
    }
    case _ => mkprepobj(List(pos), gen_symbol_printinfo(str), Nil)
  }

  /**
   * X mode swaps in symbols, Html swaps in symbols and then escapes the result, and Normal reduces
   * the string to pure ASCII through KivFont.
   */
  def prep_string_full(str : String, pos : Int) : Prepobj = {
    val xstr = 
    if(mode == X) string_to_x(str) 
    else if(mode == Html) MoreStringFct.escape_lsgt(string_to_x(str))  
    else if(mode == Normal) KivFont.convertToPureAscii(str)
    else str
    mkprepobj(List(pos), gen_symbol_printinfo(xstr), Nil)
  }

  def prep_sym(container : Any, pos : Int, obj : Symbol) : Prepobj = 
      prep_string_full(obj.name, pos)

  /**
   * The list's printinfo comes from the constructor callback, so the caller decides brackets and
   * separators; each element is prepped with the list as container and its index as position.
   */
  def prep_list(container : Any, pos : Int, li : List[Any]) : Prepobj = {
    val printinfo = compute_printinfo_for_list(mode, container, pos, li)
    val subobjs : List[Prepobj] = enumerate0(li).map(x => 
      prep_ppl_obj(li, x._1, x._2))
    mkprepobj(pos, printinfo, subobjs)
  }

  def prep_some(container : Any, pos : Int, obj : Some[Any]) : Prepobj = {
    // The content is prepped as a fresh root, with no container, position 0 and an empty link; the
    // pos given here goes only to the wrapper node.
    val content = prep_ppl_obj(obj.get)
    mkprepobj(pos, someprintinfo, List(content))
  }

  /**
   * Tuple components are prepped as separate roots, like the Some content above, and only the
   * tuple node keeps the position it was given.
   */
  def prep_pair(container : Any, pos : Int, obj : Tuple2[Any,Any]) : Prepobj = {
    val fst = prep_ppl_obj(obj._1)
    val snd = prep_ppl_obj(obj._2)
    mkprepobj(pos, pairprintinfo, List(fst,snd))
  }

  def prep_triple(container : Any, pos : Int, obj : Tuple3[Any,Any,Any]) : Prepobj = {
    val fst = prep_ppl_obj(obj._1)
    val snd = prep_ppl_obj(obj._2)
    val thr = prep_ppl_obj(obj._3)
    mkprepobj(pos, tripleprintinfo, List(fst,snd,thr))
  }

  /**
   * Same scheme as prep_pair, with four roots under quadprintinfo.
   */
  def prep_quad(container : Any, pos : Int, obj : Tuple4[Any,Any,Any,Any]) : Prepobj = {
    val fst = prep_ppl_obj(obj._1)
    val snd = prep_ppl_obj(obj._2)
    val thr = prep_ppl_obj(obj._3)
    val fou = prep_ppl_obj(obj._4)
    mkprepobj(pos, quadprintinfo, List(fst,snd,thr,fou))
  }
  
  /**
   * Same scheme as prep_pair, with five roots under quintprintinfo.
   */
  def prep_quint(container : Any, pos : Int, obj : Tuple5[Any,Any,Any,Any,Any]) : Prepobj = {
    val fst = prep_ppl_obj(obj._1)
    val snd = prep_ppl_obj(obj._2)
    val thr = prep_ppl_obj(obj._3)
    val fou = prep_ppl_obj(obj._4)
    val fif = prep_ppl_obj(obj._5)
    mkprepobj(pos, quintprintinfo,  List(fst, snd, thr, fou, fif))
  }
  
}
