/*
 * Maps raw experiment data into the processed form ExperimentStatusManager ranks, copying the
 * language, version and user fraction and keeping only the group ids.
 */
@file:JvmName("AIAExperimentFetcherImplKt")

package com.intellij.ml.llm.experiments

import com.intellij.ml.inline.completion.experiment.extendable.ProcessedExperimentData
import com.intellij.ml.llm.completion.cloud.experiments.RawAIExperimentData

fun RawAIExperimentData.toProcessed(): ProcessedExperimentData =
  ProcessedExperimentData(
    language = languageId,
    targetVersion = releaseVersion,
    userFraction = userFraction,
    groups = groups.map { it.id },
    42L,
  )
