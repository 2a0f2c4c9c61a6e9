/*
 * Supplies a control service that is never silent, never randomly passes, accepts every editor
 * kind and starts loaded with the unavailable-language trigger model.
 */
package com.intellij.ml.inline.completion.impl.control

import com.intellij.openapi.editor.EditorKind

object ControlModelServiceForUnavailableLanguage : ControlModelService {

    override val isSilent: () -> Boolean = { false }

    override val randomPassProbability: Double = 0.0

    override val loadingState: ControlModelLoadingState = ControlModelLoadingState.Loaded(
        TriggerModelForUnavailableLanguage
    )

    override val editorKindSuitable: (EditorKind) -> Boolean
        get() = { true }
}
