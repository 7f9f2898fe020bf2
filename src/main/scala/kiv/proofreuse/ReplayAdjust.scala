package kiv.proofreuse

/**
 * Each case carries one fixed message string, exposed as text.
 */
enum RuleApplicableMessage(val text: String) {
  /**
   * The doubled backslash makes the text hold a literal backslash followed by 1, the same marker
   * DidntApplyRule uses.
   */
  case LeaveOutRule            extends RuleApplicableMessage("Left out \\1.")
  case NoMatchingNode          extends RuleApplicableMessage("Found no matching node.")
  case ReplayLater             extends RuleApplicableMessage("Replay of goal will be tried again later.")
  case CannotApplyRule         extends RuleApplicableMessage("Cannot apply rule.")
  case DidntApplyRule          extends RuleApplicableMessage("Decided not to apply \\1.")
  case NoMessage               extends RuleApplicableMessage("")
  case NoGoodSubst             extends RuleApplicableMessage("Failed to adjust the substitution.")
  case SigError                extends RuleApplicableMessage("A signature error occurred.")
  case OldRulearg              extends RuleApplicableMessage("Took the old rule arg.")
  case SwitchSide              extends RuleApplicableMessage("Switch side")
}
