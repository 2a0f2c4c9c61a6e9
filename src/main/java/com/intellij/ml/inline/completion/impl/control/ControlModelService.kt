/*
 * Exposes what is needed to decide whether to consult a control model: silence, the random pass
 * probability, the loading state, and an editor-kind check.
 */
package com.intellij.ml.inline.completion.impl.control

import com.intellij.openapi.editor.EditorKind

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Experimental
interface ControlModelService {
  /**
   * isSilent and editorKindSuitable are functions, so they are evaluated on each call rather than
   * fixed once.
   */
  val isSilent: () -> Boolean
  val randomPassProbability: Double
  val loadingState: ControlModelLoadingState
  val editorKindSuitable: (EditorKind) -> Boolean

  companion object {
    val UNAVAILABLE_LANGUAGE: ControlModelService = ControlModelServiceForUnavailableLanguage
  }
}
