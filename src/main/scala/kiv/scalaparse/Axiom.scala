/*
 * Records an axiom's name, its formula evaluated to a Boolean, and usedfors tags, which default to
 * empty.
 */
package kiv.scalaparse;
case class Axiom(name:String,axiomfma:Boolean,usedfors : List[String] = List());
