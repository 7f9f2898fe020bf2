package kiv.util

import java.io.File

/** Global settings of the prover. */
object GlobalOptions {
  var expert: Boolean = false
  /** line width of the pretty printer (kivrc entry prettyprinter_width) */
  var param_default_line_width: Int = 80

  /** the projects directory that "?" stands for: the system property kiv.projects, else ~/kiv-projects */
  var kiv_projects_directory: String =
    System.getProperty("kiv.projects", new File(System.getProperty("user.home"), "kiv-projects").getPath)

  def set_kiv_projects_directory(dir: String): Unit = {
    kiv_projects_directory = dir
  }
}
