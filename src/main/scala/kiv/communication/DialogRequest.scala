package kiv.communication

sealed abstract class DialogKind
case object DisplayDialog extends DialogKind
case object ErrorDialog extends DialogKind
case object InputDialog extends DialogKind
case object SelectDialog extends DialogKind
/** a question answered with OK (Some("")) or Cancel (None) */
case object ConfirmDialog extends DialogKind
/** a message with one button per choice; the answer is the choice pressed */
case object ButtonDialog extends DialogKind

/** A dialog for the GUI to show. It hands the user's answer to answer: the text typed or the
  * choice made, Some("") when a message is closed, None when cancelled. */
case class DialogRequest(kind: DialogKind, title: String, text: String, choices: List[String],
                         answer: Option[String] => Unit)
