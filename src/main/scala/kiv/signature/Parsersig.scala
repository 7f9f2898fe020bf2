package kiv.signature

/** The signature the parser reads symbols from. */
case class Parsersig(csig: Currentsig, extras: List[Any])
