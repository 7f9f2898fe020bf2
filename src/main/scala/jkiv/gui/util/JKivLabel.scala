/*
 * A text label whose colours and font can be set by kivrc key.
 */
package jkiv.gui.util

import javax.swing.JLabel

class JKivLabel(text: String) extends JLabel(text) with KivComponent
