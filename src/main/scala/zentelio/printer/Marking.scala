/*
 * Names the kinds of marking, and ties one kind to a span given by a start index and a length.
 */
package zentelio.printer

/**
 * The class is not sealed, so the compiler does not check matches on a marking kind for missing
 * cases.
 */
abstract class MarkingType

case object ChangedMark extends MarkingType
case object RuleMark extends MarkingType
case object RuleChangedMark extends MarkingType
case object TemporaryMark extends MarkingType
case object UnMarked extends MarkingType

case object BoldMarked extends MarkingType

case class Marking(startIndex: Int, length: Int, typ: MarkingType)
