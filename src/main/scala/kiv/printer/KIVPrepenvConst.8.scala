package kiv.printer

import zentelio.printer.{Printinfo, Printmodes}

object KIVPrepenvConst {

  /**
   * Both reduction printinfos have the same settings but are separate values, so either can change
   * without affecting the other.
   */
  lazy val read_reductionprintinfo = Printinfo(List("", "", ";"), false, Printmodes.normal_print_no)
  lazy val crash_reductionprintinfo = Printinfo(List("", "", ";"), false, Printmodes.normal_print_no)

  //printinfos for basic datastructures
  lazy val dataasmrenamingspecPrintinfo = Printinfo(List("data asm renaming specification", "", "", "", "end data asm renaming specification"),
    false, Printmodes.ident_print_no)
  lazy val squarebracket_arrowlist_printinfo = Printinfo(List("", " -> ", ""), false,
    Printmodes.normal_print_no)
  /**
   * Same layout as squarebracket_arrowlist_printinfo but with the Unicode arrow U+2192 instead of
   * the ASCII " -> ". Keep the spacing of the two in step.
   */
  lazy val squarebracket_arrowlist_printinfo_x = Printinfo(List("", " \u2192 ", ""), false,
    Printmodes.normal_print_no)
  lazy val fmapos_printinfo = Printinfo(List("", " ", ""), false, Printmodes.normal_print_no)
  /**
   * Each argument list holds one more string than it has labelled fields, and the last string is
   * empty. For example, fmaarg has 2 strings for 1 field.
   */
  lazy val fmaarg_printinfo = Printinfo(List("fma: ", ""), false, Printmodes.normal_print_no)
  lazy val vararg_printinfo = Printinfo(List("var: ", ""), false, Printmodes.normal_print_no)
  lazy val termarg_printinfo = Printinfo(List("term: ", ""), false, Printmodes.normal_print_no)
  lazy val termgenarg_printinfo = Printinfo(List("term: ", " gen: ", ""), false, Printmodes.normal_print_no)
  lazy val vartermarg_printinfo = Printinfo(List("var: ", " term: ", ""), false, Printmodes.normal_print_no)
  lazy val fmalistarg_printinfo = Printinfo(List("fmalist: ", ""), false, Printmodes.normal_print_no)
  lazy val seqsubstarg_printinfo = Printinfo(List("seq: ", " subst: ", ""), false, Printmodes.normal_print_no)
  lazy val annotationrulearg_printinfo = Printinfo(List("rule: ", " arg: ", " pos: ", ""), false,
    Printmodes.normal_print_no)
  lazy val namearg_printinfo = Printinfo(List("name: ", ""), false, Printmodes.normal_print_no)
  lazy val progarg_printinfo = Printinfo(List("prog: ", ""), false, Printmodes.normal_print_no)
  lazy val fmaposarg_printinfo = Printinfo(List("pos: ", ""), false, Printmodes.normal_print_no)
  lazy val fmaposlistarg_printinfo = Printinfo(List("poslist: ", ""), false, Printmodes.normal_print_no)
  lazy val fmaposargarg_printinfo = Printinfo(List( "pos: ", " auxarg: ", ""), false,
    Printmodes.normal_print_no)
  lazy val fmafmaposarg_printinfo = Printinfo(List("fma: ", " pos: ", ""), false, Printmodes.normal_print_no)
  lazy val intboolarg_printinfo = Printinfo(List("pos: ", " dnf?: ", ""), false, Printmodes.normal_print_no)
  /**
   * Here the brackets are the only framing, so the output reads "args:[...]".
   */
  lazy val rulearglist_printinfo = Printinfo(List("args:[", "]"), false, Printmodes.normal_print_no)
  lazy val varlistarg_printinfo = Printinfo(List("vars: ", ""), false, Printmodes.normal_print_no)
  lazy val termlistarg_printinfo = Printinfo(List("terms: ", ""), false, Printmodes.normal_print_no)
  lazy val substlistarg_printinfo = Printinfo(List("subst: ", ""), false, Printmodes.normal_print_no)
  lazy val vdinductionarg_printinfo = Printinfo(List("subst: ", " path: ", ""), false, Printmodes.normal_print_no)
  /**
   * Unlike the other labels, the first label here starts with a space, so the output begins with "
   * pre: ".
   */
  lazy val cplxindhyparg_printinfo = Printinfo(List(" pre: ", " post: ", " indvar: ", " subst: ", " wfpred: ", "")
    , false, Printmodes.normal_print_no)

}
