package kiv.kivstate

import kiv.lemmabase.Lemmabase
import kiv.proof.{Tree, Treeinfo}
import kiv.project.Unitname
import kiv.signature.Currentsig

/** An open unit: its signature, proof state, lemma base and current proof tree with its goals. */
case class Unitinfo(unitinfoname: Unitname, unitinfocursig: Currentsig, unitinfosysinfo: Systeminfo,
                    unitinfobase: Lemmabase, unitinfotreeinfo: Treeinfo) {
  def unitinfoctree: Tree = unitinfotreeinfo.treeinfotree
}
