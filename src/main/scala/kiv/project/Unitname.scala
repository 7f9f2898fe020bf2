package kiv.project

import kiv.fileio.Directory
import zentelio.util.Typeerror
//need for latex print
import kiv.latex.LatexPrintUnitname
import kiv.util.KivType

/**Units of a project -- spec, module, diagram, translation, verification, theorem, proc, fundef, anames, ...
   Typically, these units are stored as a library entry in the directories. Units have a name that
   in principle identifies them uniquely. Units are stored in the directory 'kiv-dir'/( module | spec | ...)/unitname/, such that
   different unit types are stored in different directories.
  */

//ExtUnitname is Unitname including the additional unit anames. ExtUnitname is used for project-wide
//name management, including black/red/moduleorder. Unitname is used for library entries, pretty much everything else.

sealed abstract class ExtUnitname extends KivType with LatexPrintUnitname{
  def name: String
  def unitTypeStr : String
  //Only unitstructures (i.e. specs and modules) can be primary.
  def modulenamep = false
  def specnamep = false
  /**
   * For example, unitTypeStr "spec" and name "list" give "spec list".
   */
  def pp_unitname = unitTypeStr + " " + name

  /**
   * Defaults to false, like the predicates above; a subtype has to override it to answer true.
   */
  def anamep = false
}

abstract sealed class Unitname extends ExtUnitname with kiv.project.LocksUnitname {
  def defaultDirectoryStr : String
  //definition of directory name - do not test for correctness here.
  def diruname : String = throw Typeerror(List(simpleClassName + ".diruname undefined"))
  /**
   * Joins defaultDirectoryStr and name, then appends "/" so the result is a directory path.
   */
  def localunitdir = Directory(Directory.concdir(defaultDirectoryStr,name) + "/")
}

case class Specname(name: String) extends Unitname {
  def unitTypeStr = "spec"
  def defaultDirectoryStr = "specs"
  override def specnamep = true
}

case class Modulename(name: String) extends Unitname {
  def unitTypeStr = "module"
  def defaultDirectoryStr = "modules"
  override def modulenamep = true
}

/** The name of another project, used where a unit of that project is meant. */
case class Aname(name: String) extends ExtUnitname {
  def unitTypeStr = "project"
  override def anamep = true
}
