package com.intellij.ml.llm.core.models

import ai.grazie.client.GrazieServiceClient
import ai.grazie.client.NotSignedInException
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.prompt.LLMPromptID
import ai.grazie.model.task.id.TaskID
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/** The models and tasks the AI service offers this user; none while the service refuses. */
@Service(Service.Level.APP)
class LlmProfileService {
  /**
   * Empty while not signed in, so getLlmProfileId then falls back to the default.
   */
  fun getProfiles(): List<LLMProfileID> = askService { GrazieServiceClient.availableProfiles() }

  fun getAvailableTasks(): List<TaskID> = askService { GrazieServiceClient.availableTasks() }

  /** The model that serves prompts of [promptId]: the first one offered, or the service's default. */
  fun getLlmProfileId(promptId: LLMPromptID): LLMProfileID = getProfiles().firstOrNull() ?: DEFAULT_PROFILE

  /**
   * Only a refused sign-in becomes an empty list; any other exception reaches the caller.
   */
  private fun <T> askService(call: () -> List<T>): List<T> = try {
    call()
  }
  catch (e: NotSignedInException) {
    emptyList()
  }

  companion object {
    /**
     * The fallback profile when the service offers none.
     */
    private val DEFAULT_PROFILE = LLMProfileID("default")

    fun getInstance(): LlmProfileService = service()
  }
}
