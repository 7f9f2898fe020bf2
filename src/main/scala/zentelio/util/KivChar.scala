/*
 * Describes one character by a number, latexname, unicode character and name, an integer typ and a
 * list of names. The auxiliary constructors fill in typ and names.
 */
package zentelio.util

class KivChar(
               val number: Char,
               val latexname: String,
               val unicode: Char,
               val unicodeName: String,
               val typ: Int,
               val names: List[String]
             ) {

  /**
   * Uses typ 0 and an empty names list.
   */
  def this(newNumber: Char, newDescription: String,
           newUniCode: Char, newUniCodeName: String) =
    this(newNumber, newDescription, newUniCode, newUniCodeName, 0, Nil)

  /**
   * Turns the varargs into the names list, so passing two names gives a two-element list.
   */
  def this(newNumber: Char, newDescription: String,
           newUniCode: Char, newUniCodeName: String,
           typ: Int,
           newNames: String*) =
    this(newNumber, newDescription, newUniCode, newUniCodeName, typ, newNames.toList)

  /**
   * Shows the first name, or nothing when there are no names.
   */
  override def toString: String =
    unicode.toString + " - " + names.headOption.getOrElse("")
}
