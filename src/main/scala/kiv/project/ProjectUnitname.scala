package kiv.project

import kiv.util.KivType

case class ProjectUnitname(
  optprojectname: Option[String], //None: im selben Projekt, Some(...): im angegebenen Projekt //todo ausbauen
  unitname: Unitname) extends KivType {


  /**
   * With a project name, its Aname precedes the unit name.
   */
  def toExtUnitnames: List[ExtUnitname] =
    optprojectname match {
      case None => List(unitname)
      case Some(pn) => List(Aname(pn), unitname)
    }

}
