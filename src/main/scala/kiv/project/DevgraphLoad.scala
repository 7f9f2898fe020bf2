package kiv.project

import java.io.File

import kiv.fileio.{Directory, GlobalFileDirNames, file}
import kiv.gui.BasicIO
import zentelio.util.Basicfuns.fail
import zentelio.util.{Fileerror, Usererror}

/** Reading development graphs from project folders. */
object DevgraphFct {
  /** the unit name of a graph line's kind and name */
  def unitname_of(kind: String, name: String): Unitname = kind match {
    case "spec" => Specname(name)
    case "module" => Modulename(name)
    case _ => throw Fileerror(List("Unknown unit kind " + kind + "."))
  }

  /** reads the graph file of a project folder (see Devgraph.devgraph_text; units are built on
    * specs only); a folder without one
    * is a project without units named after the folder */
  def read_devgraph(dir: Directory): Devgraph = {
    val path = dir.truename + GlobalFileDirNames.devgraph_filename
    val foldername = new File(dir.truename).getName
    if (!file.file_existsp(path)) Devgraph(foldername, Directory(dir.truename), Nil, false)
    else {
      val lines = file.read_file_into_string(path).split("\n").toList.map(_.trim).filter(_.nonEmpty)
      val (names, unitlines) = lines.partition(_.startsWith("project "))
      val units = unitlines.map(line => line.split("\\s+").toList match {
        case kind :: name :: subs => Devunit(unitname_of(kind, name), subs.map(Specname(_)))
        case _ => throw Fileerror(List(path + ": bad line: " + line))
      })
      Devgraph(names.headOption.map(_.drop(8).trim).getOrElse(foldername), Directory(dir.truename), units, false)
    }
  }

  /** reads the graph of a project folder, asking again after a failure; with loadspecsp the
    * installed specs are read as well (those that cannot be read are left out) */
  def load_devgraph_dir_til_ok(dir: Directory, loadspecsp: Boolean = false): Devgraph = {
    val dvg = try read_devgraph(dir)
      catch {
        case e: Fileerror =>
          if (BasicIO.print_confirm("I can't load the development graph of " + dir.truename + ":\n\n" +
              e.errorstringlist.mkString("\n") + "\n\nTry again?"))
            return load_devgraph_dir_til_ok(dir, loadspecsp)
          else fail
      }
    if (!loadspecsp) dvg
    else dvg.copy(loadedspecs = dvg.unitnames.collect { case Specname(n) => n }.flatMap(n =>
      try List(n -> dvg.get_spec_dvg(n)) catch { case e: zentelio.util.KIVError if Devgraph.loaderrorp(e) => Nil }).toMap)
  }
}
