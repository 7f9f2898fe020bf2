/*
 * Builds the left and right sequent rules for temporal formulas whose leading statement is skip or
 * abort. For each statement, a predicate decides whether a formula matches, and a modify function
 * builds the premises. The test, rule and rule_arg wrappers feed these to the generic generators
 * of RuleGenerator and TLRuleGenerator. The plain rule variants hand off to the rule_arg variants,
 * which do the work through gen_tlrule_arg, and all update functions share
 * generic_update_fun_with_step.
 */
package kiv.tlrule

import kiv.expr._
import kiv.expr.Exprfuns._
import kiv.kivstate.Devinfo
import kiv.proof._
import kiv.rule._
import kiv.rule.RuleGenerator._
import kiv.tlrule.TLRuleGenerator._
import kiv.tlrule.AssignRule._
import kiv.expr.ExprConstrs._
import zentelio.util.Basicfuns._

object SkipAbort
{

  /**Skip**/

  def tl_skip_pred(phi:Expr,devinfo : Devinfo) : Boolean = {
    // A formula matches only when skipp holds on its leading statement; false is the fallback
    // given to orl, so nothing else matches.
    orl(phi.leading_stm_tlphi.skipp,false)
  }

   // leftp picks the antecedent shape (true) or the succedent shape (false). Only the premise list
   // of the result is filled; both other lists stay Nil.
   def modify_tl_skip_fun[A,B](leftp:Boolean)(phi : Expr, restseq : A, rotginfo : Goalinfo, devinfo : B) : TlRuleResult = {
     // alpha0 is the formula with its leading skip replaced; if orl falls back, it is
     // nextfinalstateformula, and equality with that value later selects the terminating premise
     // shape.
     val alpha0 =
      orl(phi.repl_leading_stm_phi(None, false),
          nextfinalstateformula)
     // nblveq (not Blocked, plus the primed equations over phi.vl) guards every premise built
     // below.
     val nblveq = mkcon(mkneg(Blocked),kiv.tl.Param.mkprimedeqs(phi.vl))
     val prem_step_dropmain_list = 
         if (leftp) {
           // A varprogexpr needs no rely/guarantee unfolding, so one premise suffices.
           if (phi.varprogexprp) {
             // prog is already a varprogexpr. then, we know exactly how to transform it
             List(TLPremise(mkcon(nblveq, alpha0), true, false)) 
           } else {
             val extrely = phi.fullrely
             val extguar = phi.fullguar
             // When the program terminates after skip, phi.fma must hold in the next state under
             // guarantee and rely.
             val prem = if (alpha0==nextfinalstateformula) {
               val prem0 = mkimp(mkcon(nblveq, nextfinalstateformula),
                                 mkcon(extguar, mkimp(extrely, mksnx(phi.fma))))
               prem0
             } else {
               // Otherwise the guarantee must hold when the program continues as the same
               // varprogexpr, and under the rely the successor alpha0 follows.
               val prem0 = mkcon(mkimp(mkcon(nblveq, mksnx(mkvarprogexpr(phi.vl, phi.prog))),
                                       extguar),
                                 mkimp(mkcon(nblveq, extrely), alpha0))
               prem0
             }
             List(TLPremise(prem, true, false))
           }
         } else {
           if (phi.varprogexprp) {
             // prog is already a varprogexpr. then, we know exactly how to transform it
             List(TLPremise(mkcon(nblveq, alpha0), true, false)) 
           } else {
             // The right-hand rely adds that phi.inv implies its double-primed form.
             val extrely = mkcon(phi.rely, mkimp(phi.inv, phi.inv.dprime_plfma))
             
           // The first premise demands phi.guar on any non-last step; the second derives the
           // successor formula under the rely.
           List(
             TLPremise(mkimp(mkcon(nblveq, mkneg(Laststep)),phi.guar),true, true),
             (if (alpha0==nextfinalstateformula) 
               TLPremise(mkimp(mkcon(nblveq,
                                     mkcon(nextfinalstateformula, extrely)),
                               mksnx(phi.fma)),
                         true, false)
              else 
                TLPremise(mkimp(mkcon(nblveq,
                                     mkcon(mkneg(Laststep), extrely)),
                               alpha0),
                         true, false))
             )
           }
         }
     TlRuleResult(prem_step_dropmain_list,Nil,Nil)
  }
  

  def tl_skip_r_test_arg(x0 :Seq, x1 : Goalinfo, x2 : Devinfo,x3 : Rulearg) : Testresult =
    gen_test_arg_right(tl_skip_pred _)(x0, x1, x2, x3)

  def tl_skip_l_test_arg(x0 :Seq, x1 : Goalinfo, x2 : Devinfo,x3 : Rulearg) : Testresult =
    gen_test_arg_left(tl_skip_pred _)(x0, x1, x2, x3)

  def tl_skip_r_test(x0 :Seq, x1 : Goalinfo, x2:Devinfo) : Testresult =
    gen_test_right(tl_skip_pred _)(x0, x1, x2)

  def tl_skip_l_test(x0 :Seq, x1 : Goalinfo, x2:Devinfo) : Testresult =
    gen_test_left(tl_skip_pred _)(x0, x1, x2)



  def tl_skip_r_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult = {
    // false selects the succedent shape of modify_tl_skip_fun.
    gen_tlrule_arg("tl skip right", modify_tl_skip_fun(false) _,true)(x0, x1, x2, x3, x4)
  }

  def tl_skip_l_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult = {
    gen_tlrule_arg("tl skip left", modify_tl_skip_fun(true) _, true)(x0, x1, x2, x3, x4)
  }


  def tl_skip_r_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    // gen_rule_right pairs the predicate with tl_skip_r_rule_arg, so both entry points share one
    // premise builder.
    gen_rule_right("tl skip right", tl_skip_pred _, tl_skip_r_rule_arg _)(x0, x1, x2, x3)

  def tl_skip_l_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    gen_rule_left("tl skip left", tl_skip_pred _, tl_skip_l_rule_arg _)(x0, x1, x2, x3)

  def update_tl_skip_r_rule(x0 : Tree, x1 : Goalinfo, x2 : Rulerestarg) : List[Goalinfo] =
    // Left and right rules share the same update function.
    generic_update_fun_with_step(x0, x1, x2)

  def update_tl_skip_l_rule(x0 : Tree, x1 : Goalinfo, x2 : Rulerestarg) : List[Goalinfo] =
    generic_update_fun_with_step(x0, x1, x2)

    

/******************************************
      Abort
*******************************************/
  def tl_abort_pred(phi:Expr,devinfo : Devinfo) : Boolean = {
    // Same test as tl_skip_pred, but on abortp.
    orl(phi.leading_stm_tlphi.abortp,false)
  }
  /**
   * Unlike skip, nothing is replaced: phi itself is the successor, so the remaining program is
   * still abort.
   */
  def modify_tl_abort_fun[A,B](leftp:Boolean)(phi : Expr, restseq : A, rotginfo : Goalinfo, devinfo : B) : TlRuleResult = {
    val nblveq = mkcon(mkneg(Blocked),kiv.tl.Param.mkprimedeqs(phi.vl))
    val prem_step_dropmain_list =
      if (leftp) {
         val prem = if (phi.varprogexprp) {
           mkcon(nblveq, phi) 
         } else {
           val extrely = phi.fullrely
	   val extguar = phi.fullguar
	   mkcon(
	     mkimp(mkcon(nblveq, mksnx(mkvarprogexpr(phi.vl, phi.prog))),
		   extguar),
	     mkimp(mkcon(nblveq, extrely), phi))
	 }
        List(TLPremise(prem,true, false))
      } else {
	if (phi.varprogexprp) {
	  List(TLPremise(mkcon(nblveq, phi),
			 true, false))
	} else {
	  val extguar = phi.fullguar
	  val extrely0 = phi.fullrely
	  // This reads fullrely and fullguar through fma1/fma2, so both must have those nested
	  // subformulas. The guarantee part extguar.fma2.fma1 becomes the premise of the rely's inner
	  // conclusion.
	  val extrely = mkcon(extrely0.fma1,mkimp(extguar.fma2.fma1,extrely0.fma2.fma2))
	// Same two-premise layout as the skip right rule, with phi in place of alpha0.
	List(TLPremise(mkimp(mkcon(nblveq,mkneg(Laststep)),phi.guar),true, true),
	     TLPremise(mkimp(mkcon(nblveq, 
				   mkcon(mkneg(Laststep), extrely)),
			     phi),
		       true, false)
             )
	}
      }
    TlRuleResult(prem_step_dropmain_list,Nil,Nil)
  }

  /**Abort**/
  def tl_abort_r_test_arg(x0 :Seq, x1 : Goalinfo, x2 : Devinfo,x3 : Rulearg) : Testresult =
    gen_test_arg_right(tl_abort_pred _)(x0, x1, x2, x3)

  def tl_abort_l_test_arg(x0 :Seq, x1 : Goalinfo, x2 : Devinfo,x3 : Rulearg) : Testresult =
    gen_test_arg_left(tl_abort_pred _)(x0, x1, x2, x3)

  def tl_abort_r_test(x0 :Seq, x1 : Goalinfo, x2:Devinfo) : Testresult =
    gen_test_right(tl_abort_pred _)(x0, x1, x2)

  def tl_abort_l_test(x0 :Seq, x1 : Goalinfo, x2:Devinfo) : Testresult =
    gen_test_left(tl_abort_pred _)(x0, x1, x2)



  def tl_abort_r_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult = {
    gen_tlrule_arg("tl abort right", modify_tl_abort_fun(false) _,true)(x0, x1, x2, x3, x4)
  }

  def tl_abort_l_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult = {
    gen_tlrule_arg("tl abort left", modify_tl_abort_fun(true) _, true)(x0, x1, x2, x3, x4)
  }


  def tl_abort_r_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    // Mirrors tl_skip_r_rule, using the abort predicate and builder.
    gen_rule_right("tl abort right", tl_abort_pred _, tl_abort_r_rule_arg _)(x0, x1, x2, x3)

  def tl_abort_l_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    gen_rule_left("tl abort left", tl_abort_pred _, tl_abort_l_rule_arg _)(x0, x1, x2, x3)

  def update_tl_abort_r_rule(x0 : Tree, x1 : Goalinfo, x2 : Rulerestarg) : List[Goalinfo] =
    // As for skip, one update function serves both sides.
    generic_update_fun_with_step(x0, x1, x2)

  def update_tl_abort_l_rule(x0 : Tree, x1 : Goalinfo, x2 : Rulerestarg) : List[Goalinfo] =
    generic_update_fun_with_step(x0, x1, x2)

}
