/*
 * Top-level state before a project is open, holding the projects file and its project list.
 * Selecting a project leaves by throwing the value returned by kiv_select_ask, creating one yields
 * a new state with the updated list, and exiting throws Exiterror.
 */
package kiv.kivstate

import kiv.communication.KIVToplevelInterface
import kiv.fileio.Project

import Cosi._
import zentelio.util.Exiterror
import scala.collection.immutable.List

case class TopDevinfo(projectsfile: String, projects: List[Project]) extends KIVToplevelInterface {
  def SelectProject(): KIVToplevelInterface = {
    val res =
      kiv_select_ask(projectsfile, projects)
    throw res
  }

  def CreateProject(): KIVToplevelInterface =
    TopDevinfo(projectsfile,
      kiv_create_project_ask(projectsfile, projects))

  def ExitKIV(): Nothing =
    throw Exiterror

}
