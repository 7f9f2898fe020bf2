package zentelio.printer

/**
  * Common context for printmodes
  * @param printstrings strings to be printed
  * @param enump is enumerated value?
  * @param printmodeno print modus number
  */
case class Printinfo(printstrings : List[String], enump : Boolean,
                            printmodeno : Int)
{
  // This only warns. minlength still reads the third string, so fewer than three throws.
  if (enump && (printstrings.length != 3))
    System.err.println("Not 3 printstrings in printmode for lists")
  
  /** Minimal length to print value*/
  val minlength : Int = if (enump) printstrings.head.length +
                                        printstrings.tail.tail.head.length
                        else printstrings.foldLeft[Int](0)(_ + _.length)
}
