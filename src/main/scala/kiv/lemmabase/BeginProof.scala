package kiv.lemmabase

import kiv.proof.{Goalinfo, Seq, Tree}

/** Checks of the lemmas a proof uses, when the proof is begun again. */
object BeginProof {
  /** the open premises among the trees, each with its goal info (infos: those of the trees' premises, in order) */
  private def open_goals(infos: List[Goalinfo], trees: List[Tree]): List[(Goalinfo, Seq)] = trees match {
    case Nil => Nil
    case t :: rest =>
      if (t.seqp) (infos.head, t.concl) :: open_goals(infos.tail, rest)
      else open_goals(infos.drop(t.premno), rest)
  }

  /** the lemmas of the unit (name, statement) that open premises among the trees stand for */
  def compute_lemma_name_goalstar(infos: List[Goalinfo], trees: List[Tree]): List[(String, Lemmagoal)] =
    open_goals(infos, trees).collect { case (gi, seq) if gi.goaltypeinfo.lemmagoaltypeinfop =>
      (gi.goaltypeinfo.thelemmagtinfo, Seqgoal(seq)) }

  /** the lemmas of specifications (specification, instance, name, statement) open premises stand for */
  def compute_spec_lemma_goaltypeinfo_goalstar(infos: List[Goalinfo], trees: List[Tree]): List[(String, String, String, Lemmagoal)] =
    open_goals(infos, trees).collect { case (gi, seq) if gi.goaltypeinfo.pllemmagoaltypeinfop =>
      (gi.goaltypeinfo.pllemmagtispec, gi.goaltypeinfo.pllemmagtiinst, gi.goaltypeinfo.pllemmagtiname, Seqgoal(seq)) }

  /**
   * For each used lemma (name, statement): whether the name is still there, whether the statement
   * is (under any name), whether the lemma of that name still has it, and the cycles it lies on.
   */
  def compute_local_lem_statusstar(lemmas: List[(String, Lemmagoal)], linfos: List[Lemmainfo0], cycles: List[List[String]])
      : List[((String, Lemmagoal), Boolean, Boolean, Boolean, List[List[String]])] =
    lemmas.map { case lem@(name, goal) =>
      val named = linfos.find(_.lemmaname == name)
      (lem, named.isDefined, linfos.exists(_.lemmagoal == goal), named.exists(_.lemmagoal == goal),
       cycles.filter(_.contains(name)))
    }

  /** the cycles through node in the graph (node, its successors): each as the nodes from node on */
  def detect_all_cycles_from_node(node: String, graph: List[(String, List[String])]): List[List[String]] = {
    val succs = graph.toMap
    def paths(path: List[String]): List[List[String]] =
      succs.getOrElse(path.head, Nil).distinct.flatMap(next =>
        if (next == node) List(path.reverse)
        else if (path.contains(next)) Nil
        else paths(next :: path))
    paths(List(node))
  }
}
