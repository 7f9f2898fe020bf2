package kiv.printer
import zentelio.printer.{Printmodes, Printinfo}

object KIVPrepenvConst 
{
val basicspecprintinfo = Printmodes.gen_list_printinfo("specification", "", "end specification", Printmodes.keylist2_print_no) 

lazy val boxprintinfo = Printinfo(List("[", "] ", ""), false, Printmodes.boxdia_print_no)
/**
 * The doubled backslash yields one literal backslash before each angle bracket.
 */
lazy val diaprintinfo = Printinfo(List("\\< ", " \\> ", ""), false, Printmodes.boxdia_print_no)

}
