package kiv.tl

import kiv.util._

/**
Zugehoerige Inferenzregel
@param primr_appfunc io Funktion, die die Inferenzregel anwendet.
*/
case class Primtlrule[A, B, AUX](primr_name: String,primr_testfunc: Tlstate[A] => AUX,
primr_appfunc: (Tlstate[A], AUX) => Tlstate[B], primr_hash: Hashval) extends KivType
