/*
 * Gives each concrete program a Hashval key from its top-level constructor, so rewrite rules can
 * be looked up by the program's head. Most cases return a fixed key. IntPar chooses among ten keys
 * from its fairness flag and precedence. ReturnAsg defers to what it wraps, and a few constructors
 * raise fail.
 */
package kiv.simplifier

import kiv.expr.{Expr, PAp}
import kiv.prog._
import kiv.util._
import zentelio.util.Basicfuns.fail
import zentelio.util.Typeerror

trait RewriteFctProg {
  self: Prog =>


  /**
   * Only the head constructor and a few flags decide the key; subprograms, expressions and
   * variables are ignored.
   */
  def rw_hash_string_prog: Hashval = this match {
    case Parasg1(_) => Hashval.hashval_parasg
    case Comp(_, _) => Hashval.hashval_comp
    case If0(_, _, _, _, _) => Hashval.hashval_if
    case Itlif0(_, _, _, _, _, _) => Hashval.hashval_itlif
    case While(_, _) => Hashval.hashval_while
    case Itlwhile(_, _) => Hashval.hashval_itlwhile
    case Call(_, _) => Hashval.hashval_call
    case Bcall(_, _, _) => Hashval.hashval_bcall
    case Let(_, _, _, _) => Hashval.hashval_let
    case Itllet(_, _, _, _, _) => Hashval.hashval_itllet
    case MatchProg(_, _) => Hashval.hashval_matchprog
    // An else-part equal to Abort selects hashval_choose and anything else hashval_fullchoose,
    // mirroring the pattern side.
    case Choose(_, _, _, e2) => if (Abort == e2) Hashval.hashval_choose else Hashval.hashval_fullchoose
    case Itlchoose(_, _, _, e2) => if (Abort == e2) Hashval.hashval_itlchoose else Hashval.hashval_fullitlchoose
    case Forall(_, _, _, o) => {
      o match {
        case None => Hashval.hashval_forall
        case Some(true) => Hashval.hashval_forall_fair
        case Some(false) => Hashval.hashval_forall_nfair
      }
    }
    case Skip => Hashval.hashval_skip
    case Abort => Hashval.hashval_abort
    case Pblocked => Hashval.hashval_pblocked
    // A single constructor carries both fairness and precedence, and the pair picks the key. For
    // example, fair = false with PrecLeft gives hashval_nfiparl, the same key a PatNfiparl pattern
    // gets.
    case IntPar(_, _, _, _, fair, prec) => {
      prec match {
        case PrecSame => if (fair) Hashval.hashval_ipar else Hashval.hashval_nfipar
        case PrecLeft => if (fair) Hashval.hashval_iparl else Hashval.hashval_nfiparl
        case PrecRight => if (fair) Hashval.hashval_iparr else Hashval.hashval_nfiparr
        case PrecLeftBlocked => if (fair) Hashval.hashval_iparlb else Hashval.hashval_nfiparlb
        case PrecRightBlocked => if (fair) Hashval.hashval_iparrb else Hashval.hashval_nfiparrb
      }
    }
    case Spar(_, _) => Hashval.hashval_spar
    case Apar(_, _) => Hashval.hashval_apar
    case Rpar(_, _) => Hashval.hashval_rpar
    case Await(_) => Hashval.hashval_await
    case Por(_, _) => Hashval.hashval_por
    case Itlpor(_, _) => Hashval.hashval_itlpor
    case Loop(_, _) => Hashval.hashval_loop
    case When(_) => Hashval.hashval_when
    case Atomic(_, _, _) => Hashval.hashval_atomic
    case Pstar(_) => Hashval.hashval_pstar
    case Exprprog(_) => Hashval.hashval_exprprog
    case TryCatch(_, _) => Hashval.hashval_try
    case Throw0(_, _) => Hashval.hashval_throw
    // Precall and ReturnProg0 have no key and make the call fail.
    case Bcall(_, _, _) | When(_) | Precall(_, _) => fail
    case ReturnProg0(_, _, _) => fail
    case Labeled3(_, _, _, _, _) => Hashval.hashval_labeled
    case Annotated(_, _, _, _) => Hashval.hashval_annotated
    // ReturnAsg is not hashed by itself. A program inside it gets that program's own key, found
    // recursively.
    case ReturnAsg(_, p) =>
      p match {
        case p:Prog => p.rw_hash_string_prog
        // The Prog case is tested first, so this branch is reached only by a non-program
        // expression, which is rejected with a Typeerror.
        case e:Expr => throw Typeerror("Illegal ReturnAsg with Expression in hashval computation")
        // A PAp inside ReturnAsg gets its own key, hashval_pap.
        case PAp(s, pl) => Hashval.hashval_pap
      }
  }
}
