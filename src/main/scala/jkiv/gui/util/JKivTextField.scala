/*
 * A text field whose colours and font can be set by kivrc key.
 */
package jkiv.gui.util

import javax.swing.JTextField

class JKivTextField extends JTextField with KivComponent
