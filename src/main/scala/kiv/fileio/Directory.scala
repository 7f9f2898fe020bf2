package kiv.fileio

import java.io.File

/** A folder given by a KIV path; Directory("") is the current project folder. */
case class Directory(name: String) {
  /** the absolute path, ending in "/" */
  def truename: String = new File(file.resolveKIVPath(name)).getCanonicalPath + "/"
}

object Directory {
  /** joins a folder and a name with exactly one "/" between them */
  def concdir(dir: String, name: String): String =
    if (dir.isEmpty || dir.endsWith("/")) dir + name else dir + "/" + name
}
