/*
 * Bridges the KIV core and the Swing GUI. Commands go to KIV through sendKIV, while events come
 * back through a blocking queue that the run loop drains in batches and applies to the GUI
 * interface on the Swing event thread. The companion holds the shared state: the thread to
 * interrupt and a separate event queue that offer fills.
 */
package jkiv

import java.awt.EventQueue
import java.lang.reflect.InvocationTargetException
import scala.jdk.CollectionConverters._
import java.util.concurrent.LinkedBlockingQueue
import java.util.LinkedList

import jkiv.communication.GUICommunication
import jkiv.gui.menu.JKivMenuBar
import kiv.communication._
import kiv.project.{Modulename, Specname, Unitname}

object KIVSystem {
  /**
   * Set by each KIVSystem constructor; calling interruptKiv before any KIVSystem exists would
   * throw a NullPointerException.
   */
  var kivThread : Thread = null
  /** this contains all Events produced by KIV */
  var eventQueue : LinkedBlockingQueue[Event] = new LinkedBlockingQueue[Event]()

  def sendKIV(cmd : Command): Unit = {
    TheCommandQueue.send(cmd)
  }

  /**
   * A Unitname other than Specname or Modulename matches no case here and raises a MatchError.
   */
  def getUnitMenuBar(unitname : Unitname) : JKivMenuBar = {
    unitname match {
      case Specname(_) => KIVmenus.SpecMenuBar
      case Modulename(_) => KIVmenus.ModuleMenuBar
    }
  }


  def getStrategyMenuBar(unitname : Unitname) : JKivMenuBar = {
    unitname match {
      case Specname(_) => KIVmenus.SpecStratMenuBar
      case Modulename(_) => KIVmenus.ModuleStratMenuBar
    }
  }

  def interruptKiv() : Unit= {
    kivThread.interrupt()
  }

  /** synchronized so only one event can be added at a time */
  def offer (ev : Event) : Unit = synchronized {eventQueue.offer(ev)}
}

class KIVSystem(kivThread : Thread, gui : GUIinterface = GUICommunication) extends Runnable {

  KIVSystem.kivThread = kivThread

  override def run(): Unit = {
    val theEventQueue: LinkedBlockingQueue[Event] = new LinkedBlockingQueue[Event]
    val exitCode =
      try {
        TheEventQueue.init(theEventQueue)

        while (true) {

          // wait for the next event
          val ev = theEventQueue.take

          // get all other events from the queue
          val res = new LinkedList[Event]
          // drainTo moves every event already queued without blocking, so a burst of events is
          // handled in one invokeAndWait call rather than one call each.
          theEventQueue.drainTo(res)
          val evs = ev :: res.asScala.toList

          val runCommand =
            new Runnable {
              def run(): Unit = {
                evs.foreach(_(gui))
              }
            }
          // invokeAndWait blocks this thread until the batch has run on the Swing thread, so
          // batches never overlap and keep their order.
          EventQueue.invokeAndWait(runCommand)

        }
        0
      } catch {
        case ie: InterruptedException => {
          System.err.println("An exception was caught, while waiting for 'invokeAndWait'.\nThis should never happen.\nException is '" + ie + "'.")
          2
        }
        case ite: InvocationTargetException => {
          System.err.println("'dohandleCmds.run()' has thrown an uncaught exception.")
          ite.printStackTrace(System.err)
          3
        }
      } finally {
        // Runs on either exit path, before System.exit.
        TheEventQueue.uninit()
      }
    System.exit(exitCode)
  }

}
