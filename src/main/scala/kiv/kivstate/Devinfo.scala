package kiv.kivstate

import kiv.communication.{KIVToplevelInterface, TheEventQueue, TheorembaseEvent}
import kiv.fileio.{Directory, GlobalFileDirNames, file}
import kiv.gui.BasicIO
import kiv.lemmabase.{FileIOFuns, FileIOFunsDevinfo, Lemmabase, SaveLemmasDevinfo}
import kiv.proof.TreeFctDevinfo
import kiv.project.{Devgraph, DevgraphFct, DevgraphFctDevinfo, SaveDevinfo, Unitname}
import kiv.spec.Spec
import zentelio.util.{Exiterror, Failure, KIVError, Usererror}

/** The state of an open project: its development graph, its open units and the current one. */
case class Devinfo(devinfodvg: Devgraph, devinfounitinfos: List[Unitinfo] = Nil,
                   devinfocurrentunitopt: Option[Unitname] = None)
    extends KIVToplevelInterface
    with DevgraphFctDevinfo
    with SaveDevinfo
    with TreeFctDevinfo
    with SaveLemmasDevinfo
    with FileIOFunsDevinfo {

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
    val lemmas = devinfobase.thelemmas.map(l =>
      l.lemmaname + (if (l.is_axiom) "  (axiom)" else if (l.provedp) "  (proved)" else "  (unproved)"))
    TheEventQueue.send(TheorembaseEvent(devinfocurrentunit.pp_unitname, lemmas))
  }

  /** saves the changed lemma bases and the development graph, then ends KIV */
  def ExitKIV(): Nothing = {
    val saved = devinfounitinfos.foldLeft(this)((d, ui) => d.save_theorembase_unit(ui.unitinfoname))
    saved.save_devgraph_if_necessary
    throw Exiterror
  }
}

object Devinfo {
  /** the project in the current folder (see file.cd) */
  def open_current_project: Devinfo = Devinfo(DevgraphFct.load_devgraph_dir_til_ok(Directory("")))

  /** whether the current folder holds a development graph */
  def current_projectp: Boolean = file.file_existsp(GlobalFileDirNames.devgraph_filename)

  /** goes over the project folders: removes the locks left in the units' folders, writes each
    * lemma base and the development graph again; a project that fails is reported and skipped */
  def FixProjects(projectpaths: List[String]): Unit =
    projectpaths.foreach(path =>
      try {
        file.cd(path)
        val devinfo = open_current_project
        devinfo.devinfodvg.unitnames.foreach(un => {
          val dir = devinfo.unitlemmadir(un)
          if (FileIOFuns.dirlocked(dir)) FileIOFuns.unlockdir(dir)
          if (file.file_existsp(dir.truename + GlobalFileDirNames.global_lemma_filename))
            devinfo.load_unit_lemmabase_no_fuss(un).save_lemmabase(dir)
        })
        devinfo.devinfodvg.save_devgraph_til_ok
        println("Fixed " + path)
      } catch {
        case Failure => println("Skipped " + path)
        case e: KIVError => println("Skipped " + path + ": " + e.errorstringlist.mkString(" "))
      })
}
