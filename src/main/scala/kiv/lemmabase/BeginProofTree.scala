/*
 * Cuts a proof tree back to the steps whose lemmas and concrete simplifier rules are still valid,
 * and builds the report shown to the user. prune_invalid_parts_of_tree gathers the lemma base,
 * spec lemma goals, annotations and the cycles through the lemma being proved, then calls the
 * recursive helper. The helper walks subtrees left to right, moving goalinfos of open goals from a
 * right list to a left list. If cycles turn up, the user must confirm before the pruned tree,
 * goals and updated Systeminfo are returned.
 */
package kiv.lemmabase

import kiv.gui.DialogFct
import kiv.gui.BasicIO
import kiv.kivstate.Systeminfo
import kiv.proof.Goalinfo
import kiv.printer.Prettyprint
import kiv.proof.Tree
import kiv.proof.TreeConstrs

import kiv.project.ReloadUnit
import kiv.simplifier._
import kiv.spec.LabelAssertions2
import kiv.util.Misc
import kiv.proof.GoalinfoFct

import kiv.lemmabase.SpeclemmabaseList.toSpeclemmabaseList
import zentelio.util.StringFct.string_right_trim
import zentelio.util.{Basicfuns, ListFct, Primitive}
import zentelio.util.ScalaExtensions.ListExtensions
import zentelio.util.Primitive.detunion

trait BeginProofTree { self: Tree =>
  /**
   * There are four parallel reports: local lemma uses (name and goal, three flags, cycles), spec
   * lemma uses, each csimp rule goal with whether it is still a spec lemma goal, and labels whose
   * assertions changed.
   */
  type WhyPrunedResult = (List[((String, Lemmagoal), Boolean, Boolean, Boolean, List[List[String]])], List[((String, String, String, Lemmagoal), Boolean, Boolean, Boolean)],
                          List[(Lemmagoal, Boolean)], List[String])
  type LocalLemStatus = ((String, Lemmagoal), Boolean, Boolean, Boolean, List[List[String]])
  type SpecLemStatus = ((String, String, String, Lemmagoal), Boolean, Boolean, Boolean)

  // Keeps a node only if all lemmas and csimp rules it uses are still valid, otherwise cuts the tree there;
  // returns the pruned tree, the goalinfos of the open goals left of and right of it, and why parts were pruned
  def prune_invalid_parts_of_tree_h(local_lems:List[Lemmainfo0], annotations: List[LabelAssertions2],
                                  cycles_from_tree: List[List[String]],
                                  spec_lemgoals: List[Lemmagoal],
                                  spec_lemma_bases: List[Speclemmabase], left_goalinfos:List[Goalinfo],
                                  right_goalinfos:List[Goalinfo]) : (Tree, List[Goalinfo], List[Goalinfo], WhyPrunedResult) = {
    val subtreestar:List[Tree] = subtr
    val lemma_name_goalstar:List[(String, Lemmagoal)] = BeginProof.compute_lemma_name_goalstar(right_goalinfos, subtreestar)
    val spec_lemma_goaltypeinfo_goalstar:List[(String, String, String, Lemmagoal)] = BeginProof.compute_spec_lemma_goaltypeinfo_goalstar(right_goalinfos, subtreestar)
    // These are the concrete simplifier rules recorded in this step's history extras; an open goal
    // (seqp) contributes none.
    val concsimprules: List[Csimprule] =
      (if (seqp) List() else comment.comhist.histextras).filter(_.concretesimprulesp).flatMap(_.theconcretesimprules)
    // Assertion rules are checked through their labels against the annotations. All other rules
    // become lemma goals, which are compared by equality with spec_lemgoals.
    val (usedcsimpassertions, others) = concsimprules.partitionType[CsimpAssertion]
    val csimp_spec_lemma_goalstar = others.map({
      case Csimpseq(seq) => Seqgoal(seq)
      case Csimpseqwithfeature(seq,feat) => Seqgoal(seq)
      case Csimpnamedseq(n,t,feat,seq) => Seqgoal(seq)
      case Csimpnamedseqwithfeature(n,t,m,seq,feat) => Seqgoal(seq)
      case Csimpelim(seq) => Seqgoal(seq)
      case Csimpforward(seq) => Seqgoal(seq)
      case Csimpnamedforward(n,t,m,seq) => Seqgoal(seq)
      case CsimpDeclaration(expr,procdecl) => Declarationgoal(expr,procdecl)
      case Csimpgen(gen) => Gengoal(gen)
      case Csimplesspred(op) => Noethgoal(op)
      case CsimpAssertion(lab,proc,assertion) => ???
    })
    val labels_with_changed_assertions = ReloadUnit.changed_labels(usedcsimpassertions, annotations)
    val local_lem_statusstar:List[((String, Lemmagoal), Boolean, Boolean, Boolean, List[List[String]])] =
      BeginProof.compute_local_lem_statusstar(lemma_name_goalstar, local_lems, cycles_from_tree)
    val spec_lem_statusstar:List[((String, String, String, Lemmagoal), Boolean, Boolean, Boolean)] = spec_lemma_bases.compute_spec_lem_statusstar(spec_lemma_goaltypeinfo_goalstar)
    val csimp_spec_lem_statusstar:List[(Lemmagoal, Boolean)] = csimp_spec_lemma_goalstar.map(x => (x, spec_lemgoals.contains(x)))
    // A local lemma counts as valid only when its fourth flag is set and it lies on no cycle; spec
    // lemmas need only their fourth flag.
    val local_lems_okp = local_lem_statusstar.forall(x => x._4 && x._5.isEmpty)
    val spec_lems_okp = spec_lem_statusstar.forall(_._4)
    val csimp_spec_lems_okp = csimp_spec_lem_statusstar.forall(_._2)
    // If any check fails, this node is cut. It becomes its bare conclusion, its own goalinfo (with
    // statistic heuristic info removed) is appended to the left list, and premno goalinfos are
    // dropped from the right list without visiting the subtrees.
    val all_okp = local_lems_okp && spec_lems_okp && csimp_spec_lems_okp && labels_with_changed_assertions.isEmpty
    if (all_okp) {
      val rec_result_all =
        // This threads the left and right goalinfo lists through the subtrees in order and
        // concatenates their reports; labels are merged with detunion.
        subtreestar.foldLeft((List[Tree](),left_goalinfos,right_goalinfos,
          (List[((String,Lemmagoal),Boolean,Boolean,Boolean,List[List[String]])](),
            List[((String,String,String,Lemmagoal),Boolean,Boolean,Boolean)](),
            List[(Lemmagoal,Boolean)](),
            List[String]()))){case ((res,left_goalinfos,right_goalinfos,(why_local_lem_pruned,why_spec_lem_pruned,why_simp_spec_lem_pruned,pruned_labels)),x) =>
          // An open goal consumes the next goalinfo: if right is [g1,g2], left gains g1 and right
          // becomes [g2].
          if (x.seqp) (res:+x,left_goalinfos:+right_goalinfos.head,right_goalinfos.tail,
            (why_local_lem_pruned,why_spec_lem_pruned,why_simp_spec_lem_pruned,pruned_labels)) else
          { val (restree,restleftgis,restrightgis,(restlocallempruned,restspeclempruned,restspeclemsimppruned,rest_pruned_labels)) =
              x.prune_invalid_parts_of_tree_h(local_lems,annotations,cycles_from_tree,spec_lemgoals,spec_lemma_bases,left_goalinfos,right_goalinfos)
            (res:+restree,restleftgis,restrightgis,
              (why_local_lem_pruned:::restlocallempruned,why_spec_lem_pruned:::restspeclempruned,why_simp_spec_lem_pruned:::restspeclemsimppruned,detunion(pruned_labels,rest_pruned_labels)))
          }
        }
      // The kept node is rebuilt from the pruned subtrees, and its own statuses come before those
      // gathered below it.
      val (subtrees_all,left_goalinfos_all,right_goalinfos_all,(why_local_lem_pruned_all,why_spec_lem_pruned_all,why_simp_spec_lem_pruned_all,pruned_labels_all)) = rec_result_all
      (TreeConstrs.mkvtree(concl,subtrees_all,comment),left_goalinfos_all,right_goalinfos_all,
        (local_lem_statusstar:::why_local_lem_pruned_all,spec_lem_statusstar:::why_spec_lem_pruned_all,
                                           csimp_spec_lem_statusstar:::why_simp_spec_lem_pruned_all,detunion(labels_with_changed_assertions,pruned_labels_all)))
    } else {
      (concl,left_goalinfos:+comment.cominfo.remove_statistic_lheuinfo,
             right_goalinfos.drop(premno),(local_lem_statusstar, spec_lem_statusstar, csimp_spec_lem_statusstar,labels_with_changed_assertions))
    }

  }

  def prune_invalid_parts_of_tree(aname:String, goalinfos:List[Goalinfo], sysinfo:Systeminfo,
                                  base:Lemmabase) : (Tree, List[Goalinfo], Systeminfo, String) = {
    if (seqp) (this, goalinfos, sysinfo, "") else {
    val normalize_stepp = Misc.is_normalize_step(this)
    val (restginfos, tree) = 
      // A normalize step must have exactly one premise. Pruning starts below it, and the step is
      // put back on top afterwards.
      if (normalize_stepp) if (subtr.length != 1) BasicIO.print_error_anyfail("prune_invalid_parts_of_tree: normalize with not one premise ???") else (goalinfos, subtr(0))
      else (goalinfos, this)
    val leminfos = base.thelemmas
    // These are all cycles through aname in the graph from lemma names to the lemmas they use; a
    // local lemma on any of them is treated as invalid.
    val cycles_from_aname = BeginProof.detect_all_cycles_from_node(aname, base.thelemmas.map(x => (x.lemmaname,x.usedlemmas)))
    val spec_lemma_bases = sysinfo.sysdatas.speclemmabases
    val spec_lemgoals = spec_lemma_bases.get_all_lemmagoals_from_specbases
    val annotations = sysinfo.sysdatas.dataspec.annotations
    val (res_tree, res_goalinfos,_,(res_why_local_lem_pruned, res_why_spec_lem_pruned,res_why_simp_spec_lem_pruned,
                                    res_pruned_labels)) =
      // The left list starts empty and the given goalinfos go on the right. The left list that
      // comes back is the goal list of the pruned tree, and the leftover right list is ignored.
      tree.prune_invalid_parts_of_tree_h(leminfos, annotations, cycles_from_aname,spec_lemgoals, spec_lemma_bases, List(), restginfos)
    val pruned_tree = if (normalize_stepp) TreeConstrs.mkvtree(concl,List(res_tree),comment) else res_tree
    val new_goalinfos1 = GoalinfoFct.mark_goals(1, res_goalinfos)
    // The proof is flagged as changed, and the system info receives the new goal list.
    val new_sysinfo1 = sysinfo.setProofunchangedp(false)
    val new_sysinfo2 = new_sysinfo1.adjust_sysinfo(0, new_goalinfos1)
    // Throwing Basicfuns.fail in these mappings marks an entry to skip, so only invalid lemmas get
    // a line. Flag 2 false with flag 3 true reads "name changed", the reverse reads "goal
    // changed", both false reads "deleted", and any cycles are appended.
    val why_local_lem_prunedstar =
      Primitive.mapremove((x: LocalLemStatus) =>
        { if (x._4 && x._5.isEmpty) throw Basicfuns.fail
          (x._1._1 + ": " + ListFct.mapremove2((y: LocalLemStatus => Boolean, z: String) => if (y(x)) z else throw Basicfuns.fail,
            List[((((String, Lemmagoal), Boolean, Boolean, Boolean, List[List[String]])) => Boolean)]
              (x => !x._2 && x._3, x => !x._3 && x._2, x => !x._2 && !x._3, x => x._5.nonEmpty),
            List("name changed   ","goal changed   ","deleted   ","cycle "+(x._5.map(x => Prettyprint.pp(x)+" ").mkString))).map(Prettyprint.pp).mkString)},
        res_why_local_lem_pruned)
    // Spec lemmas follow the same scheme, prefixed by their name triple and with no cycle reason.
    val why_spec_lem_prunedstar =
      Primitive.mapremove((x: SpecLemStatus) =>
      { if (x._4) throw Basicfuns.fail
        (x._1._1 + ", " + x._1._2 + ", " + x._1._3 + ": " + ListFct.mapremove2((y: SpecLemStatus => Boolean, z: String) => if (y(x)) z else throw Basicfuns.fail,
          List[((((String, String, String, Lemmagoal), Boolean, Boolean, Boolean)) => Boolean)]
            (x => !x._2 && x._3, x => !x._3 && x._2, x => !x._2 && !x._3),
          List[String]("name changed   ","goal changed   ","deleted")).map(Prettyprint.pp).mkString)},
      res_why_spec_lem_pruned)
    // Csimp goals that are no longer spec lemma goals are printed one per line.
    val why_simp_spec_lem_prunedstar =
      Primitive.mapremove((x: (Lemmagoal, Boolean)) =>
        if (x._2) throw Basicfuns.fail else Prettyprint.pp(x._1) + "\n",
      res_why_simp_spec_lem_pruned)
    // Each non-empty report gets its heading followed by one indented line per entry; empty
    // reports are left out, and the trailing newline is trimmed afterwards.
    val messagetext1 = ListFct.mapremove2((x: List[String], y: String) => if (x.nonEmpty) (y + "\n" + x.map(e => " " + e+"\n").mkString) else throw Basicfuns.fail,
      List[List[String]](why_local_lem_prunedstar.distinct, why_spec_lem_prunedstar.distinct,why_simp_spec_lem_prunedstar.distinct,res_pruned_labels),
      List[String]("pruned local-lemmas:", "pruned spec-lemmas:","pruned csimp spec-lemmas:","labels with changed assertions:")).map(Prettyprint.pp).mkString
    val messagetext2 = string_right_trim("\n", messagetext1)
    // For each lemma other than aname that lies on a cycle, this lists the lemma followed by every
    // cycle containing it. For example, one cycle through a and b, with aname a, gives one line
    // for b followed by that cycle.
    val cyclestar =
      Primitive.remove(aname,cycles_from_aname.flatten.distinct).map(x => x +
        " " + (cycles_from_aname.filter(y => y.contains(x)).map(x => Prettyprint.pp(x)+" ").mkString))
    val cycles_showtext = if (cyclestar.nonEmpty) "The lemma(s):\n"+ cyclestar.map(x => x + "\n").mkString +
      "would lead to a cycle.\n"+ "Continue and prune the tree?" else ""
    val conf = if (cycles_showtext != "") DialogFct.confirm(cycles_showtext) else true
    // If the user declines, the line is restored and the call fails. For a lemma not modified or
    // added in this base, the lemma directory is first locked and unlocked again.
    if (!conf) {
      sysinfo.restore_line()
      if (!(base.modifiedlemmas.contains(aname) || base.addedlemmas.contains(aname))){
        val lemdir = base.lemmadir
        FileIOFuns.lockdir(lemdir); FileIOFuns.unlockdir(lemdir)
      }
      throw Basicfuns.fail
    }
    (pruned_tree, new_goalinfos1, new_sysinfo2, messagetext2)
  }}

}
