/*
 * Simplifies one formula against this structured sequent outside a full simplifier run. It reports
 * whether rules were printed and which rules were used.
 */
package kiv.simplifier

import kiv.expr.Expr
import kiv.gui.BasicIO.print_error_anyfail
import kiv.kivstate.Options
import kiv.printer.Prettyprint.pp
import kiv.proof.Tree
import zentelio.util.Basicfuns.{fail, orl}
import zentelio.util.Usererror

trait SimpAllEnvStructseq {
  self: Structseq =>

  /**
   * Returns (rulesprinted, (simplified phi, used rules without duplicates, alreadyforwarded, empty
   * tree list)). The first-round flag is false, and the used-env is seeded with forwardinfo's
   * already forwarded formulas.
   */
  def simplify_expr_ext(phi: Expr, inseqs: List[Expr], antep: Boolean,
                        discardp: Boolean, dlprogp: Boolean, simpstuff: Datasimpstuff,
                        forwardinfo: Forwardsimpinfo, opts: Options): (Boolean, (Expr, List[Csimprule], List[Expr], List[Tree])) = {
    val firstround = false
    val simpusedenv = SimpUsedEnv.emptySimpUsedEnv(forwardinfo.alreadyforwardedfmas, firstround, simpstuff.selvt, false)
    val simpexpenv = SimpExpEnv(this, antep, discardp, false, true, 1, simpusedenv, optcc = None)

    // The rewrite and forward functions must be installed before simplify_expr0_check runs, since
    // it uses them.
    simpstuff.dsimplist.maybe_install_rewrite_functions
    forwardinfo.theforwardrules.maybe_install_forward_functions

    // If simplify_expr0_check fails, the second argument of orl prints an error naming phi and
    // inseqs.
    val simpPhi = try {
      orl(simpexpenv.simplify_expr0_check(phi, inseqs),
        print_error_anyfail("Unexpected failure in simplify-expr0-check for " + pp(phi) + " with inseqs = " + pp(inseqs)))
    } catch {
      // A Usererror raised during simplification is turned into a plain fail.
      case _: Usererror =>
        fail
    }

    // A null result also fails, so a returned formula is never null.
    if (simpPhi == null) fail
    else (simpusedenv.rulesprinted, (simpPhi, simpusedenv.usedrules.distinct, simpusedenv.alreadyforwarded, List()))
  }

}
