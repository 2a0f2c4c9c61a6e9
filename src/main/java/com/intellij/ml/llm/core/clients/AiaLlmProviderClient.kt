/*
 * Wraps GrazieServiceClient.send for chat, fill-in-the-middle and task requests, mapping each
 * stream item into the host's stream types. A NotSignedInException thrown by send itself is logged
 * at info and becomes null, so callers must read null as no answer. The one instance lives in the
 * companion.
 */
package com.intellij.ml.llm.core.clients

import ai.grazie.client.GrazieServiceClient
import ai.grazie.client.NotSignedInException
import ai.grazie.model.llm.prompt.LLMPromptID
import ai.grazie.model.task.data.v3.TaskStreamData
import ai.grazie.model.task.data.v3.TaskStreamText
import ai.grazie.model.task.id.TaskTag
import ai.grazie.utils.attributes.Attributes
import com.intellij.ml.llm.grazie.adapters.tasksFacade.PrivacySafeTaskCallData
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

  /** Runs a task of the service; [quotaProfile] picks the variant whose quota it counts against. */
  suspend fun sendTaskCallDataRequest(project: Project?, data: PrivacySafeTaskCallData, quotaProfile: TaskTag? = null): Flow<TaskStreamData>? =
    try {
      // A given quotaProfile replaces only the tag of the task id and keeps its other parts; with
      // null the id is sent as it is, and each item becomes a TaskStreamText.
      GrazieServiceClient.send(GrazieServiceClient.Request(null, null, quotaProfile?.let { data.taskId.copy(tag = it) } ?: data.taskId,
                                                           data.parameters, null)).map { TaskStreamText(it) }
    }
    catch (e: NotSignedInException) {
      LOG.info(e.message)
      null
    }

  /**
   * Shared by chat and complete requests; the catch sees only exceptions thrown while send builds
   * the flow, not ones raised later while it is collected.
   */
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

    /**
     * Gives Java callers client() as the getter name.
     */
    @get:JvmName("client")
    val client: AiaLlmProviderClient = AiaLlmProviderClient()

    fun getClient(): AiaLlmProviderClient = client
  }
}
