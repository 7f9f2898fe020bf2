package kiv.printer

import zentelio.printer.Printinfo
import zentelio.printer.Printmodes._

/**
 * Every entry is a lazy val, so each Printinfo is built only on first access and then shared.
 */
object KIVPrepenvConst {

  lazy val statevarlist_printinfo = gen_list_printinfo("state variables ","","",keylist_print_no)
  lazy val localstatevarlist_printinfo = gen_list_printinfo("local state variables ","","",keylist_print_no)
  lazy val inputvarlist_printinfo = gen_list_printinfo("input variables ","","",list2_print_no) 
  
  lazy val asmspecPrintinfo
  = Printinfo(List("asm specification ","","","",
            "","","","",
            "","","end asm specification") ,
            false,ident_print_no); 

  lazy val ownershipfields_printinfo = gen_list_printinfo("ownership fields ","","",keylist_print_no)
  lazy val ownershiphierarchy_printinfo = gen_list_printinfo("ownership hierarchy ",";",";",keylist_print_no)
  lazy val asmownershiphierarchy_printinfo 
  = gen_list_printinfo("asm ownership hierarchy ",";",";",keylist_print_no)

  /**
   * The first two entries deliberately carry the same keyword text.
   */
  lazy val reduceddataasmspecPrintinfo
  = Printinfo(List("reduced data asm specification","reduced data asm specification","",""), 
              false,ident_print_no)  
  /**
   * The list is positional: 20 entries, with empty strings only holding slots so that the closing
   * keyword stays last.
   */
  lazy val dataasmspecPrintinfo
  = Printinfo(List("data asm specification ","","","","",
                   "","","","",
                   "","","","",
                   "","","","","","","end data asm specification") ,
              false,ident_print_no)
  /**
   * This uses the same 20-slot layout as the data asm specification and differs only in its
   * opening and closing keywords.
   */
  lazy val classspecPrintInfo
  = Printinfo(List("class specification ","","","","",
                   "","","","",
                   "","","","",
                   "","","","","","","end class specification") ,
            false,ident_print_no)
  lazy val dataasmconcPrintInfo
  = Printinfo(List("","","","","","",
                   "","","",""),
              false,ident_print_no)
  lazy val dataasmseqPrintInfo
  = Printinfo(List("","",""),
              false,ident_print_no) 
  lazy val labobj_printinfo
  = Printinfo(List(" "," : ", ";"),
              false,normal2_print_no) 
  lazy val labobjlist_printinfo  = gen_list_printinfo("assertions ","","",keylistnl_print_no)
  lazy val localabs_printinfo = gen_list_printinfo("local abstraction ","","",keylistnl_print_no)
  lazy val ghoststate_printinfo = gen_list_printinfo("ghost variables ","","",keylist_print_no)
  lazy val special_actions_printinfo = gen_list_printinfo("special actions "," | ",";",keylist_print_no)
  lazy val special_pcs_printinfo = gen_list_printinfo("external labels ",",",";",keylist_print_no)
  lazy val automaton_options_printinfo = gen_list_printinfo("options ",",",";",list2_print_no)
  lazy val automatonrefinementprintinfo
  = Printinfo(List("automaton refinement ","","","",
                   "","","","","","","","","end automaton refinement") ,
              false,ident_print_no) 
  lazy val actmapPrintinfo  = gen_list_printinfo("by action mapping ","; ",";",list_print_no)
  lazy val actmapelemPrintinfo  = gen_list_printinfo("","; -> ","",list_print_no)
  lazy val actmapimplistPrintinfo  = gen_list_printinfo("",", ","",list_print_no)
  lazy val automatonproofsprintinfo
  = Printinfo(List("automaton proofs","end automaton proofs") ,
              false,ident_print_no)
  /**
   * The first 17 entries end with the closing keyword. They are followed by eight "name = "
   * labels, the last of which is empty. Adding or dropping any entry shifts every later position.
   */
  lazy val automatonspecPrintinfo
  = Printinfo(List("automaton specification ","","","","",
            "","","","",
            "","","","",
            "","","","end automaton specification ;;; END",

            "base = ","pc = ","gs = ","ls = ",
            "state = ","action = ","step = ","")         , 

            false,ident_print_no)
  lazy val dataasmreductionspecPrintinfo
  = Printinfo(List("asm reduction","","end asm reduction") ,
            false,ident_print_no) 
  lazy val procedure_reductionprintinfo
  = Printinfo(List("","",";") ,
              false,normal_print_no) 
  lazy val atomic_reductionprintinfo
  = Printinfo(List("","",";") ,
              false,normal_print_no)

}
