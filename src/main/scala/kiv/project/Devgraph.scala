package kiv.project

import kiv.fileio.{Directory, GlobalFileDirNames, file}
import kiv.gui.{BasicIO, DialogFct}
import kiv.communication.InputDialog
import kiv.kivstate.Devinfo
import kiv.lemmabase.FileIOFuns
import kiv.module.AnyModule
import kiv.spec.Spec
import zentelio.util.Basicfuns.{fail, orl}
import zentelio.util.{Fileerror, KIVError, Parsererror, Signatureerror, Typeerror, Usererror}

/** A unit of the development graph: a spec or module and the units it is built on (for a module:
  * its export spec, then its import spec). */
case class Devunit(unitname: Unitname, subunits: List[Unitname])

/** A module of the development graph: its export and import specs and the spec of its
  * implementation. */
case class Devmodule(modulename: String, exportspec: Spec, importspec: Spec, topspec: Spec)

/** The development graph of a project: its units and how they are built on each other.
  * projectdir is the project folder; loadedspecs holds the specs read so far. A unit's installed
  * contents (a spec's Spec, a module's AnyModule) are kept serialized in the file `unit` of its
  * folder; a spec is installed from its text, the file specification.utf8 of its folder. */
case class Devgraph(projectname: String, projectdir: Directory, devunits: List[Devunit],
                    devmodified: Boolean, loadedspecs: Map[String, Spec] = Map()) {

  def devgraph_unmodifiedp: Boolean = !devmodified

  def unitnames: List[Unitname] = devunits.map(_.unitname)

  /** the edges from each unit to the units it is built on */
  def devedges: List[(Unitname, Unitname)] = devunits.flatMap(u => u.subunits.map(s => (u.unitname, s)))

  def find_devunit(un: Unitname): Devunit =
    devunits.find(_.unitname == un).getOrElse(throw Usererror("There is no " + un.pp_unitname + " in the project " + projectname + "."))

  /** the folder of a unit */
  def unitdir(un: Unitname): Directory =
    Directory(Directory.concdir(projectdir.truename, un.localunitdir.name))

  /** the file of a unit's installed contents (a Spec, for a module an AnyModule) */
  def unit_path(un: Unitname): String = unitdir(un).truename + GlobalFileDirNames.unit_filename
  /** the file of a spec's text */
  def spec_text_path(un: Unitname): String = unitdir(un).truename + GlobalFileDirNames.specification_filename

  /** the file of a module's text */
  def module_text_path(un: Unitname): String = unitdir(un).truename + GlobalFileDirNames.module_filename

  /** the file of a unit's saved lemma base */
  def lemmabase_path(un: Unitname): String = unitdir(un).truename + GlobalFileDirNames.global_lemma_filename

  /** the installed contents of a unit */
  def load_unit(un: Unitname): Any = {
    val path = unit_path(un)
    if (!file.file_existsp(path))
      throw Usererror("The " + un.pp_unitname + " is not installed (" + path + " is missing).")
    file.load_obj(None, path)
  }

  /** the installed spec of a unit (of a module: its module spec); a spec that is not installed
    * yet is read from its text and installed */
  def load_unit_spec(un: Unitname): Spec =
    if (!file.file_existsp(unit_path(un)) && un.specnamep && file.file_existsp(spec_text_path(un))) install_spec(un.name)
    else if (!file.file_existsp(unit_path(un)) && un.modulenamep && file.file_existsp(module_text_path(un))) install_module(un.name).modulespec
    else load_unit(un) match {
      case spec: Spec => spec
      case mod: AnyModule => mod.modulespec
      case _ => throw Fileerror(List(unit_path(un) + " holds no specification."))
    }

  def load_unit_module(un: Unitname): AnyModule = load_unit(un) match {
    case mod: AnyModule => mod
    case _ => throw Fileerror(List(unit_path(un) + " holds no module."))
  }

  /** the spec of a spec unit's text, over the installed specs it is built on */
  def parse_unit_spec(specname: String): Spec = {
    val un = Specname(specname)
    if (!file.file_existsp(spec_text_path(un)))
      throw Usererror("The " + un.pp_unitname + " has no specification text (" + spec_text_path(un) + " is missing).")
    val subs = find_devunit(un).subunits.collect { case Specname(s) => (s, get_spec_dvg(s)) }
    SpecText.spec_of_text(specname, file.read_file_into_string(spec_text_path(un)), subs)
  }

  /** reads a spec from its text and installs it */
  def install_spec(specname: String): Spec = {
    val spec = parse_unit_spec(specname)
    file.save_obj(spec, unit_path(Specname(specname)))
    spec
  }

  /** reads a module from its text over its export and import specs and installs it */
  def install_module(modulename: String): AnyModule = {
    val un = Modulename(modulename)
    find_devunit(un).subunits match {
      case List(Specname(exp), Specname(imp)) =>
        val mod = ModuleText.module_of_text(modulename, file.read_file_into_string(module_text_path(un)), get_spec_dvg(exp), get_spec_dvg(imp))
        file.save_obj(mod, unit_path(un))
        mod
      case _ => throw Usererror("The module " + modulename + " needs an export and an import spec.")
    }
  }

  def get_spec_dvg(specname: String): Spec =
    loadedspecs.getOrElse(specname, load_unit_spec(find_devunit(Specname(specname)).unitname))

  def get_module_dvg(modulename: String): Devmodule = {
    val unit = find_devunit(Modulename(modulename))
    unit.subunits match {
      case List(Specname(exp), Specname(imp)) =>
        Devmodule(modulename, get_spec_dvg(exp), get_spec_dvg(imp), load_unit_spec(unit.unitname))
      case _ => throw Usererror("The module " + modulename + " needs an export and an import spec.")
    }
  }

  /** the spec of a unit: a spec's own, a module's module spec */
  def get_unit_spec(un: Unitname): Spec = un match {
    case Specname(n) => get_spec_dvg(n)
    case Modulename(n) => get_module_dvg(n).topspec
  }

  /** the units, each after the units it is built on */
  def units_bottom_up: List[Unitname] = {
    def visit(un: Unitname, done: List[Unitname], path: List[Unitname]): List[Unitname] =
      if (done.contains(un)) done
      else if (path.contains(un)) throw Usererror("The development graph has a cycle through the " + un.pp_unitname + ".")
      else orl(find_devunit(un).subunits, Nil).foldLeft(done)((d, s) => visit(s, d, un :: path)) :+ un
    unitnames.foldLeft(List[Unitname]())((d, un) => visit(un, d, Nil))
  }

  /** the units built on un, directly or not, each after the units it is built on */
  def units_above(un: Unitname): List[Unitname] = {
    def above(u: Unitname): Boolean = devunits.exists(d => d.unitname == u && d.subunits.exists(s => s == un || above(s)))
    units_bottom_up.filter(above)
  }

  /** reads the spec's text again; when the spec changed (or was not installed) it is installed and
    * the specs and modules above it are rebuilt over the new specs and installed. Gives the graph
    * with the new specs, modified, and the units installed anew (none when the spec is unchanged). */
  def reload_spec(specname: String): (Devgraph, List[Unitname]) = {
    val un = Specname(specname)
    val old = if (file.file_existsp(unit_path(un))) Some(load_unit_spec(un)) else None
    val spec = parse_unit_spec(specname)
    if (old.contains(spec)) (this, Nil)
    else {
      file.save_obj(spec, unit_path(un))
      val (dvg, rebuilt) = units_above(un).foldLeft((copy(loadedspecs = loadedspecs + (specname -> spec)), List[Unitname]())) {
        case ((d, done), Specname(n)) if file.file_existsp(d.unit_path(Specname(n))) =>
          val oldspec = d.load_unit_spec(Specname(n))
          val newspec = oldspec.replace_subspecs(oldspec.speclist.map(s => d.loadedspecs.getOrElse(s.specname, s)))
          file.save_obj(newspec, d.unit_path(Specname(n)))
          (d.copy(loadedspecs = d.loadedspecs + (n -> newspec)), done :+ Specname(n))
        case ((d, done), mn @ Modulename(_)) if file.file_existsp(d.unit_path(mn)) =>
          d.find_devunit(mn).subunits match {
            case List(Specname(exp), Specname(imp)) =>
              file.save_obj(d.load_unit_module(mn).construct_new_module_from_old(d.get_spec_dvg(imp), d.get_spec_dvg(exp)), d.unit_path(mn))
              (d, done :+ mn)
            case _ => (d, done)
          }
        case (res, _) => res
      }
      DialogFct.write_status("The " + un.pp_unitname + " is reloaded" +
        (if (rebuilt.isEmpty) "." else "; rebuilt: " + rebuilt.map(_.pp_unitname).mkString(", ") + "."))
      (dvg.copy(devmodified = true), un :: rebuilt)
    }
  }

  /** reloads each spec that has a text, lowest first (a spec rebuilt over a changed one is
    * compared with its own text again); gives the units installed anew */
  def reload_all_specs: (Devgraph, List[Unitname]) =
    units_bottom_up.foldLeft((this, List[Unitname]())) {
      case ((d, done), Specname(n)) if file.file_existsp(d.spec_text_path(Specname(n))) =>
        val (d1, changed) = d.reload_spec(n)
        (d1, done ::: changed.filterNot(done.contains))
      case (res, _) => res
    }

  /** the specs below a spec, each once and below the specs built on it */
  def devsubspecs(specname: String): List[String] = {
    def below(names: List[String], done: List[String]): List[String] = names match {
      case Nil => done
      case n :: rest =>
        if (done.contains(n)) below(rest, done)
        else {
          val subs = orl(find_devunit(Specname(n)).subunits.collect { case Specname(s) => s }, Nil)
          below(rest, below(subs, done) :+ n)
        }
    }
    below(find_devunit(Specname(specname)).subunits.collect { case Specname(s) => s }, Nil)
  }

  /** the specs below a spec that can be loaded, with their names, lowest first */
  def getokdevspecs(specname: String): List[(String, Spec)] =
    devsubspecs(specname).flatMap(n =>
      try List((n, get_spec_dvg(n))) catch { case e: KIVError if Devgraph.loaderrorp(e) => Nil })

  /** the text of the graph file: the project name, then one line per unit with the units it is
    * built on */
  def devgraph_text: String =
    ("project " + projectname :: devunits.map(u =>
      (u.unitname.unitTypeStr :: u.unitname.name :: u.subunits.map(_.name)).mkString(" "))).mkString("", "\n", "\n")

  def devgraph_file: String = projectdir.truename + GlobalFileDirNames.devgraph_filename

  /** writes the graph file, asking again after a failure; the result is unmodified */
  def save_devgraph_til_ok: Devgraph = {
    file.overwrite_til_ok(devgraph_text, devgraph_file)
    copy(devmodified = false)
  }

  def save_projectgraph_dvg: Devgraph = {
    DialogFct.write_status("Saving the project graph ...")
    val dvg = save_devgraph_til_ok
    DialogFct.write_status("Project graph saved in " + devgraph_file + ".")
    dvg
  }

  /** asks a new name for the project and saves the graph under it */
  def devinput_change_project_name: Devgraph = {
    val newname = DialogFct.ask(InputDialog, "Change project name", "New name of the project " + projectname + ":")
      .getOrElse(fail).trim
    if (newname.isEmpty || newname.exists(_.isWhitespace))
      BasicIO.print_error_fail("A project name must be one word.")
    copy(projectname = newname).save_devgraph_til_ok
  }

  /** tells whether every lemma of every unit that is not an axiom is proved, and lists the
    * unproved ones; a unit without a saved lemma base has the lemmas of its spec, unproved */
  def all_proved_project_dvg: Boolean = {
    val unproved = unitnames.flatMap(un => {
      val dir = unitdir(un)
      val base = if (file.file_existsp(lemmabase_path(un))) FileIOFuns.load_lemmabase_no_fuss(dir)
                 else Devinfo.unit_lemmabase(this, get_unit_spec(un), dir)
      base.thelemmas.filter(l => !l.is_axiom && !l.provedp).map(l => un.pp_unitname + ": " + l.lemmaname)
    })
    if (unproved.isEmpty) BasicIO.print_info("All proved", "All lemmas of the project " + projectname + " are proved.")
    else BasicIO.print_info("Not all proved", "Unproved lemmas of the project " + projectname + ":\n" + unproved.mkString("\n"))
    unproved.isEmpty
  }
}

object Devgraph {
  /** whether the error tells that a unit cannot be loaded (missing, unreadable or wrong text) */
  def loaderrorp(e: KIVError): Boolean = e match {
    case _: Usererror | _: Fileerror | _: Parsererror | _: Typeerror | _: Signatureerror => true
    case _ => false
  }
}
