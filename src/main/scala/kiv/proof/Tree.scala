package kiv.proof

import kiv.expr.Xov
import kiv.gui.DialogFct
import kiv.kivstate.Systeminfo
import kiv.lemmabase.{Lemmabase, Seqgoal}
import kiv.signature.Currentsig
import kiv.simplifier.Csimprule
import kiv.util.KivType
import zentelio.util.Basicfuns.fail

/**
 * A proof tree: a sequent (an open premise, a leaf) or a rule step (Vtree) with its conclusion,
 * the trees of its premises and a comment. The open premises are the leaves, numbered from 1
 * left to right.
 */
abstract class Tree extends KivType
  with kiv.lemmabase.BeginProofTree
  with kiv.latex.LatexHistoryTree
  with kiv.simplifier.PredtestTree
{
  def seqp: Boolean = false
  def concl: Seq
  /** the conclusion as a sequent (the same as concl) */
  def concl_2: Seq = concl
  def subtr: List[Tree]
  def comment: Comment
  /** the open premises, left to right */
  def prems: List[Seq] = subtr.flatMap(_.prems)
  def premno: Int = subtr.map(_.premno).sum
  /** premise no (from 1) */
  def prem(no: Int): Seq = { val ps = prems; if (no < 1 || no > ps.length) fail else ps(no - 1) }

  /** the tree with premise no replaced by tree (whose conclusion is that premise) */
  def combine(no: Int, tree: Tree): Tree
  /** the rule steps of the tree */
  def nodecount: Int = 1 + subtr.map(_.nodecount).sum
  /** the rule steps the user chose himself */
  def interactioncount: Int = {
    val own = comment match {
      case c: Cosicomment if c.comhist.histheu == GoalinfoFct.interactive_heu => 1
      case _ => 0
    }
    own + subtr.map(_.interactioncount).sum
  }
  /** the extras (used simplifier rules ...) the step at the root records */
  private def own_extras: List[Proofextra] = comment match { case c: Cosicomment => c.comhist.histextras; case _ => Nil }
  /** the extras all rule steps of the tree record */
  def extra_used_of_tree: List[Proofextra] = (own_extras :: subtr.map(_.extra_used_of_tree)).flatten.distinct
  /** the variables of the tree: of its sequents and of the extras of its steps (goal infos hold none) */
  def varsli(ginfos: List[Goalinfo]): List[Xov] =
    (concl.vars :: comment.vars :: subtr.map(_.varsli(ginfos))).flatten.distinct

  /** the tree as one step from its conclusion to its premises; the comment keeps the whole tree */
  def make_macro: Tree = make_macro_plus(comment)
  def make_macro_plus(com: Comment): Tree = {
    val com1 = com match {
      case c: Cosicomment => c.copy(comtreesp = true, comtrees = List(this))
      case _ => com
    }
    Vtree(concl, prems, com1)
  }

  /** the signature of the tree's sequents and of the extras of its steps, added to sht */
  def cursig(sht: Currentsig): Currentsig =
    subtr.foldLeft(own_extras.foldLeft(concl.cursig(sht))((s, x) => x.cursig(s)))((s, t) => t.cursig(s))

  /** the path (child numbers from the root, counted from 1) to premise no */
  def treepath_to_prem(no: Int): Treepath

  /**
   * The tree closed by the simplifier rules used, with the local lemmas among them as new open
   * premises (goals of lemma type) in front of its own premises. Returns the tree, the goal infos
   * of the new premises and the rules that are not lemmas of base. Fails when the lemma being
   * proved would be used for its own proof.
   */
  def mk_lemma_tree_plus(used: List[Csimprule], rulename: String, base: Lemmabase,
                         sysinfo: Systeminfo): (Tree, List[Goalinfo], List[Csimprule]) = {
    def localp(rule: Csimprule) = rule.csimpseqp || rule.csimpseqwithfeaturep || rule.csimpelimp || rule.csimpforwardp
    val lemmas = used.map(rule => (rule, if (localp(rule))
      base.thelemmas.find(_.lemmagoal == Seqgoal(rule.thecsimpseq)) else None))
    val locals = lemmas.flatMap(_._2).distinct
    if (locals.exists(_.lemmaname == sysinfo.proofname)) fail
    val globals = lemmas.filter(_._2.isEmpty).map(_._1)
    if (locals.isEmpty) (this, Nil, globals)
    else (Vtree(concl, locals.map(_.thelemma) :+ this, Cosicomment.system_comment(rulename, locals.length + premno, Nil)),
          locals.map(l => GoalinfoFct.init_new_lemmainfo(l.thelemma, l.lemmaname)), globals)
  }

  /**
   * Shows the tree with the goal no selected. No tree window exists, so the status line reports
   * the open goals.
   */
  def update_and_focus_tree_window(infos: List[Goalinfo], sysinfo: Systeminfo, updatep: Boolean,
                                   newwindowp: Boolean, no: Int): Systeminfo = {
    DialogFct.write_status(premno + " open goal" + (if (premno == 1) "" else "s") +
                           (if (no == 0) "" else ", goal " + no + " selected"))
    sysinfo
  }
}

/** A rule step: the conclusion, the trees of the premises and the comment (rule, heuristic ...). */
case class Vtree(concl: Seq, subtr: List[Tree], comment: Comment) extends Tree {
  def combine(no: Int, tree: Tree): Tree = {
    def comb(trees: List[Tree], n: Int): List[Tree] = trees match {
      case Nil => fail
      case t :: rest => if (n <= t.premno) t.combine(n, tree) :: rest else t :: comb(rest, n - t.premno)
    }
    Vtree(concl, comb(subtr, no), comment)
  }
  def treepath_to_prem(no: Int): Treepath = {
    def path(trees: List[Tree], i: Int, n: Int): List[Int] = trees match {
      case Nil => fail
      case t :: rest => if (n <= t.premno) i :: t.treepath_to_prem(n).thetreepath else path(rest, i + 1, n - t.premno)
    }
    Treepath(path(subtr, 1, no))
  }
}
