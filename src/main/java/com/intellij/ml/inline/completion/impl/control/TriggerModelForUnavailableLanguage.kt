/*
 * A trigger model that skips every request with the unavailable-language bypass reason, without
 * looking at the request.
 */
package com.intellij.ml.inline.completion.impl.control

import com.intellij.ml.inline.completion.impl.MLCompletionRequest

internal object TriggerModelForUnavailableLanguage : ControlModel {
    override suspend fun predict(request: MLCompletionRequest): ControlModelPrediction =
        ControlModelPrediction.Skipped(ControlModelBypassReason.UNAVAILABLE_LANGUAGE)
}
