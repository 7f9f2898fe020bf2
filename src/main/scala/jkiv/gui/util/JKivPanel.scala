/*
 * A panel whose colours and font can be set by kivrc key, used throughout the windows.
 */
package jkiv.gui.util

import javax.swing.JPanel

class JKivPanel extends JPanel with KivComponent
