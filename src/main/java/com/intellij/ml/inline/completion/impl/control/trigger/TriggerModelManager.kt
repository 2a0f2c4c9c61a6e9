/*
 * Decides whether inline completion proceeds by combining fixed gating checks with a trigger model
 * prediction, and reports each decision to the session reporter. shouldInvokeModel wraps
 * checkConditionsAndGetOutcome, which picks the first matching bypass reason and runs the model
 * either way. runTriggerModel gets the model from the service's loading state and maps its
 * prediction to an outcome.
 */
package com.intellij.ml.inline.completion.impl.control.trigger

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.ml.inline.completion.impl.MLCompletionRequest
import com.intellij.ml.inline.completion.impl.control.ControlModel.Companion.predictCatching
import com.intellij.ml.inline.completion.impl.control.ControlModelBypassReason
import com.intellij.ml.inline.completion.impl.control.ControlModelLoadingState
import com.intellij.ml.inline.completion.impl.control.ControlModelPrediction
import com.intellij.ml.inline.completion.impl.control.ControlModelService
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionLogger
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionSessionEventsReporter
import com.intellij.ml.inline.completion.impl.diagnostic.TriggerModelOutcome
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.checkCanceled
import kotlin.random.Random
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class TriggerModelManager(
    private val sessionLogger: MLCompletionSessionEventsReporter,
    private val triggerModelService: ControlModelService,
    private val isEnabled: () -> Boolean,
) {
    suspend fun shouldInvokeModel(request: MLCompletionRequest): Boolean {
        val triggerModelOutcome = try {
            checkConditionsAndGetOutcome(request)
        } catch (exception: Throwable) {
            // When errorIfNotMessage returns false, the throwable is rethrown unchanged. Otherwise
            // it becomes an ERROR bypass that carries the exception as a failed prediction.
            if (!LOG.errorIfNotMessage(exception)) {
                throw exception
            } else {
                TriggerModelOutcome.Bypassed(
                    ControlModelBypassReason.ERROR,
                    ControlModelPrediction.Failed(exception),
                )
            }
        }

        // This runs for error outcomes too, so every call that does not rethrow fires exactly one
        // event.
        sessionLogger.fire { triggerModelOutcome }

        return triggerModelOutcome.isPass
    }

    private suspend fun checkConditionsAndGetOutcome(request: MLCompletionRequest): TriggerModelOutcome {
        val muteReason = run {
            val isDirectCall = request.parameters.inlineRequest.event is InlineCompletionEvent.DirectCall

            // The order decides which reason wins. For example, a direct call in a silent,
            // disabled service reports MUTED. An unsuitable editor outranks even a direct call.
            when {
                triggerModelService.editorKindSuitable.invoke(request.parameters.editor.editorKind).not() ->
                    ControlModelBypassReason.UNSUITABLE_EDITOR
                isDirectCall -> ControlModelBypassReason.MUTED
                triggerModelService.isSilent.invoke() -> ControlModelBypassReason.SILENT
                isEnabled.invoke().not() -> ControlModelBypassReason.DISABLED
                // Because when stops at the first match, the random draw happens only when no
                // earlier reason applies.
                randomPass(triggerModelService.randomPassProbability) -> ControlModelBypassReason.RANDOM_PASS
                else -> null
            }
        }

        return if (muteReason != null) {
            // The model still runs so its prediction is reported alongside the bypass reason
            val trigerModelRun = runTriggerModel(request)
            // The muted reason replaces any reason the run returned, such as LOADING, and the
            // prediction is null in those cases.
            TriggerModelOutcome.Bypassed(muteReason, trigerModelRun.prediction)
        } else {
            runTriggerModel(request)
        }
    }

    private suspend fun runTriggerModel(request: MLCompletionRequest): TriggerModelOutcome {
        // Error and Loading states return early with no prediction, so only a Loaded state reaches
        // the model.
        val model = when (val state = triggerModelService.loadingState) {
            is ControlModelLoadingState.Error -> return TriggerModelOutcome.Bypassed(ControlModelBypassReason.FAILED_TO_LOAD, null)
            is ControlModelLoadingState.Loading -> return TriggerModelOutcome.Bypassed(ControlModelBypassReason.LOADING, null)
            is ControlModelLoadingState.Loaded -> state.model
        }

        // Cancellation is checked before and after predicting, so a cancelled request throws
        // instead of producing an outcome.
        checkCanceled()
        val prediction = model.predictCatching(request)
        checkCanceled()

        return when (prediction) {
            is ControlModelPrediction.Inferred ->
                TriggerModelOutcome.Used(prediction)
            is ControlModelPrediction.Skipped ->
                TriggerModelOutcome.Bypassed(prediction.reason, prediction)
            is ControlModelPrediction.Failed ->
                TriggerModelOutcome.Bypassed(ControlModelBypassReason.ERROR, prediction)
        }
    }

    private fun randomPass(probability: Double): Boolean {
        // A probability of 1.0 or more passes without a draw, and 0.0 or less never passes. With
        // 0.25, the call passes when the draw in [0, 1) falls below 0.25.
        return probability >= 1.0 || (probability > 0.0 && Random.nextDouble() < probability)
    }

    companion object {
        private val LOG = MLCompletionLogger(
            Logger.getInstance(Companion::class.java),
            MLCompletionLogger.FeatureType.Completion
        )
    }
}
