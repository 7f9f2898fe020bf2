package kiv.kivstate

import java.io.{File, PrintWriter}

import kiv.communication.{InputDialog, SelectDialog}
import kiv.fileio.{Directory, Project, file}
import kiv.project.Devgraph
import kiv.gui.{BasicIO, DialogFct}
import zentelio.util.Basicfuns.fail
import zentelio.util.Failure

/** The dialogs of the top level (no project open). */
object Cosi {
  /** lets the user choose a project and opens it: the result is thrown, the opened project as a
    * NewToplevelState, Failure when none is chosen */
  def kiv_select_ask(projectsfile: String, projects: List[Project]): Throwable = {
    if (projects.isEmpty) BasicIO.print_error_fail("There are no projects yet: create one first.")
    DialogFct.ask(SelectDialog, "Select project", "Choose a project:", projects.map(_.name)) match {
      case Some(name) if name.nonEmpty =>
        file.cd(Project(name).path)
        val devinfo = Devinfo.open_current_project
        DialogFct.write_status("Project " + devinfo.devinfodvg.projectname + " opened")
        new NewToplevelState(devinfo)
      case _ => Failure
    }
  }

  /** asks a name, creates the project folder below "?" and adds it to the project list */
  def kiv_create_project_ask(projectsfile: String, projects: List[Project]): List[Project] = {
    val name = DialogFct.ask(InputDialog, "Create project", "Name of the new project:").getOrElse(fail).trim
    if (name.isEmpty)
      BasicIO.print_error_fail("A project needs a name.")
    if (projects.exists(_.name == name))
      BasicIO.print_error_fail("The project " + name + " already exists.")
    val dir = new File(file.resolveKIVPath("?/" + name))
    if (!dir.isDirectory && !dir.mkdirs())
      BasicIO.print_error_fail("Cannot create the folder " + dir.getPath)
    Devgraph(name, Directory(dir.getPath), Nil, true).save_devgraph_til_ok
    val newprojects = projects :+ Project(name)
    write_projects(projectsfile, newprojects)
    DialogFct.write_status("Project " + name + " created")
    newprojects
  }

  /** the project list: one project folder (below "?") a line */
  def read_projects(projectsfile: String): List[Project] = {
    val f = new File(projectsfile)
    if (!f.isFile) Nil
    else {
      val src = scala.io.Source.fromFile(f, "UTF-8")
      try src.getLines().map(_.trim).filter(_.nonEmpty).map(Project(_)).toList
      finally src.close()
    }
  }

  def write_projects(projectsfile: String, projects: List[Project]): Unit = {
    val out = new PrintWriter(projectsfile, "UTF-8")
    try projects.foreach(p => out.println(p.name))
    finally out.close()
  }
}
