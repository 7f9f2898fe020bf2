package kiv.lemmabase

/**
 * Overrides only nogoalseqp, so other Lemmagoal predicates keep their inherited results.
 */
case object Nogoalseq extends Lemmagoal {def Nogoalseq: Lemmagoal = this; override def nogoalseqp = true;}

case object Nogoalgen extends Lemmagoal {def Nogoalgen: Lemmagoal = this; override def nogoalgenp = true;}
