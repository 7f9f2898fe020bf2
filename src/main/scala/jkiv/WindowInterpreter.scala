/*
 * Tracks at most one open StatusFrame and carries window geometry from one window to the next.
 * open applies either the bounds remembered by the last close or the stored window geometry, plus
 * the saved maximised flags. close writes the bounds and maximised state to GlobalProperties and
 * keeps the rectangle in memory before closing the window. openUnitWindow chains close and open
 * for the shared unit window, and the strategy methods toggle that window's strategy tab.
 */
package jkiv
import jkiv.gui.unitwindow.UnitWindow
import java.awt.Rectangle
import kiv.communication.TransmitHeuristicsState
import kiv.communication.GraphListenable
import kiv.project.Unitname

object WindowInterpreter {

  import scala.reflect.ClassTag 

  private var current : Option[StatusFrame] = None
  private var windowBounds : Option[Rectangle] = None
  
  
  def close: Unit = {
      current match {
          case Some(window) =>
              val bds = window.getBounds
              windowBounds = Some(window.getBounds)
              // The string is width+height+x+y with a fixed suffix; for example, an 800 by 600
              // window at (10,20) gives 800+600+10+20-50-50.
              val bdsstring = bds.getWidth.toInt+"+"+ bds.getHeight.toInt + "+" + bds.getX.toInt + "+" + bds.getY.toInt + "-50-50"
              GlobalProperties.setWindowGeometry (bdsstring)    
              GlobalProperties.WindowMaximizedHorizontal = ((window.getExtendedState & java.awt.Frame.MAXIMIZED_HORIZ) == java.awt.Frame.MAXIMIZED_HORIZ)
              GlobalProperties.WindowMaximizedVertical = ((window.getExtendedState & java.awt.Frame.MAXIMIZED_VERT) == java.awt.Frame.MAXIMIZED_VERT)
              window.close()
              // After close, a unit window is only hidden, while any other frame is also disposed
              // here.
              window match {
                  case window : UnitWindow => window.setVisible (false)
                  case _ =>  window.dispose
              }
          case None =>
      }
      current = None
  }
  
  def open(window: StatusFrame): Unit = {
      // Callers must close the current window first, as openUnitWindow does.
      assert (current == None)
      windowBounds match {
          case Some(rect) => window.setBounds(rect) 
          case None => window.setBounds(GlobalProperties.WindowGeometry)
      }
      // Both maximise bits are cleared and then set only from the saved flags, so a reused window
      // keeps none of its old maximise state.
      var flags = window.getExtendedState & ~(java.awt.Frame.MAXIMIZED_HORIZ|java.awt.Frame.MAXIMIZED_VERT)
      if (GlobalProperties.WindowMaximizedHorizontal) flags = flags | java.awt.Frame.MAXIMIZED_HORIZ
      if (GlobalProperties.WindowMaximizedVertical) flags = flags | java.awt.Frame.MAXIMIZED_VERT
      // The window is hidden while its extended state changes and is shown again only afterwards.
      window.setVisible(false)
      window.setExtendedState(flags)
      window.setVisible(true)      
      current = Some(window)
  }

  def openUnitWindow(projectDevgraph : GraphListenable[Unitname]): Unit = {
    import UnitWindow._
    close
    val unitWin = currentUnitWindow
    unitWin.showStrategyTab(false)
    unitWin.showSummaryTab
    unitWin.innerpanel.setDevgraph(projectDevgraph)
    open(unitWin)
  }

  def openStrategyWindow(): Unit = {
      // Requires the open window to be the current unit window; current.get throws when no window
      // is open.
      assert (current.get == UnitWindow.currentUnitWindow)
      val unitWin = UnitWindow.currentUnitWindow
      val innerpanel = unitWin.innerpanel
      unitWin.showStrategyTab(true)
      KIVSystem.sendKIV (new TransmitHeuristicsState)
  }

  def closeStrategyWindow(): Unit = {
      val unitWin = UnitWindow.currentUnitWindow
      unitWin.showStrategyTab(false)
  }

  /**
   * Calls f only when the open window has runtime type T, which the ClassTag lets the pattern
   * check despite erasure; otherwise it does nothing.
   */
  def on[T <: StatusFrame : ClassTag](f :T => Unit): Unit =
    current match {
      case Some(window: T) => f(window)
      case _ =>
    }

  /**
   * Returns null rather than an Option when no window is open.
   */
  def get: StatusFrame = if(current.isDefined) current.get else null  
  
}
