/*
 * Walks an expression tree and applies precall_to_call to its formula, program and exception
 * children, passing the same call_li and dataasmContext down at each level. This match replaces
 * nothing itself; it only rebuilds nodes around the results of the delegated calls. A node is
 * rebuilt only when some child result is a new object by reference; otherwise this is returned, so
 * unchanged subtrees stay shared. Leaves such as instantiated operators, variables, primes and
 * Blocked come back as they are.
 */
package kiv.prog

import kiv.expr.{Ap, All, Ex, Lambda, InstOp, Xov, Prime, Dprime, Alw, Star, Ev, Until, Unless, Sustains, Snx, Wnx,
                 Tlprefix, Pall, Pex, Blocked, Numexpr, Expr, Boxe, Diae, Sdiae, Rgbox0, Rgdia0, Laststep, LastExc,
                 Varprogexpr, ExceptionSpecification, OldXov}
import zentelio.util.{Primitive, Brancherror}

// Mapping precall to call
trait PrecalltocallExpr  { self : Expr =>
  /**
   * The result depends only on the node shape; call_li and dataasmContext are handed to every
   * recursive call untouched.
   */
  def precall_to_call(call_li : List[Call], dataasmContext : Option[(String, Boolean)]) : Expr = {
    this match {
      // InstOp and Xov are not descended into, so they are returned as is.
      case _ : InstOp | _ : Xov => this
      // Ap is handled through apexprs as one list; after mapping, its head becomes the first Ap
      // field and its tail the second, e.g. a mapped list [f, a, b] rebuilds as Ap(f, [a, b]).
      case Ap(_, _) => { val apxprs = apexprs
        val srepllist1 = Primitive.smapcar((term : Expr) => term.precall_to_call(call_li, dataasmContext), apxprs)
        if (apxprs eq srepllist1) this
        else Ap(srepllist1.head, srepllist1.tail) }
      // The bound variable list vl is kept; only the body is rewritten, so quantifiers and lambdas
      // never change their binders.
      case All(vl, fma) => { val sbody = fma.precall_to_call(call_li, dataasmContext)
        if (fma eq sbody) this
        else All(vl,sbody) }
      case Ex(vl, fma) => { val sbody = fma.precall_to_call(call_li, dataasmContext)
        if (fma eq sbody) this
        else Ex(vl,sbody) }
      case Lambda(vl, lambdaexpr) => { val sbody = lambdaexpr.precall_to_call(call_li, dataasmContext)
        if (lambdaexpr eq sbody) this
        else Lambda(vl,sbody) }
      // Program, formula and each exception specification are rewritten; any of them coming back
      // as a new object forces a fresh Boxe, and Diae and Sdiae below follow the same pattern.
      case Boxe(prog, fma, exceptions) => {
        val rprog = prog.precall_to_call(call_li, dataasmContext)
        val rfma = fma.precall_to_call(call_li, dataasmContext)
        val rex = Primitive.smapcar((exc : ExceptionSpecification) =>
              exc.precall_to_call(call_li, dataasmContext), exceptions)
        // The nested ifs amount to a conjunction of three reference checks; every else branch
        // builds the same node.
        if(prog eq rprog) if(fma eq rfma) if(rex eq exceptions) this
                    else Boxe(rprog, rfma, rex)
           else Boxe(rprog, rfma, rex)
        else Boxe(rprog, rfma, rex)
      }
      case Diae(prog, fma, exceptions) => {
        val rprog = prog.precall_to_call(call_li, dataasmContext)
        val rfma = fma.precall_to_call(call_li, dataasmContext)
        val rex = Primitive.smapcar((exc : ExceptionSpecification) =>
              exc.precall_to_call(call_li, dataasmContext), exceptions)
        if(prog eq rprog) if(fma eq rfma) if(rex eq exceptions) this
                               else Diae(rprog, rfma, rex)
           else Diae(rprog, rfma, rex)
        else Diae(rprog, rfma, rex)
      }
      case Sdiae(prog, fma, exceptions) => {
        val rprog = prog.precall_to_call(call_li, dataasmContext)
        val rfma = fma.precall_to_call(call_li, dataasmContext)
        val rex = Primitive.smapcar((exc : ExceptionSpecification) =>
              exc.precall_to_call(call_li, dataasmContext), exceptions)
        if(prog eq rprog) if(fma eq rfma) if(rex eq exceptions) this
                               else Sdiae(rprog, rfma, rex)
           else Sdiae(rprog, rfma, rex)
        else Sdiae(rprog, rfma, rex)
      }
      // Children are rewritten in a different order from the fields, but the rebuild puts inv back
      // in fourth place after guar, matching the pattern's field order; vl is kept as is.
      case Rgbox0(vl, rely, guar, inv, prog, fma, exceptions) => {
        val rrel = rely.precall_to_call(call_li, dataasmContext)
        val rgua = guar.precall_to_call(call_li, dataasmContext)
        val rprg = prog.precall_to_call(call_li, dataasmContext)
        val rfm = fma.precall_to_call(call_li, dataasmContext)
        val riv = inv.precall_to_call(call_li, dataasmContext)
        val rex = Primitive.smapcar((exc : ExceptionSpecification) =>
              exc.precall_to_call(call_li, dataasmContext), exceptions)
        if(rely eq rrel) if(guar eq rgua) if(prog eq rprg) if(fma eq rfm) if(inv eq riv) if(rex eq exceptions) this
                else Rgbox0(vl, rrel, rgua, riv, rprg, rfm, rex)
              else Rgbox0(vl, rrel, rgua, riv, rprg, rfm, rex)
            else Rgbox0(vl, rrel, rgua, riv, rprg, rfm, rex)
          else Rgbox0(vl, rrel, rgua, riv, rprg, rfm, rex)
        else Rgbox0(vl, rrel, rgua, riv, rprg, rfm, rex)
      else Rgbox0(vl, rrel, rgua, riv, rprg, rfm, rex)
      }
      case Rgdia0(vl, rely, guar, inv, run, prog, fma, exceptions) => {
        val rrel = rely.precall_to_call(call_li, dataasmContext)
        val rgua = guar.precall_to_call(call_li, dataasmContext)
        val rprg = prog.precall_to_call(call_li, dataasmContext)
        val rfm = fma.precall_to_call(call_li, dataasmContext)
        val rrun = run.precall_to_call(call_li, dataasmContext)
        val riv = inv.precall_to_call(call_li, dataasmContext)
        val rex = Primitive.smapcar((exc : ExceptionSpecification) =>
              exc.precall_to_call(call_li, dataasmContext), exceptions)
        // Here the exception list is compared with == rather than eq, so a new list that is equal
        // by == still lets this be returned; run goes back into fifth place on rebuild.
        if(rely eq rrel) if(guar eq rgua) if(prog eq rprg) if(fma eq rfm) if(run eq rrun) if(inv eq riv) if(rex == exceptions) this
                  else Rgdia0(vl, rrel, rgua, riv, rrun, rprg, rfm, rex)
                else Rgdia0(vl, rrel, rgua, riv, rrun, rprg, rfm, rex)
              else Rgdia0(vl, rrel, rgua, riv, rrun, rprg, rfm, rex)
            else Rgdia0(vl, rrel, rgua, riv, rrun, rprg, rfm, rex)
          else Rgdia0(vl, rrel, rgua, riv, rrun, rprg, rfm, rex)
        else Rgdia0(vl, rrel, rgua, riv, rrun, rprg, rfm, rex)
      else Rgdia0(vl, rrel, rgua, riv, rrun, rprg, rfm, rex)
      }
      // Laststep and LastExc are not descended into and are returned unchanged.
      case Laststep |  _ : LastExc => this
      case  _ :  Prime | _ : Dprime | _ : Numexpr => this
      // Unary temporal operators recurse into their one formula and rebuild only if it changed;
      // Star, Ev, Snx, Wnx, Pall and Pex follow the same shape.
      case Alw(fma) => { val rexp = fma.precall_to_call(call_li, dataasmContext)
        if (fma eq rexp) this
        else Alw(rexp) }
      case Star(fma) => { val rexp = fma.precall_to_call(call_li, dataasmContext)
        if (fma eq rexp) this
        else Star(rexp) }
      case Ev(fma) => { val rexp = fma.precall_to_call(call_li, dataasmContext)
        if (fma eq rexp) this
        else Ev(rexp) }
      // Both sides are rewritten before testing, so each side is always visited even when the
      // first already changed; Unless, Sustains and Tlprefix do likewise.
      case Until(fma1, fma2) => { val sfma1 = fma1.precall_to_call(call_li, dataasmContext)
        val sfma2 = fma2.precall_to_call(call_li, dataasmContext)
        if(fma1 eq sfma1) if(fma2 eq sfma2) this
        else Until(sfma1, sfma2)
     else Until(sfma1, sfma2) }
    case Unless(fma1, fma2) => { val sfma1 = fma1.precall_to_call(call_li, dataasmContext)
        val sfma2 = fma2.precall_to_call(call_li, dataasmContext)
        if(fma1 eq sfma1) if(fma2 eq sfma2) this
        else Unless(sfma1, sfma2)
     else Unless(sfma1, sfma2) }
    case Sustains(fma1, fma2) => { val sfma1 = fma1.precall_to_call(call_li, dataasmContext)
        val sfma2 = fma2.precall_to_call(call_li, dataasmContext)
        if(fma1 eq sfma1) if(fma2 eq sfma2) this
        else Sustains(sfma1, sfma2)
     else Sustains(sfma1, sfma2) }
    case Snx(fma) => { val rexp = fma.precall_to_call(call_li, dataasmContext)
        if (fma eq rexp) this
        else Snx(rexp) }
    case Wnx (fma) => { val rexp = fma.precall_to_call(call_li, dataasmContext)
        if (fma eq rexp) this
        else Wnx (rexp) }
    case Tlprefix(fma1, fma2) => { val sfma1 = fma1.precall_to_call(call_li, dataasmContext)
        val sfma2 = fma2.precall_to_call(call_li, dataasmContext)
        if(fma1 eq sfma1) if(fma2 eq sfma2) this
        else Tlprefix(sfma1, sfma2)
     else Tlprefix(sfma1, sfma2) }
    case Pall(fma) => { val rexp = fma.precall_to_call(call_li, dataasmContext)
        if (fma eq rexp) this
        else Pall(rexp) }
    case Pex (fma) => { val rexp = fma.precall_to_call(call_li, dataasmContext)
        if (fma eq rexp) this
        else Pex (rexp) }
    // Only the program is rewritten; the variable list vl stays.
    case Varprogexpr(vl, prog) => { val rprog = prog.precall_to_call(call_li, dataasmContext)
        if (prog eq rprog) this
        else Varprogexpr(vl, rprog) }
      case Blocked => this
      // OldXov is not mapped: reaching it throws Brancherror instead of returning a value.
      case _ : OldXov => throw Brancherror()
    }
  }
  }
