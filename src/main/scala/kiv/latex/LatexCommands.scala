package kiv.latex

import kiv.communication.{Command, SelectDialog}
import kiv.gui.{BasicIO, DialogFct}
import kiv.kivstate.{Devinfo, DevinfoCommand}
import kiv.lemmabase.LemmainfoList.toLemmainfoList
import zentelio.util.Basicfuns.fail

/** The commands of the unit window's LaTeX menu: each writes a LaTeX document of the current unit
  * into the unit's folder and leaves the state as it is. */
object LatexCommands {
  private def is_spec(d: Devinfo): Boolean = d.devinfocurrentunit.specnamep

  /** the lemma-base documents: menu text, file name and the function that writes it */
  val lemmabase_documents: List[(String, String, (Devinfo, String) => Unit)] = List(
    ("All Lemmas", "lemmas.tex", (d, f) => d.devinfobase.latex_all_lemmas(Nil, is_spec(d), f)),
    ("Unproved Lemmas", "lemmas-unproved.tex", (d, f) => d.devinfobase.latex_all_lemmas_long_only_unproved(Nil, is_spec(d), f)),
    ("Axioms", "axioms.tex", (d, f) => d.devinfobase.latex_all_lemmas_long_axioms(Nil, is_spec(d), f)),
    ("All Lemmas (short)", "lemmas-short.tex", (d, f) => d.devinfobase.latex_all_lemmas_short(f)),
    ("Unproved Lemmas (short)", "lemmas-unproved-short.tex", (d, f) => d.devinfobase.latex_all_lemmas_only_unproved(f)),
    ("Proved Lemmas (short)", "lemmas-proved-short.tex", (d, f) => d.devinfobase.latex_all_lemmas_very_short_only_proved(f)),
    ("Lemma Names and Goals", "lemmas-goals.tex", (d, f) => d.devinfobase.latex_all_lemmas_very_short(f)))

  /** the folder of the current unit */
  private def unitdir(d: Devinfo) = d.unitlemmadir(d.devinfocurrentunit)

  private def written(what: String): Nothing = {
    DialogFct.write_status("LaTeX written: " + what)
    fail
  }

  /** writes the lemma-base document no (of lemmabase_documents) */
  def lemmabase_document(no: Int): Command = new DevinfoCommand(d => {
    val (_, name, write) = lemmabase_documents(no)
    val filename = unitdir(d).truename + name
    write(d, filename)
    written(filename)
  })

  /** writes the proof of a chosen lemma: <lemma>.tex with the proof, <lemma>-tree.tex with the tree picture */
  def proof_document: Command = new DevinfoCommand(d => {
    val base = d.devinfobase
    val names = base.thelemmas.filter(_.proofexistsp).map(_.lemmaname)
    if (names.isEmpty) BasicIO.print_error_fail("No lemma of the " + d.devinfocurrentunit.pp_unitname + " has a proof.")
    val name = DialogFct.ask(SelectDialog, "LaTeX proof", "Choose a lemma:", names).getOrElse(fail)
    if (!names.contains(name)) BasicIO.print_error_fail("The lemma " + name + " has no proof.")
    val (tree, info) = base.load_lemma_proof_til_ok(Some(d.get_unitinfo.unitinfocursig), name)
    tree.save_treeandproof_h("long", info.proofgoalinfos, Nil, name, None, "", false, unitdir(d))
    written(unitdir(d).truename + name + ".tex")
  })

  /** writes the proof document of every lemma that has a proof */
  def all_proofs: Command = new DevinfoCommand(d => {
    d.devinfobase.thelemmas.print_all_lemma_proofs_h(d.devinfobase, unitdir(d), d.devinfosysinfo)
    written("the proofs in " + unitdir(d).truename)
  })

  /** writes the unit's specification to specification.tex */
  def specification: Command = new DevinfoCommand(d => {
    val filename = unitdir(d).truename + "specification.tex"
    LatexSpecification.latex_specification(d.devinfounit, filename)
    written(filename)
  })

  /** the items of the LaTeX menu: text and command */
  def menu_items: List[(String, Command)] =
    lemmabase_documents.indices.toList.map(i => (lemmabase_documents(i)._1, lemmabase_document(i))) :::
    List("Proof of a Lemma" -> proof_document, "All Proofs" -> all_proofs, "Specification" -> specification)
}
