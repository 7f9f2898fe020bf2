/*
 * Persists the project graph of a Devinfo only when it is flagged modified, and returns a copy
 * carrying the graph the save produced.
 */
package kiv.project

import kiv.kivstate.Devinfo
import kiv.gui.DialogFct
import kiv.gui.OutputFunctions.write_projectdir


trait DevgraphFctDevinfo {
  self : Devinfo =>

  def save_devgraph_if_necessary : Devinfo = {
    val dvg = devinfodvg
    val new_dvg = if(dvg.devmodified){
      DialogFct.write_status("Saving the project graph ...")
      val new_dvg = dvg.save_devgraph_til_ok
      write_projectdir
      new_dvg
    }else dvg

    this.copy(devinfodvg = new_dvg)
  }

  def devinput_all_proved_project = devinfodvg.all_proved_project_dvg
}
