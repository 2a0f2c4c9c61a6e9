package com.intellij.ml.inline

import com.intellij.fullLine.experiments.toProcessed
import org.jetbrains.completion.full.line.experiments.RawFullLineExperimentData
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Experiment buckets. */
class MLCompletionExperimentsTest {
  @Test
  fun `an experiment shares its user fraction of the 256 buckets among its groups`() {
    val data = RawFullLineExperimentData("kotlin", "EAP", 0.5, listOf(RawFullLineExperimentData.Group(1), RawFullLineExperimentData.Group(2))).toProcessed()
    assertEquals(mapOf(1 to 25.0, 2 to 25.0, -1 to 50.0), data.userFractions)
    assertEquals(data.bucketMapping, RawFullLineExperimentData("kotlin", "EAP", 0.5, listOf(RawFullLineExperimentData.Group(1), RawFullLineExperimentData.Group(2))).toProcessed().bucketMapping)
    assertEquals("kotlin", data.language)
  }
}
