package com.intellij.ml.inline.completion.experiment.extendable

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PermanentInstallationID
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/** Puts this installation into the experiments by its bucket, one of 256 fixed by the installation id. */
@Service(Service.Level.APP)
class ExperimentStatusManager {
  class ExperimentInfo(val inExperiment: Boolean, val experiment: Int?)

  /**
   * floorMod keeps the bucket in 0..255 even for a negative hash code, and the same id always
   * gives the same bucket.
   */
  val userBucket: Int get() = Math.floorMod(PermanentInstallationID.get().hashCode(), 256)

  /** The experiment meant for this kind of build: an EAP one in EAP builds, a release one otherwise. */
  fun findPreferableExperiment(experiments: List<ProcessedExperimentData>): ProcessedExperimentData? {
    val isEAP = ApplicationManager.getApplication().isEAP
    /**
     * When several experiments fit, the first one in the list wins. When none fits, the result is
     * null.
     */
    return experiments.firstOrNull { it.isEAP == isEAP }
  }

  /** The group of this installation's bucket; no group when the bucket is outside the experiment. */
  fun getExperimentInfo(experiment: ProcessedExperimentData): ExperimentInfo {
    // The mapping is indexed by a bucket up to 255, so it needs all 256 entries, as
    // bucketMapping() makes them.
    val group = experiment.bucketMapping[userBucket]
    return ExperimentInfo(group != -1, group.takeIf { it != -1 })
  }

  companion object {
    fun getInstance(): ExperimentStatusManager = service()
  }
}
