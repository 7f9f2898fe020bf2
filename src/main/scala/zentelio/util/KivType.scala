/*
 * Abstract Product base offering a class name without a trailing dollar, the constructor fields as
 * a list, a default prep that passes pos and this to prepenv, and a null convertSave.
 */
package zentelio.util

import zentelio.printer.{Prepenv, Prepobj}

abstract class KivType() extends Product {

  /**
   * For an object class named Foo$ this returns Foo.
   */
  def simpleClassName : String = {
    val name = getClass.getSimpleName
    val len  = name.length - 1
    if (name(len) == '$')
      name.substring(0, len)
    else
      name
  }

  /**
   * Constructor fields in order, via Product.
   */
  def factors: List[Any] = productIterator.toList

  def prep(container: Any, pos : Int, prepenv: Prepenv): Prepobj =
    prepenv(pos, this)

  def convertSave: (String, List[Any]) = null
}
