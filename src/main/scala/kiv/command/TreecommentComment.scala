package kiv.command

import kiv.proof.Comment

/** Commands on the comments of proof tree nodes (none needed yet). */
trait TreecommentComment { this: Comment => }
