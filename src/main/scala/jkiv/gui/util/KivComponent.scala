package jkiv.gui.util

import javax.swing.JComponent

import jkiv.GlobalProperties

/** Colours and fonts of a component given by their kivrc keys, e.g. setBackground("StatusFrame.BG"). */
trait KivComponent { self: JComponent =>
  def setBackground(colorkey: String): Unit = setBackground(GlobalProperties.getColor(colorkey))
  def setForeground(colorkey: String): Unit = setForeground(GlobalProperties.getColor(colorkey))
  def setFont(fontkey: String): Unit = setFont(GlobalProperties.getFont(fontkey))
}
