package jkiv.gui.util

import java.awt.BorderLayout

/** A text field with an optional label in front of it. */
class StringGUI(label: String, text: String) extends JKivPanel {
  val field = new JKivTextField()
  setLayout(new BorderLayout)
  if (label != null) add(new JKivLabel(label), BorderLayout.WEST)
  add(field, BorderLayout.CENTER)
  setText(text)

  def setText(newtext: String): Unit = field.setText(newtext)
}
