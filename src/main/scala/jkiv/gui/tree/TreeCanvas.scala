package jkiv.gui.tree

/** The canvas that shows a proof tree. */
object TreeCanvas {
  var treescale: Float = 1.0f

  def Init_scaling(scale: Float): Unit = {
    treescale = scale
  }
}
