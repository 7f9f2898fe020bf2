package kiv.fileio

/** The names of the files KIV keeps in project and lemma folders. */
object GlobalFileDirNames {
  /** the development graph in a project folder */
  val devgraph_filename = "devgraph"
  /** a lemma folder is locked while this file exists in it */
  val directory_lock = "lock"
  /** the serialized lemma base in a lemma folder */
  val global_lemma_filename = "theorembase"
  /** the serialized unit (spec or module) in a unit folder */
  val unit_filename = "unit"
  /** the text of a specification in its unit folder */
  val specification_filename = "specification.utf8"
  /** the text of a module in its unit folder */
  val module_filename = "module.utf8"
  /** the proof of lemma x is x-proof, its proof info x-proof-info */
  val proof_string = "-proof"
  val proof_info_string = "-proof-info"
  val empty_name = ""
}
