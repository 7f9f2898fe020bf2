package kiv.kivstate

import kiv.communication.{KIVToplevelInterface, OpenUnitWindowEvent, TheEventQueue, TheorembaseEvent}
import kiv.fileio.{Directory, GlobalFileDirNames, file}
import kiv.gui.{BasicIO, DialogFct}
import kiv.lemmabase._
import kiv.lemmabase.LemmainfoList.toLemmainfoList
import kiv.printer.Prettyprint
import kiv.proof.{Seq, TreeFctDevinfo, Treeinfo}
import kiv.project.{Devgraph, DevgraphFct, DevgraphFctDevinfo, SaveDevinfo, Unitname}
import kiv.signature.{Currentsig, GlobalSig, SigdefConstrs}
import kiv.simplifier.Datasimpstuff
import kiv.spec.{ActualizedSpec5, InstantiatedSpec5, RenamedSpec5, Spec, Theorem}
import zentelio.util.Basicfuns.fail
import zentelio.util.{Exiterror, Failure, KIVError, Primitive, Usererror}

/** The state of an open project: its development graph, its open units and the current one. */
case class Devinfo(devinfodvg: Devgraph, devinfounitinfos: List[Unitinfo] = Nil,
                   devinfocurrentunitopt: Option[Unitname] = None)
    extends KIVToplevelInterface
    with DevgraphFctDevinfo
    with SaveDevinfo
    with TreeFctDevinfo
    with SaveLemmasDevinfo
    with FileIOFunsDevinfo
    with ProofDevinfo {

  def devinfocurrentunit: Unitname =
    devinfocurrentunitopt.getOrElse(throw Usererror("No unit is open."))
  def devinfounitname: Unitname = devinfocurrentunit

  def find_unitinfo(un: Unitname): Unitinfo =
    devinfounitinfos.find(_.unitinfoname == un).getOrElse(throw Usererror("The " + un.pp_unitname + " is not open."))

  /** replaces the open unit's info, or opens the unit */
  def put_unitinfo(ui: Unitinfo): Devinfo =
    if (devinfounitinfos.exists(_.unitinfoname == ui.unitinfoname))
      copy(devinfounitinfos = devinfounitinfos.map(u => if (u.unitinfoname == ui.unitinfoname) ui else u))
    else copy(devinfounitinfos = devinfounitinfos :+ ui)

  def get_unitinfo: Unitinfo = find_unitinfo(devinfocurrentunit)
  def devinfounitinfo: Unitinfo = get_unitinfo
  def devinfosysinfo: Systeminfo = get_unitinfo.unitinfosysinfo
  def set_devinfosysinfo(sysinfo: Systeminfo): Devinfo = put_unitinfo(get_unitinfo.copy(unitinfosysinfo = sysinfo))
  def devinfobase: Lemmabase = get_unitinfo.unitinfobase
  /** the spec of the current unit */
  def devinfounit: Spec = devinfosysinfo.sysdatas.dataspec

  /** the folder of a unit's lemmas and proofs: the unit's folder */
  def unitlemmadir(un: Unitname): Directory = devinfodvg.unitdir(un)

  /** fails with a message while units are open */
  def check_nodevunits: Unit =
    if (devinfounitinfos.nonEmpty)
      BasicIO.print_error_fail("Close the open units first: " + devinfounitinfos.map(_.unitinfoname.pp_unitname).mkString(", ") + ".")

  /** shows the lemmas of the current unit's base in the unit window */
  def dlg_send_current_theorembase: Unit = {
    TheEventQueue.send(TheorembaseEvent(devinfocurrentunit.pp_unitname, devinfobase.thelemmas.map(Devinfo.lemma_line)))
  }

  /** opens a unit of the graph (or makes an open one current): its spec is loaded (read from its
    * text and installed when it is not installed yet), its signature becomes the current one and
    * its saved lemma base is loaded; a unit without one gets a new base (see unit_lemmabase).
    * The command loop then shows the unit window with its summary. */
  def devinput_open_unit(un: Unitname): Devinfo =
    if (devinfounitinfos.exists(_.unitinfoname == un)) copy(devinfocurrentunitopt = Some(un))
    else {
      DialogFct.write_status("Loading the " + un.pp_unitname + " ...")
      val spec = devinfodvg.get_unit_spec(un)
      val csig = Devinfo.spec_currentsig(spec)
      GlobalSig.setcurrentsig_unchecked(csig)
      val dir = unitlemmadir(un)
      val base = if (file.file_existsp(devinfodvg.lemmabase_path(un))) FileIOFuns.load_lemmas(Some(csig), dir, true)
                 else Devinfo.unit_lemmabase(devinfodvg, spec, dir).save_lemmabase(dir)
      val sysinfo = Devinfo.unit_sysinfo(un, spec, dir)
      DialogFct.write_status("The " + un.pp_unitname + " is open.")
      copy(devinfounitinfos = devinfounitinfos :+ Unitinfo(un, csig, sysinfo, base, Treeinfo(Seq(Nil, Nil), Nil)),
           devinfocurrentunitopt = Some(un))
    }

  /** closes the current unit (its proof ended, its changed lemma base saved); the project window shows again */
  def devinput_close_unit: Devinfo = {
    val un = devinfocurrentunit
    val ended = if (devinfosysinfo.current_proofp) devinput_end_proof else this
    val saved = ended.save_theorembase_unit(un)
    DialogFct.write_status("The " + un.pp_unitname + " is closed.")
    saved.copy(devinfounitinfos = saved.devinfounitinfos.filter(_.unitinfoname != un), devinfocurrentunitopt = None)
  }

  /** reads the current spec's text again: a changed spec is installed, the specs and modules above
    * it are rebuilt over it, the open units get their new specs, and the lemma bases of the units
    * installed anew (saved ones of closed units, the open units') follow their new specs */
  def devinput_reload_spec: Devinfo = {
    val un = devinfocurrentunit
    if (!un.specnamep) BasicIO.print_error_fail("Only a spec can be reloaded.")
    val (dvg, changed) = devinfodvg.reload_spec(un.name)
    if (changed.isEmpty) {
      DialogFct.write_status("The " + un.pp_unitname + " is unchanged.")
      fail
    }
    changed.filter(u => !devinfounitinfos.exists(_.unitinfoname == u) && file.file_existsp(dvg.lemmabase_path(u))).foreach(u => {
      val dir = unitlemmadir(u)
      Devinfo.change_lemmabase(dvg, FileIOFuns.load_lemmas(None, dir, true), Devinfo.unit_sysinfo(u, dvg.get_unit_spec(u), dir)).save_lemmabase(dir)
    })
    val devinfo1 = copy(devinfodvg = dvg, devinfounitinfos = devinfounitinfos.map(ui =>
      if (!changed.contains(ui.unitinfoname)) ui
      else {
        val spec = dvg.get_unit_spec(ui.unitinfoname)
        val sysinfo = ui.unitinfosysinfo.copy(sysdatas = ui.unitinfosysinfo.sysdatas.copy(dataspec = spec))
        ui.copy(unitinfocursig = Devinfo.spec_currentsig(spec), unitinfosysinfo = sysinfo,
                unitinfobase = Devinfo.change_lemmabase(dvg, ui.unitinfobase, sysinfo))
      }))
    GlobalSig.setcurrentsig_unchecked(devinfo1.get_unitinfo.unitinfocursig)
    devinfo1.send_unit_window
    devinfo1
  }

  /** what the summary tab shows of the current unit: its spec (for a spec made by a morphism or
    * mapping with its translated lemmas' statements), then its lemmas with their states */
  def unit_summary: (List[String], List[String]) = {
    val ui = get_unitinfo
    val spec = ui.unitinfosysinfo.sysdatas.dataspec
    val translated = spec match {
      case _: RenamedSpec5 | _: ActualizedSpec5 | _: InstantiatedSpec5 => "lemmas" :: ui.unitinfobase.thelemmas.collect {
        case l if l.lemmagoal.isInstanceOf[Seqgoal] => "  " + l.lemmaname + " : " + Prettyprint.pp(l.lemmagoal.asInstanceOf[Seqgoal].goalseq) }
      case _ => Nil
    }
    (Devinfo.spec_summary(spec) ::: translated, ui.unitinfobase.thelemmas.map(Devinfo.lemma_line))
  }

  /** shows the window of the current unit with its summary */
  def send_unit_window: Unit = {
    val (spec, lemmas) = unit_summary
    TheEventQueue.send(OpenUnitWindowEvent(devinfocurrentunit, spec, lemmas))
  }

  /** saves the changed lemma bases and the development graph, then ends KIV */
  def ExitKIV(): Nothing = {
    val saved = devinfounitinfos.foldLeft(this)((d, ui) => d.save_theorembase_unit(ui.unitinfoname))
    saved.save_devgraph_if_necessary
    throw Exiterror
  }
}

object Devinfo {
  /** the signature a unit's spec installs: the spec's with all below it and the predefined one */
  def spec_currentsig(spec: Spec): Currentsig =
    spec.specsignature.signature_union(SigdefConstrs.predef_sig).toCurrentsigWithKeep

  /** a lemma with its state */
  def lemma_line(l: Lemmainfo0): String =
    l.lemmaname + (if (l.is_axiom) "  (axiom)" else if (l.provedp) "  (proved)"
                   else if (l.proofexistsp) "  (partial proof)" else "  (unproved)")

  /** the lemmas of the spec a renamed or actualized spec comes from (a new base of it, so none is
    * proved), translated through the spec's morphism as an instance of that base; None for
    * other specs */
  def morphism_lemmabase(dvg: Devgraph, spec: Spec): Option[Lemmabase] = {
    def base_of(s: Spec): Lemmabase =
      morphism_lemmabase(dvg, s).getOrElse(new_lemmabase(s, dvg.unitdir(kiv.project.Specname(s.specname))))
    def inst(s: Spec): Instlemmabase = Instlemmabase(s.specname, base_of(s), Nil, Nil, Nil, Nil, Nil, false, None, None)
    spec match {
      case r: RenamedSpec5 => Some(inst(r.basespec).apply_morphism(r.specname, r.morphism, r.basespec.specvars).instlbbase)
      case a: ActualizedSpec5 =>
        Some(inst(a.genspec).apply_morphism(a.specname, a.morphism, a.actualspeclist.flatMap(_.specvars)).instlbbase)
      case i: InstantiatedSpec5 =>
        Some(inst(i.genspec).apply_mapping(i.specname, i.mapping, i.genspec, i.actualspeclist.flatMap(_.specvars)).instlbbase)
      case _ => None
    }
  }

  /** the lemma base of a unit without a saved one: for a spec made by a morphism or mapping the
    * translated lemmas of the spec it comes from (see morphism_lemmabase), else new_lemmabase */
  def unit_lemmabase(dvg: Devgraph, spec: Spec, dir: Directory): Lemmabase =
    morphism_lemmabase(dvg, spec).map(_.copy(lemmadir = dir, changedp = true)).getOrElse(new_lemmabase(spec, dir))

  /** the unit's lemma base in line with its spec (sysinfo's): the lemmas of a new base of it (see
    * unit_lemmabase) that it lacks are added, those whose statements changed are changed (their
    * proofs marked), and the lemmas the spec's signature makes invalid are marked */
  def change_lemmabase(dvg: Devgraph, base: Lemmabase, sysinfo: Systeminfo): Lemmabase = {
    val spec = sysinfo.sysdatas.dataspec
    val (known, added) = unit_lemmabase(dvg, spec, base.lemmadir).thelemmas.partition(l => base.thelemmas.exists(_.lemmaname == l.lemmaname))
    val lemmas = base.thelemmas.change_lemmas_intern(known.map(l => Theorem(l.lemmaname, l.thelemma, l.simpfeatures, l.lemmacomment)),
                                                     false, sysinfo) ::: added
    val invalid = lemmas.get_siginvalid_lemmainfos(sysinfo.sysunitname, spec_currentsig(spec)).map(_._1.lemmaname)
    base.copy(changedp = true, thelemmas = lemmas.map(l =>
      if (invalid.contains(l.lemmaname)) l.copy(validity = Primitive.adjoin(Siginvalid, l.validity)) else l))
  }

  /** the proof state of a unit of the spec with its lemmas and proofs in dir */
  def unit_sysinfo(un: Unitname, spec: Spec, dir: Directory): Systeminfo =
    Systeminfo(un, Options(), Sysdatas(spec, Nil, Datasimpstuff.empty_datasimpstuff, dir))

  /** the lemma base of a new unit: the axioms of its spec (its data type axioms too) and its
    * theorems, not yet proved */
  def new_lemmabase(spec: Spec, dir: Directory): Lemmabase =
    Lemmabase.default_lemmabase.copy(lemmadir = dir, changedp = true, thelemmas =
      (spec.axiomlist ::: spec.genaxiomlist).map(t => Lemmainfo0.mk_lemmainfo(t.theoremname, Seqgoal(t.theoremseq), Axiomlemma, t.theoremcomment)) :::
      spec.theoremlist.map(t => Lemmainfo0.mk_lemmainfo(t.theoremname, Seqgoal(t.theoremseq), Theoremlemma, t.theoremcomment)))

  /** the spec as the summary shows it: its name, kind and comment, the specs it is built on, its
    * signature (with the specs below) and its own axioms and theorems */
  def spec_summary(spec: Spec): List[String] = {
    val sig = spec.specsignature
    def decls(title: String, items: List[String]): List[String] = if (items.isEmpty) Nil else title :: items.map("  " + _)
    ("specification " + spec.specname + " (" + spec.simpleClassName.replaceAll("[0-9]+$", "") + ")" +
      (if (spec.speccomment.isEmpty) "" else "  \"" + spec.speccomment + "\"")) ::
      decls("using", spec.speclist.map(_.specname)) :::
      decls("sorts", sig.sortlist.map(_.tycosym.name)) :::
      decls("operations", sig.oplist.map(op => op.opsym.name + " : " + Prettyprint.pp(op.typ))) :::
      decls("procedures", sig.proclist.map(_.procsym.name)) :::
      decls("variables", sig.varlist.map(x => x.xovsym.name + " : " + Prettyprint.pp(x.typ))) :::
      decls("axioms", spec.axiomlist.map(t => t.theoremname + " : " + Prettyprint.pp(t.theoremseq))) :::
      decls("theorems", spec.theoremlist.map(t => t.theoremname + " : " + Prettyprint.pp(t.theoremseq)))
  }

  /** the project in the current folder (see file.cd) */
  def open_current_project: Devinfo = Devinfo(DevgraphFct.load_devgraph_dir_til_ok(Directory("")))

  /** whether the current folder holds a development graph */
  def current_projectp: Boolean = file.file_existsp(GlobalFileDirNames.devgraph_filename)

  /** goes over the project folders: each is loaded, the locks left in it and its units' folders
    * are removed, its specs whose texts changed are installed anew (with the units above them) and
    * the graph is saved; a missing project is reported, one that fails is reported and skipped */
  def FixProjects(projectpaths: List[String]): Unit =
    projectpaths.foreach(path =>
      if (!new java.io.File(file.resolveKIVPath(path)).isDirectory) println("Missing project " + path)
      else try {
        file.cd(path)
        val dvg = open_current_project.devinfodvg
        (dvg.projectdir :: dvg.unitnames.map(dvg.unitdir)).foreach(dir => if (FileIOFuns.dirlocked(dir)) FileIOFuns.unlockdir(dir))
        val (dvg1, changed) = dvg.reload_all_specs
        dvg1.save_devgraph_til_ok
        println("Fixed " + path + (if (changed.isEmpty) ": nothing changed" else ": installed " + changed.map(_.pp_unitname).mkString(", ")))
      } catch {
        case Failure => println("Skipped " + path)
        case e: KIVError => println("Skipped " + path + ": " + e.errorstringlist.mkString(" "))
      })
}
