/*
 * Splits a program formula into its leading statement and the rest, renaming the variables that
 * statement assigns to fresh ones. The test functions decide which antecedent or succedent formula
 * qualifies. The rule functions take a position from the argument or from RuleIO.get_position and
 * pass modify_dl_split_fun, set for left or right, to RuleGenerator.gen_rule_arg_nosplit, which
 * builds the step from the returned formulas.
 */
package kiv.rule

import kiv.expr._
import kiv.kivstate.Devinfo
import kiv.prog._
import kiv.proof._
import kiv.signature.{DefNewSig, GlobalSig}
import zentelio.util.Basicfuns

object SplitRewrite {

 /*************************************************************************************
  * Split: "Beta-reduction" of box and diamond formulas
  **************************************************************************************/

  def split_r_test_phi(phi: Expr) = {
    // Only program formulas are candidates. A true box with default exceptions is rejected when
    // its program is more than the leading statement: for a unit-typed statement, when the program
    // differs from it; otherwise, unless the program is a single parallel assignment whose right
    // side is that statement.
    if (phi.WPFmap) {
      if (phi.fma.truep && phi.exceptions == ExceptionSpecification.default_box) {
        val lstm = phi.prog.leading_stm
        val cond1 = lstm.typ == GlobalSig.unit_type
        if(if(cond1) phi.prog.leading_stm != phi.prog
           else (!phi.prog.parasgp ||
             phi.prog.assignlist1.length != 1 ||
             !phi.prog.assignlist1(0).asInstanceOf[Assign].asgp ||
             phi.prog.assignlist1(0).asInstanceOf[Assign].term != lstm)) //if lstm is not a term, phi.prog is no assignment with rhs lstm
          false
        else true
      }
      else true
    }
    else false
  }

  /**
   * Passes every program formula except a diamond over a non-compound program whose assigned
   * variables get_values_for_vars can read off the chosen formula.
   */
  def split_l_test_phi(phi: Expr): Boolean = {
    if (phi.WPFmap) {
      // a diamond is not split if the values of the assigned variables can be read off its postcondition
      if (phi.diap &&
        !phi.prog.compp &&
        !Basicfuns.orl({
          // Under default exceptions this is the postcondition. With a false postcondition it is
          // the first exception's formula when there are exactly two, or the last one's when the
          // last is a default exception and all earlier ones are false. Any other shape fails, and
          // the formula counts as splittable.
          val x_eq_x0 =
            if(phi.exceptions == ExceptionSpecification.default_dia)
              phi.fma
            else if(phi.fma.falsep && phi.exceptions.length == 2)
              phi.exceptions.head.fma
            else if(phi.fma.falsep && !phi.exceptions.last.opexceptionp && phi.exceptions.init.forall(_.fma.falsep))
              phi.exceptions.last.fma
            else throw Basicfuns.fail
          FormulaFct.get_values_for_vars(phi.prog.asgvars, x_eq_x0, Nil)
          // Values were found, so the diamond is not split; a failure anywhere in the block makes
          // orl yield true instead.
          false
        }, true))
        false else true
    }
    else false
  }
  
  /**
   * Returns the 1-based left position of the first qualifying diamond, e.g. index 2 gives
   * Fmapos(Leftloc, 3); fails when there is none.
   */
  def get_first_split_left(fmas: List[Expr]): Fmapos = {
    val res = fmas indexWhere (phi => phi.diap && split_l_test_phi(phi))
    if (res == -1) throw Basicfuns.fail;
    Fmapos(Leftloc, res+1);
  }

  def modify_dl_split_fun(leftp: Boolean)(phi: Expr, restseq: Seq, devinfo: Devinfo): List[Expr] = {
    val theFma = phi.split_leadingstm;
    val leadingProg = theFma.prog;
    val gamma = restseq.ant;
    val delta = restseq.suc;
    val newSeq = TreeConstrs.mkseq(theFma :: gamma, delta);

    val seqvars = newSeq.vars;
    val seqavars = seqvars;
    
    val asgVars = leadingProg.asgvars;
    // Fresh variables that avoid every variable of the sequent, which is why theFma was added to
    // it; they stand for the values after the leading statement in the postcondition and in every
    // exception formula.
    val newAsgVars = DefNewSig.new_xov_list(asgVars, seqvars, seqavars, true);

    val newPhi = theFma.fma.replace(asgVars, newAsgVars, false);
    val newExceptions: List[ExceptionSpecification] =
      theFma.exceptions.map(_.repl_exc(asgVars, newAsgVars, false));
    // Every exception but the last must be an operation exception, since the default case below
    // reads op from each earlier one.
    assert(newExceptions.init.forall(_.opexceptionp))
    
    // Each exception yields a case: the statement raises it with the assigned variables equal to
    // the fresh ones, conjoined with the renamed exception formula; other outcomes are blocked by
    // false.
    val exceptionCases = newExceptions.map(_ match {
      case OpExceptionSpecification(op, expr) => {
        val rexpr = expr.replace(asgVars, newAsgVars, false)
        FormulaFct.mk_t_f_con(ExprConstrs.mkdia(leadingProg, GlobalSig.false_op,
          List(OpExceptionSpecification(op, Exprfuns.mk_con_equation(asgVars, newAsgVars)),
            DefaultExceptionSpecification(GlobalSig.false_op))),
          rexpr)
      }
      case DefaultExceptionSpecification(expr) => {
        val rexpr = expr.replace(asgVars, newAsgVars, false)
        val forbiddenExcs = newExceptions.init map
          (x => OpExceptionSpecification(x.asInstanceOf[OpExceptionSpecification].op, GlobalSig.false_op))
        FormulaFct.mk_t_f_con(ExprConstrs.mkdia(leadingProg, GlobalSig.false_op,
          forbiddenExcs :+
            DefaultExceptionSpecification(Exprfuns.mk_con_equation(asgVars, newAsgVars))),
          rexpr)
      }
    })
      
    if (leftp) {
      // For leading statement x := x + 1 and fresh x0, this is <x := x + 1>(x = x0) conjoined with
      // the rest of the formula over x0.
      val regularCase =
        FormulaFct.mk_t_f_con(ExprConstrs.mkdia(leadingProg,
                           Exprfuns.mk_con_equation(asgVars, newAsgVars), 
                           ExceptionSpecification.default_dia),
         newPhi)

      // A diamond keeps the cases as they are. A box puts the negated termination formula of the
      // statement in front. Any other kind has each case conjoined with phi.
      if(phi.diap) regularCase :: exceptionCases
      else if(phi.boxp) {
        val terminationGoal =
          Sdiae(leadingProg, GlobalSig.true_op, ExceptionSpecification.default_box)
        FormulaFct.mk_t_f_neg(terminationGoal) :: regularCase :: exceptionCases
      }
      else (regularCase :: exceptionCases).map(FormulaFct.mk_t_f_con(phi, _))
    }
    else {
      // On the right the normal case is an implication, and each exception case is negated.
      val regularCase =
        FormulaFct.mk_t_f_imp(ExprConstrs.mkdia(leadingProg,
                           Exprfuns.mk_con_equation(asgVars, newAsgVars),
                           ExceptionSpecification.default_dia),
         newPhi)
      val negatedExceptionCases = exceptionCases.map(goal => FormulaFct.mk_t_f_neg(goal))
      
      // Diamonds and the remaining kinds also need the statement to terminate; boxes do not.
      if(phi.diap) {
        val terminationGoal = 
          Sdiae(leadingProg, GlobalSig.true_op, ExceptionSpecification.default_box)
        terminationGoal :: regularCase :: negatedExceptionCases
      }
      else if(phi.boxp) regularCase :: negatedExceptionCases
      else {
        val terminationGoal = 
          Sdiae(leadingProg, GlobalSig.true_op, ExceptionSpecification.default_box)
        terminationGoal :: regularCase :: negatedExceptionCases
      }
    }
  }

  def split_r_test[A, B](seq: Seq, goalinfo: A, devinfo: B): Testresult =
      // The succedent is screened with split_l_test_phi, as split_l_test does for the antecedent.
      if (seq.suc.exists(split_l_test_phi)) Oktestres else Notestres;

  def split_r_test_arg (seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = {
        // With an empty argument, the goal needs a main succedent formula and its first succedent
        // formula must qualify. With a position argument, the position must be on the right; a
        // position that cannot be selected counts as not applicable.
        if ((arg.emptyargp && (goalinfo.sucmainfmano != 0) && split_l_test_phi(seq.suc.head)) ||
            (arg.fmaposargp && (arg.thefmapos.theloc.rightlocp) && Basicfuns.orl(split_l_test_phi(seq.select_fpos(arg.thefmapos)), false)))
  	  Oktestres else Notestres;
      }

  def split_r_rule_arg (seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    RuleGenerator.gen_rule_arg_nosplit(Rightloc, "split right", modify_dl_split_fun(false))(seq, goalinfo, testres, devinfo, arg)

  def split_r_rule (seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
    val pos = RuleIO.get_position(seq.suc, "split right", split_l_test_phi)
    val the_pos = Fmapos(Rightloc, pos)
    split_r_rule_arg(seq, goalinfo, testres, devinfo, Fmaposarg(the_pos))
  }

  def split_l_test[A, B](seq: Seq, goalinfo: A, devinfo: B): Testresult =
    if (seq.ant.exists(split_l_test_phi))
      Oktestres 
    else 
      Notestres

  def split_l_test_arg (seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if ((arg.emptyargp && (goalinfo.antmainfmano != 0) && split_l_test_phi(seq.ant.head)) ||
      (arg.fmaposargp && (arg.thefmapos.theloc.leftlocp) && Basicfuns.orl(split_l_test_phi(seq.select_fpos(arg.thefmapos)), false)))
      Oktestres
    else
      Notestres

  def split_l_rule_arg (seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    RuleGenerator.gen_rule_arg_nosplit(Leftloc, "split left", modify_dl_split_fun(true))(seq, goalinfo, testres, devinfo, arg)

  def split_l_rule (seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
    // Positions on the left are chosen with split_l_test_phi, the predicate used by
    // split_l_test.
    val pos = RuleIO.get_position(seq.ant, "split left", split_l_test_phi)
    val the_pos = Fmapos(Leftloc, pos)
    split_l_rule_arg(seq, goalinfo, testres, devinfo, Fmaposarg(the_pos))
  }

  def update_split_l_rule (tree: Tree, goalinfo: Goalinfo,
          rulerestarg: Rulerestarg): List[Goalinfo] = RuleGenerator.generic_update_fun (tree, goalinfo, rulerestarg);

  def update_split_r_rule (tree: Tree, goalinfo: Goalinfo, rulerestarg: Rulerestarg): List[Goalinfo] = RuleGenerator.generic_update_fun (tree, goalinfo, rulerestarg);

 /*************************************************************************************
  * End split
  **************************************************************************************/
}
