/*
 * Defines a closed set of messages about replaying proof rules, where each singleton object
 * carries a fixed text.
 */
package kiv.proofreuse

/**
 * Because the class is sealed, every subtype is one of the case objects below, so the compiler can
 * check matches on it for exhaustiveness.
 */
sealed abstract class RuleApplicableMessage(val text: String)
object RuleApplicableMessage {
  /**
   * The escaped backslash makes the text a literal backslash followed by 1, the same as in
   * DidntApplyRule.
   */
  case object LeaveOutRule            extends RuleApplicableMessage("Left out \\1.")
  case object NoMatchingNode          extends RuleApplicableMessage("Found no matching node.")
  case object ReplayLater             extends RuleApplicableMessage("Replay of goal will be tried again later.")
  case object CannotApplyRule         extends RuleApplicableMessage("Cannot apply rule.")
  case object DidntApplyRule          extends RuleApplicableMessage("Decided not to apply \\1.")
  case object NoMessage               extends RuleApplicableMessage("")
  case object NoGoodSubst             extends RuleApplicableMessage("Failed to adjust the substitution.")
  case object SigError                extends RuleApplicableMessage("A signature error occurred.")
  case object OldRulearg              extends RuleApplicableMessage("Took the old rule arg.")
  case object SwitchSide              extends RuleApplicableMessage("Switch side")
}
