package jkiv.gui.kivrc

/** A kivrc entry with its default value and what it is for. */
abstract class KivProp {
  def getName: String
  def defaultValueAsString: String
}

/** a colour: a palette name or six hex digits */
case class ColProp(name: String, default: String, description: String = "") extends KivProp {
  def getName: String = name
  def defaultValueAsString: String = default
}

/** a font as "Name-style-size" */
case class FontProp(name: String, default: String, description: String) extends KivProp {
  def getName: String = name
  def defaultValueAsString: String = default
}

/** a window geometry as "WIDTHxHEIGHT+X+Y-..." */
case class GeometryProp(name: String, default: String, description: String) extends KivProp {
  def getName: String = name
  def defaultValueAsString: String = default
}
