package kiv.fileio

/** A project in the project list: its folder below the projects directory, e.g. "lib/basic". */
case class Project(name: String) {
  def path: String = "?/" + name
}
