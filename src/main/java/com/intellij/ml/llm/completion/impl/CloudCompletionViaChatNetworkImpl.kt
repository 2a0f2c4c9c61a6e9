/*
 * Connects inline cloud completion to the AI Assistant LLM client. It builds privacy-safe chats
 * from optional system and user strings, and sends either a chat request or a prefix/suffix
 * completion request. Both send paths wrap the streamed response with assertCollectedOnce, keep
 * only text items, and map them to their content. A null response becomes an empty flow.
 */
package com.intellij.ml.llm.completion.impl

import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.model.llm.prompt.LLMPromptID
import ai.grazie.utils.attributes.Attributes

import com.intellij.ml.inline.completion.api.CloudCompletionViaChatNetworkAPI
import com.intellij.ml.inline.completion.api.CloudPrompt
import com.intellij.ml.inline.completion.api.LlmPromptIdEx
import com.intellij.ml.inline.completion.api.PStringEx
import com.intellij.ml.inline.completion.utils.CompletionStreamingUtils
import com.intellij.ml.llm.core.clients.AiaLlmProviderClient
import com.intellij.ml.llm.core.models.api.AiaLlmStreamText
import com.intellij.ml.llm.grazie.adapters.LLMChatPrivacySafe
import com.intellij.ml.llm.grazie.adapters.buildPrivacySafe
import com.intellij.openapi.project.Project

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map

object CloudCompletionViaChatNetworkImpl: CloudCompletionViaChatNetworkAPI<LLMChatPrivacySafe, CloudPrompt<LLMChatPrivacySafe>> {
  /**
   * A null system or user part is left out, so two nulls give a chat with no messages.
   */
  override fun toCompletionChat(system: PStringEx?, user: PStringEx?): LLMChatPrivacySafe {
    return LLMChat.buildPrivacySafe {
      system?.let {
        system(it.to())
      }
      user?.let {
        user(it.to())
      }
    }
  }

  override suspend fun sendChat(project: Project, promptId: LlmPromptIdEx, message: CloudPrompt<LLMChatPrivacySafe>): Flow<String> {
    // Temperature is fixed at 0.0 for chat requests.
    return AiaLlmProviderClient.client.sendChatRequest(
      project = project,
      promptId = LLMPromptID(promptId.id),
      message = message.toChatMessage(),
      attributes = Attributes().put(LLMParameters.temperature, Attributes.Value.Double(0.0))
    )?.let { CompletionStreamingUtils.assertCollectedOnce(it) }?.filterIsInstance<AiaLlmStreamText>()?.map { it.content } ?: emptyFlow()
  }

  override suspend fun sendCompletion(
    project: Project,
    promptId: LlmPromptIdEx,
    prefix: PStringEx,
    suffix: PStringEx
  ): Flow<String> {
    // Only the raw strings of prefix and suffix are sent, and no temperature attribute is passed
    // here.
    return AiaLlmProviderClient.client.sendCompleteRequest(
      project = project,
      promptId = LLMPromptID(promptId.id),
      prefix = prefix.string,
      suffix = suffix.string
    )?.let { CompletionStreamingUtils.assertCollectedOnce(it) }?.filterIsInstance<AiaLlmStreamText>()?.map { it.content } ?: emptyFlow()
  }

}
