package kiv.project

import kiv.fileio.{Directory, GlobalFileDirNames, file}
import kiv.gui.{BasicIO, DialogFct}
import kiv.communication.InputDialog
import kiv.lemmabase.FileIOFuns
import kiv.spec.Spec
import zentelio.util.Basicfuns.{fail, orl}
import zentelio.util.{Fileerror, Usererror}

/** A unit of the development graph: a spec or module and the units it is built on (for a module:
  * its export spec, then its import spec). */
case class Devunit(unitname: Unitname, subunits: List[Unitname])

/** A module of the development graph: its export and import specs and the spec of its
  * implementation. */
case class Devmodule(modulename: String, exportspec: Spec, importspec: Spec, topspec: Spec)

/** The development graph of a project: its units and how they are built on each other.
  * projectdir is the project folder; loadedspecs holds the specs read so far. A unit's installed
  * contents (its Spec) are kept serialized in the file `unit` of its folder. */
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

  /** the installed spec of a unit */
  def load_unit_spec(un: Unitname): Spec = {
    val path = unitdir(un).truename + GlobalFileDirNames.unit_filename
    if (!file.file_existsp(path))
      throw Usererror("The " + un.pp_unitname + " is not installed (" + path + " is missing).")
    file.load_obj(None, path) match {
      case spec: Spec => spec
      case _ => throw Fileerror(List(path + " holds no specification."))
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
      try List((n, get_spec_dvg(n))) catch { case _: Usererror | _: Fileerror => Nil })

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
    * unproved ones */
  def all_proved_project_dvg: Boolean = {
    val unproved = unitnames.flatMap(un => {
      val dir = unitdir(un)
      if (!file.file_existsp(dir.truename + GlobalFileDirNames.global_lemma_filename)) Nil
      else {
        val base = FileIOFuns.load_lemmabase_no_fuss(dir)
        base.thelemmas.filter(l => !l.is_axiom && !l.provedp).map(l => un.pp_unitname + ": " + l.lemmaname)
      }
    })
    if (unproved.isEmpty) BasicIO.print_info("All proved", "All lemmas of the project " + projectname + " are proved.")
    else BasicIO.print_info("Not all proved", "Unproved lemmas of the project " + projectname + ":\n" + unproved.mkString("\n"))
    unproved.isEmpty
  }
}
