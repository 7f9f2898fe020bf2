package kiv.gui

/** Basic sizes for painting proof trees. */
object PaintTreeBasic {
  var treescale: Float = 1.0f

  def Init_scaling(scale: Float): Unit = {
    treescale = scale
  }
}
