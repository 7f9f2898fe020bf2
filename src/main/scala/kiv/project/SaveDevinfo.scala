package kiv.project

import kiv.fileio._
import kiv.gui.BasicIO
import kiv.kivstate.Devinfo
import kiv.lemmabase.FileIOFuns
import zentelio.util.Basicfuns

trait SaveDevinfo {
  self: Devinfo =>


  def devproject_change_name : Devinfo = {
    val new_dvg = devinfodvg.devinput_change_project_name
    copy(devinfodvg = new_dvg)
  }

  def devsave_projectgraph: Devinfo = {
    val dvg = devinfodvg
    val new_dvg = dvg.save_projectgraph_dvg
    copy(devinfodvg = new_dvg)
  }

  def devinput_main_unlock_dir: Devinfo = {
    val dir = Directory("")
      if (FileIOFuns.dirlocked(dir))
        FileIOFuns.unlockdir(dir)
      else
        BasicIO.print_error_fail("The directory is not locked.")
    // Reached on both branches, so even a successful unlock ends by throwing Basicfuns.fail
    // instead of returning a Devinfo.
    throw Basicfuns.fail
  }

  def devproject_help: Devinfo = {
    file.show_help("*/davinci/Help.html", false)
    throw Basicfuns.fail
  }

  /**
    * Saves the development-graph with all the changes made to it. If it is
    * not modified, the user is asked to confirm first.
    * @return A modified Devinfo with an updated development-graph
    */

  def devinput_save_projectgraph: Devinfo = {
    val dvg = devinfodvg
    // An unmodified graph is saved only after the user confirms; declining throws Basicfuns.fail.
    if (dvg.devmodified ||
      BasicIO.print_confirm("The development graph is not modified! save it anyway?"))
      devsave_projectgraph
    else throw Basicfuns.fail
  }

  def devinput_project_change_name: Devinfo = {
    check_nodevunits
    // The name change is refused while the development graph has unsaved modifications.
    if (!devinfodvg.devgraph_unmodifiedp)
      BasicIO.print_error_fail("The development graph is modified! Exit and restart.")
    devproject_change_name
  }
}
