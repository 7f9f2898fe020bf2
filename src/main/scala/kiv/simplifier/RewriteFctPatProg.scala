/*
 * Gives each pattern program a Hashval key taken from its top-level constructor alone, ignoring
 * the arguments. A rewrite pattern can then be filed under the same key that rw_hash_string_prog
 * gives a concrete program of the same shape. The choose forms split on whether their last
 * argument is Abort, and the forall form splits on its fairness option. Each interleaving variant
 * has its own pattern constructor and key.
 */
package kiv.simplifier

import kiv.mvmatch._
import kiv.prog.{Abort, Pblocked, Skip}
import kiv.util._
import zentelio.util.Basicfuns.fail

trait RewriteFctPatProg {
  self: PatProg =>

  /**
   * The result depends only on which case matches, so two patterns with the same head always share
   * a key. For example, any PatComp gives hashval_comp, whatever its two parts are.
   */
  def rw_hash_string_patprog =
    this match {
      case PatParasg1(_, _, _) => Hashval.hashval_parasg
      case Parasgmv(_, _) => Hashval.hashval_parasg
      case PatComp(_, _) => Hashval.hashval_comp
      case PatIf0(_, _, _, _, _) => Hashval.hashval_if
      case PatItlif0(_, _, _, _, _, _) => Hashval.hashval_itlif
      case PatWhile(_, _, _, _) => Hashval.hashval_while
      case PatItlwhile(_, _, _, _, _) => Hashval.hashval_itlwhile
      case PatCall(_, _, _) => Hashval.hashval_call
      case PatLet(_, _, _, _) => Hashval.hashval_let
      case PatItllet(_, _, _, _, _) => Hashval.hashval_itllet
      // A PatChoose whose last argument equals Abort gets hashval_choose; any other last argument
      // gets hashval_fullchoose. The two choose shapes are therefore kept under separate keys.
      case PatChoose(_, _, _, e2) => if (Abort == e2) Hashval.hashval_choose else Hashval.hashval_fullchoose
      case PatItlchoose(_, _, _, e2) => if (Abort == e2) Hashval.hashval_itlchoose else Hashval.hashval_fullitlchoose
      // As on the program side, the fairness option picks one of three keys.
      case PatForall(_, _, _, o) => o match {
        case None => Hashval.hashval_forall
        case Some(true) => Hashval.hashval_forall_fair
        case Some(false) => Hashval.hashval_forall_nfair
      }
      case Skip => Hashval.hashval_skip
      case Abort => Hashval.hashval_abort
      case Pblocked => Hashval.hashval_pblocked
      // Each fair and non-fair interleaving variant maps to its own key. These match the keys that
      // rw_hash_string_prog derives from an IntPar's fairness flag and precedence.
      case PatIpar(_, _) => Hashval.hashval_ipar
      case PatIparl(_, _) => Hashval.hashval_iparl
      case PatIparr(_, _) => Hashval.hashval_iparr
      case PatIparlb(_, _) => Hashval.hashval_iparlb
      case PatIparrb(_, _) => Hashval.hashval_iparrb
      case PatNfipar(_, _) => Hashval.hashval_nfipar
      case PatNfiparl(_, _) => Hashval.hashval_nfiparl
      case PatNfiparr(_, _) => Hashval.hashval_nfiparr
      case PatNfiparlb(_, _) => Hashval.hashval_nfiparlb
      case PatNfiparrb(_, _) => Hashval.hashval_nfiparrb
      case PatSpar(_, _) => Hashval.hashval_spar
      case PatApar(_, _) => Hashval.hashval_apar
      case PatRpar(_, _) => Hashval.hashval_rpar
      case PatAwait(_) => Hashval.hashval_await
      case PatPor(_, _) => Hashval.hashval_por
      case PatItlpor(_, _) => Hashval.hashval_itlpor
      case PatLoop(_) => Hashval.hashval_loop
      case PatWhen(_, _) => Hashval.hashval_when
      case PatAtomic(_) => Hashval.hashval_atomic
      case PatPstar(_) => Hashval.hashval_pstar
      case PatExprprog(_) => Hashval.hashval_exprprog
      case PatThrow0(_) => Hashval.hashval_throw
      case PatTryCatch(_, _, _, _) => Hashval.hashval_try
      // PatBcall, PatParasg3 and Progmv have no key, and a pattern with one of these heads makes
      // the call fail.
      case PatBcall(_, _, _) => fail
      case PatWhen(_, _) => fail
      case PatParasg3(_, _, _) => fail
      case Progmv(_) => fail
      case Parasgmv(_, _) => fail
      case PatLoop(_) => fail
    }

}
