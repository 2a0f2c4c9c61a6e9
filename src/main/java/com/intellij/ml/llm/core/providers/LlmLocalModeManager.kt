package com.intellij.ml.llm.core.providers

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.ui.LicensingFacade

/** The id of a model served by a provider other than the AI service, such as a local one. */
data class ThirdPartyLLMProfileId(val id: String)

/** Local mode: AI features use only local models. */
object LlmLocalModeManager {
  /** No local model is installed here, so local mode is off. */
  fun isLocalMode(): Boolean = false

  /** Other providers are allowed only with a licence. */
  fun isThirdPartyProvidersAllowed(): Boolean = LicensingFacade.getInstance() != null
}

/** The model the user picked for editor completion, kept in memory. */
@Service(Service.Level.APP)
class LlmCustomModelsSettingsManager {
  /**
   * Volatile so a model set on one thread is seen by readers on others.
   */
  @Volatile
  private var editorModelId: ThirdPartyLLMProfileId? = null

  /**
   * Null means no model is picked; the choice lives only in memory.
   */
  fun getEditorModelId(): ThirdPartyLLMProfileId? = editorModelId

  companion object {
    fun getInstance(): LlmCustomModelsSettingsManager = service()
  }
}
