package jkiv.util

import java.awt.{Color, Font, Rectangle}
import java.io.{File, FileInputStream}
import java.util.Properties

/** Properties (the kivrc) with typed lookups. */
class ExtProperties(defaults: ExtProperties) extends Properties(defaults) {
  def this() = this(null)

  /** a missing file leaves the properties as they are */
  def loadFromFile(f: File): Unit =
    if (f.isFile) {
      val in = new FileInputStream(f)
      try load(in) finally in.close()
    }

  def getInt(key: String): Int = getProperty(key).trim.toInt
  def getFloat(key: String): Float = getProperty(key).trim.toFloat
  def getFont(key: String): Font = Font.decode(getProperty(key).trim)

  /** the value is six hex digits or the name of another entry */
  def getColor(key: String): Color = {
    val value = getProperty(key).trim
    if (value.matches("[0-9a-fA-F]{6}")) new Color(Integer.parseInt(value, 16))
    else getColor(value)
  }

  /** "WIDTHxHEIGHT+X+Y-..." or "WIDTH+HEIGHT+X+Y-..." */
  def getGeometry(key: String): Rectangle = {
    val n = getProperty(key).trim.split("[x+-]").filter(_.nonEmpty).map(_.toInt)
    new Rectangle(n(2), n(3), n(0), n(1))
  }
}
