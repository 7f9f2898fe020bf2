package kiv.communication

import java.util.concurrent.LinkedBlockingQueue
import scala.collection.mutable.ListBuffer

/** The queue of events for the GUI. Events sent before KIVSystem's pump thread has called init
  * are kept and handed on by init. */
object TheEventQueue {
  private var queue: LinkedBlockingQueue[Event] = null
  private val pending = ListBuffer[Event]()

  def init(q: LinkedBlockingQueue[Event]): Unit = synchronized {
    queue = q
    pending.foreach(q.put)
    pending.clear()
  }

  def uninit(): Unit = synchronized {
    queue = null
  }

  def send(ev: Event): Unit = synchronized {
    if (queue == null) pending += ev else queue.put(ev)
  }
}
