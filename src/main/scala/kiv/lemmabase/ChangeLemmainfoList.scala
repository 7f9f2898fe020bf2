/*
 * Updates lemma entries in the lemma base when their goal, type, name or comment changes, and
 * recomputes their validity flags. Each method reads the current lemmainfolist and returns a new
 * list without changing the old one. The recursive methods wrap each intermediate result with
 * toLemmainfoList, so each step sees the changes made before it. When a goal changes, every lemma
 * whose usedlemmas names the changed lemma is marked through add_to_invalid_usedchanged.
 * change_linfos_intern first collects renamings and deletions over all pairs and applies the
 * renamings only at the end.
 */
package kiv.lemmabase

import kiv.fileio.GlobalFileDirNames
import kiv.kivstate.Systeminfo
import kiv.printer.Prettyprint.xpp
import kiv.signature.Currentsig
import kiv.project.Unitname;
import kiv.proof.Seq
import kiv.spec.Theorem
import kiv.lemmabase.LemmainfoList.toLemmainfoList
import zentelio.util.Usererror
import zentelio.util.Basicfuns._
import zentelio.util.Primitive._

/**
 * The self type mixes this into LemmainfoList, which makes lemmainfolist and the list operations
 * such as get_lemma and subst_linfo available here.
 */
trait ChangeLemmainfoList { this: LemmainfoList =>
  /*8* change lemma data *8*/

  def change_lemma_intern(na0: String, newseq: Seq, flags: List[String], com: String,
  change_alwaysp: Boolean, linfo: Lemmainfo0, sysinfo: Systeminfo): List[Lemmainfo0] =
   {
    // A proof counts as present if either proofexistsp or proofstoredp holds; only then does a
    // goal change add Seqchanged.
    val proof_exp = (linfo.proofexistsp || linfo.proofstoredp);
    val vali = linfo.validity;
    val was_sigp = vali.contains(Siginvalid);
    val sequnchp = (Seqgoal(newseq) == linfo.lemmagoal);
    // Example: old validity List(Siginvalid), a proof is present and the goal changed, so
    // Siginvalid is dropped and Seqchanged and Proofsiginvalid are added. With no proof,
    // Siginvalid is only dropped. An unchanged goal keeps the old validity.
    val new_vali = (if (!sequnchp) detunion(if (proof_exp) List(Seqchanged) else Nil,
                                            detunion(if (proof_exp && was_sigp) List(Proofsiginvalid)
                                                     else Nil, remove(Siginvalid, vali)))
                    else vali);
    // Goal and comment are always overwritten, even when change_alwaysp is false and the goal is
    // unchanged.
    val linfo1 = linfo.copy(lemmagoal = Seqgoal(newseq), lemmacomment = com, validity = new_vali);
    // A changed goal drops the "copied" entry from the incoming flags.
    val outflags = if (sequnchp) flags else remove("copied", flags);
    val hist =
      if(!sequnchp && sysinfo.sysoptions.loghistoryfortheoremsp)
        Lemmainfo.update_lemma_history(linfo1.histinfo, "changed")
      else linfo1.histinfo
    val linfo2 = // if nothing relevant changed
      // With an unchanged goal and change_alwaysp false, the flags argument is ignored and the old
      // simpfeatures and history are kept.
      if (!change_alwaysp && sequnchp) linfo1 else linfo1.copy(simpfeatures = outflags, histinfo = hist);
    val new_lemmas = toLemmainfoList(lemmainfolist).subst_linfo(na0, linfo2);
    if (sequnchp) new_lemmas
    /* if goal changed, we go through all of them and check whether na0 is used in there;
    if so, we add it to the usedchanged entry */
    else
      // Every lemma in the updated list that lists na0 in its usedlemmas gets na0 recorded through
      // add_to_invalid_usedchanged.
      new_lemmas.map(_ match {
                       case linfo =>
                         if (linfo.usedlemmas.contains(na0)) linfo.add_to_invalid_usedchanged(na0)
                         else linfo});
  }

  /*8********************************************************************************************/
  /* change-lemmas-intern (names-seqs-coms,change-alwaysp,sysinfo) */
  /*8********************************************************************************************/

  def change_lemmas_intern(names_seqs_coms: List[Theorem], change_alwaysp: Boolean, sysinfo: Systeminfo): List[Lemmainfo0] =
    // Processes the theorems front to back. Each step looks up the lemma by theoremname in the
    // list returned by the previous step, so later theorems see earlier changes. An empty input
    // returns lemmainfolist unchanged.
    if(!names_seqs_coms.isEmpty) {
      val nsc = names_seqs_coms.head;
      val linfo = toLemmainfoList(lemmainfolist).get_lemma(nsc.theoremname);
      val new_l = toLemmainfoList(lemmainfolist).change_lemma_intern(nsc.theoremname, nsc.theoremseq,
                                          nsc.theoremusedfors, nsc.theoremcomment,
                                          change_alwaysp, linfo, sysinfo);
      toLemmainfoList(new_l).change_lemmas_intern(names_seqs_coms.tail, change_alwaysp, sysinfo)}
    else lemmainfolist;

  /*8* change-linfo-intern-single *8*/

  /* for a new lemmainfo, check whether
    (a) name,type and goal unchanged? if goal changed, affected lemmas get invalid-used-changed entries
        -> returns lemmas/renamings/deletions triple (renamings not yet applied!)
        -> names-changed: (oldn,newn) fuer rens
    (d) proof-changed wenn proofexists oder proofstored und seq geaendert
        proofsig-changed wenn proof mal sig-invalid war
          -> nicht-standard prooffilenames sind ein Fehler
    (e) used-lemmas geloescht, wenn Axiom -> propagiere proof-discarded
*/

  def change_linfo_intern_single[A](newlinfo: Lemmainfo0,
                                    oldlinfo_xpt_validity: Lemmainfo0,
                                    unit_name: A): Tuple3[List[Lemmainfo0],
                                                          List[Tuple2[String, String]],
                                                          List[String]] =
   {
    // The lemma is looked up by the old entry's name, and its validity and proof flags are taken
    // from the lemma base rather than from either argument.
    val name = oldlinfo_xpt_validity.lemmaname;
    // A failed lookup is reported through orl as a Usererror that names the unit and the lemma.
    val oldlinfo = orl(toLemmainfoList(lemmainfolist).get_lemma(name),
                       throw Usererror("change-linfo-intern-single: In unit " + xpp(unit_name) +
                                       ": old lemma " + name +
                                       " not found in lemma base."));
    val nameunchp = (name == newlinfo.lemmaname);
    /* get flags and validity from old lemma; ignore validity of newlinfo */
    val proof_exp = (oldlinfo.proofexistsp || oldlinfo.proofstoredp);
    val vali = oldlinfo.validity;
    val was_sigp = vali.contains(Siginvalid);
    val goalunchp = (newlinfo.lemmagoal == oldlinfo.lemmagoal);
    val typeunchp = (newlinfo.lemmatype == oldlinfo.lemmatype);
    val copiedp = newlinfo.is_copied_lemma;
    // The proof is discarded only when the type changed, the new lemma is an axiom and a proof was
    // present.
    val proofdiscp = (!typeunchp && newlinfo.is_axiom && proof_exp);
    // Axioms get an empty validity; for other lemmas the goal-change rules are the same as in
    // change_lemma_intern.
    val new_vali = (if (newlinfo.is_axiom) Nil
                    else if (!goalunchp) detunion(if (proof_exp) List(Seqchanged) else Nil,
                                                  detunion(if (proof_exp && was_sigp) List(Proofsiginvalid)
                                                           else Nil, remove(Siginvalid, vali)))
                    else vali);
    val oldprooffile = name + GlobalFileDirNames.proof_string;
    val oldinfofile = name + GlobalFileDirNames.proof_info_string
    // The proof file and info file names must be exactly the lemma name plus the standard
    // suffixes; any other name aborts with a Usererror that lists both file names.
    if(oldprooffile != oldlinfo.prooffilename ||
                oldinfofile != oldlinfo.infofilename) {
    val farg1 = xpp(List(oldlinfo.prooffilename, oldlinfo.infofilename));
    throw Usererror("change-linfo-intern-single: In unit " + xpp(unit_name) + ":\nLemma " +
                    name + " has nonstandard proof-filenames:\n\n" + farg1 + "\n")}
    else {
    // proofexistsp is computed from proof_exp, so a lemma with only a stored proof also ends up
    // with proofexistsp true unless the proof was discarded.
    val linfo1 = oldlinfo.copy(lemmagoal = newlinfo.lemmagoal, lemmatype = newlinfo.lemmatype,
                               lemmacomment = newlinfo.lemmacomment, validity = new_vali,
                               // proof-discarded triggered by gpe->axiom cause used-lemmas to become nil
                               usedlemmas = (if (proofdiscp) Nil else oldlinfo.usedlemmas),
                               // proof-discarded resets proof-exists flag
                               proofexistsp = (proof_exp && !proofdiscp));
    // Simp features and history are taken from newlinfo only when the goal changed or the new
    // lemma is a copy.
    val linfo2a = if (!goalunchp || copiedp)
      linfo1.copy(simpfeatures = newlinfo.simpfeatures, histinfo = newlinfo.histinfo)
    else linfo1;
    val linfo2 = linfo2a.update_special_features(newlinfo)
    // linfo1 was copied from oldlinfo, so it keeps the old lemmaname, and the substitution is
    // keyed by the old name; the new name is passed on only in the returned rename pair.
    val new_lemmas = toLemmainfoList(lemmainfolist).subst_linfo(name, linfo2);
    // if goal changed, we go through all of them and check whether the lemma is used in there;
    // if so, we add it to the usedchanged entry
    (if (goalunchp) new_lemmas
    else new_lemmas.map(_ match {
                          case linfo =>
                            if (linfo.usedlemmas.contains(name)) linfo.add_to_invalid_usedchanged(name)
                            else linfo}),
     (if (nameunchp) Nil else List(Tuple2(oldlinfo.lemmaname, newlinfo.lemmaname))),
     (if (proofdiscp) List(oldlinfo.lemmaname) else Nil))}}

  /*8********************************************************************************************/
  /* change-linfos-intern-all (pair-new-old-linfos,rens,dels,unit-name)*/
  /*8********************************************************************************************/

  def change_linfos_intern_all(pair_new_old_linfos: List[Tuple2[Lemmainfo0, Lemmainfo0]],
                               rens: List[Tuple2[String, String]],
                               dels: List[String],
                               unit_name: Unitname): Tuple3[List[Lemmainfo0], List[Tuple2[String, String]], List[String]] =
    // An empty input returns the current list together with the accumulated renamings and
    // deletions.
    if(pair_new_old_linfos.isEmpty) (lemmainfolist, rens, dels)
    else {
    val cur = pair_new_old_linfos.head
    // Each pair is applied to the list produced by the previous pair, and its renamings and
    // deletions are appended, so their order follows the input pairs.
    val (newl, ren, delpr) =
      toLemmainfoList(lemmainfolist).change_linfo_intern_single(cur._1, cur._2, unit_name);
    toLemmainfoList(newl).change_linfos_intern_all(pair_new_old_linfos.tail,
                                       rens ::: ren,
                                       dels ::: delpr, unit_name)}

  /*8********************************************************************************************/
  /* change-linfos-intern (pair-new-old-linfos,unit-name)*/
  /* changes lemmabase, assigns proper validity and applies the renamings
     to the resulting lemmas*/
  /*8********************************************************************************************/

  def change_linfos_intern(pair_new_old_linfos: List[Tuple2[Lemmainfo0, Lemmainfo0]],
                           unit_name: Unitname): Tuple3[List[Lemmainfo0],
                                                        List[Tuple2[String, String]], List[String]] =
    {
      // The renamings are applied only after all pairs are processed, so every lookup in
      // change_linfo_intern_single still finds lemmas under their old names.
      val (lems0, rens, dels) =
        toLemmainfoList(lemmainfolist).change_linfos_intern_all(pair_new_old_linfos, Nil, Nil, unit_name);
      val lems =
        lems0.map((x => x.change_linfos_intern_apply_renaming(rens)));
      (lems, rens, dels)
    }

  /*8********************************************************************************************/
  /* get-siginvalid-lemmainfos (unit-name,csig)*/
  /* returns subset of lemmainfolist that is invalid for current signature*/
  /*8********************************************************************************************/

  def get_siginvalid_lemmainfos(unit_name: Unitname, csig: Currentsig): List[Tuple2[Lemmainfo0, String]] =
    // Runs check_siginvalid_lemmainfo_fail on each lemma through mapremove and returns the
    // resulting pairs of lemma and string.
    mapremove(((lemma_linfo: Lemmainfo0) => 
                   lemma_linfo.check_siginvalid_lemmainfo_fail(unit_name, csig)),
                  lemmainfolist);

}
