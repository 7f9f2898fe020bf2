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
