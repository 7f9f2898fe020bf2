package kiv.lemmabase

import kiv.util.KivType
import zentelio.util.Typeerror

sealed abstract class Validstate extends KivType  {
      /**
       * Flags default to false; each variant overrides only its own.
       */
      def simpchangedp: Boolean = false
      def seqchangedp: Boolean = false
      def declchangedp: Boolean = false
      def usedchangedp: Boolean = false
      def siginvalidp: Boolean = false
      def proofsiginvalidp: Boolean = false
      def forcedinvalidp: Boolean = false
      def assertionschangedp: Boolean = false
      /**
       * Without an override these throw Typeerror naming the class, so read them only on variants
       * that define them.
       */
      def thedeclchanged: List[String] = throw Typeerror(List(this.simpleClassName + ".thedeclchanged undefined"))
      def theusedchanged: List[String] = throw Typeerror(List(this.simpleClassName + ".theusedchanged undefined"))
}

case object Proofsiginvalid extends Validstate {def Proofsiginvalid: Validstate = this; override def proofsiginvalidp: Boolean = true;}

/** the statement no longer fits the signature */
case object Siginvalid extends Validstate { override def siginvalidp: Boolean = true }
/** the statement has changed since the proof */
case object Seqchanged extends Validstate { override def seqchangedp: Boolean = true }
/** the simplifier rules the proof used have changed */
case object Simpchanged extends Validstate { override def simpchangedp: Boolean = true }
/** the proof was made invalid on purpose */
case object Forcedinvalid extends Validstate { override def forcedinvalidp: Boolean = true }
/** assertions the proof used have changed */
case object Assertionschanged extends Validstate { override def assertionschangedp: Boolean = true }
/** the declarations of the procedures names have changed */
case class Declchanged(names: List[String]) extends Validstate {
  override def declchangedp: Boolean = true
  override def thedeclchanged: List[String] = names
}
/** the lemmas names the proof uses have changed */
case class Usedchanged(names: List[String]) extends Validstate {
  override def usedchangedp: Boolean = true
  override def theusedchanged: List[String] = names
}
