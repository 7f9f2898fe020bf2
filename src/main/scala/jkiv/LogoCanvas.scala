package jkiv

import java.awt.{Graphics, Image}

import jkiv.gui.util.JKivPanel

/** Canvas containing the image given as argument to the constructor and
 * scaling it upon demand. */
class LogoCanvas(private val logo : Image) extends JKivPanel {
  /** Method to perform the actual image drawing. */
  override def paintComponent(g : Graphics) : Unit = {
    super.paintComponent(g)

    // Until the image is loaded these return -1. Passing this as observer repaints the panel once
    // the size is known.
    val logoWidth = logo.getWidth(this)
    val logoHeight = logo.getHeight(this)
    val canvasDimension = this.getSize()
    if(canvasDimension.width >= logoWidth && canvasDimension.height >= logoHeight) {
      //no need to scale
      val x = (canvasDimension.width - logoWidth)/2
      val y = (canvasDimension.height - logoHeight)/2
      g.drawImage(logo, x, y, this);
    } else {
      //scale it
      val scalingFactor =
      // Taking the smaller ratio keeps the aspect ratio and fits both sides. For example, a
      // 400x100 logo on a 200x100 canvas gives 0.5, so it is drawn at 200x50 with y = 25.
      math.min(
        canvasDimension.width.toFloat / logoWidth,
        canvasDimension.height.toFloat / logoHeight
      )
      val scaledWidth = (logoWidth * scalingFactor).round;
      val scaledHeight = (logoHeight * scalingFactor).round;
      // center the scaled image
      val x = ((canvasDimension.width - scaledWidth).toFloat/2).round;
      val y = ((canvasDimension.height - scaledHeight).toFloat/2).round;
      g.drawImage(logo, x, y, scaledWidth, scaledHeight, this);
    }
  }
}
