/*
 * Builds a frame whose top strip shows the current status message, a coloured card for the system
 * state and a stop button, and keeps them in step with GUICommunication. Two listener functions
 * are registered on the statusMessage and systemState observables while the frame is constructed.
 * They are applied once to the current values while the strip is built, and removed again in
 * dispose. A frame keeps receiving updates until it is disposed.
 */
package jkiv
import jkiv.communication.GUICommunication
import jkiv.gui.util._
import java.awt.{Dimension, Insets, BorderLayout, CardLayout, Color}
import javax.swing._
import java.awt.event.{ActionEvent, ActionListener}
import kiv.communication._
import kiv.gui.Scaling

object StatusFrame {

  // Coloured panel with a label showing one of the system states
  class SystemStateGUI(col : Color, text : String) extends JPanel {
    val label = new JKivLabel(text)
    label.setFont("Button")
    label.setForeground(GlobalProperties.getColor("SystemStateGUI.FG"))
    setBackground(col)
    setBorder(BorderFactory.createEtchedBorder)
    add(label)
  }
}

class StatusFrame(_title : String = null)  extends JKivFrame (_title) {
  import StatusFrame.SystemStateGUI

  private val systemstate = new JKivPanel()
  private val systemstateLayout =  new CardLayout()
  private val stopbutton = new JKivButton(new ImageIcon(GlobalProperties.stopimg))
  private val statusmessage = new StringGUI(null, GUICommunication.statusMessage.getValue)
  private val updateStatusMessage = (statusMessage : String) => {statusmessage.setText(statusMessage)}
  /**
   * Runs on every system state change. Idle gets the default cursor and a disabled stop button,
   * while Input and Busy get the wait cursor and an enabled button. The card names passed to show
   * must match the names registered in createStatusGUI.
   */
  private val updateSystemState = (systemState : SystemState) => {
    if(systemState == Idle)
      setCursor(GlobalProperties.DefaultCursor)
    else
      setCursor(GlobalProperties.WaitCursor)

    systemState match {
      case Idle =>
        stopbutton.setEnabled(false)
        stopbutton.setBackground("StatusFrame.IDLE.BG")
        systemstateLayout.show(systemstate, "idle")

      case Input =>
        stopbutton.setBackground("StatusFrame.INPUT.BG")
        stopbutton.setEnabled(true)
        systemstateLayout.show(systemstate, "input")

      case Busy =>
        stopbutton.setBackground("StatusFrame.BUSY.BG")
        stopbutton.setEnabled(true)
        systemstateLayout.show(systemstate, "busy")
    }
  }

  // The lambdas are held in vals so the very same instances can be removed again in dispose.
  GUICommunication.statusMessage += updateStatusMessage
  GUICommunication.systemState += updateSystemState

  getContentPane.setLayout(new BorderLayout)
  getContentPane.add(createStatusGUI(), BorderLayout.NORTH)

  /**
   * Called once from the constructor after the fields above are initialised, because Scala runs
   * class body statements in order, so the fields it uses already exist.
   */
  private def createStatusGUI(): JPanel = {
    statusmessage.setBackground("StatusFrame.BG")
    statusmessage.field.setBackground("StatusFrame.Msg.BG")
    statusmessage.field.setForeground("StatusFrame.Msg.FG")
    statusmessage.field.setFont("Button")

    stopbutton.setToolTipText("Tells KIV to stop as soon as possible.\n(Useful if heuristics won't terminate.")
    stopbutton.setAlignmentY(0.5f)
    stopbutton.setMargin(new Insets(0,0,0,0))
    stopbutton.addActionListener(new ActionListener {
      def actionPerformed(e : ActionEvent) : Unit = KIVSystem.interruptKiv()
    })
    stopbutton.setBackground("StatusFrame.StopButton.BG")

    // These card names are the keys that updateSystemState switches between with CardLayout.show.
    systemstate.setLayout(systemstateLayout)
    systemstate.add("idle", new SystemStateGUI(GlobalProperties.getColor("SystemStateGUI.IDLE"), "idle"))
    systemstate.add("input", new SystemStateGUI(GlobalProperties.getColor("SystemStateGUI.INPUT"), "input"))
    systemstate.add("busy", new SystemStateGUI(GlobalProperties.getColor("SystemStateGUI.BUSY"), "busy"))

    // The size follows icon scaling; for example, a scale of 1.5 gives 60 by 15 pixels.
    val prefwidth = (40 * Scaling.iconscale).toInt
    val prefheight = (10 * Scaling.iconscale).toInt
    systemstate.setPreferredSize(new Dimension(prefwidth, prefheight))

    val messageBox = Box.createHorizontalBox()
    messageBox.add(statusmessage)
    messageBox.add(Box.createHorizontalStrut(10))

    val systemstateBox = Box.createHorizontalBox()
    systemstateBox.add(Box.createHorizontalStrut(10))
    systemstateBox.add(systemstate)
    systemstateBox.add(Box.createHorizontalStrut(6))
    systemstateBox.add(stopbutton)

    val messagepanel = new JKivPanel()
    messagepanel.setBorder(BorderFactory.createEmptyBorder(2,3,3,3))
    messagepanel.setLayout(new BorderLayout)
    messagepanel.setBackground("StatusFrame.BG")
    messagepanel.add(statusmessage, BorderLayout.CENTER)
    messagepanel.add(systemstateBox, BorderLayout.EAST)

    // Applying the current values directly gives the strip a correct initial look without waiting
    // for the next change.
    updateStatusMessage(GUICommunication.statusMessage.getValue)
    updateSystemState(GUICommunication.systemState.getValue)

    messagepanel
  }

  /**
   * Removes the same function instances that were added in the constructor, so this frame is
   * detached from the observables before its window resources are released.
   */
  override def dispose(): Unit = {
    GUICommunication.statusMessage -= updateStatusMessage
    GUICommunication.systemState -= updateSystemState
    super.dispose()
  }

  /**
   * Hides the frame before disposing it; WindowInterpreter.close calls this.
   */
  def close(): Unit = {
    setVisible(false)
    dispose()
  }

}
