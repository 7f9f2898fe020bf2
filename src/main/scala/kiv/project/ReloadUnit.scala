package kiv.project

import kiv.prog.CutAssertion
import kiv.simplifier.CsimpAssertion
import kiv.spec.LabelAssertions2

/** What changes when a unit is reloaded. */
object ReloadUnit {
  /** the labels of the cut assertions a proof used that the unit's annotations no longer hold:
    * a used assertion stays valid while an annotation of its label has a cut assertion with its
    * formula */
  def changed_labels(used: List[CsimpAssertion], annotations: List[LabelAssertions2]): List[String] =
    used.collect {
      case CsimpAssertion(label, _, fma)
        if !annotations.exists(ann => ann.label == label &&
                                      ann.assertions.exists { case CutAssertion(_, f) => f == fma; case _ => false }) => label
    }.distinct
}
