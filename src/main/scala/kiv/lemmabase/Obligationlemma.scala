/*
 * Marks a lemma as an obligation by answering true to obligationlemmap.
 */
package kiv.lemmabase

/**
 * The inner Obligationlemma returns this same object, typed as Lemmatype.
 */
case object Obligationlemma extends Lemmatype {override def obligationlemmap = true; def Obligationlemma: Lemmatype = this;}
