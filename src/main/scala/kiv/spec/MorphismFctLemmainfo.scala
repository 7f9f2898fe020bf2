/*
 * Carries a lemma's stored goal through a theory morphism or a mapping, rebuilding each goal kind
 * with its own transform and passing goal-less lemmas through unchanged. Under a mapping, a
 * sequent goal may split into several sequents. Each sequent becomes its own lemma, with its
 * simplifier features pruned to the uses the new sequent still supports.
 */
package kiv.spec

import kiv.expr._
import kiv.lemmabase._
import kiv.proof.Seq
import kiv.simplifier.SeqWithFeatures._
import zentelio.util._

trait MorphismFctLemmainfo {
  this : Lemmainfo0 =>

  def apply_morphism(morph : Morphism) : Lemmainfo0 = lemmagoal match {
    case Seqgoal(goalseq, vorhles) => set_thelemma(goalseq.apply_morphism(morph))
    case Declarationgoal(expr, procdecl) => set_thedecllemma(expr.apply_morphism(morph), procdecl.apply_morphism(morph))
    case Gengoal(goalgen, goalprednondec) => set_thegenlemma(goalgen.apply_morphism(morph))
    case Noethgoal(goalnoeth, goalprednondec) =>
      set_thenoethlemma(goalnoeth.ap_morphism_op(morph))
    case Nogoalseq | Nogoaldecl | Nogoalgen | Nogoalnoeth => this
  }

  /* the lemmainfo is a proof rule applied to msq. if the simpfeatures don't fit, remove
     them. */
  def set_lemma_remfeatures_if_necessary(msq : Seq) : Lemmainfo0 = {
    val extrali = simpfeatures
    // The sequent is only tested as a simplifier rule when some simplifier feature is present;
    // otherwise the flags default to false, and nothing is removed below.
    val anysimps = extrali.exists(allsimpfeatures.contains(_))
    val (simp1, rew1, weak1, _) = if(anysimps) (msq.good_as_simp_rule) else (false,false,false, Nil)
    val extrali1b = if (!anysimps || simp1) extrali
		    else Primitive.detdifference(extrali, allsimpfeatures)
    // Each step drops a feature group together, and only when that group is present and the
    // sequent fails the matching test. For example, features "forward" and "cut" with a failing
    // forward test and a passing cut test end up as just "cut".
    val extrali1a = if ((!extrali1b.contains("ws") && !extrali1b.contains("lws")) || weak1) extrali1b
		    else Primitive.detdifference(extrali1b, List("ws", "lws"))
    val extrali1 = if ((!extrali1a.contains("ss") && !extrali1a.contains("lss") && !extrali1a.contains("as") && !extrali1a.contains("las")) || rew1) extrali1a
		   else Primitive.detdifference(extrali1a, List("as", "las", "ss", "lss"))
    val extrali2 = if ((!extrali1.contains("forward") && !extrali1.contains("localforward")) || msq.good_as_forward_rule) extrali1
		   else Primitive.detdifference(extrali1, List("localforward", "forward"))
    val extrali3 = if ((!extrali2.contains("cut") && !extrali2.contains("localcut")) || msq.good_as_cut_rule) extrali2
		   else Primitive.detdifference(extrali2, List("localcut", "cut"))
    val extrali4 = if ((!extrali3.contains("elim") && !extrali3.contains("varelim")) || msq.good_as_elim_rule) extrali3
		   else Primitive.detdifference(extrali3, List("elim", "varelim"))
    set_thelemma(msq).setSimpfeatures(extrali4)
  }
  
  def apply_mapping_lemmainfo(mappi : Mapping, gspec : Spec, avars : List[Xov]) : List[Lemmainfo0] = lemmagoal match {
    case Seqgoal(sq, vorhles) =>
      val msqs = sq.apply_mapping_axiom(mappi, gspec.specvars, avars)
      val mlinfos = msqs map set_lemma_remfeatures_if_necessary
      val len = msqs.length
      // A single result keeps the original name. Several results are numbered from 1, each name
      // being the old name plus "-M", with a "0" inserted for numbers below 10.
      if (1 == len) mlinfos else
	Primitive.Map2((mlinfo : Lemmainfo0, n : Int) =>
			mlinfo.copy(lemmaname =
				 StringFct.concat(List(lemmaname, "-M", if (n < 10) "0" else "", StringFct.princ_num_to_string(n)))), mlinfos,
		       List.range(1, len + 1))
    case Declarationgoal(expr, procdecl) =>
      // Declaration, generation and Noetherian goals each yield exactly one lemma, a copy with
      // only the goal replaced.
      val lemmagoal1 = procdecl.apply_mapping_procdecl(expr, mappi, gspec, avars)
      List(copy(lemmagoal=lemmagoal1))
    case Gengoal(goalgen, goalprednondec) =>
      val lemmagoal1 = goalgen.apply_mapping_gen(mappi, gspec, avars)
      List(copy(lemmagoal=lemmagoal1))
    case Noethgoal(goalnoeth, goalprednondec) =>
      val lemmagoal1 = goalnoeth.apply_mapping_prd(mappi, gspec, avars)
      List(copy(lemmagoal=lemmagoal1))
    case Nogoalseq | Nogoaldecl | Nogoalgen | Nogoalnoeth => List(this)
  }

}
