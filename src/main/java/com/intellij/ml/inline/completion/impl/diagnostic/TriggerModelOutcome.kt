/*
 * Records the trigger control model's verdict on whether completion proceeds, as a session
 * diagnostic payload. Used forwards pass and duration from an inferred prediction; Bypassed always
 * passes and keeps an optional prediction.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.impl.control.ControlModelBypassReason
import com.intellij.ml.inline.completion.impl.control.ControlModelPrediction
import kotlin.time.Duration
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
sealed class TriggerModelOutcome : SessionMessagePayload() {
  abstract val isPass: Boolean

  abstract val duration: Duration

  abstract val prediction: ControlModelPrediction?

  data class Used(
    override val prediction: ControlModelPrediction.Inferred,
  ) : TriggerModelOutcome() {
    override val isPass: Boolean
      get() = prediction.isPass

    override val duration: Duration
      get() = prediction.duration
  }

  data class Bypassed(
    val bypassReason: ControlModelBypassReason,
    override val prediction: ControlModelPrediction?,
  ) : TriggerModelOutcome() {
    /**
     * A bypass counts as a pass even when the held prediction would not.
     */
    override val isPass: Boolean
      get() = true

    /**
     * With no prediction, the duration reports zero.
     */
    override val duration: Duration
      get() = prediction?.duration ?: Duration.ZERO
  }
}
