package jkiv.graph

import java.awt.Color

/** Default look of a node in a graph view. */
object NodeView {
  val NodeBorderColor: Color = Color.black
  val NodeBorderStrength: Int = 1
  val NodeHeight: Int = 30
}
