/*
 * Maps each supported chat model profile to a main-editor client that prompts it with
 * OpenAICompletionTemplate and the inline completion prompt id. The map is built once, when the
 * object is first used, and getClients returns that same map on every call.
 */
package com.intellij.ml.llm.completion.cloud.client

import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.prompt.LLMPromptID
import com.intellij.ml.llm.completion.cloud.client.mainEditor.ChatCompletionClient
import com.intellij.ml.llm.completion.cloud.client.mainEditor.MainEditorCloudCompletionClient
import com.intellij.ml.llm.completion.cloud.client.mainEditor.prompts.CompletionChatTemplate
import com.intellij.ml.llm.completion.cloud.client.mainEditor.prompts.OpenAICompletionTemplate
import com.intellij.ml.llm.core.COMPLETION_INLINE_PROMPT_ID

/** The main-editor clients of the chat models that may complete code, by model profile. */
object ModelClients {
  /** A chat model asked with the fill-in-the-blank template within [budget] characters. */
  private class TemplateChatClient(override val name: String, budget: Int) : ChatCompletionClient {
    override val promptTemplate: CompletionChatTemplate = OpenAICompletionTemplate(budget)
    override val promptId: LLMPromptID = COMPLETION_INLINE_PROMPT_ID
  }

  /**
   * Each pair is a profile id and its prompt budget in characters; all three get 24,000. The
   * profile string also becomes the client's name.
   */
  private val clients: Map<LLMProfileID, MainEditorCloudCompletionClient> = listOf(
    "openai-gpt-4o" to 24_000,
    "openai-gpt-4o-mini" to 24_000,
    "anthropic-claude-3.5-haiku" to 24_000,
  ).associate { (profile, budget) -> LLMProfileID(profile) to TemplateChatClient(profile, budget) }

  fun getClients(): Map<LLMProfileID, MainEditorCloudCompletionClient> = clients
}
