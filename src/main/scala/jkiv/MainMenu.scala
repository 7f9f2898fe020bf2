/*
 * Main KIV window showing the logo under the main menu bar. Closing it does not dispose the
 * window; it sends an ExitKIVCommand and leaves shutdown to KIV.
 */
package jkiv

import java.awt.event.{WindowAdapter, WindowEvent}

import kiv.communication.ExitKIVCommand
import javax.swing.WindowConstants

class MainMenu extends StatusFrame("KIV") {
  private val canvas = new LogoCanvas(GlobalProperties.provedimg)
  private val mainMenu = KIVmenus.MainMenuBar
  mainMenu.setBackground("MainMenu.MenuBar.BG")
  setJMenuBar(mainMenu)
  canvas.setBackground("MainMenu.BG")
  this.getContentPane().add(canvas, "Center")
  this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE)
  this.addWindowListener(new WindowAdapter {
    override def windowClosing(e: WindowEvent): Unit = {
      KIVSystem.sendKIV(new ExitKIVCommand)
    }
  })

  this.pack()
}
