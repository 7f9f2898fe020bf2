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
