package kiv.util

/** Figures for proof statistics. */
object Statistic {
  /**
   * The share of the steps that were not interactions, in percent, as (whole percent, tenths),
   * rounded; e.g. 3 interactions in 40 steps give (92, 5). No steps count as fully automatic.
   */
  def not_percent(inters: Int, steps: Int): (Int, Int) = {
    if (steps <= 0) (100, 0)
    else {
      val permille = math.round(1000.0 * (steps - inters).max(0) / steps).toInt
      (permille / 10, permille % 10)
    }
  }
}
