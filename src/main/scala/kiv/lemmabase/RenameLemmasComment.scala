package kiv.lemmabase

import kiv.proof.Comment

/** Renaming lemmas in the comments of proof tree nodes (none needed yet). */
trait RenameLemmasComment { this: Comment => }
