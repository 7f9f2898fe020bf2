package kiv.printer

import zentelio.printer.{Printinfo, Printmodes}

/**
 * All values are lazy, so each Printinfo is built on first access only, and loading the object
 * runs no gen_list_printinfo call.
 */
object KIVPrepenvConst {
  import zentelio.printer.Printmodes._

  /**
   * Axioms and theorems use keylistnl_print_no, while the other lists use keylist_print_no.
   */
  lazy val axiomlist_printinfo = gen_list_printinfo( "axioms ", ";", ";", keylistnl_print_no )

  lazy val theoremlist_printinfo = gen_list_printinfo( "theorems ", ";", ";", keylistnl_print_no )

  lazy val invariants_printinfo = gen_list_printinfo( "invariants ", ";", ";", keylist_print_no )

  lazy val atomic_guards_printinfo = gen_list_printinfo( "atomic guards ", ";", ";", keylist_print_no )

  lazy val invariant_expressions_printinfo = gen_list_printinfo( "invariant expressions ", ";", ";", keylist_print_no )

  /**
   * Declarations use empty strings where the lists above use ";".
   */
  lazy val decllist_printinfo = gen_list_printinfo( "declarations ", "", "", keylist_print_no )

  lazy val emptykeylist_printinfo = gen_list_printinfo( "", "", "", keylist_print_no )

  lazy val body_printinfo = Printinfo(List("{","};"),false,ident_print_no)

  lazy val setlab_printinfo = Printinfo("" :: "" :: Nil,false,setlab_print_no)

  lazy val propertylist_printinfo = gen_list_printinfo( "/* ", ";", " */", list2_print_no )

  /**
   * Each _x and _html variant must keep the same number of strings as its plain form: four here,
   * five for the wfbound and structbound forms, eight for the rgi forms.
   */
  lazy val partialcontractprintinfo =
    Printinfo( List("", " : ", " |- [ . ] ", ""), false, normal2_print_no )

  lazy val partialcontractprintinfo_x =
    Printinfo( List("", " : ", " \u22a6 [ . ] ", ""), false, normal2_print_no )

  lazy val totalcontractprintinfo =
    // The backslashes are doubled for Scala, so the printed text is " |- \<| . \|> ".
    Printinfo( List("", " : ", " |- \\<| . \\|> ", ""), false, normal2_print_no )

  lazy val totalcontractprintinfo_x =
    // The + joins two literals, which leaves two spaces between the first symbol and the second.
    Printinfo( List("", " : ", " \u22a6 "+" \u2989 . \u298a ", ""), false, normal2_print_no )

  lazy val totalcontractprintinfo_html =
    Printinfo( List("", " : ", " \u22a6 \u27ea . \u27eb   ", ""), false, normal2_print_no )

  /**
   * One extra " wfbound " string makes five strings instead of four.
   */
  lazy val totalwfcontractprintinfo =
    Printinfo( List("", " : ", " |- \\<| . \\|> ", " wfbound ", ""), false, normal2_print_no )

  lazy val totalwfcontractprintinfo_x =
    Printinfo( List("", " : ", " \u22a6 "+" \u2989 . \u298a ", " wfbound ", ""), false, normal2_print_no )

  lazy val totalwfcontractprintinfo_html =
    Printinfo( List("", " : ", " \u22a6 \u27ea . \u27eb   ", " wfbound ", ""), false, normal2_print_no )

  lazy val totalstructcontractprintinfo =
    Printinfo( List("", " : ", " |- \\<| . \\|> ", " structbound ", ""), false, normal2_print_no )

  lazy val totalstructcontractprintinfo_x =
    Printinfo( List("", " : ", " \u22a6 "+" \u2989 . \u298a ", " structbound ", ""), false, normal2_print_no )

  lazy val totalstructcontractprintinfo_html =
    Printinfo( List("", " : ", " \u22a6 \u27ea . \u27eb   ", " structbound ", ""), false, normal2_print_no )

  lazy val partialrgicontractprintinfo =
    Printinfo( List("", " : ", " |- [ ", " , ", " , ", " , ", " , . ] ", ""), false, normal2_print_no )

  lazy val partialrgicontractprintinfo_x =
    Printinfo( List("", " : ", " \u22a6 [ ", " , ", " , ", " , ", " , . ] ", ""), false, normal2_print_no )

  lazy val totalrgicontractprintinfo =
    Printinfo( List("", " : ", " |- \\<| ", " , ", " , ", " , ", " , . \\|> ", ""), false, normal2_print_no )

  lazy val totalrgicontractprintinfo_x =
    Printinfo( List("", " : ", " |- "+" \u2989 ", " , ", " , ", " , ", " , . \u298a ", ""), false, normal2_print_no )

  lazy val totalrgicontractprintinfo_html =
    Printinfo( List("", " : ", " |- \u27ea ", " , ", " , ", " , ", " , . \u27eb   ", ""), false, normal2_print_no )

  lazy val tlpropertyprintinfo =
    Printinfo( List(" : [ . ] |- ", ""), false, normal2_print_no )

}
