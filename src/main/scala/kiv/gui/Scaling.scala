package kiv.gui

import java.awt.{GraphicsEnvironment, Toolkit}

/** Scaling factors for icons, graphs, trees, window geometry and fonts (set from the kivrc). */
object Scaling {
  var iconscale: Float = 1.0f
  var graphscale: Float = 1.0f
  var treescale: Float = 1.0f
  var mintreescale: Float = 0.3f
  var maxtreescale: Float = 2.0f
  var geometryscale: Float = 1.0f
  var fontscale: Float = 1.0f

  /** a screen of more than 120 dpi; false without a screen */
  def isHighDPI: Boolean =
    !GraphicsEnvironment.isHeadless && Toolkit.getDefaultToolkit.getScreenResolution > 120
}
