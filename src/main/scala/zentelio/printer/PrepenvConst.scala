package zentelio.printer

import Printmodes.normal_print_no

/**
 * Printinfos for the generic Scala values printed by Prepenv. Each has one string more than the
 * value has parameters; the maps and sets have one parameter, the list of their entries.
 */
object PrepenvConst {
  val someprintinfo = Printinfo(List("Some(", ")"), false, normal_print_no)
  val pairprintinfo = Printinfo(List("(", ", ", ")"), false, normal_print_no)
  val tripleprintinfo = Printinfo(List("(", ", ", ", ", ")"), false, normal_print_no)
  val quadprintinfo = Printinfo(List("(", ", ", ", ", ", ", ")"), false, normal_print_no)
  val quintprintinfo = Printinfo(List("(", ", ", ", ", ", ", ", ", ")"), false, normal_print_no)
  val hashmap_printinfo = Printinfo(List("HashMap", ""), false, normal_print_no)
  val hashmapdot_printinfo = Printinfo(List("HashMap", "..."), false, normal_print_no)
  val map_printinfo = Printinfo(List("Map", ""), false, normal_print_no)
  val mapdot_printinfo = Printinfo(List("Map", "..."), false, normal_print_no)
  val hashset_printinfo = Printinfo(List("HashSet", ""), false, normal_print_no)
  val hashsetdot_printinfo = Printinfo(List("HashSet", "..."), false, normal_print_no)
}
