package kiv.project

import kiv.util.KivType

/**
  *
  * @param lemmaname The name of a lemma on whose proof the proof entry depends.
  * @param projectunitnames The dependencies of this lemma.
  */

case class ProvedStateLock(lemmaname : String, projectunitnames : List[ProjectUnitname]) extends KivType
