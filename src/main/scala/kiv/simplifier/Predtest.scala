/*
 * Runs the predicate-logic test over a proof tree's premises from left to right, splicing in
 * subproofs that close a premise and otherwise storing the result as heuristic info. pred_test_h
 * walks a 1-based index no with info_list(no - 1) belonging to premise no, and returns the tree,
 * accumulated used rules, infos and a flag set on Stoperror.
 */
package kiv.simplifier

import kiv.expr.Expr
import kiv.gui.DialogFct
import kiv.heuristic.{Lheuinfo, Lplsimplifyinfo}
import kiv.kivstate.Systeminfo
import kiv.lemmabase.Lemmabase
import kiv.proof.{Goalinfo, Tree}
import zentelio.util.{Basicfuns, ListFct, Primitive, Stoperror}

trait PredtestTree {this : Tree =>

  def pl_simplify_result_to_lplsimpinfo(used : List[Csimprule], gi : Goalinfo, fws : List[Expr], dropeqs : List[Expr]) : Lheuinfo =
    Lplsimplifyinfo(used, concl_2, prems, fws, gi, dropeqs, false)

  def pred_test_h(no: Int, info_list: List[Goalinfo], used_fmas: List[Csimprule], sysinfo: Systeminfo, base: Lemmabase):
  (Tree, List[Csimprule], List[Goalinfo], Boolean) = {
    if (no > premno)
      (this, used_fmas, info_list, false)
    else if (info_list(no - 1).get_predtestflag_goalinfo) {
      DialogFct.checkInterrupted()
      try {
        val (rtr1, new_used1, ginfo1, fwdfmas1, dropeqs1) = prem(no).predlogic_test(info_list(no - 1), sysinfo)
        if (rtr1.premno == 0 && !sysinfo.is_specpt())
          // A closed premise vanishes, so the index is not advanced: with premises 1 to 3 and
          // premise 2 closed, old premise 3 is tested next as number 2.
          combine(no, rtr1).pred_test_h(no, ListFct.remove_element(no, info_list), Primitive.detunion(new_used1, used_fmas),
            sysinfo, base)
        else if (rtr1.premno == 0)
          Basicfuns.orl({
            val (xtr1, xginfos1, xused1) =
              rtr1.mk_lemma_tree_plus(new_used1, "pred-test", base, sysinfo)
            val new_infos = ListFct.subst_element_list(no, xginfos1, info_list)
            val real_used = Primitive.detunion(xused1, used_fmas)
            // The lemma tree's own premises replace this premise's info and are skipped by
            // advancing past them.
            combine(no, xtr1).pred_test_h(no + xtr1.premno, new_infos, real_used, sysinfo, base)},
            pred_test_h(no+1, info_list, used_fmas, sysinfo, base))
        else {
          val old_info = info_list(no - 1)
          val new_info = old_info.set_goal_heuristic_info("pl-simplify",
            rtr1.pl_simplify_result_to_lplsimpinfo(new_used1, ginfo1, fwdfmas1, dropeqs1))
          val info_list1 = Basicfuns.set(no, new_info, info_list)
          pred_test_h(no + 1, info_list1, used_fmas, sysinfo, base)
        }}
      catch {
        // An interruption returns this level's tree and lists as they stand, with the flag set.
        case Stoperror => (this, used_fmas, info_list, true)
      }
    }
    else pred_test_h(no + 1, info_list, used_fmas, sysinfo, base);
  }

  def pred_test(oldinfo: Goalinfo, info_list: List[Goalinfo], sysinfo: Systeminfo, base: Lemmabase):
  (Tree, List[Csimprule], List[Goalinfo], Boolean) = {
     val res = pred_test_h(1, info_list, List(), sysinfo, base)
     res
  }
}
