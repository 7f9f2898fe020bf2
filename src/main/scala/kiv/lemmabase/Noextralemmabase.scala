/*
 * Singleton Extralemmabase whose noextralemmabasep always answers true.
 */
package kiv.lemmabase

case object Noextralemmabase extends Extralemmabase {
  def Noextralemmabase: Extralemmabase = this
  override def noextralemmabasep = true
}
