package kiv.proof

import kiv.heuristic.{Lheuinfo, Lsimpheuinfo}
import kiv.rule.Fmapos
import kiv.util.KivType
import zentelio.util.Basicfuns.{fail, orl}
import zentelio.util.Typeerror

/**
 * What is known of an open goal: its number, its path in the proof tree, its kind, the number of
 * its main formulas (the first ones of antecedent and succedent, those of the original goal the
 * rules work on), the premise of the rule step it came from and the heuristics' information on it.
 */
case class Goalinfo(goalno: Int, goaltreepath: Treepath, goaltype: Goaltype, goaltypeinfo: Goaltypeinfo,
                    antmainfmano: Int, sucmainfmano: Int, fromrule: Int,
                    heuinfos: List[(String, Lheuinfo)]) extends KivType {
  def isMainGoal: Boolean = goaltype == Maingoaltype
  def setFromrule(no: Int): Goalinfo = copy(fromrule = no)

  /**
   * The main formula counts after a rule put a formula from each position in front of its side:
   * a formula from behind the main formulas becomes one of them.
   */
  def rotate_info(fposs: List[Fmapos]): Goalinfo = fposs.foldLeft(this)((gi, fpos) =>
    if (fpos.theloc.leftlocp) gi.copy(antmainfmano = if (fpos.thepos > gi.antmainfmano) gi.antmainfmano + 1 else gi.antmainfmano)
    else gi.copy(sucmainfmano = if (fpos.thepos > gi.sucmainfmano) gi.sucmainfmano + 1 else gi.sucmainfmano))

  /** the information the heuristic stored on the goal; fails if there is none */
  def get_goal_heuristic_info(name: String): Lheuinfo = heuinfos.find(_._1 == name).getOrElse(fail)._2
  def set_goal_heuristic_info(name: String, info: Lheuinfo): Goalinfo =
    copy(heuinfos = (name, info) :: heuinfos.filter(_._1 != name))

  /** whether the simplifier heuristic and the predicate logic test are still to run */
  def set_simpheupredtest_flags(flags: Lsimpheuinfo): Goalinfo = set_goal_heuristic_info(GoalinfoFct.simpflags_heu, flags)
  def get_predtestflag_goalinfo: Boolean =
    orl(get_goal_heuristic_info(GoalinfoFct.simpflags_heu) match {
      case Lsimpheuinfo(_, predtestflag) => predtestflag
      case _ => false
    }, false)
  /** the goal as new for the heuristics: the stored simplifier results go, simplifier and test run again */
  def remove_statistic_lheuinfo: Goalinfo =
    copy(heuinfos = heuinfos.filter(_._1 != GoalinfoFct.plsimplify_heu)).set_simpheupredtest_flags(Lsimpheuinfo(true, true))
}

object Goalinfo {
  lazy val default_goalinfo: Goalinfo = GoalinfoFct.init_new_maininfo(0, 0, 0)
}

/** What the kind of a goal says about it: for a lemma goal the lemma. */
sealed abstract class Goaltypeinfo extends KivType {
  /** a goal that a lemma of the unit (named by thelemmagtinfo) closes */
  def lemmagoaltypeinfop: Boolean = false
  /** a lemma goal for a lemma that the proof itself introduced */
  def prooflemmagoaltypeinfop: Boolean = false
  /** a goal that a lemma of a specification below the unit closes */
  def pllemmagoaltypeinfop: Boolean = false
  def thelemmagtinfo: String = throw Typeerror(List(simpleClassName + ".thelemmagtinfo undefined"))
  def pllemmagtiname: String = throw Typeerror(List(simpleClassName + ".pllemmagtiname undefined"))
  def pllemmagtispec: String = throw Typeerror(List(simpleClassName + ".pllemmagtispec undefined"))
  def pllemmagtiinst: String = throw Typeerror(List(simpleClassName + ".pllemmagtiinst undefined"))
  def pllemmagtiseq: Seq = throw Typeerror(List(simpleClassName + ".pllemmagtiseq undefined"))
}
case object Nogoaltypeinfo extends Goaltypeinfo
/** the goal is the lemma name of the unit (prooflemmap: introduced by the proof) */
case class Lemmagoaltypeinfo(lemmaname: String, prooflemmap: Boolean) extends Goaltypeinfo {
  override def lemmagoaltypeinfop: Boolean = true
  override def prooflemmagoaltypeinfop: Boolean = prooflemmap
  override def thelemmagtinfo: String = lemmaname
}
/** the goal is the lemma name of the instance inst of the specification spec */
case class Pllemmagoaltypeinfo(name: String, spec: String, inst: String, seq: Seq) extends Goaltypeinfo {
  override def pllemmagoaltypeinfop: Boolean = true
  override def thelemmagtinfo: String = name
  override def pllemmagtiname: String = name
  override def pllemmagtispec: String = spec
  override def pllemmagtiinst: String = inst
  override def pllemmagtiseq: Seq = seq
}

/** Goal infos: construction, numbering and the names of the heuristics' entries. */
object GoalinfoFct {
  /** the heuristic name of steps the system does itself, of steps the user chose */
  val system_heu: String = "system"
  val interactive_heu: String = "interactive"
  /** the names of the goal's simplifier flags and of the stored simplifier result */
  val simpflags_heu: String = "simplifier flags"
  val plsimplify_heu: String = "pl-simplify"

  /** a main goal with antno and sucno main formulas and the number goalno */
  def init_new_maininfo(antno: Int, goalno: Int, sucno: Int): Goalinfo =
    Goalinfo(goalno, Treepath(Nil), Maingoaltype, Nogoaltypeinfo, antno, sucno, 0, Nil)
  /** the goal to prove with the lemma name of the unit, whose sequent is seq */
  def init_new_lemmainfo(seq: Seq, name: String): Goalinfo =
    Goalinfo(0, Treepath(Nil), Lemmagoaltype, Lemmagoaltypeinfo(name, false), seq.ant.length, seq.suc.length, 0, Nil)
  /** the goals numbered from no on */
  def mark_goals(no: Int, infos: List[Goalinfo]): List[Goalinfo] =
    infos.zipWithIndex.map { case (gi, i) => gi.copy(goalno = no + i) }
  /** the number of goal sel (counted from 1); 0 for no goal */
  def get_goalno(sel: Int, infos: List[Goalinfo]): Int =
    if (sel < 1 || sel > infos.length) 0 else infos(sel - 1).goalno
}

/** A list of goal infos, with the functions on it. */
case class GoalinfoList(goalinfolist: List[Goalinfo]) extends GoalinfoFctGoalinfoList

object GoalinfoList {
  implicit def toGoalinfoList(infos: List[Goalinfo]): GoalinfoList = GoalinfoList(infos)
}
