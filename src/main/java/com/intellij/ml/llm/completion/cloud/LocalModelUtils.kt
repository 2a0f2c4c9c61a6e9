/*
 * Reports which third-party model, if any, is chosen for the editor, and whether it is the
 * full-line model. Both checks go through getSelectedLocalModel.
 */
package com.intellij.ml.llm.completion.cloud

import com.intellij.ml.llm.completion.fullLineCodeCompletionModelId
import com.intellij.ml.llm.core.providers.LlmCustomModelsSettingsManager
import com.intellij.ml.llm.core.providers.LlmLocalModeManager
import com.intellij.ml.llm.core.providers.ThirdPartyLLMProfileId

object LocalModelUtils {
  fun getSelectedLocalModel(): ThirdPartyLLMProfileId? {
    // While third-party providers are not allowed, any stored editor model id is ignored and null
    // is returned.
    if (!LlmLocalModeManager.isThirdPartyProvidersAllowed()) return null
    return LlmCustomModelsSettingsManager.getInstance().getEditorModelId()
  }

  fun isSelectedLocalModelFullLine(): Boolean {
    return getSelectedLocalModel() == fullLineCodeCompletionModelId
  }

  fun isLocalModelSelected(): Boolean {
    return getSelectedLocalModel() != null
  }
}
