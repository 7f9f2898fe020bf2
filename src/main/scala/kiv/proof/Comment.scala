package kiv.proof

import kiv.util.KivType
import kiv.expr.Xov

import zentelio.util.Typeerror

sealed abstract class Comment extends KivType with kiv.command.TreecommentComment with kiv.lemmabase.RenameLemmasComment{
 def vars : List[Xov]
 def textp : Boolean = false
 def cosicommentp : Boolean = false
 /**
  * These accessors throw unless a subclass overrides them, so callers must check textp or
  * cosicommentp first.
  */
 def string : String = throw Typeerror(List(this.simpleClassName+".string undefined"))
 def comhist : History = throw Typeerror(List(this.simpleClassName+".comhist undefined"))
 def cominfo : Goalinfo = throw Typeerror(List(this.simpleClassName+".cominfo undefined"))
 def comtreesp : Boolean = throw Typeerror(List(this.simpleClassName+".comtreesp undefined"))
 def comtrees : List[Tree] = throw Typeerror(List(this.simpleClassName+".comtrees undefined"))
 def comtext : String = throw Typeerror(List(this.simpleClassName+".comtext undefined"))
}

/** the comment of a rule step: the rule's name */
case class Text(override val string: String) extends Comment {
  override def textp: Boolean = true
  def vars: List[Xov] = Nil
}

/**
 * The comment of a step of the proof: a text, how it came about, the goal info of its conclusion
 * and, for a step that stands for a whole tree (a macro), that tree.
 */
case class Cosicomment(override val comtext: String, override val comhist: History, override val cominfo: Goalinfo,
                       override val comtreesp: Boolean, override val comtrees: List[Tree]) extends Comment {
  override def cosicommentp: Boolean = true
  def vars: List[Xov] = comhist.histextras.flatMap(_.vars).distinct
}

object Cosicomment {
  /** the comment of a step the system made by itself (rule rulename, premno premises, with extras) */
  def system_comment(rulename: String, premno: Int, extras: List[Proofextra]): Cosicomment =
    Cosicomment("", History(1, GoalinfoFct.system_heu, rulename, kiv.rule.Emptyarg, premno, extras),
                Goalinfo.default_goalinfo, false, Nil)
}
