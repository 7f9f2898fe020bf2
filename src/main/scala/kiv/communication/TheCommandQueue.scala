package kiv.communication

import java.util.concurrent.LinkedBlockingQueue

/** The queue of commands from the GUI; the command loop takes them one by one. */
object TheCommandQueue {
  private val queue = new LinkedBlockingQueue[Command]()

  def send(cmd: Command): Unit = queue.put(cmd)

  /** waits for the next command */
  def receive(): Command = queue.take()
}
