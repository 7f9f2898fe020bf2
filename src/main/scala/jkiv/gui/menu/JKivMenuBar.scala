/*
 * A menu bar whose colours and font can be set by kivrc key.
 */
package jkiv.gui.menu

import javax.swing.JMenuBar

import jkiv.gui.util.KivComponent

class JKivMenuBar extends JMenuBar with KivComponent
