package kiv.fileio

import java.io.File

import kiv.util.GlobalOptions
import zentelio.util.Fileerror

/** File operations on KIV paths: "?/..." is below the projects directory, "*\/..." below the
  * installation folder (the system property kiv.home, else the working directory), any other
  * relative path below the current project folder. */
object file {
  /** the current project folder, as an absolute path ending in "/" */
  var current_directory: String = new File(".").getCanonicalPath + "/"

  def resolveKIVPath(path: String): String = {
    if (path == "?" || path.startsWith("?/"))
      new File(GlobalOptions.kiv_projects_directory, path.drop(1)).getPath
    else if (path.startsWith("*/"))
      new File(System.getProperty("kiv.home", "."), path.drop(2)).getPath
    else if (new File(path).isAbsolute) path
    else current_directory + path
  }

  /** makes a folder the current project folder; a missing folder is a Fileerror */
  def cd(path: String): Unit = {
    val dir = new File(resolveKIVPath(path))
    if (!dir.isDirectory)
      throw Fileerror(List("Directory " + path + " (" + dir.getPath + ") does not exist."))
    current_directory = dir.getCanonicalPath + "/"
  }
}
