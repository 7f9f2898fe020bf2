/*
 * Walks a program term recursively, threading one Currentsig accumulator through every subterm, so
 * each case returns the signature it received extended by its parts' symbols. In a nested call
 * such as a cursig (b cursig sht), b's symbols are added before a's. Symbols of called procedures,
 * thrown operations and match variables are adjoined explicitly with cursig_adjoin. Skip, Abort
 * and Pblocked add nothing. A Precall term stops the walk with a user error.
 */
package kiv.signature

import kiv.expr.{Expr, PExpr}
import kiv.prog._
import zentelio.util.Usererror

trait CurrentsigProg { self: Prog =>
  def cursig(sht: Currentsig): Currentsig = {
    self match {
      case Parasg1(assignlist1) =>
        // Each assignment's symbols are added through cursig_list, starting from sht.
        Currentsig.cursig_list((x: Assign, s: Currentsig) => x.cursig(s), assignlist1, sht)
      case x: BinaryProg           => x.prog1 cursig (x.prog2 cursig sht)
      // The condition and branches are read from the program's own fields, not bound by this
      // pattern.
      case _: AnyIf                =>
        // the else branch defaults to skip
        bxp cursig (prog1 cursig (optprog2 getOrElse Skip cursig sht))
      case TryCatch(expr, handlers) =>
        expr cursig Currentsig.cursig_list((x: ExceptionHandler, s: Currentsig) => x.cursig(s), handlers, sht)
      case MatchProg(matchvar, matchcases) =>
        // The match variable is adjoined after the symbols of every case.
        Currentsig.cursig_adjoin(matchvar.xovsym, matchvar,
          Currentsig.cursig_list((x: MatchCase, s: Currentsig) => x.cursig(s), matchcases, sht))
      // The thrown operation is adjoined after the symbols of its type.
      case Throw0(op1, ty)                     => Currentsig.cursig_adjoin(op1.opsym, op1, ty cursig sht)
      case While(bxp, prog1)                   => bxp cursig (prog1 cursig sht)
      case Itlwhile(bxp, prog1)                => bxp cursig (prog1 cursig sht)
      case Loop(prog1, cxp)                    => prog1 cursig (cxp cursig sht)
      case Call(proc1, apl1)                   => Currentsig.cursig_adjoin(proc1.procsym, proc1, apl1 cursig sht)
      case Bcall(proc1, apl1, cxp)             => Currentsig.cursig_adjoin(proc1.procsym, proc1, apl1 cursig (cxp cursig sht))
      case x: AnyLet                           =>
        // The body is collected first, then the declared variables.
        Currentsig.cursig_list((v: Vdecl, s: Currentsig) => v.cursig(s), x.vdl, x.prog cursig sht)
      case Skip                                => sht
      case Abort                               => sht
      case x: AnyChoose                        =>
        // Order of collection: prog2, prog, simplebxp, then the choose variables.
        Currentsig.cursig_list((e: Expr, s: Currentsig) => e.cursig(s), x.choosevl,
          x.simplebxp cursig (x.prog cursig (x.prog2 cursig sht)))
      case Forall(forallvl, bxp, prog1, sub)   =>
        // The substitution sub is not collected in this case.
        Currentsig.cursig_list((e: Expr, s: Currentsig) => e.cursig(s), forallvl, bxp cursig (prog1 cursig sht))
      case Pblocked                            => sht
      case Pstar(prog1)                        => prog1 cursig sht
      case When(prog1)                         => prog1 cursig sht
      case IntPar(lbl1, prog1, lbl2, prog2, _, _) =>
        // Both labels and both branches are collected; the last two fields are ignored.
        lbl1 cursig (prog1 cursig (lbl2 cursig (prog2 cursig sht)))
      case Await(bxp)             => bxp cursig sht
      case Atomic(_, bxp, prog1)  => bxp cursig (prog1 cursig sht)
      case Exprprog(fma)          => fma cursig sht
      // Precall terms are rejected here instead of yielding a signature.
      case Precall(_, _)          => throw Usererror(List("cursig called for precall"))
      case Annotated(_, optaction, assertionlist, optProg) =>
        // An absent action leaves sht unchanged; assertions build on that result, and the optional
        // program builds on theirs.
        val csigact = if (optaction.isEmpty) sht else optaction.get.cursig(sht)
        val csigal = Currentsig.cursig_list((a: Assertion, s: Currentsig) => a.cursig(s), assertionlist, csigact)
        optProg match {
          case Some(prog1) => prog1.cursig(csigal)
          case None        => csigal
        }
      case Labeled3(_, proc1, optaction, substlist1, optProg) =>
        // Unlike Annotated, the procedure symbol is adjoined first, before the action, the
        // substitution list and the optional program.
        val csigproc = Currentsig.cursig_adjoin(proc1.procsym, proc1, sht)
        val csigact = if (optaction.isEmpty) csigproc else optaction.get.cursig(csigproc)
        val csigsu = substlist1.cursig(csigact)
        optProg match {
          case Some(prog1) => prog1.cursig(csigsu)
          case None        => csigsu
        }
      case ReturnProg0(_, retexpr, ty) =>
        // The return type is collected before the optional returned expression.
        val sht1 = ty.cursig(sht)
        if (retexpr.nonEmpty) retexpr.get.cursig(sht1) else sht1
      case ReturnAsg(optXov, body) =>
        // The body is collected first, and the optional variable is added on top.
        if (optXov.nonEmpty) optXov.get.cursig(body cursig sht) else body cursig sht
    }

  }

  /**
   * Full signature of the program, starting from an empty accumulator.
   */
  def currentsig: Currentsig = cursig(Currentsig.empty_currentsig)
}
