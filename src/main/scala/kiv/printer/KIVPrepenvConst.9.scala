package kiv.printer

import zentelio.printer._
import Printmodes._

/** Collection of printinfos shared among printers.
  */
object KIVPrepenvConst {
  /**
   * Each entry is a lazy val, so it is built on first access and the same instance is shared
   * afterwards.
   */
  lazy val declgoal_printinfo=Printinfo(List(" pre: "," decl: ",""),false,normal_print_no)
  lazy val stdindhyparg_printinfo=Printinfo(List("indvar: "," wfpred: ",""),false,normal_print_no)
  lazy val inserteqarg_printinfo=Printinfo(List("pos: ",", flags: ",""),false,normal_print_no)

  /**
   * Builds a two-string list from the key. For example, keyprintinfo("seq") gives List("seq:",
   * ""), with no space after the colon, unlike the fixed labels such as "indvar: ".
   */
  def keyprintinfo(key: String) = Printinfo(List(key+":", ""), false, normal_print_no)
  lazy val seqkey_printinfo=keyprintinfo("seq")
  lazy val substkey_printinfo=keyprintinfo("subst")
  lazy val lhskey_printinfo=keyprintinfo("lhs")
  /**
   * Uses the same "lhs:" string as lhskey_printinfo, with "[" and "]" added.
   */
  lazy val lhsext_printinfo=Printinfo(List("lhs:","[","]"),false,normal_print_no)
  lazy val prooflemmaarg_printinfo=Printinfo(List("path: "," subst: ",""),false,normal_print_no)

  lazy val casedarg_printinfo = Printinfo(List("fmapos: ", " splitted: ", ""), false, normal_print_no)

  lazy val quantprog_printinfo=Printinfo(List("prog: ",""),false,normal_print_no)
  lazy val quanttermlist_printinfo=Printinfo(List("terms: ",""),false,normal_print_no)
  lazy val extquanttermlist_printinfo=Printinfo(List("terms: "," abort: "," discard: "," computed: ",""),false,normal_print_no)

  lazy val exrarg_printinfo=Printinfo(List("pos: "," ",""),false,normal_print_no)
  lazy val indvararg_printinfo = Printinfo(List("indvar: ", ""), false, normal_print_no)
  /**
   * Unlike " var+seq-list: " below, "gen: " has no leading space.
   */
  lazy val indvargenarg_printinfo = Printinfo(List("indvar: ", "gen: ", ""), false, normal_print_no)

  lazy val varwithvarseqsarg_printinfo = Printinfo(List("indvar: ", " var+seq-list: ", ""), false, normal_print_no)
  lazy val vargenwithvarseqsarg_printinfo = Printinfo(List("indvar: ", "gen: ", " var+seq-list: ", ""), false, normal_print_no)
  lazy val intsarg_printinfo = Printinfo(List("positions: ",""), false, normal_print_no)
  lazy val insert_rg_lemma_printinfo = Printinfo(List("rewrite: ", "transitive R/G step abstraction: ", ""), false, normal_print_no)
  lazy val rg_prog_abs_printinfo = Printinfo(List("[pre: ", ", rely: ", ", guar: ", ", inv: ", ", run: ", ", post: ", "]"), false, normal_print_no)

  lazy val par_comp_lemma_printinfo = Printinfo(List("parallel composition: ", "left: ", "right: ", ""), false, normal_print_no)

  lazy val htmllink_printinfo=Printinfo(List("<a href=\"","\">","</a>"),false,normal_print_no)
  lazy val namelheuinfoprintinfo=Printinfo(List("",":",""),false,normal_print_no)
  lazy val fmaidentifier_printinfo=Printinfo(List("id: ",""),false,normal_print_no)
  /**
   * This is the only entry here using ident_print_no; all the others use normal_print_no.
   */
  lazy val declassertionprintinfo=Printinfo(List("","",""),false,ident_print_no)

  /**
   * Differs from the next entry only by the extra " if " string; both end with ";".
   */
  lazy val contract_extension_printinfo_restr = Printinfo(List("", " ", " if ", ";"), false, normal_print_no)
  lazy val contract_extension_printinfo = Printinfo(List("", " ", ";"), false, normal_print_no)

}
