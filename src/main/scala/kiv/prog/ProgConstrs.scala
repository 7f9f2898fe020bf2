package kiv.prog

import kiv.expr.{Boxe, Diae, ExceptionSpecification, Expr, PExpr, Sdiae}

/** Constructors of programs. */
object ProgConstrs {
  def mkexprprog(fma: Expr): Prog = Exprprog(fma)
  def mkcomp(p1: Prog, p2: Prog): Prog = if (p1.skipp) p2 else if (p2.skipp) p1 else Comp(p1, p2)
}

/** Functions building program formulas and programs. */
object ProgFct {
  /** a formula of the same kind as phi (box, diamond or strong diamond) with the given parts */
  def mkprogfma(phi: Expr, prog: PExpr, fma: Expr, exceptions: List[ExceptionSpecification]): Expr = phi match {
    case _: Boxe => Boxe(prog, fma, exceptions)
    case _: Diae => Diae(prog, fma, exceptions)
    case _: Sdiae => Sdiae(prog, fma, exceptions)
    case _ => throw zentelio.util.Typeerror("mkprogfma called with " + phi.simpleClassName)
  }
  /** the optional program followed by rest; skip parts are left out */
  def mk_compound_pexpr2(optprog: Option[PExpr], rest: PExpr): PExpr = optprog match {
    case None | Some(Skip) => rest
    case Some(p) => if (rest == Skip) p else Comp(p, rest)
  }
}
