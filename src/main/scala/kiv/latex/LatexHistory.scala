package kiv.latex

import kiv.fileio._
import kiv.gui._
import kiv.kivstate.Systeminfo
import kiv.lemmabase.{Lemmabase, LemmainfoList}
import kiv.lemmabase.LemmainfoList.toLemmainfoList
import kiv.project.ProvedStateLock
import kiv.proof._
import kiv.proof.SeqList.toSeqList
import kiv.util.{Misc, Statistic}
import zentelio.util.ListFct._

/*****
latex tree
*****/

trait LatexHistoryTree {
  this: Tree =>

  import file._
  import DialogFct.write_status

  /** Writes only the tree picture.
    @param ginfos:goal infos of the tree
    @param filename:name of file */
  def save_latex_tree(ginfos: List[Goalinfo], filename: String) {
    overwrite_til_ok(LatexSym.latex(this, ginfos), filename)
  }

  def save_latex_tree_plus(
      ginfos: List[Goalinfo],
      nodes: List[(Int, String)],
      filename: String) {
    overwrite_til_ok(LatexSym.latex(this, ginfos, nodes), filename)
  }

  def produce_statistic_from_tree(
      lem_name: String,
      infos: List[Goalinfo]): String = {
    val prsteps = nodecount
    val uinters = interactioncount
    val auto = Statistic.not_percent(uinters, prsteps)
    val lems = Misc.get_tree_lemma_names(infos)
    // Only goals carrying spec-lemma information are considered. Those with an equal pllemmagtiseq
    // are shown once.
    val apl_gos = infos filter (_.goaltypeinfo.pllemmagoaltypeinfop)
    val pl_gos = remove_duplicates_if(
      (x: Goalinfo, y: Goalinfo) =>
        x.goaltypeinfo.pllemmagtiseq == y.goaltypeinfo.pllemmagtiseq,
      apl_gos)
    // The "used spec lemmas" item appears only when at least one such goal exists; otherwise
    // nothing is added to the list.
    val l_pl = if (!pl_gos.isEmpty) {
      val lpls = pl_gos.map(
        x =>
          if (x.goaltypeinfo.pllemmagoaltypeinfop) {
            // The label "name from spec: " is also passed as the tab prefix, and its length as the
            // offset. This lets continuation lines of the sequent line up after the label.
            val str = LatexSym.latex(
              x.goaltypeinfo.pllemmagtiname) + " from " + LatexSym.latex(
              x.goaltypeinfo.pllemmagtispec) + ": "
            str + " " + x.goaltypeinfo.pllemmagtiseq
              .pp_latex_seq_abbrevs_offset(
                Nil,
                str.length,
                """\tab{""" + str + """}""",
                true,
                LatexBasic.param_latex_short_text)
          } else {
            ""
          })
      """\item used spec lemmas:""" + lpls
        .map("\n\n" + _)
        .mkString + """
"""
    } else {
      ""
    }
    val si_rus = ProofinfoFct.simprules_of_proofextras(extra_used_of_tree)
    val la_rus = si_rus.map(_ latex_csimprule)
    """{\Huge """ ++ LatexSym.latex(lem_name) ++ """}

\vspace{5ex}

""" ++ concl_2
      .pp_latex_seq(false, LatexBasic.param_latex_short_text) ++ """

\begin{itemize}
""" ++ """\item proofsteps: """ ++ prsteps.toString ++ """
""" ++ """\item interactions: """ ++ uinters.toString ++ """
""" ++ """\item automation: """ ++ auto._1.toString ++ """.""" ++ auto._2.toString ++ """ \%
""" ++ """\item used lemmas: """ ++ (if (lems.isEmpty) "-"
                                   else lems
                                     .map((LatexSym.latex(_)))
                                     .mkString(", ")) ++ " \n" ++ """\item used simplifier rules:
""" ++ la_rus.mkString ++ """
""" ++ l_pl ++ """
               \end{itemize}"""
  }

  def produce_latex_csimprules: String = {
    val simp_rules =
      ProofinfoFct
        .simprules_of_proofextras(extra_used_of_tree) map (_ latex_csimprule)
    """


The following simplifier rules were used:
""" + simp_rules.mkString
  }

  /**
   * Starts the recursive history at level 1, with this tree as the only pending subtree, no saved
   * sequents, and a qmark of 0.
   */
  def produce_latex_history(short: String, file_name: String) {
    LatexHistory.produce_latex_history_h(
      short = short,
      lev = 1,
      st = this :: Nil,
      saved_latex_seq = Nil,
      qmark = 0,
      file_name = file_name)
  }
  /** produces a complete latex proof.
    @param short:proof mode
    @param module_name:name of the module
    @param lemma_name:name of lemma to be printed
    @param infos:goalinfo list
    @param file_name:name of file */
  def produce_latex_proof(
      short: String,
      module_name: String,
      lemma_name: String,
      infos: List[Goalinfo],
      file_name: String) {
    write_status("Saving to " + file_name + ".")
    val tprems = prems
    val nodes = nodecount
    val stats =
      tprems.produce_latex_statistics(
        nodes = nodes,
        inters = interactioncount,
        goal_infos = infos)
    val lems = tprems.produce_latex_lemmas(infos)
    val simps = produce_latex_csimprules
    val preds = tprems.produce_latex_preds(infos)
    val others = tprems.produce_latex_other_goals(infos)
    val start = concl_2.latex_start(
      thymod = module_name,
      lname = lemma_name,
      lstats = stats,
      llems = lems,
      lsimps = simps,
      lpreds = preds,
      lothers = others)
    // This call starts the file. The history written by produce_latex_history goes to the same
    // file name afterwards, so this must stay before it.
    overwrite_til_ok(start, file_name)
    write_status("Saving " + nodes + " nodes.")
    produce_latex_history(short, file_name)
  }

  //produces the sequents of a tree.

  def produce_short_latex_history(
      pmode: String,
      short: Boolean,
      infos: List[Goalinfo],
      printheus: Boolean,
      endstr: String,
      file_name: String) {
    // Starts at level 1 with this tree paired with 0 as the only pending entry and no sequents
    // collected yet.
    LatexHistory.produce_short_latex_history_h(
      pmode,
      short,
      1,
      (this, 0) :: Nil,
      infos,
      Nil,
      printheus,
      endstr,
      file_name)
  }

  /** writes the sequents of the tree between a start and an end marker.
    The generated code is meant for inclusion in some other latex file.
    @param pmode:"long","short","very short"
    @param infos:goalinfo list
    @param printheus:print heuristics used and parameter names
    @param filename */
  def produce_treeandinfoandproof(
      pmode: String,
      infos: List[Goalinfo],
      printheus: Boolean,
      filename: String) {
    val start = """%%% start of sequents

"""
    val endstr = """%%% end of sequents

"""
    // The start marker starts the file. The matching end marker is passed as endstr, so the
    // included fragment is bracketed by both.
    overwrite_til_ok(start, filename)
    // The count shown adds the premises to the node count, so it can exceed the tree's nodecount.
    write_status("Saving " + (prems.length + nodecount) + " nodes.")
    produce_short_latex_history(pmode, true, infos, printheus, endstr, filename)
  }

  /** create a latex file containing tree, sequents (for short: unique) and info
    @param pmode proof mode
    @param infos proof infos
    @param cname proof name
    @param oname optional origin name
    @param moretext additional text
    @param printheus print heuristics
    @param filename file name
    @param tree_filename name of the included tree file */
  def produce_treeandproof(
      pmode: String,
      infos: List[Goalinfo],
      cname: String,
      oname: Option[String],
      moretext: String,
      printheus: Boolean,
      filename: String,
      tree_filename: String) {
    val header = produce_statistic_from_tree(cname, infos)
    val latex_p = LatexPrint
    val start =
      latex_p.latex_default_header_plus(
        if (pmode == "very short") ",multicol" else "",
        """\pagestyle{myheadings}
\markright{""" + (if (oname.isEmpty) LatexSym.latex(cname)
                  else
                    LatexSym.latex(cname) +
                      " from " + LatexSym.latex(oname.get)) + """}""") +
        """


\begin{minipage}{\textwidth}
\begin{center}""" +
        """
\input{""" ++ tree_filename ++ """}""" ++ """
\end{center}
\end{minipage}

\vspace{5ex}""" ++ "\n\n" + header + "\n\n" + moretext + "\n\n\\vspace{3ex}\\rule{1\\textwidth}{1mm}" + (if (
                                                                                                                     pmode == "very short"
                                                                                                                   )
                                                                                                                     "\n\n\\begin{multicols}{2}"
                                                                                                                   else
                                                                                                                     "") + "\n\n\n"

    // Closes the multicols environment that start opens for "very short". The two pmode checks
    // must stay in sync or the LaTeX will not balance.
    val endstr = (if (pmode == "very short") """\end{multicols}
""" else "") + """\end{document}"""
    overwrite_til_ok(start, filename)
    write_status("Saving " + (prems.length + nodecount) + " nodes.")
    produce_short_latex_history(pmode, true, infos, printheus, endstr, filename)
  }

  /** create a latex file containing tree, sequents (for short: unique) and info
    @param pmode proof mode
    @param infos proof infos
    @param nodes additional nodes of the tree picture
    @param cname proof name
    @param oname optional origin name
    @param moretext additional text
    @param printheus print heuristics
    @param dir0 target directory */
  def save_treeandproof_h(
      pmode: String,
      infos: List[Goalinfo],
      nodes: List[(Int, String)],
      cname: String,
      oname: Option[String],
      moretext: String,
      printheus: Boolean,
      dir0: Directory) {
    val dir = dir0.truename
    val tree_filename =
      // For example, cname "foo" with oname Some("bar") gives "foo-from-bar-tree", and the main
      // file becomes dir + "foo-from-bar.tex". With oname None these are "foo-tree" and "foo.tex".
      if (oname.isEmpty) cname + "-tree" else cname + "-from-" + oname.get + "-tree"
    val ctree_filename = dir + tree_filename + ".tex"
    val filename =
      if (oname.isEmpty) dir + cname + ".tex" else dir + cname + "-from-" + oname.get + ".tex"
    write_status("Saving to " + filename + ".")
    // The tree picture is written first, to its own file; the main file then only includes it.
    save_latex_tree_plus(infos, nodes, ctree_filename) //druckt zus. knoten: kommentare!
    produce_treeandproof(
      pmode,
      infos,
      cname,
      oname,
      moretext,
      printheus,
      filename,
      tree_filename)
  }
}

/*****
LatexHistorySeqList
*****/

trait LatexHistorySeqList {
  this: SeqList =>

  /**
   * Walks seqlist and infos in step, one goal info per sequent, so infos must be at least as long
   * as seqlist or infos.head fails. Keeps only main goals whose antecedent and
   * succedent formulas all satisfy plfmap. Equal sequents are kept once, and the result comes out
   * in reverse order because entries are prepended.
   */
  def get_preds(infos: List[Goalinfo], result: List[Seq]): List[Seq] = seqlist match {
    case Nil => result
    case a :: r =>
      if (
        !(infos.head.goaltype == Maingoaltype &&
        a.ant.forall(_.plfmap) && a.suc.forall(_.plfmap))
      ) r.get_preds(infos.tail, result)
      else if (result.contains(a)) r.get_preds(infos.tail, result)
      else r.get_preds(infos.tail, a :: result)
  }

  /**
   * Same lockstep walk as get_preds. Keeps only main goals with at least one formula failing
   * plfmap. Duplicates are not removed here, and the result is reversed.
   */
  def get_other_goals(infos: List[Goalinfo], result: List[Seq]): List[Seq] = seqlist match {
    case Nil => result
    case a :: r =>
      if (
        infos.head.goaltype == Maingoaltype &&
        (a.ant.exists(!_.plfmap) || a.suc.exists(!_.plfmap))
      ) r.get_other_goals(infos.tail, a :: result)
      else r.get_other_goals(infos.tail, result)
  }

  /**
   * Keeps only sequents whose goal info is Lemmagoaltype, each equal sequent once, in reverse
   * order.
   */
  def get_lemmas(infos: List[Goalinfo], result: List[Seq]): List[Seq] = seqlist match {
    case Nil => result
    case a :: r =>
      infos.head.goaltype match {
        case Lemmagoaltype =>
          if (result.contains(a)) r.get_lemmas(infos.tail, result)
          else r.get_lemmas(infos.tail, a :: result)
        case _ => r.get_lemmas(infos.tail, result)
      }
  }

  def produce_latex_lemmas(goal_infos: List[Goalinfo]): String = {
    val lems = seqlist.get_lemmas(goal_infos, Nil)
    if (lems.isEmpty) ""
    else
      """
The following lemmas were used:
""" +
        LatexSequent.pp_latex_seqlist(
          lems,
          true,
          LatexBasic.param_latex_short_text) + """

\rule{1\textwidth}{1ex}

"""
  }

  def produce_latex_preds(goal_infos: List[Goalinfo]) = {
    val preds = seqlist.get_preds(goal_infos, Nil)
    if (preds.isEmpty) ""
    else
      """
The following first-order verification conditions remain """ +
        "open:" +
        "\n" + LatexSequent.pp_latex_seqlist(
        preds,
        true,
        LatexBasic.param_latex_short_text) +
        """

\rule{1\textwidth}{1ex}

"""
  }
  def produce_latex_other_goals(goal_infos: List[Goalinfo]) = {
    val others = seqlist.get_other_goals(goal_infos, Nil)
    if (others.isEmpty) ""
    else
      """
The following goals remain open:""" + "\n" + LatexSequent.pp_latex_seqlist(
        others,
        true,
        LatexBasic.param_latex_short_text) + """

\rule{1\textwidth}{1ex}

"""
  }
  def produce_latex_statistics(
      nodes: Int,
      inters: Int,
      goal_infos: List[Goalinfo]): String = {
    val auto = Statistic.not_percent(inters, nodes)
    // These counts come from the same functions as produce_latex_lemmas, produce_latex_preds and
    // produce_latex_other_goals. The numbers therefore match the lists printed in those sections,
    // including duplicate removal.
    val lemlen = seqlist.get_lemmas(goal_infos, Nil).length
    val predlen = seqlist.get_preds(goal_infos, Nil).length
    val otherlen = seqlist.get_other_goals(goal_infos, Nil).length
    """
Some statistics:

\begin{itemize}
""" + "\\item the tree has " + nodes.toString + " node" + (if (nodes != 1)
                                                             "s"
                                                           else "") + "\n" + "\\item there " + (inters match {
      case 0 => "were no"
      case 1 => "was one"
      case l => "were " + l.toString
    }) + " user-interaction" + (if (inters != 1) "s" else "") + "\n" + "\\item automation: " + auto._1.toString + "." + auto._2.toString + """ \%
""" + "\\item " + (lemlen match {
      case 0 => "no lemmas were"
      case 1 => "one lemma was"
      case l => (l.toString + " lemmas were ")
    }) + " used\n" + "\\item There " + (predlen match {
      case 0 => "remain no"
      case 1 => "remains one"
      case l => "remain " + l
    }) + " first-order " + "verification condition" + (if (predlen != 1) "s"
                                                        else "") + "\n" + "\\item There " + (otherlen match {
      case 0 => "remain no"
      case 1 => "remains one"
      case l => "remain " + l
    }) + " other goal" + (if (otherlen != 1) "s" else "") + "\n" + """\end{itemize}"""
  }

}

/*****
LatexHistoryLemmainfoList
*****/

trait LatexHistoryLemmainfoList {
  this: LemmainfoList =>

  import DialogFct.write_status

  /**
   * Always returns true. A lemma without a proof only produces a status message and is skipped.
   * Each proof is saved in "long" mode with no extra tree nodes, no origin name and no extra text.
   */
  def print_all_lemma_proofs_h(
      base: Lemmabase,
      savedir: Directory,
      sysinfo: Systeminfo): Boolean = lemmainfolist match {
    case Nil => true
    case linfo :: rest =>
      if (linfo.proofexistsp) {
        val na = linfo.lemmaname
        // Loads the stored proof tree and its goal infos. The goal infos are passed on so each
        // sequent is printed with its matching goal info.
        val (tree, inf) = base.load_lemma_proof_til_ok(None, na)
        val goal = inf.proofgoalinfos
        write_status("Saving " + na + " ...")
        tree.save_treeandproof_h("long", goal, Nil, na, None, "", false, savedir)
        rest.print_all_lemma_proofs_h(base, savedir, sysinfo)
      } else {
        write_status(linfo.lemmaname + " has no proof.")
        rest.print_all_lemma_proofs_h(base, savedir, sysinfo)
      }
  }
}

/*****
LatexHistoryLemmabase
*****/

trait LatexHistoryLemmabase {
  this: Lemmabase =>

  import file._

  /** Drucken aller lemmas in filename in latex format */
  def latex_all_lemmas(locks: List[ProvedStateLock], is_spec: Boolean, filename: String) {
    import LatexPrint._
    // The file is restarted with a multicol header. The index, each lemma and the trailer are then
    // added in this order, so the trailer must stay last.
    overwrite_til_ok(latex_default_header_plus(",multicol", ""), filename)
    val lems = thelemmas
    // The index is built from the same selected list that is printed below, so it lists exactly
    // the printed lemmas.
    write_til_ok(latex_lemmaindex(lems.lemmanames), filename)
    for (lem <- lems) lem.latex_one_lemma(lems, locks, is_spec, filename)
    write_til_ok(latex_default_trailor, filename)
  }

  /** Drucken aller unbewiesenen lemmas in filename in latex format */
  def latex_all_lemmas_long_only_unproved(
      locks: List[ProvedStateLock],
      is_spec: Boolean,
      filename: String) {
    import LatexPrint._
    overwrite_til_ok(latex_default_header_plus(",multicol", ""), filename)
    val lems = thelemmas.unproved_linfos
    write_til_ok(latex_lemmaindex(lems.lemmanames), filename)
    for (lem <- lems) lem.latex_one_lemma(lems, locks, is_spec, filename)
    write_til_ok(latex_default_trailor, filename)
  }

  /** Drucken aller Axiome in filename in latex format */
  def latex_all_lemmas_long_axioms(
      locks: List[ProvedStateLock],
      is_spec: Boolean,
      filename: String) {
    import LatexPrint._
    overwrite_til_ok(latex_default_header_plus(",multicol", ""), filename)
    val lems = thelemmas.axiom_linfos
    write_til_ok(latex_lemmaindex(lems.lemmanames), filename)
    for (lem <- lems) lem.latex_one_lemma(lems, locks, is_spec, filename)
    write_til_ok(latex_default_trailor, filename)
  }

  /** Drucken aller lemmas in Kurzform in filename in latex format */
  def latex_all_lemmas_short(filename: String) {
    import LatexPrint._
    overwrite_til_ok(latex_default_header, filename)
    val lems = thelemmas
    for (lem <- lems) lem.latex_one_lemma_short(lems, filename)
    write_til_ok(latex_default_trailor, filename)
  }

  /** Drucken aller unbewiesenen lemmas in Kurzform in filename in latex format */
  def latex_all_lemmas_only_unproved(filename: String) {
    import LatexPrint._
    overwrite_til_ok(latex_default_header, filename)
    val lems = thelemmas.unproved_linfos
    for (lem <- lems) lem.latex_one_lemma_short(lems, filename)
    write_til_ok(latex_default_trailor, filename)
  }

  /** Drucken aller bewiesenen lemmas (ohne Axiome) in Kurzform in filename in latex format */
  def latex_all_lemmas_very_short_only_proved(filename: String) {
    import LatexPrint._
    overwrite_til_ok(latex_default_header, filename)
    val lems =
      // Excludes axioms even when they count as proved.
      for (linfo <- thelemmas if linfo.provedp && !linfo.is_axiom) yield linfo
    for (lem <- lems) lem.latex_one_lemma_short(lems, filename)
    write_til_ok(latex_default_trailor, filename)
  }

  /** Drucken aller lemmas nur mit Name und Ziel in filename in latex format */
  def latex_all_lemmas_very_short(filename: String) {
    import LatexPrint._
    overwrite_til_ok(latex_default_header, filename)
    val strs =
      for (linfo <- thelemmas) yield
        // The offset is the length of the lemma name, while the tab prefix is the fixed text
        // "xxx".
        LatexSym.latex(linfo.lemmaname) ++ ":\\\\" ++ """\tab{xxx}""" ++ linfo.lemmagoal
          .pp_latex_goal_abbrevs_offset(
            Nil,
            linfo.lemmaname.length,
            """\tab{xxx}""",
            true,
            LatexBasic.param_latex_short_text) ++ """

"""
    // All entries are joined and written in one call between header and trailer.
    write_til_ok(strs.mkString, filename)
    write_til_ok(latex_default_trailor, filename)
  }
}
