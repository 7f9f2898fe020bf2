package jkiv.gui.util

import javax.swing.JFrame

import jkiv.GlobalProperties

/** A top-level window with the program's icon. */
class JKivFrame(title: String) extends JFrame(title) {
  if (GlobalProperties.iconimg != null) setIconImage(GlobalProperties.iconimg)
}
