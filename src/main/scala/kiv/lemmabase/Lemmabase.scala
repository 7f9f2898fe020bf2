package kiv.lemmabase

import kiv.expr.Xov
import kiv.fileio.Directory
import kiv.gui.DialogFct
import kiv.kivstate.Systeminfo
import kiv.lemmabase.LemmainfoList.toLemmainfoList
import kiv.project.{Devgraph, Unitname}
import kiv.proof.{Goalinfo, Proofinfo, Tree}
import kiv.signature.Currentsig
import kiv.spec.{FunDef, Mapping, Morphism, Spec}
import kiv.util.{KivType, Misc}
import zentelio.util.Basicfuns
import zentelio.util.Primitive.adjoin

/**
 * The lemmas of a unit, as stored in its lemma directory: the directory, the write date of the
 * stored base when it was read, whether the base has changed since, the lemmas changed (proofs
 * included) and added since, proofs and infos used only for looking at them, and the recursive
 * definitions of the unit's functions. The proofs are stored in files of their own.
 */
case class Lemmabase(lemmadir: Directory, thelemmas: List[Lemmainfo0], basedate: Long, changedp: Boolean,
                     modifiedlemmas: List[String], addedlemmas: List[String], usedtrees: List[(String, Tree)],
                     usedinfos: List[(String, Proofinfo)], recdefs: List[Recdef])
  extends KivType with BeginProofLemmabase with FileIOFunsLemmabase with kiv.latex.LatexHistoryLemmabase
{
  def base_needs_savep: Boolean = changedp || modifiedlemmas.nonEmpty || addedlemmas.nonEmpty
  /** the lemmas whose statements are sequents */
  def theseqlemmas: List[Lemmainfo0] = thelemmas.filter(_.lemmagoal.seqgoalp)
  def mapBase(f: Lemmainfo0 => Lemmainfo0): Lemmabase = copy(thelemmas = thelemmas.map(f))
  /** the base without the proofs held in memory */
  def remove_trees_from_base(): Lemmabase = mapBase(_.copy(optproof = None, optproofinfo = None))

  /**
   * The base read from disc (changed there since this one was read) with the lemmas this base
   * changed or added kept as they are here.
   */
  def merge_lemmabase(stored: Lemmabase): Lemmabase = {
    val own = modifiedlemmas ::: addedlemmas
    val merged = stored.thelemmas.map(l =>
      if (own.contains(l.lemmaname)) thelemmas.find(_.lemmaname == l.lemmaname).getOrElse(l) else l)
    val added = thelemmas.filter(l => addedlemmas.contains(l.lemmaname) && !stored.thelemmas.exists(_.lemmaname == l.lemmaname))
    copy(thelemmas = merged ::: added, recdefs = stored.recdefs)
  }

  /**
   * Stores the proof tree of the lemma name (with the goal infos of its premises) in the base:
   * the lemmas it uses are those of its lemma goals, it is complete when no main goal is open,
   * and it is valid as far as the proof goes.
   */
  def update_lemma(name: String, tree: Tree, ginfos: List[Goalinfo], sysinfo: Systeminfo): (Systeminfo, Lemmabase) = {
    val linfo = thelemmas.get_lemma(name)
    val hist = if (sysinfo.sysoptions.loghistoryfortheoremsp) Lemmainfo.update_lemma_history(linfo.histinfo, "proof changed")
               else linfo.histinfo
    val linfo1 = linfo.copy(usedlemmas = Misc.get_tree_lemma_names(ginfos), proofexistsp = true,
                            proofsteps = tree.nodecount, useractions = tree.interactioncount,
                            maingoals = tree.prems.zip(ginfos).collect { case (seq, gi) if gi.isMainGoal => seq },
                            validity = linfo.validity.filter(_.siginvalidp), histinfo = hist,
                            optproof = Some(tree), optproofinfo = Some(Proofinfo(ginfos, tree.extra_used_of_tree)))
    val base1 = copy(thelemmas = thelemmas.subst_linfo(name, linfo1), changedp = true,
                     modifiedlemmas = adjoin(name, modifiedlemmas))
    (sysinfo.compute_lemma_hierarchy_sysinfo(base1), base1)
  }

  /**
   * Saves the base with the proofs of the lemmas changed since the last save and of the lemmas
   * names (as far as they are in memory), under the lock of the lemma directory, after merging
   * with the stored base if that changed. When the base cannot be saved it stays unsaved.
   */
  def save_lemmas_param(names: List[String], sysinfo: Systeminfo, csig: Currentsig): Lemmabase = {
    val dir = lemmadir
    DialogFct.write_status("Saving the theorem base of " + sysinfo.sysunitname.pp_unitname + " ...")
    FileIOFuns.lockdir(dir)
    Basicfuns.orl({
      val (_, base1) = reload_base_if_necessary(Some(csig))
      val tosave = (base1.modifiedlemmas ::: names).distinct
      for (l <- base1.thelemmas if tosave.contains(l.lemmaname) && l.proofexistsp && l.proofstoredp) {
        FileIOFuns.save_tree_til_ok(l.lemmaproof, dir.truename + l.prooffilename)
        l.optproofinfo.foreach(FileIOFuns.save_proofinfo_til_ok(_, dir.truename + l.infofilename))
      }
      val (savedp, base2) = base1.copy(changedp = false, modifiedlemmas = Nil, addedlemmas = Nil).save_lemmabase_res(dir)
      FileIOFuns.unlockdir(dir)
      if (savedp) base2 else base1
    }, { FileIOFuns.unlockdir(dir); Basicfuns.fail })
  }

  /** the lemmas under the morphism (the proofs stay behind) */
  def apply_morphism(morph: Morphism): Lemmabase =
    copy(thelemmas = remove_trees_from_base().thelemmas.map(_.apply_morphism(morph)),
         recdefs = recdefs.map(_.apply_morphism(morph)))
  /** the lemmas under the mapping of the generic spec gspec to the actual variables avars */
  def apply_mapping_lemmabase(mapping: Mapping, gspec: Spec, avars: List[Xov]): Lemmabase =
    copy(thelemmas = remove_trees_from_base().thelemmas.flatMap(_.apply_mapping_lemmainfo(mapping, gspec, avars)),
         recdefs = recdefs.flatMap(_.apply_mapping(mapping, gspec.specvars, avars)))
  def apply_mapmorph_on_base(mapmorph: Mapmorph): Lemmabase = mapmorph match {
    case Mmorphism(morph) => apply_morphism(morph)
    case Mmapping(mapping, gspec, avars) => apply_mapping_lemmabase(mapping, gspec, avars)
  }

  /** the recursive definitions of the unit that the lemma bases below it do not have already */
  def recdefs_of_base(unitname: Unitname, specbases: List[Speclemmabase], dvg: Devgraph): List[Recdef] = {
    val below = specbases.flatMap(_.speclbbases.flatMap(_.instlbrecdefs))
    recdefs.filterNot(below.contains)
  }
}

object Lemmabase {
  /** the base of a new lemma directory: no lemmas */
  val default_lemmabase: Lemmabase = Lemmabase(Directory(""), Nil, 0L, false, Nil, Nil, Nil, Nil, Nil)
}

/** A recursive definition of a function (none when it is not of the form the heuristics use). */
case class Recdef(optfundef: Option[FunDef]) extends KivType {
  def apply_morphism(morph: Morphism): Recdef = Recdef(optfundef.map(_.apply_morphism(morph)))
  /** the definition under the mapping; none survives when the function is not mapped to one function */
  def apply_mapping(mapping: Mapping, genvars: List[Xov], actvars: List[Xov]): List[Recdef] = optfundef match {
    case Some(fundef) => fundef.apply_mapping(mapping, genvars, actvars).map(fd => Recdef(Some(fd))).toList
    case None => List(this)
  }
}
