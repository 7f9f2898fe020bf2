package kiv.rule

import kiv.expr._
import kiv.proof._
import kiv.proof.TreeConstrs.mkvtree
import kiv.kivstate.Devinfo
import zentelio.util.Basicfuns.fail
 

  
  /**
   * Represents a simple rule with exactly one formula as an argument. The formula in
   * question either has to be a formula in the antecedent (location = Leftloc) or
   * the succedent (location = Rightloc).
   *   
   * @param location  The location of the formula
   * @param rotateFirst True if the formulas before the selected one must be rotated to the
   *                    end of the sequent.
   *
   */
 
abstract class SimpleRule(val location : Fmaloc, val rotateFirst : Boolean,
                                   override val name : String, override val goalTypes : Set[Goaltype])
extends Rule(name, goalTypes) {
/**
 * Checks whether a rule can be applied to a formula. 
 *
 * @param phi The formula the rule is (tried to be) applied to.
 * @param devinfo Information about the development, e.g. the currently loaded algebras. 
 * @return true only if the rule is applicable to the given formula. 
 */
  def check(phi : Expr, devinfo : Devinfo) : Boolean

  def modify(phi : Expr, restseq : Seq, devinfo : Devinfo) : List[Expr]

  final override def check(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = {
    // Applicable as soon as any formula on the chosen side passes the formula check.
    if(getAntSuc(seq).exists(check(_, devinfo)))
      Oktestres
    else
      Notestres
  }

  final override def checkArguments(seq : Seq, goalinfo : Goalinfo,
                           devinfo : Devinfo, args: Rulearg) : Testresult = {
    val fmas = getAntSuc(seq)
    val res = args match {
      // With no argument, only the first formula on the side is considered.
      case Emptyarg => fmas.nonEmpty && check(fmas.head, devinfo)
      // Positions in Fmaposarg are 1-based, so valid values run from 1 to the number of formulas.
      case Fmaposarg(pos) => pos.theloc == location && pos.thepos > 0 &&
                        pos.thepos <= fmas.size && check(fmas(pos.thepos - 1), devinfo)
      case _ => false
    }
    if (res) Oktestres else Notestres
  }

  final override def interactiveApply(seq: Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult = {
    val pos = RuleIO.get_position(getAntSuc(seq), name, (f: Expr) => check(f, devinfo))
    val arg = Fmaposarg(Fmapos(location, pos))
    noninteractiveApply(seq, goalinfo, testres, devinfo, arg)
  }

  final override def noninteractiveApply(seq: Seq, goalinfo : Goalinfo, testres : Testresult,
                                devinfo : Devinfo, args: Rulearg) : Ruleresult = {
    // Converts to a 0-based index; an empty argument selects the first formula.
    val pos = args match {
      case Emptyarg => 0
      case Fmaposarg(fmapos) => fmapos.thepos - 1
      case _ => throw fail
    }

    // After rotating by pos, the selected formula sits at index 0.
    val (newSeq, newPos) =
      if (rotateFirst)
        (rotate(seq, pos), 0)
      else
        (seq, pos)

    // get formula at selected position and the remaining formulas in the antecedent and succedent
    val (formula, restAnt, restSuc) = Fmapos(location, newPos + 1).get_fma_and_rest(newSeq)
    // Each returned formula yields one premise; an empty list closes the goal.
    val newFormulas = modify(formula, Seq(restAnt, restSuc), devinfo)
    // The new formula replaces the selected one in place, so the other formulas keep their
    // positions.
    val newPremises : List[Seq] = newFormulas.map(newphi => updateAntSucWithFun(newSeq,
                                                                           _.updated(newPos, newphi)))
    // The conclusion is the original goal, while the premises are built from the rotated sequent.
    val tree = mkvtree(seq, newPremises, Text(name))
    Ruleresult(name, tree, Refineredtype, args, Fmaposrestarg(Fmapos(location, pos + 1)), testres)
  }

  private def getAntSuc(seq: Seq) : List[Expr] = location match {
    case Leftloc => seq.ant
    case Rightloc => seq.suc
  }

  private def updateAntSucWithFun(seq: Seq, f : (List[Expr]) => List[Expr]) : Seq = location match {
    case Leftloc => Seq(f(seq.ant), seq.suc)
    case Rightloc => Seq(seq.ant, f(seq.suc))
  }

  // moves the first count formulas of the selected side to its end
  private def rotate(seq: Seq, count: Int) : Seq =
    // For example, [a, b, c, d] with count 2 becomes [c, d, a, b].
    updateAntSucWithFun(seq, (fmas: List[Expr]) => {val erg = fmas.drop(count); erg ::: fmas.slice(0, count)})
}
