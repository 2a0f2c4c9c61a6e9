/*
 * Strips a given list of extra tokens from a streamed completion response before it reaches the
 * editor. The message is sent as a completion chat, and each streamed part is then rewritten or
 * dropped.
 */
package com.intellij.ml.llm.completion.cloud.client.mainEditor.prompts

import com.intellij.ml.inline.completion.api.PStringEx
import com.intellij.ml.inline.completion.utils.StreamingParts
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKit
import com.intellij.ml.llm.completion.impl.CloudCompletionViaChatNetworkImpl
import com.intellij.ml.llm.grazie.adapters.LLMChatPrivacySafe
import com.intellij.util.text.nullize
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

private class PromptWithExtraTokens(
  val message: PStringEx,
  val extraTokens: List<String>
) : CompletionChatTemplate.Prompt {
  override fun toChatMessage(): LLMChatPrivacySafe = CloudCompletionViaChatNetworkImpl.toCompletionChat(null, message)

  /**
   * Each part is filtered on its own, so a token split across two parts is not caught by this
   * step.
   */
  override suspend fun postProcess(kit: CloudCompletionLanguageKit, response: Flow<StreamingParts>): Flow<StreamingParts> = flow {
    response.collect { parts ->
      val newContent = removeExtraTokens(parts.content, extraTokens).nullize() ?: return@collect
      when (newContent) {
          "\n" -> return@collect
          // If nothing was removed, the original part is re-emitted, keeping its own subtype.
          // Otherwise the new text is wrapped as a Line.
          parts.content -> emit(parts)
          else -> emit(StreamingParts.Line(newContent))
      }
    }
  }
}
