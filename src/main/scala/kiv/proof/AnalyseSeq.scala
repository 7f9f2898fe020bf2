/*
 * Starts a proof from a sequent. analyse_seq normalizes the sequent with remnumexpr and, unless
 * basic rules are chosen, dl_simp_seq, then returns the normalizing tree and the goal infos of its
 * open premises. analyse_proof runs analyse_seq and records the step in the system info. A step
 * that changes the sequent becomes a macro with a system-made comment.
 */
package kiv.proof

import kiv.heuristic.{Lsimpheuinfo}
import kiv.kivstate.Systeminfo
import kiv.lemmabase.Lemmabase
import kiv.proof.TreeConstrs.{mkvtree}
import kiv.printer.Prettyprint._
import kiv.gui.BasicIO
import kiv.rule.Emptyarg
import kiv.simplifier.Csimprule

import zentelio.util.{Primitive,Typeerror}

trait AnalyseSeq{ this:Seq =>

def analyse_seq (base : Lemmabase, sysinfo : Systeminfo) : (Tree,List[Goalinfo]) =
{
val seq1 = this.remnumexpr
val tr1 = if (this == seq1) this else mkvtree(this, List(seq1), Text("normalize"))
val ant_len = this.ant.length
val suc_len = this.suc.length


val gi = GoalinfoFct.init_new_maininfo(ant_len, 0, suc_len)
val ginfo =  gi.set_simpheupredtest_flags(Lsimpheuinfo(true, true))
val opts = sysinfo.sysoptions
/**
 * With basic rules the sequent is kept as it is; otherwise the DL simplifier yields (premise,
 * goalinfo) pairs.
 */
val prmgis = opts.usebasicrulesp match {case true => List((seq1, ginfo))
				case _ => kiv.rule.DLNormalize.dl_simp_seq(seq1, ginfo, false, true)}
// Exactly one premise is expected; zero or several raise a Typeerror.
if(prmgis.length  != 1) throw Typeerror(List("Not one premise in analyse_seq???"))

val(a_tree0,infos0,used_rules) = (mkvtree(this, List(prmgis.head._1), Text("normalize")), List(prmgis.head._2), List[Csimprule]())
if(a_tree0.seqp && !used_rules.isEmpty) BasicIO.print_info("", ("Analyse seq used some simplifier rules: \n\n" + xpp(used_rules) +"\n\nPlease inform a system maintainer!"))

val (a_tree1,infos1,used_globals) =if(a_tree0.seqp) (a_tree0, infos0, List())
				   else a_tree0.make_macro.mk_lemma_tree_plus(used_rules, "normalize", base, sysinfo)

val extras = if(used_globals.isEmpty)List()
	     else List(Concretesimprules(used_globals))
if(a_tree1.seqp) (this, infos0)
  else if(infos0.isEmpty) (a_tree1.make_macro_plus (Text("normalize")), infos0)
	else if(a_tree1.prems == List(this)) (this,infos0)
		else {val comhist = History(1, GoalinfoFct.system_heu, "normalize",  Emptyarg, infos1.length, extras)
		      val com = Cosicomment("",comhist, Goalinfo.default_goalinfo, false, List())
		      // Numbers the premises' goal infos 1..n in tree path order, so three infos get paths
		      // extended by 1, 2 and 3; the original main info follows at n+1.
		      val newinfos = Primitive.Map2((g: Goalinfo, no: Int) => g.copy(goaltreepath = g.goaltreepath.inc_treepath(no)),
						  infos1,List.range(1,infos1.length+1))
		      (a_tree1.make_macro_plus (com), newinfos ::: List(infos0.head.copy(goaltreepath = ginfo.goaltreepath.inc_treepath(infos1.length+1))))}
}

def analyse_proof (base : Lemmabase, sysinfo:Systeminfo) : (Systeminfo,Tree,List[Goalinfo]) =
{
val sysdata = sysinfo.sysdatas
val(tree1,seq_infos1) = this.analyse_seq (base, sysinfo)
/**
 * A bare sequent counts as zero proof steps, any other tree as one.
 */
val proof_steps = if(tree1.seqp) 0 else 1
val sysinfo1 = sysinfo.adjust_sysinfo(proof_steps, seq_infos1)
(sysinfo1.setProofunchangedp(true), tree1, seq_infos1)
}

}
