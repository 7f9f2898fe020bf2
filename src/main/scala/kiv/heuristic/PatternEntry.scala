/*
 * Defines the pattern entries used by proof heuristics: a sealed entry type and one case class,
 * Pattern, that holds needed and forbidden antecedent and succedent pattern formulas, a rule name,
 * a pattern rule argument and two flags. Pattern's accessors override base defaults that raise
 * Typeerror. check_and_adjust_modspec turns "insert" lemma rule names into "apply" names and looks
 * up the named lemma in the lemma bases. It then rebuilds the rule argument with the lemma sequent
 * and an adjusted substitution list. mvtise_modspec swaps pattern variables for fresh
 * metavariables, and pp_modspec prints the entry as text.
 */
package kiv.heuristic

import kiv.command.Patterns._
import kiv.expr.{Expr, Variables, Xov}
import kiv.fileio.GlobalFileDirNames
import kiv.latex.LatexPrintPatternEntry
import kiv.lemmabase.{Lemmabase, Speclemmabase}
import kiv.lemmabase.LemmainfoList.toLemmainfoList
import kiv.lemmabase.SpeclemmabaseList.toSpeclemmabaseList
import kiv.mvmatch.{PatApplyLemmaarg, PatExpr, PatRewritearg, PatRulearg}
import kiv.project.Unitname
import kiv.rule.{Emptyarg, Rulearg}
import kiv.signature.CurrentsigPatternEntry
import kiv.util.KivType
import zentelio.util.{Basicfuns, Typeerror}
//
//// Patterns and pattern entries (in proof heuristics).
//

object PatternEntry {
  /**
   * Empty formula lists, the empty rule name, Emptyarg, and both unique and once set to true.
   */
  val dummy_pattern : PatternEntry = Pattern(Nil, Nil, Nil, Nil, GlobalFileDirNames.empty_name, Emptyarg, true, true)
}

/**
 * Unless a subclass overrides them, the accessors raise Typeerror with the runtime class name, and
 * patternp and instpatternp report false.
 */
sealed abstract class PatternEntry extends KivType with LatexPrintPatternEntry with CurrentsigPatternEntry {
  def patternp : Boolean = false
  def instpatternp : Boolean = false

/**
 * By default the entry is returned unchanged; only Pattern resolves lemma references here.
 */
def check_and_adjust_modspec(spec_name : Unitname, base : Lemmabase, spbases: List[Speclemmabase]) : Either[String, PatternEntry]  = Right(this)

  def pp_modspec : String = "Non-printable modulespecifientry"

  // By default an entry cannot be converted to metavariables and raises Typeerror; Pattern
  // overrides this.
  def mvtise_modspec : PatternEntry =  throw Typeerror(List("Non-mvtisable modulespecificentry"))

  def neededantpatfmas : List[PatExpr] = throw Typeerror(List(simpleClassName + ".neededantpatfmas undefined"))
  def neededsucpatfmas : List[PatExpr] = throw Typeerror(List(simpleClassName + ".neededsucpatfmas undefined"))
  def neededantfmas : List[Expr] = throw Typeerror(List(simpleClassName + ".neededantpatfmas undefined"))
  def neededsucfmas : List[Expr] = throw Typeerror(List(simpleClassName + ".neededsucpatfmas undefined"))
  def forbiddenantpatfmas : List[PatExpr] = throw Typeerror(List(simpleClassName + ".forbiddenantpatfmas undefined"))
  def forbiddensucpatfmas : List[PatExpr] = throw Typeerror(List(simpleClassName + ".forbiddensucpatfmas undefined"))
  def patrulename : String
  def rulearg : Rulearg = throw Typeerror(List(simpleClassName + ".rulearg undefined"))

  def patrulearg : PatRulearg = throw Typeerror(List(simpleClassName + ".patrulearg undefined"))
  def patunique : Boolean = throw Typeerror(List(simpleClassName + ".patunique undefined"))
  def patonce : Boolean = throw Typeerror(List(simpleClassName + ".patonce undefined"))

}

case class Pattern(override val neededantpatfmas : List[PatExpr],
        override val neededsucpatfmas : List[PatExpr],
        override val forbiddenantpatfmas : List[PatExpr],
        override val forbiddensucpatfmas : List[PatExpr],
        override val patrulename : String,
        override val patrulearg : PatRulearg,
        override val patunique : Boolean,
        override val patonce : Boolean) extends PatternEntry {
  override def patternp = true

  /**
   * Resolves the lemma named in the rule argument and returns either an error message in Left or a
   * rebuilt Pattern.
   */
  override def check_and_adjust_modspec (spec_name : Unitname, base : Lemmabase, spbases: List[Speclemmabase]) : Either[String, PatternEntry] = {
    // The two "insert ... lemma" names and "insert spec-lemma" become their "apply" forms. For
    // example, "insert spec-lemma" becomes "apply lemma", and any other name stays as it is.
    val realpatrulename : String = patrulename match {
      case "insert lemma" => "apply lemma"
      case "insert rewrite lemma" => "apply rewrite lemma"
      case "insert spec-lemma" => "apply lemma"
      case s => s
    }
    // Rules other than the two lemma rules need no lookup, so the entry comes back unchanged.
    if(!(realpatrulename  == "apply lemma" || realpatrulename == "apply rewrite lemma")) return Right(this)
    val rewritep = realpatrulename == "apply rewrite lemma"
    // The argument type must match the rule. A type mismatch throws Typeerror rather than
    // returning Left.
    val new_arg = patrulearg match {
      case apply_arg : PatApplyLemmaarg =>
        if(rewritep) throw Typeerror(List("Internal error: rule argument is ApplyLemmaarg for rewrite lemma"))
        apply_arg.patapplylemmaoptspecinst match {
        // With a specification and instance given, the lemma is looked up in the specification
        // lemma bases, and orl supplies None as the alternative result.
        case Some((specname, instname)) =>
          val optseqinstname = Basicfuns.orl(
              Some(spbases.get_speclemma_plus_nullinstok(specname, instname, apply_arg.patapplylemmaname)), None)
          optseqinstname match {
            case None => Left("Lemma " + apply_arg.patapplylemmaname + " not found in " + specname + "[" + instname + "]")
            // The instance name that the lookup returns replaces the given one. The lemma sequent
            // is stored in the argument, and the substitution list is adjusted against that
            // sequent.
            case Some((seq, found_instname)) =>
              apply_arg.patapplylemmasulist.adjust_substlist(seq, this) match {
                case Left(errmsg) => Left(errmsg)
                case Right(new_su_list) =>
                  Right(apply_arg.copy(Some((specname, found_instname)), apply_arg.patapplylemmaname, seq, new_su_list))
              }
          }
        // With no specification instance, the lemma is looked up among this base's own sequent
        // lemmas.
        case None =>
          val optlinfo = Basicfuns.orl(
            Some(base.theseqlemmas.get_lemma(apply_arg.patapplylemmaname)), None)
          optlinfo match {
            case None =>  Left("Lemma " +  apply_arg.patapplylemmaname  + " not found")
            case Some(linfo) =>
                  apply_arg.patapplylemmasulist.adjust_substlist(linfo.thelemma, this) match {
                case Left(errmsg) => Left(errmsg)
                case Right(new_su_list) =>
                  Right(apply_arg.copy(apply_arg.patapplylemmaoptspecinst, apply_arg.patapplylemmaname, linfo.thelemma, new_su_list))
              }
          }
      }
      // Follows the same steps as the apply-lemma branch above, but works on the rewrite
      // argument's fields.
      case rewrite_arg : PatRewritearg =>
        if(!rewritep) throw Typeerror(List("Internal error: rule argument is Rewritearg, but rule is not apply rewrite lemma"))
        rewrite_arg.patrewriteoptspecinst match {
          case Some((specname, instname)) =>
            val optseqinstname = Basicfuns.orl(
              Some(spbases.get_speclemma_plus_nullinstok(specname, instname, rewrite_arg.patrewritelemmaname)), None)
            optseqinstname match {
              case None => Left("Lemma " + rewrite_arg.patrewritelemmaname + " not found in " + specname + "[" + instname + "]")
              case Some((seq, found_instname)) =>
                rewrite_arg.patrewritesulist.adjust_substlist(seq, this) match {
                  case Left(errmsg) => Left(errmsg)
                  case Right(new_su_list) =>
                    Right(rewrite_arg.copy(Some((specname, found_instname)), rewrite_arg.patrewritelemmaname, seq, new_su_list))
                }
            }
          case None =>
            val optlinfo = Basicfuns.orl(
              Some(base.theseqlemmas.get_lemma(rewrite_arg.patrewritelemmaname)), None)
            optlinfo match {
              case None =>  Left("Lemma " +  rewrite_arg.patrewritelemmaname  + " not found")
              case Some(linfo) =>
                rewrite_arg.patrewritesulist.adjust_substlist(linfo.thelemma, this) match {
                  case Left(errmsg) => Left(errmsg)
                  case Right(new_su_list) =>
                    Right(rewrite_arg.copy(rewrite_arg.patrewriteoptspecinst, rewrite_arg.patrewritelemmaname, linfo.thelemma, new_su_list))
                }
            }
        }
      // Any other argument type for a lemma rule gives Left instead of throwing.
      case _ => Left(s"Illegal rule argument for $realpatrulename")
    }
    new_arg match {
      case Left(errmsg) => Left(errmsg)
      case Right(new_arg) =>
        // The new Pattern keeps the formulas and flags but stores the normalised rule name. So an
        // "insert lemma" entry comes back as "apply lemma".
        Right(Pattern(neededantpatfmas, neededsucpatfmas, forbiddenantpatfmas, forbiddensucpatfmas,
                      realpatrulename, new_arg, patunique, patonce))
    }
  }

  /**
   * The four lists are joined in order and converted in one pass, then split back by their
   * original lengths. For lengths 2, 1, 0 and 3, x1 takes the first 2, x2 the next 1, x3 none and
   * x4 the last 3. If the conversion fails, orl falls back to this entry.
   */
  override def mvtise_modspec =
    Basicfuns.orl ({
  val fmas = List(neededantpatfmas, neededsucpatfmas, forbiddenantpatfmas, forbiddensucpatfmas).flatten
  val (mv_terms, mv_vars, mv_lams) = patspec_vars(fmas, Nil, Nil, Nil)
  val term_mvs = Variables.newnicemvs (mv_terms)
  val var_mvs = Variables.newnicevarmvs (mv_vars, mv_lams)
  /**
   * Both lists put term entries before variable entries, so the formulas and the rule argument
   * receive the same variable-to-metavariable ordering.
   */
  val vars = mv_terms ::: mv_vars
  val mvs = term_mvs ::: var_mvs
  val mfmas = mvtise_patsec_vars (fmas, vars, mvs)
  val mv_arg = patrulearg.mvtise_patspec (vars, mvs)
  val x1 = mfmas.take(neededantpatfmas.length)
  val r1 = mfmas.drop(neededantpatfmas.length)
  val x2 = r1.take(neededsucpatfmas.length)
  val r2 = r1.drop(neededsucpatfmas.length)
  val x3 = r2.take(forbiddenantpatfmas.length)
  val x4 = r2.drop(forbiddenantpatfmas.length)
  Pattern(x1, x2, x3, x4, patrulename, mv_arg, patunique, patonce)}, this)

  /**
   * Threads the three accumulators through the formulas from left to right. An empty list returns
   * the accumulators unchanged, and the first call passes Nil for each one.
   */
  def patspec_vars(patfmas : List[PatExpr], term_mvs: List[Xov], var_mvs: List[Xov], lam_mvs: List[Xov]) : (List[Xov], List[Xov], List[Xov]) =

    if(!patfmas.isEmpty)
    {val res = patfmas.head.patspec_vars(term_mvs, var_mvs, lam_mvs)
    patspec_vars(patfmas.tail, res._1, res._2, res._3)}

    else (term_mvs, var_mvs, lam_mvs)

  /**
   * Joins the printed parts in a fixed order: needed formulas, forbidden formulas, rule name, rule
   * argument and the once/unique flags.
   */
  override def pp_modspec : String = {
    val pattern = fpatpattern(neededantpatfmas, neededsucpatfmas)
    val forbidden = fpatforbidden(forbiddenantpatfmas, forbiddensucpatfmas)
    val rulena = frule(patrulename)
    val ruleargu = patrulearg.fpatrulearg
    val apply = fapply(patonce, patunique)
    pattern + forbidden + rulena + ruleargu + apply
  }

}
