/*
 * An icon button whose colours and font can be set by kivrc key.
 */
package jkiv.gui.util

import javax.swing.{Icon, JButton}

class JKivButton(icon: Icon) extends JButton(icon) with KivComponent
