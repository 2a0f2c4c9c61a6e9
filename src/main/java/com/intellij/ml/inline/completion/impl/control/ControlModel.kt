/*
 * Defines a model that scores a completion request, plus predictCatching, which runs predict and
 * turns thrown errors into a Failed prediction instead of propagating them.
 */
package com.intellij.ml.inline.completion.impl.control

import com.intellij.ml.inline.completion.impl.MLCompletionRequest
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionLogger
import com.intellij.openapi.diagnostic.logger

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Experimental
interface ControlModel {
  suspend fun predict(request: MLCompletionRequest): ControlModelPrediction

  companion object {
    suspend fun ControlModel.predictCatching(request: MLCompletionRequest): ControlModelPrediction {
      return try {
        predict(request)
      }
      catch (t: Throwable) {
        val mlLogger = MLCompletionLogger(
          logger<ControlModel>(),
          MLCompletionLogger.FeatureType.Completion
        )
        // Cancellations, which errorIfNotMessage does not log as errors, are rethrown instead of becoming Failed.
        if (!mlLogger.errorIfNotMessage(t)) {
          throw t
        }
        // Failed reports isPass as true, so a broken model lets the completion through rather than
        // blocking it.
        ControlModelPrediction.Failed(t)
      }
    }
  }
}
