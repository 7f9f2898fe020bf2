package kiv.printer

import zentelio.printer._
import zentelio.printer.Printmodes._

/**
 * Every entry is a lazy val, so each one is built on first access and then reused. Scala
 * synchronizes that first initialization.
 */
object KIVPrepenvConst{
 lazy val tlpropertyprintinfo_x=Printinfo(List(" : [ . ] ⊦ ",""),false,normal2_print_no)
  lazy val rulelist_printinfo=gen_list_printinfo("rules ",";","",list2_print_no)
  lazy val axiomprintinfo=gen_list_printinfo("",": ","",list_print_no)
  lazy val usedforsprintinfo=gen_list_printinfo("",";","",list2_print_no)
  lazy val cconstrDefPrintInfo=Printinfo(List("",""),false,normal_print_no)
  lazy val cconstrprdDefPrintInfo=Printinfo(List(""," with ",""),false,normal_print_no)
  lazy val constrprdDefPrintInfo=Printinfo(List("",""," with ",""),false,normal_print_no)
  lazy val constrprdDefPrioPrintInfo=Printinfo(List("","",""," with ",""),false,normal_print_no)
  lazy val constrDefPrintInfo=Printinfo(List("","",""),false,normal_print_no)
  // This is constrDefPrintInfo with one extra empty entry. The "prd" variants below also put "
  // with " just before the final entry.
  lazy val constrDefPrioPrintInfo=Printinfo(List("","","",""),false,normal_print_no)
  lazy val usingPrintinfo=gen_list_printinfo("using ",", ","",list_print_no)
  lazy val paramsPrintinfo=gen_list_printinfo("parameter ",", ","",list_print_no)
  lazy val datasortdeflist_printinfo=gen_list_printinfo("data types "," ","",keylist_print_no)
  lazy val basicDataSpecPrintInfo=Printinfo(List("data specification","","","","","","end data specification"),false,ident_print_no)
  lazy val genDataSpecPrintInfo=Printinfo(List("generic data specification","","","","","","","","end generic data specification"),false,ident_print_no)
  lazy val complexspecprintinfo=Printinfo(List("specification","","","","","","","","","","","","","","end specification"),false,ident_print_no)
  lazy val specAndDeclsprintinfo=Printinfo(List("","","",""),false,ident_print_no)
  lazy val dataasmrefspecprintinfo=Printinfo(List("asm refinement","","","","","","","","","","","end asm refinement"),false,ident_print_no)
  lazy val bymappingPrintinfo=gen_list_printinfo("by mapping ",", ","",list_print_no)
  lazy val enrichedSpecPrintInfo=Printinfo(List("enrich","with","","","","","","","end enrich"),false,ident_print_no)
  lazy val genSpecPrintInfo=Printinfo(List("generic specification","","","","target","","","","","","end generic specification"),false,ident_print_no)
  lazy val sortrenPrintinfo=Printinfo(List(":"," -> ",""),false,normal_print_no)
  // This matches sortrenPrintinfo except that it uses the Unicode arrow "→" instead of "->". The
  // other _x entries pair with their plain versions the same way.
  lazy val sortrenPrintinfo_x=Printinfo(List(":"," → ",""),false,normal_print_no)
  lazy val symrenPrintinfo=Printinfo(List(""," -> ",""),false,normal_print_no)
  lazy val symrenPrintinfo_x=Printinfo(List(""," → ",""),false,normal_print_no)
  lazy val symrenWithLPsPrintinfo=Printinfo(List(""," -> "," with ",""),false,normal_print_no)
  lazy val symrenWithLPsPrintinfo_x=Printinfo(List(""," → "," with ",""),false,normal_print_no)

}
