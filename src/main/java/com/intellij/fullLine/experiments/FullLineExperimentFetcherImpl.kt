package com.intellij.fullLine.experiments

import com.intellij.ml.inline.completion.experiment.extendable.ProcessedExperimentData
import org.jetbrains.completion.full.line.experiments.RawFullLineExperimentData

/**
 * Turns raw experiment data into processed data, keeping only the group ids as algorithms.
 */
fun RawFullLineExperimentData.toProcessed(): ProcessedExperimentData =
  ProcessedExperimentData(
    languageId = languageId,
    releaseVersion = releaseVersion,
    userFraction = userFraction,
    algorithms = groups.map { it.id },
    triggerMode = 49,
  )
