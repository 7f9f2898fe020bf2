package kiv.prog

import zentelio.util.Primitive._

trait LegalpFpl {
  self: Fpl =>
  //either value or variable param
  def legalp: Boolean =
    // Illegal if any parameter repeats across value, variable and output lists taken together.
    !has_duplicates(fvalueparams:::fvarparams:::foutparams)
}
