/*
 * Maps raw full-line experiment data into the processed form used by the completion experiment
 * code.
 */
package com.intellij.fullLine.experiments

import com.intellij.ml.inline.completion.experiment.extendable.ProcessedExperimentData
import org.jetbrains.completion.full.line.experiments.RawFullLineExperimentData

fun RawFullLineExperimentData.toProcessed(): ProcessedExperimentData =
  ProcessedExperimentData(
    language = languageId,
    targetVersion = releaseVersion,
    userFraction = userFraction,
    groups = groups.map { it.id },
    seed = 49,
  )
