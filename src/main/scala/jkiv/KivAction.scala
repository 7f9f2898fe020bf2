/*
 * Swing action with a title that sends one fixed KIV command each time it fires.
 */
package jkiv

import java.awt.event.ActionEvent

import kiv.communication.Command
import javax.swing.AbstractAction

class KivAction(title : String, private val command : Command) extends AbstractAction(title) {
  override def actionPerformed(e : ActionEvent): Unit = {
    KIVSystem.sendKIV(command)
  }
}
