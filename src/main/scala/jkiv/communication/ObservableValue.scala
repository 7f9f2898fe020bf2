package jkiv.communication

import scala.collection.mutable.ListBuffer

/** A value that tells its listeners each new value. */
class ObservableValue[T](private var value: T) {
  private val listeners = ListBuffer[T => Unit]()

  def getValue: T = value

  def setValue(newvalue: T): Unit = {
    value = newvalue
    listeners.foreach(_(newvalue))
  }

  def +=(listener: T => Unit): Unit = listeners += listener
  def -=(listener: T => Unit): Unit = listeners -= listener
}
