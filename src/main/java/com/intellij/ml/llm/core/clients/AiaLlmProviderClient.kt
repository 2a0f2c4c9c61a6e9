package com.intellij.ml.llm.core.clients

import ai.grazie.client.GrazieServiceClient
import ai.grazie.client.NotSignedInException
import ai.grazie.model.llm.prompt.LLMPromptID
import ai.grazie.utils.attributes.Attributes
import com.intellij.ml.llm.core.models.api.AiaLlmStreamData
import com.intellij.ml.llm.core.models.api.AiaLlmStreamText
import com.intellij.ml.llm.grazie.adapters.LLMChatPrivacySafe
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Sends requests to the AI service; gives no answer when the service refuses them. */
class AiaLlmProviderClient private constructor() {
  suspend fun sendChatRequest(project: Project?, promptId: LLMPromptID, message: LLMChatPrivacySafe,
                              attributes: Attributes = Attributes()): Flow<AiaLlmStreamData>? =
    send(GrazieServiceClient.Request(promptId, message.chat, null, null, attributes))

  /** Asks the service to fill the text between [prefix] and [suffix]. */
  suspend fun sendCompleteRequest(project: Project?, promptId: LLMPromptID, prefix: String, suffix: String): Flow<AiaLlmStreamData>? =
    send(GrazieServiceClient.Request(promptId, null, null, prefix to suffix, null))

  private fun send(request: GrazieServiceClient.Request): Flow<AiaLlmStreamData>? =
    try {
      GrazieServiceClient.send(request).map { AiaLlmStreamText(it) }
    }
    catch (e: NotSignedInException) {
      LOG.info(e.message)
      null
    }

  companion object {
    private val LOG = logger<AiaLlmProviderClient>()

    @get:JvmName("client")
    val client: AiaLlmProviderClient = AiaLlmProviderClient()

    fun getClient(): AiaLlmProviderClient = client
  }
}
