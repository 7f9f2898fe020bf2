/*
 * Collects the lemma goal's signature into an accumulator that starts empty.
 */
package kiv.signature

import kiv.lemmabase.Lemmainfo0

trait CurrentsigLemmainfo { this: Lemmainfo0 =>
  def cursig(sht: Currentsig): Currentsig = lemmagoal.cursig(sht)

  def currentsig: Currentsig = cursig(Currentsig.empty_currentsig)
}
