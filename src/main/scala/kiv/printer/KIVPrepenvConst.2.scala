package kiv.printer

import zentelio.printer.{Printinfo, Printmodes}

/**
 * Each lazy val builds its Printinfo once, on first access.
 */
object KIVPrepenvConst {
  lazy val diaprintinfo_x = Printinfo(List("⟨","⟩ ", ""), false, Printmodes.boxdia_print_no)
  lazy val sdiaprintinfo = Printinfo(List("\\<| "," \\|> ", ""), false, Printmodes.boxdia_print_no)
  lazy val sdiaprintinfo_x = Printinfo(List("⦉","⦊ ", ""), false, Printmodes.boxdia_print_no)
   lazy val sdiaprintinfo_html= Printinfo(List("⟪", "⟫ ", ""), false, Printmodes.boxdia_print_no)
  lazy val rgboxprintinfo = Printinfo(List("[: "," | ", ", ", ", ", ", ", "] ", ""), false, Printmodes.normal_print_no)
  lazy val rgbox_abbreviate_printinfo = Printinfo(List("[: ... | ", "] ", ""), false, Printmodes.normal_print_no)
  /**
   * Each _x variant swaps the backslash notation for Unicode brackets but keeps the same number of
   * pieces in the same order.
   */
  lazy val rgdiaprintinfo = Printinfo(List("\\<: "," | ", ", ", ", ", ", ", " \\> ", ""), false, Printmodes.normal_print_no)
  lazy val rgdiaprintinfo_x = Printinfo(List("⟨: "," | ", ", ", ", ", ", ", "⟩ ", ""), false, Printmodes.normal_print_no)
  /**
   * This list has one more ", " separator than rgdiaprintinfo (eight pieces against seven), and
   * rgdiarunprintinfo_x keeps the same eight.
   */
  lazy val rgdiarunprintinfo = Printinfo(List("\\<: "," | ", ", ", ", ", ", ", ", ", " \\> ", ""), false, Printmodes.normal_print_no)
  lazy val rgdiarunprintinfo_x =  Printinfo(List("⟨: "," | ", ", ", ", ", ", ", ", ", "⟩ ", ""), false, Printmodes.normal_print_no)

  lazy val rgdia_abbreviate_printinfo = Printinfo(List("\\<: ... | "," \\> ", ""), false, Printmodes.normal_print_no)
  lazy val rgdia_abbreviate_printinfo_x = Printinfo(List("⟨: ... | ","⟩ ", ""), false, Printmodes.normal_print_no)

  lazy val lastexcprintinfo = Printinfo(List("Lastexc(", ")" ), false, Printmodes.normal_print_no)
  lazy val starprintinfo = Printinfo(List("", " star"), false, Printmodes.normal_print_no)
  lazy val untilprintinfo = Printinfo(List("", " until ", ""), false, Printmodes.infixl_print_no)
  /**
   * The b variants differ only in their outer pieces: the empty first and last strings of the
   * plain form become "(" and ")".
   */
  lazy val untilprintinfob = Printinfo(List("(", " until ", ")"), false, Printmodes.infixl_print_no)
  lazy val tlprefixprintinfo = Printinfo(List("tlprefix(", ", ", ")"), false, Printmodes.normal_print_no)
  lazy val unlessprintinfo = Printinfo(List("", " unless ", ""), false, Printmodes.infixl_print_no)
  lazy val unlessprintinfob = Printinfo(List("(", " unless ", ")"), false, Printmodes.infixl_print_no)
  lazy val sustainsprintinfo = Printinfo(List("", " -+-> ", ""), false, Printmodes.infixl_print_no)
  lazy val sustainsprintinfob = Printinfo(List("(", " -+-> ", ")"), false, Printmodes.infixl_print_no)

  /**
   * The interpolated "\\" is a single backslash, so this prefix is \G followed by a space; the ev
   * variants yield \F the same way.
   */
  lazy val alwprintinfo = Printinfo(List(s"${"\\"}G ", ""), false, Printmodes.normal_print_no)
  lazy val alwprintinfo_x = Printinfo(List("□ ", ""), false, Printmodes.normal_print_no)
  lazy val alwprintinfob = Printinfo(List(s"(${"\\"}G ", ")"), false, Printmodes.normal_print_no)
  lazy val alwprintinfob_x = Printinfo(List("(□ ", ")"), false, Printmodes.normal_print_no)
  lazy val evprintinfo = Printinfo(List(s"${"\\"}F ", ""), false, Printmodes.normal_print_no)
  lazy val evprintinfo_x = Printinfo(List("◇ ", ""), false, Printmodes.normal_print_no)
  lazy val evprintinfob = Printinfo(List(s"(${"\\"}F ", ")"), false, Printmodes.normal_print_no)



}
