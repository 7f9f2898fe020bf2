package kiv.printer

import zentelio.printer._
import zentelio.printer.Printmodes._

/**
 * Every entry is lazy, so each Printinfo is built only on first use.
 */
object KIVPrepenvConst {
  lazy val linpointprintinfo = Printinfo(List("", " when ", ""), false, normal_print_no)
  lazy val linpointnondetprintinfo = Printinfo(List("", " nondeterministic when ", ""), false, normal_print_no)
  /**
   * Same as linpointprintinfo plus a trailing " choose {" ... "}" pair, which makes the list one
   * string longer.
   */
  lazy val linpointchoiceprintinfo = Printinfo(List("", " when ", " choose {", "}"), false, normal_print_no)
  lazy val linpointnondetchoiceprintinfo = Printinfo(List("", " nondeterministic when ", " choose {", "}"), false, normal_print_no)


  /**
   * The separator "×" is U+00D7, the multiplication sign, so elements print as "(a) × (b)".
   */
  lazy val bracketed_timeslist_printinfo = gen_list_printinfo("(", ") \u00D7 (", ")", list_print_no)
  lazy val bracketed_commalist_printinfo = gen_list_printinfo("(", "), (", ")", list_print_no)


  lazy val restrprintinfo = Printinfo(List(" with restriction ",""), false, normal_print_no)
  lazy val equalityprintinfo = Printinfo(List(" with equality ",""), false, normal_print_no)
  lazy val sortmapprintinfo = Printinfo(List(": "," -> ","","",""), false, normal_print_no)
  /**
   * Differs from sortmapprintinfo only in using the Unicode arrow U+2192 instead of ASCII "->".
   * The x-prefixed abstraction entries below pair with their plain ones in the same way.
   */
  lazy val sortmapprintinfo_x = Printinfo(List(": "," \u2192 ","","",""), false, normal_print_no)
  lazy val mappingPrintinfo = Printinfo(List("", " rename ", ""), false, ident_print_no)
  lazy val actualizedSpecPrintinfo =
    Printinfo(List("actualize", "with", "", "by morphism", "end actualize"), false, ident_print_no)
  lazy val renamedSpecPrintinfo =
    Printinfo(List("rename", "", "by morphism", "end rename"), false, ident_print_no)
  lazy val instantiatedSpecPrintinfo =
    Printinfo(List("instantiate", " with ", "", "by mapping", "end instantiate"), false, ident_print_no)
  lazy val instantiatedParamSpecPrintinfo =
    Printinfo(List("instantiate parameter", " < ", " with ", "", "by mapping", "end instantiate"), false, ident_print_no)
  lazy val instantiatedHtmlParamSpecPrintinfo =
    // Same strings as instantiatedParamSpecPrintinfo except that "<" is written as the HTML entity
    // "&lt;", so the output can go into HTML markup unescaped. Keep the two lists in step.
    Printinfo(List("instantiate parameter", " &lt; ", " with ", "", "by mapping", "end instantiate"), false, ident_print_no)
  lazy val moduleContentPrintinfo = gen_list_printinfo("", "", "", listnlnoindent_print_no)
  lazy val modulePrintinfo =
    Printinfo(List("module\n", "by mapping", "end module"), false, ident_print_no)
  lazy val statemodulePrintinfo =
    Printinfo(List("state module\n", "", "", "","","","","","\nabstraction relation","\nby mapping\n","\nend state module"), false, ident_print_no)
  lazy val xabsrelPrintinfo = Printinfo(List("", " \u2192 ", " with ", ";"), false, normal_print_no)
  lazy val absrelPrintinfo = Printinfo(List("", " -> ", " with ", ";"), false, normal_print_no)
  lazy val absfmawithheapPrintinfo = Printinfo(List("", "[", "]"), false, normal_print_no)
  lazy val xabsreleqPrintinfo = Printinfo(List("", " \u2192 ", " with ", " equality ", ";"), false, normal_print_no)
  lazy val absreleqPrintinfo = Printinfo(List("", " -> ", " with ", " equality ", ";"), false, normal_print_no)
  lazy val xopprocrepPrintinfo = Printinfo(List("", " \u2192 ", ";"), false, normal_print_no)
  lazy val opprocrepPrintinfo = Printinfo(List("", " -> ", ";"), false, normal_print_no)
  lazy val rulespecPrintinfo = Printinfo(List("rule specification", "", "", "", "", "end rule specification"), false, ident_print_no)
}
