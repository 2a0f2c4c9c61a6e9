package org.jetbrains.completion.full.line.experiments

/** An experiment of a language as the experiment service describes it. */
class RawFullLineExperimentData(
  val languageId: String,
  val releaseVersion: String,
  val userFraction: Double,
  val groups: List<Group>,
) {
  /**
   * A group of the experiment, known only by its id.
   */
  class Group(val id: Int)
}
