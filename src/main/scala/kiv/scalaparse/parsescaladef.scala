  /*
   * Converts a Scala method definition into a KIV procedure declaration, and supplies Scala types
   * that let the same program run as ordinary Scala. getparserobj builds a Parse from a project's
   * development graph. parse_scaladef then parses the text with scalameta and hands the tree, with
   * that parser, to treedefToKIV. main converts an embedded Scala text this way and also parses
   * the matching KIV text with the generated parser. It turns both results into procedure
   * declarations and prints how they compare. The wrappers bool, nat, list and Out let MAXCUT and
   * MAXCUT2 express that program directly.
   */
  package kiv.scalaparse

import _root_.kiv.fileio.Directory
import _root_.kiv.parser.PreProcdecl
import _root_.kiv.project.{Devgraph, DevgraphFct}
import scala.meta._
import kiv.scalaparse.scalaToKiv.treedefToKIV
import kiv.parser.{GeneratedParser, Parse}
import kiv.signature.GlobalSig
import zentelio.printer.Location
import zentelio.util.{Basicfuns, Primitive}

object parsescaladef {


  /**
   * str must hold exactly one scalameta statement, such as a def, or .get throws the parse error.
   * The tree and pa go to treedefToKIV, and its result is returned unchanged.
   */
  def parse_scaladef(str : String, loc : Location, pa : Parse) = {
    val used_spec = pa.parser_sig()
    val defin = str.parse[Stat].get
    val res = treedefToKIV(defin,pa)
    res
  }

  def parse_file(filename : String) : Seq[Stat] = {
    val str = "class specification"
    // Only a Source.Initial shape yields its statements; any other shape reaches ??? and throws
    // NotImplementedError.
    val content = str.parse[Source].get
    content match {
      case Source.Initial(stats) => stats
      case _ => ???
    }
  }
  def main (args: Array[String]):Unit = {
    val projectname = "?/verifythis2019/Challenge1"
    val spec_name = "VerifyThis1-testmethodfix"

    val str =
      """
    def MAXCUT(x: List, cut:Out[Natlist]) {
      MAXCUT(x, cut)
      cut = 0 + Nil
      var b = x.head
      var (m, n) = (0,1)
      x = x.m(m,b)
      while (n < x.length) {
         {
           val inc = x(m) < x(n)
           while (n < x.length and (x(n - 1) < x(n)) == inc) {
              n = n + 1
            }
         }
       cut = cut + n
       m = n
       n = m + 1

   }
   if (m < x.length) cut = cut + x.length;
 }
 """

    val parserobj = getparserobj(projectname,spec_name)
    // The flag is set before conversion starts, since parse_scaladef runs after it.
    Parse.scalaparse = true
    val loc = Location(0,0,0,str.length)
    val res = parse_scaladef(str,loc,parserobj)
    // Both sides pass through preprocdeclToProcdecl so they are compared in the same form.
    val resB = parserobj.preprocdeclToProcdecl(res)
    val origstr =
      """
      MAXCUT(x; ; cut) {
 MAXCUT(x ; ; cut);
 cut := 0 + [];
 let b = x.head in
 let m = 0, n = 1 in {
   x := x.m(m, b);
   while n < # x do {
     let inc = x(m) < x(n) in
       while n < # x ∧ (x(n - 1) < x(n) ↔ inc) do {
         n := n + 1;
       };
     cut := cut + n;
     m := n;
     n := m + 1;
   };
   if m < # x then cut := cut + # x;
 }
}
"""
    // The "declarations " prefix is prepended before parsing with goal_other; the cast throws
    // ClassCastException if the result is not a PreProcdecl.
    val res2 = parserobj.parse(GeneratedParser.AltGoals.goal_other, "declarations "+ origstr).asInstanceOf[PreProcdecl]

    val res2a = parserobj.preprocdeclToProcdecl(res2)
    println("Ergebnis Parser (Scalameta)")
    println(resB)
    Basicfuns.firstdiff(resB,res2a)
    println(resB == res2a)
  }

    // The signature is reset first, then the signatures of the specs that getokdevspecs returns
    // are added, and the spec's own top signature is added last. used_specs maps those same pairs
    // for the Parse constructor.
    def getparserobj (projectname : String, specname : String) = {
    val dvg : Devgraph = DevgraphFct.load_devgraph_dir_til_ok(Directory(projectname))
    val sp = dvg.get_spec_dvg(specname)
    val okdevspecs = dvg.getokdevspecs(specname)
    val used_specs = okdevspecs.toMap
    val parserobj = new Parse(List(), used_specs, GlobalSig.empty_parsersig)
    parserobj.reset_parsersignature
    parserobj.addparserspeclistsig(Primitive.snds(okdevspecs), false)
    parserobj.addparsersig(sp.top_signature(), true, true)
    parserobj
  }


  import scala.math.{BigInt => bigint}

  /**
   * and and or take the right operand by name, so it is evaluated only when needed, as with && and
   * ||.
   */
  class bool(val get : Boolean) {
    def and (b : => bool) : bool = new bool(get && b.get)
    def or (b: => bool) : bool = new bool(get || b.get)
    def not : bool = new bool(!get)
  }

  final implicit def bool(get : Boolean) : bool = new bool(get)

  implicit def toBoolean(b : bool) : Boolean = b.get

  /**
   * This conversion lets Int literals such as 0 or the 1 in n + 1 act as nat values.
   */
  implicit def tonat(n: Int) : nat = new nat(bigint(n))

  class nat(val get: bigint){
    def + (m:nat): nat = new nat(get + m.get)
    def - (m:nat): nat = new nat(get - m.get)
    def < (m:nat): bool = new bool(get < m.get)
  }

  final def nat(get: bigint) : nat = new nat(get)

  object list {
    private val emptyList : list = new list(scala.collection.immutable.Nil)
    // For creating a new empty list
    def Nil : list = emptyList
  }

  /**
   * :: is right-associative, so 0 :: list.Nil calls list.Nil.::(0) and gives [0]. Both + forms
   * append at the end, and apply turns the index into an Int before the lookup.
   */
  implicit class list(val get: scala.List[nat]){
    def + (y:scala.List[nat]) = new list(get ::: y)
    def ::(n:nat) = new list(n :: get)
    def +(n:nat) = new list(get :+ n)
    def length() = new nat(get.length)
    // For accessing an element by index
    def apply(i: nat): nat = get(i.get.toInt)
  }

  type Natlist = list


  /**
   * Out is a mutable cell that a method writes its result into through c or :=.
   */
  class Out[A](var c: A){
    def :=(a: A) = {
      c = a
    }
  }




  /**
   * Example with x = [1,2,3,2]: inc is 1<2, true; n advances to 3 and stops, because 3<2 is false.
   * cut becomes [0,3], then m=3 and n=4, which ends the loop. Since 3 < 4, the length is appended,
   * giving [0,3,4].
   */
  def MAXCUT(x : list,cut : Out[Natlist]) : Unit = {
    cut.c = 0 :: list.Nil
    var m : nat = 0
    var n : nat = 1
    while(n < x.length){
      var inc = x(m) < x(n)
      // The inner loop keeps running while each step's comparison has the same truth value as inc.
      while ((n < x.length).and(((x(n - 1)) < x(n)).get == inc.get)){
        n = n +1
      }
      cut.c = cut.c + n
      m = n
      n = m+1

    }
    if (m < x.length) cut.c = cut.c + x.length
  }


  /**
   * Gives the same cut list as MAXCUT but returns it instead of writing it into an Out.
   */
  def MAXCUT2(x : list) : list = {
    var cut : Natlist = 0 :: list.Nil
    var m : nat = 0
    var n : nat = 1
    while(n < x.length){
      var inc = x(m) < x(n)
      while ((n < x.length).and(((x(n - 1)) < x(n)).get == inc.get)){
        n = n + 1
      }
      cut = cut + n
      m = n
      n = m+1

    }
    if (m < x.length) cut = cut + x.length
    cut
  }
}
