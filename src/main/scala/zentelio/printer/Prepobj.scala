/*
 * Mutable record of link, print info, length and nested Prepobj objects.
 */
package zentelio.printer

case class Prepobj(var link:List[Int],var printinfo:Printinfo,var len:Int,var prepobjs:List[Prepobj])
