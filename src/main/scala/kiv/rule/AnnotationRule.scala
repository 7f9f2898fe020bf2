/*
 * Implements the "annotation right" and "annotation left" proof rules, which read the assertions
 * attached to the leading annotated or labeled statement of a program formula at a sequent
 * position and turn them into a concrete rule application. selectAssertions handles the leading
 * statement, stripping or keeping it, and gathers the in-scope assertions through
 * getAssertionsInScope, which prefers proof-scoped over spec-scoped over universal non-cut
 * assertions. selectRule maps the chosen assertions to a rule name and argument. The rule_arg
 * functions then look that rule up in KivRules, check and apply it, and repackage the result under
 * the annotation rule's name. Follow-up assertions are attached again to premises whose leading
 * while or call still matches, and cut assertions taken from labels travel on as simplifier
 * assertions in the test result.
 */
package kiv.rule

import kiv.expr._
import kiv.instantiation.Instlist
import kiv.prog._
import kiv.simplifier.CsimpAssertion
import kiv.proof._
import kiv.proof.TreeConstrs.mkvtree
import kiv.kivstate.Devinfo
import kiv.lemmabase.SpeclemmabaseList._
import kiv.printer.Prettyprint._
import kiv.rule.RuleGenerator._
import kiv.gui.DialogFct
import kiv.signature.GlobalSig
import zentelio.util.Basicfuns.orl
import zentelio.util.{Brancherror, Typeerror}

// annotation right and annotation left.

object AnnotationRule {

  /**
    * Selects the rule for the annotation of phi at fpos.
    * @return The selected rule as tuple (psi, rulename, rulearg, followup assertions, csimpassertions) which can
    *         then be applied to psi.
    */
  def selectRule(seq: Seq, phi: Expr, proofname : String, unitname : String, fpos: Fmapos, annotationarg: Option[Annotationrulearg], devinfo: Devinfo, leftp: Boolean) : (Expr, String, Rulearg, List[Assertion], List[CsimpAssertion]) = {
    // selectAssertions returns five things: psi, the formula with its leading annotation handled;
    // the assertions in scope; the cut follow-ups; whether the formula is rely-guarantee (which
    // adds the "rg " or "tl " prefix below); and the csimp assertions to report.
    val (psi, assertions, cutFollowupAsserts,isRG, csimpAssertions) = selectAssertions(phi, proofname, unitname, devinfo)
    // Only the head assertion decides the rule. This depends on the order from
    // getAssertionsInScope: cut assertions come back on their own, and among several non-cut ones
    // a wf-invariant comes before the assumed invariants.
    val (rulename : String, rulearg : Rulearg, contractFollowupAssert:Option[Assertion]) = assertions match {
      case Nil =>
        ("annotation discard", Emptyarg, None)
      // Invariants are only usable in the succedent; on the left the annotation is discarded. Any
      // tail elements are assumed invariants and are conjoined into an extended argument. For
      // example, [Inv(I), AssumeInv(A1), AssumeInv(A2)] yields Whileinvariantextarg(I, fpos,
      // bound, spec, A1 ∧ A2).
      case InvariantAssertion(_, invariant, exceptions, wfbound) :: assumeinvasserts => { // a list where InvAssert(..) is the head.
        if (leftp) ("annotation discard", Emptyarg, None)
        else {
          // An empty exception list is replaced by the default diamond exception specification.
          val realexceptionspec = if(exceptions==Nil) ExceptionSpecification.default_dia else exceptions
          val rulename = if(isRG) "rg invariant right" else "invariant right"
          val rulearg = if (assumeinvasserts.isEmpty)
            Whileinvariantarg(invariant, fpos, wfbound, realexceptionspec)
          else {
            val assumeInvs = assumeinvasserts.map{case AssumeInvariantAssertion(_,inv,_,_) => inv
            case _ => // should never be reached.
              throw Brancherror()}
            Whileinvariantextarg(invariant, fpos, wfbound, realexceptionspec, FormulaFct.mk_t_f_conjunction(assumeInvs))
          }
          (rulename, rulearg,  None)
        }
      }
      // With no proper invariant the loop invariant is true, and every assumed invariant,
      // including the head, goes into the conjunction passed as the extended argument.
      case AssumeInvariantAssertion(_,assumeinv,exceptions,wfbound) :: assumeinvasserts => {
        if (leftp) ("annotation discard", Emptyarg, None)
        else {
          val realexceptionspec = if(exceptions==Nil) ExceptionSpecification.default_dia else exceptions
          val rulename = if(isRG) "rg invariant right" else "invariant right"
          val assumeInvs = assumeinvasserts.map{case AssumeInvariantAssertion(_,inv,_,_) => inv
          case _ => // should never be reached.
            // Prepending assumeinv keeps the head in the conjunction. Without it only the tail's
            // invariants would be used.
            throw Brancherror()}.::(assumeinv)
          val rulearg =  Whileinvariantextarg(GlobalSig.true_op,fpos,wfbound,realexceptionspec,FormulaFct.mk_t_f_conjunction(assumeInvs))
          (rulename, rulearg, None)
        }
      }
      // A single call assertion turns into call left or call right at the same formula position.
      case CallAssertion(_) :: Nil =>
        (if (leftp) "call left" else "call right", Fmaposarg(fpos), None)
      // A skip-call assertion is only used in the succedent; in the antecedent it is discarded.
      case SkipCallAssertion(_) :: Nil =>
        (if (leftp) "annotation discard" else "skip call", Fmaposarg(fpos), None)
      // A contract assertion becomes a program-lemma rewrite in the succedent; in the antecedent
      // it is discarded.
      case ContractAssertion(_, specname, instname, lemname, inst,contractFollowup) :: Nil => {
        if (leftp) ("annotation discard", Emptyarg, None)
        else {
          val specInstOpt = {
            // A lemma of the current unit needs no spec and instance pair. A lemma from another
            // spec is paired with its instance name, and getOrElse fills in the instance name when
            // none is given.
            if (specname.contains(unitname)) None
            else specname.map { spec => (spec, instname.getOrElse("")) }
          }

          // check_lemma_existence returns true when the lemma is not found, so a missing lemma
          // turns the contract into a discard.
          if(check_lemma_existence(lemname,specInstOpt,devinfo)) { // the lemma does not exist: discard the annotation
            ("annotation discard", Emptyarg, None)
          }
          else {
            val newInst:Instlist = // merge with the instantiation of a previous application of the same lemma
              annotationarg match {
                // The earlier argument is reused only if it was an "apply program lemma" rewrite
                // for the same spec and instance pair and the same lemma. In that case its
                // substitutions come first, followed by the new ones.
                case Some(Annotationrulearg("apply program lemma", Rewritearg(oldspecinst, oldlemname, _, oldinst, _, _), _))
                  if specInstOpt == oldspecinst && lemname == oldlemname =>
                  Instlist(oldinst.subst ++ inst.subst, oldinst.tysubst ++ inst.tysubst)
                case _ => inst
              }

            // The path is built from the formula position minus one. For position 3 it is
            // List(List(1,0,2)), with the flag false.
            val rewritePath = (List(List(1,0,fpos.thepos - 1)), false)
            // The rewrite works on the sequent with psi already put at fpos, not on the original
            // formula.
            val rewriteArg = Rewritearg(specInstOpt, lemname, seq.repl(fpos, psi), newInst, false, rewritePath)
            ("apply program lemma", rewriteArg,contractFollowup)
          }
        }
      }
      // Reached when several assertions remain and at least one is not a cut assertion. A message
      // goes to stderr and the annotation is discarded instead of failing.
      case _ if assertions.exists(!_.anycutassertp)
      =>{
        System.err.println("Illegal assertions in selectRule (multiple matching assertions including a non-cut assertion).")
        ("annotation discard", Emptyarg, None)
      }
      // Here every assertion is a cut assertion. The name is built from parts: an RG formula in
      // the succedent gives "tl assert right", and a plain one in the antecedent gives "assert
      // left".
      case _ =>
          ((if (isRG) "tl " else "") + "assert " + (if (leftp) "left" else "right"), Fmaposarg(fpos), None)
    }

    // Follow-ups come either from cut selection or from a contract, never both. Having both raises
    // a Typeerror.
    if(cutFollowupAsserts.nonEmpty && contractFollowupAssert.isDefined) throw Typeerror(List("Internal error in annotation rule: found multiple follow-up assertions."))
    val theFollowUpAsserts = if(cutFollowupAsserts.nonEmpty) cutFollowupAsserts else contractFollowupAssert.toList

    (psi, rulename, rulearg, theFollowUpAsserts, csimpAssertions)
  }

  // returns true if the lemma does not exist
  private def check_lemma_existence(lemmaname: String, specInstOpt: Option[(String, String)],
                                    devinfo: Devinfo): Boolean = {
    val sysinfo = devinfo.devinfosysinfo

    // Without a spec and instance pair, the lemma is looked for by name among the current base's
    // sequent lemmas. forall yields true when no lemma has that name, and also when the base holds
    // no lemmas.
    specInstOpt match {
      case None => {
        val base = devinfo.devinfobase
        base.theseqlemmas.forall(_.lemmaname != lemmaname)
      }
      case Some((specname, instname)) =>
       {
         val allSpecBases = sysinfo.sysdatas.speclemmabases
        // true only if get_speclemma_plus fails, i.e. the lemma is not found
        orl(allSpecBases.get_speclemma_plus(specname, instname, lemmaname) match { case _=>false},true)
      }
    }
  }

  /**
   * Splits a loop body into its first statement and the rest via split_comp. A body that is not a
   * composition becomes itself followed by Skip, so callers can always rebuild it with
   * mk_compound_pexpr2.
   */
  private def split_while_body(prog: PExpr): (PExpr, PExpr) = {
    prog match {
      case Comp(p1, p2) => p1.split_comp(p2)
      case p            => (p, Skip)
    }
  }

  /**
   * Dispatches first on the formula kind (WP formula, RG box, RG diamond, variable program
   * expression) and then on its leading statement. Only annotated, labeled and while statements
   * are accepted, and anything else throws Brancherror. The Boolean in the result is false in the
   * WP branch and true in all the others.
   */
  private def selectAssertions(phi: Expr, proofname: String, unitname: String, devinfo: Devinfo): (Expr, List[Assertion], List[Assertion], Boolean, List[CsimpAssertion]) = {
    if (phi.WPFmap) {
      val phiwpfma = phi.asInstanceOf[WPFma]
      // post is the formula with the leading statement removed entirely. It is used when the
      // annotation carries no inner program.
      val post = phiwpfma.repl_leading_stm_wpfma(None)
      val prog = phi.prog
      val exceptions = phi.exceptions
      prog.leading_stm match {
        case Labeled3(label, proc, optaction, substlist, optprog) => {
          val newphi = if (optprog.isEmpty) post else phiwpfma.repl_leading_stm_wpfma(Some(optprog.get))
          // A labeled statement takes its assertions from the specification for that label and
          // procedure. Both lists are then instantiated with the label's substitution list.
          val allassertions = SpecAssertions.specassertionsforlabel(label, proc,
            substlist, devinfo)
          val (assertions, followupAsserts) = getAssertionsInScope(proofname, unitname, allassertions)
          val substAssertions = assertions.map(
            _.subst_assertion(substlist.suvarlist, substlist.sutermlist, true, false))
          val substFollowupAssertions = followupAsserts.map(
            _.subst_assertion(substlist.suvarlist, substlist.sutermlist, true, false))
          // For invariants the annotation is stripped, and the assertions are kept only if a while
          // loop follows. Otherwise Nil is returned, and selectRule then discards the annotation.
          if (substAssertions.nonEmpty && substAssertions.head.anyinvassertp) {
            if (newphi.WPFmap && newphi.prog.leading_stm.whilep)
              (newphi, substAssertions, substFollowupAssertions, false, Nil)
            else
              (newphi, Nil, substFollowupAssertions, false, Nil)
          }
          else if (substAssertions.nonEmpty && substAssertions.head.anycontractassertp) {
            // Contract assertions are kept only if the statement after the label is a call.
            // Otherwise they are dropped in the same way.
            if (newphi.WPFmap && newphi.prog.leading_stm.callp)
              (newphi, substAssertions, substFollowupAssertions, false, Nil)
            else
              (newphi, Nil, substFollowupAssertions, false, Nil)
          }
          else if (substAssertions.nonEmpty && substAssertions.head.anycutassertp) {
            // Cut assertions keep the statement in place. The label is replaced by an Annotated
            // statement carrying the substituted assertions. The csimp assertions, however, are
            // built from the unsubstituted list.
            val newphi = phiwpfma.repl_leading_stm_wpfma(Some(Annotated(Some(label), optaction, substAssertions, optprog)))
            (newphi, substAssertions, substFollowupAssertions, false, constructSimpAssertions(assertions,label,proc))
          }
          else
            (newphi, substAssertions, substFollowupAssertions, false, Nil)
        }
        // Explicit annotations follow the same scheme without substitution, and they never produce
        // csimp assertions.
        case Annotated(optlabel, optaction, allassertions, optprog)               => {
          val newphi = if (optprog.isEmpty) post else phiwpfma.repl_leading_stm_wpfma(Some(optprog.get))
          val (assertions, followupAsserts) = getAssertionsInScope(proofname, unitname, allassertions)
          if (assertions.nonEmpty && assertions.head.anyinvassertp) {
            if (newphi.WPFmap && newphi.prog.leading_stm.whilep)
              (newphi, assertions, followupAsserts, false, Nil)
            else
              (newphi, Nil, followupAsserts, false, Nil)
          }
          else if (assertions.nonEmpty && assertions.head.anycontractassertp) {
            if (newphi.WPFmap && newphi.prog.leading_stm.callp)
              (newphi, assertions, followupAsserts, false, Nil)
            else
              (newphi, Nil, followupAsserts, false, Nil)
          }
          else if (assertions.nonEmpty && assertions.head.anycutassertp) {
            val newphi = phiwpfma.repl_leading_stm_wpfma(Some(Annotated(optlabel, optaction, assertions, optprog)))
            (newphi, assertions, followupAsserts, false, Nil)
          }
          else
            (newphi, assertions, followupAsserts, false, Nil)
        }
        // For a leading loop the assertions sit at the start of the loop body. selectInvAssert
        // removes them there and the loop is rebuilt around the shortened body. No follow-ups are
        // produced.
        case While(test, body)                                                    => {
          // select invariant -> do not strip any program statement.
          val (newbody, invasserts) = selectInvAssert(body, proofname, unitname, devinfo)
          val newphi = phiwpfma.repl_leading_stm_wpfma(Some(While(test, newbody)))
          val test2 = 1
          (newphi, invasserts, Nil, false, Nil)
        }
        case _                                                                    => throw Brancherror()
      }
    }
    else if (phi.rgboxp) {
     phi match {
        // In an RG box, cut assertions leave phi unchanged. Any other result strips the leading
        // statement, putting its inner program, if any, in its place.
        case Rgbox0(vl, rely, guar, inv, prog0, post, exceptions) =>
          prog0.leading_stm match {
            case Annotated(optlabel, optaction, allassertions, optprog) =>{
              val (assertions, followupAsserts) = getAssertionsInScope(proofname, unitname, allassertions)
              val newphi = if (!assertions.isEmpty && assertions.head.anycutassertp) phi else phi.repl_leading_stm_phi(optprog,true)
              (newphi, assertions, followupAsserts, true, Nil)
            }
            case Labeled3(label, proc, optaction, substlist, optprog)     => {
              val allassertions = SpecAssertions.specassertionsforlabel(label, proc,
                substlist, devinfo)
              val (assertions, followupAsserts) = getAssertionsInScope(proofname, unitname, allassertions)
              val substAssertions = assertions.map(
                _.subst_assertion(substlist.suvarlist, substlist.sutermlist, true, false))
              val substFollowupAssertions = followupAsserts.map(
                _.subst_assertion(substlist.suvarlist, substlist.sutermlist, true, false))
              val newphi = if (!assertions.isEmpty && assertions.head.anycutassertp) phi else phi.repl_leading_stm_phi(optprog,true)
              (newphi, substAssertions, substFollowupAssertions, true, constructSimpAssertions(assertions,label,proc))
            }
            // The box is rebuilt with the loop's new body, keeping rely, guarantee, invariant,
            // postcondition and exceptions.
            case While(test, body) => {
              val (newbody, invasserts) = selectInvAssert(body, proofname, unitname, devinfo)
              val newphi = Rgbox0(vl, rely, guar, inv, prog0.repl_leading_stm_nostep(Some(While(test, newbody))), post, exceptions)
              (newphi, invasserts, Nil, true, Nil)
            }
            case _ => throw Brancherror()
          }
                    }
      }
    else if (phi.rgdiap) {
      phi match {
        // Mirrors the RG box branch, additionally carrying the run component through unchanged.
        case Rgdia0(vl, rely, guar, inv, run, prog0, post, exceptions) =>
          prog0.leading_stm match {
            case Annotated(optlabel, optaction, allassertions, optprog) =>{
              val (assertions, followupAsserts) = getAssertionsInScope(proofname, unitname, allassertions)
              val newphi = if (!assertions.isEmpty && assertions.head.anycutassertp) phi else phi.repl_leading_stm_phi(optprog,true)
              (newphi, assertions, followupAsserts, true, Nil)
            }
            case Labeled3(label, proc, optaction, substlist, optprog)     => {
              val allassertions = SpecAssertions.specassertionsforlabel(label, proc,
                substlist, devinfo)
              val (assertions, followupAsserts) = getAssertionsInScope(proofname, unitname, allassertions)
              val substAssertions = assertions.map(
                _.subst_assertion(substlist.suvarlist, substlist.sutermlist, true, false))
              val substFollowupAssertions = followupAsserts.map(
                _.subst_assertion(substlist.suvarlist, substlist.sutermlist, true, false))
              val newphi = if (!assertions.isEmpty && assertions.head.anycutassertp) phi else phi.repl_leading_stm_phi(optprog,true)
              (newphi, substAssertions, substFollowupAssertions,true,constructSimpAssertions(assertions,label,proc))
            }
            case While(test, body) => {
              val (newbody, invasserts) = selectInvAssert(body, proofname, unitname, devinfo)
              val newphi = Rgdia0(vl, rely, guar, inv, run, prog0.repl_leading_stm_nostep(Some(While(test, newbody))), post, exceptions)
              (newphi, invasserts, Nil, true, Nil)
            }
            case _ => throw Brancherror()
          }
      }
    }
    else if (phi.varprogexprp) {
      // Variable program formulas accept only an annotated or labeled leading statement; a while
      // here throws Brancherror.
      val prog0 = phi.leading_stm_phi
      prog0 match {
        case Annotated(optlabel, optaction, allassertions, optprog) =>{
          val (assertions, followupAsserts) = getAssertionsInScope(proofname, unitname, allassertions)
          val newphi = if (!assertions.isEmpty && assertions.head.anycutassertp) phi else phi.repl_leading_stm_phi(optprog,true)
          (newphi, assertions, followupAsserts, true, Nil)
        }
        case Labeled3(label, proc, optaction, substlist, optprog)     => {
          val allassertions = SpecAssertions.specassertionsforlabel(label, proc,
            substlist, devinfo)
          val (assertions, followupAsserts) = getAssertionsInScope(proofname, unitname, allassertions)
          val substAssertions = assertions.map(
            _.subst_assertion(substlist.suvarlist, substlist.sutermlist, true, false))
          val substFollowupAssertions = followupAsserts.map(
            _.subst_assertion(substlist.suvarlist, substlist.sutermlist, true, false))
          val newphi = if (!assertions.isEmpty && assertions.head.anycutassertp) phi else phi.repl_leading_stm_phi(optprog,true)
          (newphi, substAssertions, substFollowupAssertions, true, constructSimpAssertions(assertions,label,proc))
        }
        case _ => throw Brancherror()
      }
    }
    else
      throw Brancherror()
  }

  private def replaceProgDLFma(phi: Expr, newProg: PExpr): Expr = phi match {
    // Replace program preserving box type.
    case Boxe(prog, post, excp) => Boxe(newProg, post, excp)
    case Diae(prog, post, excp) => Diae(newProg, post, excp)
    case Sdiae(prog, post, excp) => Sdiae(newProg, post, excp)
    case _ => throw Brancherror()
  }

  /**
   * Removes the annotation or label at the head of a loop body. Returns the remaining body and
   * only the invariant assertions in scope, because invariantNeeded filters out every other kind.
   * Assertions from labels are instantiated with the label's substitution.
   */
  private def selectInvAssert(body: PExpr, proofname: String, unitname: String, devinfo: Devinfo): (PExpr, List[Assertion]) = {
    split_while_body(body) match {
      case (Annotated(optlabel, optaction, assertions, optprog), restbody) => {
        // The annotation's own inner program, if present, is put back in front of the rest of the
        // body.
        val newbody = ProgFct.mk_compound_pexpr2(optprog, restbody)
        val (matchingAsserts, _) = getAssertionsInScope(proofname, unitname, assertions,
          invariantNeeded = true)
        (newbody, matchingAsserts)
      }
      case (Labeled3(label, proc, optaction, substlist, optprog), restbody)     => {
        val newbody = ProgFct.mk_compound_pexpr2(optprog, restbody)
        val allassertions = SpecAssertions.specassertionsforlabel(label, proc,
          substlist, devinfo)
        val (matchingAssertions, _) = getAssertionsInScope(proofname, unitname, allassertions,
          invariantNeeded = true)
        val substAssertions = matchingAssertions.map(
          _.subst_assertion(substlist.suvarlist, substlist.sutermlist, true, false))
        (newbody, substAssertions)
      }
      // A loop body that starts with any other statement cannot supply an invariant.
      case _                           => throw Brancherror() // the loop body starts neither with an annotated nor with a labeled statement.
    }
  }

  /**
   * Produces csimp assertions only when the head is a cut assertion. For lists from
   * getAssertionsInScope that means all are cut assertions. Each cut formula is tagged with the
   * label and procedure.
   */
  private def constructSimpAssertions(assertions:List[Assertion], lbl : String, proc : Proc): List[CsimpAssertion] = {
    if (!assertions.isEmpty && assertions.head.anycutassertp) assertions.map(
            assertion => CsimpAssertion(lbl, proc, assertion.cutfma))
          else Nil
  }

  // returns a pair (a, b) where a are must be used assertions, b are possible (not not-applicable) followup assertions
  def getAssertionsInScope(proofname: String, unitname: String, assertions: List[Assertion],
                           invariantNeeded: Boolean = false): (List[Assertion], List[Assertion]) = {
    // Proof-scoped assertions must name the current proof, spec-scoped ones the current unit, and
    // universal ones always pass. With invariantNeeded set, non-invariant assertions fail every
    // guard and fall through to false.
    val allMatches = assertions.filter(assertion => assertion.scope match {
      case ProofScope(scopeProofnames) if !invariantNeeded || assertion.anyinvassertp => scopeProofnames.contains(proofname)
      case SpecScope(scopeSpecnames) if !invariantNeeded || assertion.anyinvassertp => scopeSpecnames.contains(unitname)
      case UniversalScope if !invariantNeeded || assertion.anyinvassertp => true
      case _ => false
    })
    if (allMatches.isEmpty) (Nil, Nil)
    else {
      // Cut assertions are kept whatever their scope kind. Non-cut ones are reduced to the most
      // specific scope present, so a proof-scoped invariant and a universal invariant together
      // leave only the proof-scoped one.
      val (cutasserts, otherasserts) = allMatches.partition(_.anycutassertp)
      val (proofMatches, nonproofMatches) = otherasserts.partition(_.scope.proofscopep)
      val exactOtherAsserts =
        if (proofMatches.nonEmpty) proofMatches
        else {
          val (specMatches, universalMatches) = nonproofMatches.partition(_.scope.specscopep)
          if (specMatches.nonEmpty) specMatches else universalMatches
        }

      // Several non-cut assertions are accepted only as at most one wf-invariant plus assumed
      // invariants. They are returned with the wf-invariant first, which the InvariantAssertion
      // case of selectRule relies on. Any other mix raises a Typeerror.
      val nonCutasserts = exactOtherAsserts match {
        case Nil => Nil
        case List(assertion) => List(assertion)
        case asserts => {
          val (wfinvasserts, assumeinvasserts) = asserts.partition(_.wfinvassertp)
          // assumed invariants are queued to wf-invariants if existing
          if (wfinvasserts.size > 1 || !assumeinvasserts.forall(_.assumeinvassertp))
            throw Typeerror(List("Internal error in annotation rule: could not choose an assertion " +
              "as there are multiple non-cut assertions " + xpp(asserts) + "."))
          wfinvasserts ::: assumeinvasserts
        }
      }
      // When cut assertions exist, they are the ones used, and the non-cut ones become follow-ups.
      // Otherwise there are no follow-ups.
      if (cutasserts.isEmpty) (nonCutasserts, Nil)
      else (cutasserts, nonCutasserts)
    }
  }

  /**
   * For each premise of the applied rule, the follow-ups are put back as a fresh annotation only
   * if the premise at fpos still has the same leading while or call as the clean conclusion and
   * every follow-up matches it. Premises that fail the check are kept unchanged. The node's
   * conclusion is the original sequent.
   */
  private def addFollowupAnnotation(fpos: Fmapos, cleanConcl: Seq, realConcl: Seq,
                                    resultPrems: List[Seq],
                                    followupAsserts: List[Assertion]): Tree = {
    // cleanConcl is the sequent after psi was set, so the comparison uses the program after the
    // annotation was handled.
    val initialPhi = cleanConcl.select_fpos(fpos)
    val initialProg = getLeadingProg(initialPhi)
    val newPrems = resultPrems.map(prem =>
      if(initialProg.isDefined &&
        followupAsserts.forall(assertion =>
          leadingProgMatches(fpos, initialProg.get, prem, assertion.skipcallassertp)
            && matches(assertion, initialProg)
        )
      ) annotateLeadingProg(fpos, prem, followupAsserts)
      else prem
    )

    mkvtree[Seq,String](realConcl, newPrems, Text("annotation right"))
  }

  /**
   * Puts an unlabeled Annotated statement with the given assertions before the program, after
   * removing any leading label or annotation. The box or diamond kind and the RG components are
   * kept.
   */
  private def annotateLeadingProg(fpos: Fmapos, prem: Seq, asserts: List[Assertion]): Seq = {
    def annotateProgFma(phi: Expr): Expr = phi match {
      case Boxe(prog, post, excp) =>
        Boxe(Comp(Annotated(None,None,asserts,None), rmLeadingLabel(prog)), post, excp)
      case Diae(prog, post, excp) =>
        Diae(Comp(Annotated(None,None,asserts,None), rmLeadingLabel(prog)), post, excp)
      case Sdiae(prog, post, excp) =>
        Sdiae(Comp(Annotated(None,None,asserts,None), rmLeadingLabel(prog)), post, excp)
      case Rgbox0(vl, rely, guar, inv, prog, post, exceptions) =>
        Rgbox0(vl, rely, guar, inv, Comp(Annotated(None,None,asserts,None), rmLeadingLabel(prog)), post, exceptions)
      case Rgdia0(vl, rely, guar, inv, run, prog, post, exceptions) =>
        Rgdia0(vl, rely, guar, inv, run, Comp(Annotated(None,None,asserts,None), rmLeadingLabel(prog)), post, exceptions)
      case _ => throw Brancherror()
    }

    val samePosPhi = prem.select_fpos(fpos)
    val newPhi = samePosPhi match {
      // A premise of the form antecedent implies program formula gets only its right side
      // annotated.
      case FormulaPattern.Imp(antecedent, progfma) => FormulaFct.mk_t_f_imp(antecedent, annotateProgFma(progfma))
      case progfma => annotateProgFma(progfma)
    }
    prem.repl(fpos, newPhi)
  }

  // checks whether the premise has the given leading program at fpos
  private def leadingProgMatches(fpos: Fmapos, prog: PExpr, prem: Seq, onlyDlBoxp: Boolean): Boolean =
    orl({
      val samePosPhi = prem.select_fpos(fpos)
      val leadingProg =
        // Implication premises are inspected at their conclusion, matching the treatment in
        // annotateLeadingProg.
        if(samePosPhi.impp) getLeadingProg(samePosPhi.fma2)
        else getLeadingProg(samePosPhi)
      // contains compares the whole leading statement, so a loop whose body changed no longer
      // counts as the same program.
      leadingProg.contains(prog) && (!onlyDlBoxp || samePosPhi.boxp)
    }, false)

  /**
   * Only WP and RG formulas have a leading program here. After any label is removed, the first
   * sequential statement is returned if it is a while, or a call in a WP formula; otherwise the
   * result is None. So calls in RG formulas never get follow-ups.
   */
  private def getLeadingProg(phi: Expr): Option[Prog] = {
    if (!phi.WPFmap && !phi.RGFmap) return None
    val rmLeadingLabelProg = rmLeadingLabel(phi.prog)
    val newLeadingStm = rmLeadingLabelProg.leading_seq_stm
    if (newLeadingStm.anywhilep || (newLeadingStm.callp && phi.WPFmap)) Some(newLeadingStm)  else None
  }

  /**
   * A bare expression is returned unchanged. A leading labeled or annotated statement is replaced
   * by its inner program, or removed when it has none.
   */
  private def rmLeadingLabel(pexpr: PExpr): PExpr = {
    if(pexpr.exprp) pexpr
    else {
      val leadingstm = pexpr.leading_stm
      if (leadingstm.labeledp || leadingstm.annotatedp)
        return pexpr.repl_leading_stm_nostep(leadingstm.optProg)
      else pexpr
    }
  }

  /**
   * Applicability test, curried so callers can fix the flags and pass the rest as a function. With
   * strong false, every leading annotation or label qualifies. With strong true, it qualifies only
   * if no assertion is in scope or at least one matches the statement that follows.
   */
  def annotationPred(leftp: Boolean, strong: Boolean)(phi: Expr, devinfo: Devinfo): Boolean = {
    val proofname = devinfo.devinfosysinfo.proofname
    val unitname = devinfo.devinfosysinfo.sysunitname.name

    if (phi.WPFmap || phi.RGFmap) {
      phi.leading_seq_stm_phi match {
        case Annotated(optlabel, optaction, allassertions, optprog) => {
          val (assertions, followupasserts) = getAssertionsInScope(proofname, unitname, allassertions)
          // nextStmt is the program with the annotation replaced by its inner program. orl
          // supplies None as the alternative result.
          val nextStmt: Option[PExpr] = orl(Some(phi.prog.repl_leading_stm_nostep(optprog)), None)
          
          !strong || assertions.isEmpty || assertions.exists(matches(_, nextStmt, phi.RGFmap))
        }

        case Labeled3(label, proc, optaction, substlist, optprog) => {
          val allassertions = SpecAssertions.specassertionsforlabel(label, proc, substlist, devinfo)
          val (assertions, followupasserts) = getAssertionsInScope(proofname, unitname, allassertions)
          val nextStmt: Option[PExpr] = orl(Some(phi.prog.repl_leading_stm_nostep(optprog)), None)

          !strong || assertions.isEmpty || assertions.exists(matches(_, nextStmt, phi.RGFmap))
        }
        // A leading loop, alone or followed by more program, qualifies only if its body starts
        // with an annotation or label holding an invariant in scope.
        case While(test, prog) => {
          checkInvAssert(prog, proofname, unitname, devinfo)
        }
        case Comp(While(test, prog), prog0) => {
          checkInvAssert(prog, proofname, unitname, devinfo)

        }
        case _ => false
      }
    } else if (phi.varprogexprp) {
      val prog0 = phi.leading_stm_phi
      prog0 match {
        case Annotated(optlabel, optaction, allassertions, optprog) => {
          val (assertions, followupassertions) = getAssertionsInScope(proofname, unitname, allassertions)
          // For variable program formulas only cut assertions qualify. An empty in-scope list also
          // passes, because forall is true on an empty list.
          if (assertions.forall(_.anycutassertp)) true else false
        }

        case Labeled3(label, proc, optaction, substlist, optprog) => {
          val allassertions = SpecAssertions.specassertionsforlabel(label, proc, substlist, devinfo)
          val (assertions, followupassertions) = getAssertionsInScope(proofname, unitname, allassertions)
          if (assertions.forall(_.anycutassertp)) true else false
        }
        case _ => false
      }
    }

    else false
  }

  /**
   * True exactly when the body's first sequential statement is annotated or labeled and yields at
   * least one invariant assertion in scope.
   */
  private def checkInvAssert(body: PExpr, proofname: String, unitname: String, devinfo: Devinfo): Boolean = {
    body.leading_seq_stm match {
      case Annotated(optlabel, optaction, assertions, optprog) => {
        val (invAssert, _) = getAssertionsInScope(proofname, unitname, assertions, true)
        invAssert.nonEmpty
      }
      case Labeled3(label, proc, optaction, substlist, optprog) => {
        val assertions = SpecAssertions.specassertionsforlabel(label, proc, substlist, devinfo)
        val (invAssert, _) = getAssertionsInScope(proofname, unitname, assertions, true)
        invAssert.nonEmpty
      }
      case _ => false
    }
  }

  /**
   * Invariants need a leading while and contracts a leading call. Cut assertions always match. An
   * absent program never matches invariants or contracts. In RG formulas a contract is judged by
   * the cut check instead.
   */
  private def matches(assert: Assertion, optprog: Option[PExpr], isRG: Boolean = false): Boolean = {
    if (assert.anyinvassertp) optprog match {
      case Some(prog) => prog.leading_seq_stm match {
        case _: While => true
        case _ => false
      }
      case None => false
    }
    else if (assert.anycontractassertp && !isRG) optprog match {
      case Some(prog) => prog.leading_seq_stm match {
        case _: Call => true
        case _ => false
      }
      case None => false
    }
    else assert.anycutassertp
  }

  /**
   * The four test functions run annotationPred in weak mode inside the generic right and left
   * testers. The _arg variants also receive an explicit rule argument.
   */
  def annotation_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, ruleargs: Rulearg): Testresult = {
    val test_result_func = gen_test_arg_right(annotationPred(false,false)_)
    val test_result = test_result_func(seq, goalinfo, devinfo, ruleargs)
    test_result
  }
  def annotation_l_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, ruleargs: Rulearg): Testresult = {
    val test_result_func = gen_test_arg_left(annotationPred(true,false)_)
    val test_result = test_result_func(seq, goalinfo, devinfo, ruleargs)
    test_result
  }

  def annotation_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = {
    val test_result_func = gen_test_right(annotationPred(false,false)_)
    val test_result = test_result_func(seq, goalinfo, devinfo)
    test_result
  }
  def annotation_l_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = {
    val test_result_func = gen_test_left(annotationPred(true,false)_)
    val test_result = test_result_func(seq, goalinfo, devinfo)
    test_result
  }

  /**
   * Delegating succedent rule. The position comes from the rule argument when that kind carries
   * one, and otherwise defaults to the first succedent formula. A previous Annotationrulearg is
   * handed to selectRule so contract instantiations can be merged.
   */
  def annotation_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testresult_unused: Testresult, devinfo: Devinfo, ruleargs: Rulearg): Ruleresult = {
    val oldAnnotationArg = ruleargs match {
      case arg: Annotationrulearg => Some(arg)
      case _ => None
    }

    val fpos = if (ruleargs.fmaposargp || ruleargs.fmafmaposargp || ruleargs.whileinvariantargp || ruleargs.whileinvariantextargp || ruleargs.annotationruleargp)
      ruleargs.thefmapos
    else Fmapos(Rightloc, 1)

    val sysinfo = devinfo.devinfosysinfo
    val proofname = sysinfo.proofname
    val unitname = sysinfo.sysunitname.name
    val annotationFma = seq.select_fpos(fpos)
    
    val (psi, rulename, rulearg, followupAsserts, usedcsimpassertions) =
      selectRule(seq, annotationFma, proofname, unitname, fpos, oldAnnotationArg, devinfo, leftp = false)
    // psi replaces the formula before delegation, so the real rule works on the program with the
    // annotation stripped or converted.
    val newseq = seq.set_fpos(fpos, psi)
    // Catch the annotation (in the succedent) that is discarded.
    if (rulename == "annotation discard") {
      val tree = mkvtree[Seq, String](seq, List(newseq), Text("annotation  right"))
      return Ruleresult("annotation right", tree, Refineredtype, rulearg, Annotationrestarg(rulename, Fmaposrestarg(fpos), fpos, newseq), Proofextras(Nil))
    }
    // The chosen rule is looked up by the name selectRule produced, such as "invariant right" or
    // "tl assert right".
    val rule = KivRules.get_rule(rulename, KivRules.rules)
    // invariant right uses the extended test from WhileRules, all other rules the basic argument check
    val testresult = if (rulename == "invariant right") WhileRules.inv_r_test_arg_ext(newseq, goalinfo, devinfo, rulearg, true)
    else rule.checkArguments(newseq, goalinfo, devinfo, rulearg)
    // Notestres from the chosen rule's own check is raised as an internal Typeerror instead of
    // producing a half-built result.
    if (testresult == Notestres)
      throw Typeerror(List("Internal error in annotation rule: test for " + rulename + "  with " + xpp(rulearg) + " failed"))

    val ruleresult = rule.noninteractiveApply(newseq, goalinfo, testresult, devinfo, rulearg)
    // The tree keeps the original sequent as its conclusion and takes the delegated rule's
    // premises, so the annotation step appears as one node.
    val tree = if(followupAsserts == Nil)
      mkvtree[Seq, String](seq, ruleresult.redtree.prems, Text("annotation right"))
    else
      addFollowupAnnotation(fpos, newseq, seq, ruleresult.redtree.prems, followupAsserts)

    // create new annotationArg with rulearg
    val usedassertiontestresult = if(usedcsimpassertions.isEmpty) {
      ruleresult.redtestresult
    } else { ruleresult.redtestresult match {
      case Oktestres => Simplifierresult(usedcsimpassertions)
      case Simplifierresult(simps) => Simplifierresult(simps:::usedcsimpassertions)
      case Proofextras(pextras) => Extrasimplifierresult(usedcsimpassertions, pextras)
      case Extrasimplifierresult(simps, extras) => Extrasimplifierresult(simps:::usedcsimpassertions,extras)
      case _ => {
        DialogFct.warn("Internal error in annotation rule: Unknown testresult of rule " + rulename +
          " is ignored, but should not."); Simplifierresult(usedcsimpassertions)
      }
    }}

    // The result is named "annotation right", while the delegated rule's name, argument and tree
    // go into Annotationrulearg and Annotationrestarg, where the update function and later
    // contract merges read them back.
    ruleresult.copy(rulename="annotation right",
      redtree=tree,
      usedrulearg=Annotationrulearg(ruleresult.rulename, ruleresult.redrulearg, fpos),
      usedrestarg=Annotationrestarg(ruleresult.rulename, ruleresult.redrestarg, fpos, ruleresult.redtree),redtestresult=usedassertiontestresult)
  }

  /**
   * Antecedent counterpart. It takes the same path, but defaults to the first antecedent formula,
   * calls selectRule with leftp set, and uses the plain argument check for every rule.
   */
  def annotation_l_rule_arg(seq: Seq, goalinfo: Goalinfo, testresult_unused: Testresult, devinfo: Devinfo, ruleargs: Rulearg): Ruleresult = {
    val oldAnnotationArg = ruleargs match {
      case arg: Annotationrulearg => Some(arg)
      case _ => None
    }

    val fpos = if (ruleargs.fmaposargp || ruleargs.fmafmaposargp || ruleargs.whileinvariantargp || ruleargs.whileinvariantextargp || ruleargs.annotationruleargp)
      ruleargs.thefmapos
    else Fmapos(Leftloc, 1)

    val sysinfo = devinfo.devinfosysinfo
    val proofname = sysinfo.proofname
    val unitname = sysinfo.sysunitname.name
    val annotationFma = seq.select_fpos(fpos)
    
    val (psi, rulename, rulearg, followupAsserts, usedcsimpassertions) =
      selectRule(seq, annotationFma, proofname, unitname, fpos, oldAnnotationArg, devinfo, leftp = true)

    val newseq = seq.set_fpos(fpos, psi)
    // Catch the annotation (in the antecedent) that is discarded.
    if (rulename == "annotation discard") {
      // As on the right, a discard has the unchanged sequent with psi as its only premise.
      val tree = mkvtree[Seq, String](seq, List(newseq), Text("annotation  left"))
      return Ruleresult("annotation left", tree, Refineredtype, rulearg, Annotationrestarg(rulename, Fmaposrestarg(fpos), fpos, newseq), Proofextras(Nil))
    }
    val rule = KivRules.get_rule(rulename, KivRules.rules)

    val testresult = rule.checkArguments(newseq, goalinfo, devinfo, rulearg)
    if (testresult == Notestres)
      throw Typeerror(List("Internal error in annotation rule: test for " + rulename + "  with " + xpp(rulearg) + " failed"))

    val ruleresult = rule.noninteractiveApply(newseq, goalinfo, testresult, devinfo, rulearg)
    val tree = if(followupAsserts == Nil)
      mkvtree[Seq, String](seq, ruleresult.redtree.prems, Text("annotation left"))
    else
      addFollowupAnnotation(fpos, newseq, seq, ruleresult.redtree.prems, followupAsserts)

    // The csimp merge is the same as in the succedent version.
    val usedassertiontestresult = if(usedcsimpassertions.isEmpty) {
      ruleresult.redtestresult
    } else { ruleresult.redtestresult match {
      case Oktestres => Simplifierresult(usedcsimpassertions)
      case Simplifierresult(simps) => Simplifierresult(simps:::usedcsimpassertions)
      case Proofextras(pextras) => Extrasimplifierresult(usedcsimpassertions, pextras)
      case Extrasimplifierresult(simps, extras) => Extrasimplifierresult(simps:::usedcsimpassertions,extras)
      case _ => {
        DialogFct.warn("Internal error in annotation rule: Unknown testresult of rule " + rulename +
          " is ignored, but should not.");Simplifierresult(usedcsimpassertions)}
    }}

    ruleresult.copy(rulename="annotation left",
      redtree=tree,
      usedrulearg=Annotationrulearg(ruleresult.rulename, ruleresult.redrulearg, fpos),
      usedrestarg=Annotationrestarg(ruleresult.rulename, ruleresult.redrestarg, fpos, ruleresult.redtree), redtestresult=usedassertiontestresult)
  }

  /**
   * Applies the rule without an explicit argument. The generic right wrapper finds a position
   * accepted by annotationPred and calls annotation_r_rule_arg.
   */
  def annotation_r_rule(seq: Seq, goalinfo: Goalinfo, testresult: Testresult, devinfo: Devinfo): Ruleresult = {
    val rule_result_func = gen_rule_right("annotation right", annotationPred(false,false)_, annotation_r_rule_arg)
    val rule_result = rule_result_func(seq, goalinfo, testresult, devinfo)
    rule_result
  }
  /**
   * Left counterpart through the generic left wrapper.
   */
  def annotation_l_rule(seq: Seq, goalinfo: Goalinfo, testresult: Testresult, devinfo: Devinfo): Ruleresult = {
    val rule_result_func = gen_rule_left("annotation left", annotationPred(true,false)_, annotation_l_rule_arg)
    val rule_result = rule_result_func(seq, goalinfo, testresult, devinfo)
    rule_result
  }

  def update_annotation_r_rule(tree: Tree, goalinfo: Goalinfo, rulerestargs: Rulerestarg): List[Goalinfo] =
    // a discarded annotation uses the generic update, otherwise the update of the applied rule is used
    if (rulerestargs.rulename == "annotation discard") {
      generic_update_fun(tree, goalinfo, rulerestargs)
    }
    else {
      // The stored rule name belongs to the delegated rule. Its update receives that rule's own
      // tree and restarg, not the annotation node.
      val rule = KivRules.get_rule(rulerestargs.rulename, KivRules.rules)
      rule.update(rulerestargs.ruletree, goalinfo, rulerestargs.rulerestarg)
    }
  /**
   * Same dispatch as the succedent update, using the restarg written by annotation_l_rule_arg.
   */
  def update_annotation_l_rule(tree: Tree, goalinfo: Goalinfo, rulerestargs: Rulerestarg): List[Goalinfo] =
    if (rulerestargs.rulename == "annotation discard") {
      generic_update_fun(tree, goalinfo, rulerestargs)
    }
    else {
      val rule = KivRules.get_rule(rulerestargs.rulename, KivRules.rules)
      rule.update(rulerestargs.ruletree, goalinfo, rulerestargs.rulerestarg)
    }

  /**
   * Registers both rules for main goals only. Each wrapper bundles the test, rule, argument
   * variants and update function defined above.
   */
  val all_annotation_rules = List(
    RuleWrapper("annotation right", Set(Maingoaltype), annotation_r_test, annotation_r_rule, annotation_r_test_arg, annotation_r_rule_arg, update_annotation_r_rule),
    RuleWrapper("annotation left", Set(Maingoaltype), annotation_l_test, annotation_l_rule, annotation_l_test_arg, annotation_l_rule_arg, update_annotation_l_rule)
  )
}
