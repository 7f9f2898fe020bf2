/*
 * Mixed into Systeminfo to move the proof state on after a rule step. select_next_goal checks the
 * goal infos against the tree's premises, picks the next goal, refreshes the tree window and then
 * calls switch_to_goal to record it. update_global_heuinfo carries VD induction heuristic data
 * forward.
 */
package kiv.rule

import kiv.expr.Xov
import kiv.gui.BasicIO
import kiv.heuristic.Vdindvarsinfo
import kiv.kivstate.Nogoalstate
import kiv.kivstate.{Systeminfo, Goalstate}
import kiv.proof._
import kiv.util._
import zentelio.util.{Basicfuns, Primitive}

trait UpdateSysteminfo { this: Systeminfo =>

  def switch_to_goal(sel_number:Int, seq_info : List[Goalinfo]): Systeminfo =
  // Goal number 0 means no open goal, so the state becomes Nogoalstate. The cntexp value is
  // carried over in both cases, and the selected goal resets to 0.
  this.setSysstate(if (sel_number == 0) Nogoalstate(this.sysstate.cntexp) else Goalstate(this.sysstate.cntexp)).
      setSelectedgoal(0).
      setOutcurrentgoal(GoalinfoFct.get_goalno(sel_number,seq_info)).
      setCurrentgoal(sel_number)

  def select_next_goal(c_tree: Tree, seq_info : List[Goalinfo]) = if(!this.current_proofp) this else {
    val ok = Primitive.lengthEq(seq_info,c_tree.premno)
    val er_text = "select-next-goal: Wrong number of goal infos. Ignoring last step."
    if(!ok) BasicIO.print_error_fail(er_text)
    val cur_goal = this.currentgoal
    val sel_number = Misc.select_goal(cur_goal, seq_info)
    val sysinfo1 = c_tree.update_and_focus_tree_window(seq_info, this, true, false, sel_number)
    sysinfo1.switch_to_goal(sel_number, seq_info)
  }

  def update_global_heuinfo(treeinfo_rulestep: Treeinfo, oldpath: Treepath): Systeminfo =
    {
      val steptree = treeinfo_rulestep.treeinfotree
      val goalinfos = treeinfo_rulestep.treeinfoinfos
      val hi = steptree.comment.comhist
      val rule_name = hi.histrulename
      val rule_arg = hi.histrulearg
      val goalinfo = steptree.comment.cominfo
      val conclseq = steptree.concl_2
      val sysinfo1 = this.update_vdind_heuinfo_prems(rule_name, rule_arg, oldpath.thetreepath,
	  				     steptree.prems, goalinfos, goalinfo, conclseq)
      if(rule_name != "VD induction"){sysinfo1}
      else {
	  // After a VD induction step, the variable from the step's first extra term is prepended to
	  // the stored list, which starts empty when no such info exists yet.
	  val oldvs = Basicfuns.orl(this.get_heuristic_info("used VD indhypvars").vdindvars,List())
	  // the new induction hypothesis variable is taken from the first extra term of the step
	  val xtratrms = hi.histextras.filter(_.extratermsp)
	  val newv = xtratrms.head.theextraterms.head.fct.asInstanceOf[Xov]
	  sysinfo1.set_heuristic_info("used VD indhypvars",Vdindvarsinfo(newv::oldvs))
      }
    }

}
