package jkiv

import javax.swing.{JMenu, JMenuItem}

import kiv.heuristic.{HeuristicCommands, HeuristicSets}

/** The heuristics menu of the strategy tab: a set from the PL, DL, TL or complete menu (or the
  * user's own selection) becomes the current heuristics and runs on the goal; run again, none, stop. */
object HeuristicsMenu {
  private def setmenu(title: String, sets: List[(String, (kiv.proof.Seq, kiv.proof.Goalinfo, kiv.kivstate.Systeminfo,
                                                         List[kiv.proof.Goalinfo], kiv.proof.Tree) => List[String])]): JMenu = {
    val m = new JMenu(title)
    sets.foreach { case (label, heus) => m.add(new JMenuItem(new KivAction(label, HeuristicCommands.select_and_run(heus(null, null, null, Nil, null))))) }
    m
  }

  def menu: JMenu = {
    val m = new JMenu("Heuristics")
    m.add(setmenu("PL", HeuristicSets.pl_heuristic_menu))
    m.add(setmenu("DL", HeuristicSets.dl_heuristic_menu))
    m.add(setmenu("TL", HeuristicSets.tl_heuristic_menu))
    m.add(setmenu("Complete", HeuristicSets.complete_heuristic_menu))
    m.add(new JMenuItem(new KivAction("Own Selection", HeuristicCommands.own_selection)))
    m.addSeparator()
    m.add(new JMenuItem(new KivAction("Run Heuristics", HeuristicCommands.run)))
    m.add(new JMenuItem(new KivAction("No Heuristics", HeuristicCommands.off)))
    // the command thread is busy while heuristics run: stopping interrupts it, like the stop button
    val stop = new JMenuItem("Stop Heuristics")
    stop.addActionListener(_ => KIVSystem.interruptKiv())
    m.add(stop)
    m
  }
}
