/*
 * Represents the outcome of a control model run, where isPass decides whether the completion may
 * proceed.
 */
package com.intellij.ml.inline.completion.impl.control

import kotlin.time.Duration

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
sealed interface ControlModelPrediction {
  val isPass: Boolean
  val duration: Duration?

  data class Failed(val exception: Throwable) : ControlModelPrediction {
    override val isPass: Boolean get() = true
    override val duration: Duration? get() = null
  }

  data class Skipped(val reason: ControlModelBypassReason) : ControlModelPrediction {
    override val isPass: Boolean get() = true
    override val duration: Duration? get() = null
  }

  data class Inferred(
    val score: Double,
    override val duration: Duration,
    val modelParameters: ControlModelParameters
  ) : ControlModelPrediction {
    /**
     * The comparison is inclusive: with a threshold of 0.5, a score of 0.5 passes and 0.49 does
     * not. Failed and Skipped always pass and carry no duration.
     */
    override val isPass: Boolean get() = score >= modelParameters.threshold
  }
}
