/*
 * Dynamically scoped variable that keeps its value in a plain field for the recorded main thread
 * and in an inheritable thread-local for every other thread. New threads start from the value
 * their parent had when they were created.
 */
package zentelio.util

object KIVDynamicVariable  {
  /**
   * Defaults to whichever thread first initializes this object; setMainThread moves it.
   */
  var kivThread : Thread = Thread.currentThread()

  def setMainThread() : Unit = {
    kivThread = Thread.currentThread()
  }
  def kivThreadp : Boolean =
    kivThread.eq(Thread.currentThread())
}

import KIVDynamicVariable._

class KIVDynamicVariable[T](init: T) {
  private var mainTl: T = init
  private val tl = new InheritableThreadLocal[T] {
    override def initialValue(): T = init
  }

  def value: T =
    if (kivThreadp) mainTl else tl.get()

  def withValue[S](newval: T)(thunk: => S): S =
    if (kivThreadp) {
      val oldval = mainTl
      mainTl = newval
      // Also setting the thread-local lets threads started inside thunk inherit newval.
      tl.set(newval)
      try thunk finally { mainTl = oldval; tl.set(oldval) }
    } else {
      val oldval = tl.get()
      tl.set(newval)
      try thunk
      finally tl.set(oldval)
    }

  def value_=(newval: T) : Unit = {
    if (kivThreadp) mainTl = newval
    tl.set(newval)
  }

  override def toString : String = {
    "KIVDynamicVariable(" + value + ")"
  }
}
